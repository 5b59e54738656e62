package com.tibco.eclipse.p2.devkit.installer.helper;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Resolves install locations and caches them in static fields. Each getter returns its cached
 * value until the matching unset method or clearAllPath resets it, so a new eclipse home or
 * payload has no effect on values already cached.
 */
public class SetupUtils {

	public static final String PALETTE_FOLDER = "palettes";
	public static final String BW_FOLDER = "bw";
	public static final String BW_CE_FOLDER = "bwce";
	public static final String SCRIPTS_BUILD_FILE = "scripts/build.xml";
	public static final String TOOLS_SCRIPTS_BUILD_FILE = "tools/scripts/sync-machine-model.xml";
	
	private static String tibcoHome = null;
	private static String bwHome = null;
	private static String eclipseHome = null;
	private static String palettesHome = null;
	private static String payloadPath = null;
	private static String bwAntBuildXmlPath = null;
	private static String bwToolAntBuildXmlPath = null;
	private static String bwPluginFolderName = null;

	public static String getTIBCOHome() throws Exception {
		if (tibcoHome != null) {
			return tibcoHome;
		}
		if (eclipseHome != null) {
			Path tibcoHomePath = stringToPath(eclipseHome);
			// TIBCO home is taken as three directory levels above the eclipse home, e.g.
			// "/opt/tibco/studio/4.0/eclipse" gives "/opt/tibco". Without an eclipse home set
			// first, this method always throws.
			for (int i = 0; i < 3; i++) {
				tibcoHomePath = tibcoHomePath.getParent();
			}
			tibcoHome = pathToString(tibcoHomePath);
		}
		if (tibcoHome == null) {
			throw new Exception("TIBCO Home could not be determined");
		} else {
			return tibcoHome;
		}
	}
	
	/**
	 * return the path of bw folder under tibco home
	 * 
	 * @return path bw folder path
	 * @throws Exception
	 */
	public static String getBwHome() throws Exception {
		if (bwHome != null) {
			return bwHome;
		}
		
		Path tb = stringToPath(getTIBCOHome());
		bwHome = pathToString(tb.resolve(BW_FOLDER));
		if (bwHome == null) {
			throw new Exception("TIBCO BW Palettes Home could not be found!");
		}
		// Falls back to the "bwce" folder only when "bw" does not exist; "bw" wins when both
		// exist.
		File bwHomeFile = new File(bwHome);
		if (!bwHomeFile.exists()) {
			bwHome = pathToString(tb.resolve(BW_CE_FOLDER));
			if (bwHome != null) {
				bwHomeFile = new File(bwHome);
			}
		}
		if (bwHome != null && bwHomeFile.exists()) {
			return bwHome;			
		} else {
			bwHome = null;
			throw new Exception("TIBCO BW Palettes Home could not be found!");
		}
	}

	/**
	 * return the path of the palette folder under bw folder by tibco home
	 * 
	 * @return path of the palette folder
	 * @throws Exception
	 */
	public static String getTIBCOBwPalettesHome() throws Exception {
		String bwHome = null;
		if (palettesHome != null) {
			return palettesHome;
		}
		getTIBCOHome();
		Path tb = stringToPath(getTIBCOHome());
		
		bwHome = pathToString(tb.resolve(BW_FOLDER));
		
		palettesHome = pathToString(tb.resolve(BW_FOLDER).resolve(PALETTE_FOLDER));
		if (palettesHome == null) {
			throw new Exception("TIBCO BW Palettes Home could not be found!");
		}
		// Same bw-then-bwce fallback as getBwHome, but the result is cached separately in
		// palettesHome.
		File bwHomeFile = new File(bwHome);
		if (!bwHomeFile.exists()) {
			bwHome = pathToString(tb.resolve(BW_CE_FOLDER));
			palettesHome = pathToString(tb.resolve(BW_CE_FOLDER).resolve(PALETTE_FOLDER));
			bwHomeFile = new File(bwHome);
		}
		if (palettesHome != null && bwHomeFile.exists()) {
			return palettesHome;			
		} else {
			palettesHome = null;
			throw new Exception("TIBCO BW Palettes Home could not be found!");
		}
		
	}

	/**
	 * return the path under palette folder by plugin folder name
	 * 
	 * @return path of the plugin folder
	 * @throws Exception
	 */
	public static String getPluginLocation() throws Exception {
		Path path = stringToPath(getTIBCOBwPalettesHome());
		path = path.resolve(getPluginFolderName());

		Path location = null;

		String[] entries = null;
		// Only the first listed entry is used. File.list gives no ordering, so with several
		// entries the pick is unspecified. The method returns null when the plugin folder is
		// missing or empty.
		if ((entries = path.toFile().list()) != null && entries.length != 0) { // Found plugin

			String firstEntry = entries[0];
			location = path.resolve(firstEntry);

		}
		return pathToString(location);
	}

	public static String getBwAntBuildXmlPath() throws Exception {
		if (bwAntBuildXmlPath != null) {
			return bwAntBuildXmlPath;
		}
		
		String bwVersion = null;
		File bwHome = new File(getBwHome());
		if (bwHome.exists()) {
			for (String fName : bwHome.list()) {
				// The version folder must be exactly one digit, a dot and one digit, e.g. "6.5";
				// "6.10" does not match. The first match in listing order is taken.
				if (fName.matches("\\d\\.\\d")) {
					bwVersion = fName;
					break;
				}
			}
		}
		if (bwVersion != null) {
			Path bwAntScripts = bwHome.toPath().resolve(bwVersion).resolve(SCRIPTS_BUILD_FILE);
			if (bwAntScripts.toFile().exists()) {
				bwAntBuildXmlPath = SetupUtils.pathToString(bwAntScripts);
			}
		}
		if (bwAntBuildXmlPath == null) {
			throw new Exception("TIBCO BW ant script build.xml could not be found!");
		} else {
			return bwAntBuildXmlPath;
		}
	}

	/**
	 * Instance method, unlike the other getters, though it only uses static state.
	 */
	public String getBwToolAntBuildXmlLocation() throws Exception {
		if (bwToolAntBuildXmlPath != null) {
			return bwToolAntBuildXmlPath;
		}
		
		Path tibcoHomePath = stringToPath(getTIBCOHome());
		Path toolsScriptsPath = tibcoHomePath.resolve(TOOLS_SCRIPTS_BUILD_FILE);
		if (toolsScriptsPath.toFile().exists()) {
			bwToolAntBuildXmlPath = SetupUtils.pathToString(toolsScriptsPath);
		}
		if (bwToolAntBuildXmlPath == null) {
			throw new Exception("TIBCO BW Tools ant script build.xml could not be found!");
		} else {
			return bwToolAntBuildXmlPath;
		}
	}

	/**
	 * get the payload path
	 * 
	 * @return the payload path
	 */
	public static String getPayloadPath() {
		return payloadPath;
	}

	/**
	 * set the payload path
	 */
	public static void setPayloadPath(String path) {
		SetupUtils.payloadPath = path;
	}

	public static void setPayloadPath(Path path) {
		SetupUtils.payloadPath = SetupUtils.pathToString(path);
	}

	/**
	 * find out the plugin path under payload path
	 * 
	 * @return path of the plugin folder under the payload path
	 */
	public static String findPluginPathFromPayload() throws Exception {
		Path payloadPath = stringToPath(getPayloadPath());
		Path pluginPath = payloadPath.resolve(getPluginFolderName());
		return pathToString(pluginPath);
	}

	/**
	 * Takes the first subdirectory of the payload in listing order unless a name was set
	 * explicitly. It returns null if there is none, and that null is not cached, so the lookup
	 * repeats on each call. The payload path must be set first, since new File(null) throws
	 * NullPointerException.
	 */
	public static String getPluginFolderName() {
		if (bwPluginFolderName != null) {
			return bwPluginFolderName;
		}
		File payloadFile = new File(getPayloadPath());
		if (payloadFile.exists() && payloadFile.isDirectory()) {
			File[] fileList = payloadFile.listFiles();
			for (File f : fileList) {
				if (f.isDirectory()) {
					bwPluginFolderName = f.getName();
					break;
				}
			}
		}
		return bwPluginFolderName;
	}

	public static void setPluginFolderName(String productId) {
		SetupUtils.bwPluginFolderName = productId;
	}

	public static void setEclipseHome(String eclipseHomePath) {
		SetupUtils.eclipseHome = eclipseHomePath;
	}

	public static void unsetEclipseHome() {
		SetupUtils.eclipseHome = null;
	}

	public static void unsetTibcoHome() {
		SetupUtils.tibcoHome = null;
	}

	public static void unsetBwHome() {
		SetupUtils.bwHome = null;
	}

	public static void unsetPalettesHome() {
		SetupUtils.palettesHome = null;
	}

	public static void unsetBwAntBuildXmlPath() {
		SetupUtils.bwAntBuildXmlPath = null;
	}

	public static void unsetBwToolAntBuildXmlPath() {
		SetupUtils.bwToolAntBuildXmlPath = null;
	}

	public static void unsetBwPluginFolderName() {
		SetupUtils.bwPluginFolderName = null;
	}

	/**
	 * Resets every cached value, including the eclipse home; the payload path is kept.
	 */
	public static void clearAllPath() {
		unsetEclipseHome();
		unsetTibcoHome();
		unsetBwHome();
		unsetPalettesHome();
		unsetBwAntBuildXmlPath();
		unsetBwToolAntBuildXmlPath();
		unsetBwPluginFolderName();
	}

	/**
	 * utility method for converting a string to java nio path
	 * 
	 * @param path
	 *            string representation of the path
	 * @return Path
	 */
	public static Path stringToPath(String path) throws Exception {
		return Paths.get(path);
	}

	/**
	 * utility method for converting java nio Path to string
	 * 
	 * @param path
	 * @return string representation of the path
	 */
	public static String pathToString(Path path) {
		if (path != null) {
			// Backslashes become forward slashes, e.g. "C:\tibco\bw" gives "C:/tibco/bw".
			return path.toString().replace('\\', '/');
		} else {
			return null;
		}
	}
}

package com.tibco.eclipse.p2.installer.helpers;

import com.tibco.eclipse.p2.installer.exceptions.DeploymentFailedException;
import com.tibco.eclipse.p2.installer.exceptions.UnDeploymentFailedException;
import com.tibco.eclipse.p2.installer.model.Environment;
import com.tibco.eclipse.p2.installer.model.Product;
import com.tibco.eclipse.p2.installer.model.Profile;
import com.tibco.eclipse.p2.installer.model.ProfileInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers for the product repository (<repo>/<product>/<version>/package) and for
 * per-environment install configuration under <config dir>/cfgmgmt/install/<product>/<version>.
 */
public class RepoUtils {
	public static final String INSTALL_PROP_FILE = "install.properties";
	public static final String SILENT_FILE_TEMPLATE =  "silentInstall.template";
	public static final String PRODUCT_PROP_FILE = "product.properties";
	public static final String REPO_FOLDER = File.separator + ".TIBCO" + File.separator + "repo";

	public static final String PACKAGE_FOLDER = "package";
	public static final String COMMON_FOLDER = "common";
	public static final String BINARIES_FOLDER = "binaries";
	public static final String ASSEMBLIES_FOLDER = "assemblies";
	
	public static final String TIB_INS_REPO = "TIB_INS_REPO";
	public static final String INSTALLER_IU_MATCHER = ".feature.feature.group";
	
	/**
	 * Fixed at class load. The migration matches file names against it exactly.
	 */
	public static final String uninstallerName = OSUtils.isWindows() ? "uninstall.bat" : "uninstall.sh";
	
	/**
	 * método responsável por apagar fisicamente o repositório
	 * @param productID
	 * @param version
	 */
	public static void deleteProductRepoArtifacts(String productID, String version) {
		// Removes the whole version folder, including the archive and the silent template. A
		// missing folder is a no-op.
		Path repoPath = getRepoPath();
		Path productFolder = repoPath.resolve(productID);
		Path versionFolder = productFolder.resolve(version);
		File versionDir = versionFolder.toFile();
		delRepo(versionDir);
	}

	/**
	 * método responsável por resgatar do feature config os feature groups de design
	 * @param productID
	 * @param version
	 * @return
	 */
	public static List<String> getDesignRUs(String productID, String version) {
		// Returns null when the package folder is missing, no FeatureConfig file matches, no value
		// names a feature group, or any exception occurs (its stack trace is printed). Only the
		// first matching file from listFiles is read.
		try {
			Path repoPath = getRepoPath();
			Path productFolder = repoPath.resolve(productID);
			Path versionFolder = productFolder.resolve(version);
			Path packageFolder = versionFolder.resolve(PACKAGE_FOLDER);
			
			File packageDir = packageFolder.toFile();
			if (packageDir.exists()) {
				//Check for the FeatureConfig file
				File[] featureConfigFiles = packageDir.listFiles(new FileFilter() {
					public boolean accept(File file) {
						if (file.getName().startsWith("product_") && file.getName().endsWith(".xml") && file.getName().indexOf("_FeatureConfig") > -1) {
							return true;
						}
						
						return false;
					}
				});
				
				if (featureConfigFiles.length > 0) {
					if (LogHelper.isDebug()) {
						LogHelper.debug("getDesignRUs,Getted Design RUs from FeatureConfig file:" + featureConfigFiles[0]);
					}
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// External entities are disabled so parsing the feature config does not pull
					// in external content.
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document doc = db.parse(featureConfigFiles[0]);
					XPathFactory xPathfactory = XPathFactory.newInstance();
					XPath xpath = xPathfactory.newXPath();
					String designFGs = findDesignFeatureGroups(doc, xpath, "/TIBCOInstallerFeatures/customVariables/variable");
					// localVariable entries are consulted only when no variable entry yields a
					// value.
					if (designFGs == null || designFGs.length() == 0) {
						designFGs = findDesignFeatureGroups(doc, xpath, "/TIBCOInstallerFeatures/customVariables/localVariable");
					}
					if (designFGs != null && designFGs.trim().length() > 0) {
						// The value is split on commas without trimming, e.g.
						// "a.feature.feature.group, b.feature.feature.group" keeps the leading
						// space on the second entry. Trailing empty entries are dropped by split.
						String[] groups = designFGs.split(",");
						List<String> list = new ArrayList<>(groups.length);
						for (String group : groups) {
							list.add(group);
							if (LogHelper.isDebug()) {
								LogHelper.debug("Getted Design Feature Group:" + group);
							}
						}
						return list;
					}
					return null;
				}
			}
			
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns the whole raw value of the first node, in document order, whose value attribute
	 * contains the feature group suffix INSTALLER_IU_MATCHER; otherwise null.
	 */
	private static String findDesignFeatureGroups(Document doc, XPath xpath, String expr) throws XPathExpressionException {
		XPathExpression findVars = xpath.compile(expr);
		NodeList varList = (NodeList) findVars.evaluate(doc, XPathConstants.NODESET);
		if (varList != null) {
			for (int i = 0; i < varList.getLength(); i++){
				Node varNode = varList.item(i);
				NamedNodeMap attributes = varNode.getAttributes();
				if (attributes != null) {
					Node varVal = attributes.getNamedItem("value");
					if (varVal != null && varVal.getNodeValue() != null) {
						if (varVal.getNodeValue().indexOf(INSTALLER_IU_MATCHER) > -1) {
							return varVal.getNodeValue();
						}
					}
				}
			}
			
			return null;
		}
		
		return null;
	}

	/**
	 * método responsável por copiar o produto do payload para o repositório
	 * e extrair o pacote
	 * @param payloadPath
	 * @throws Exception
	 */
	public static void uploadProduct(Path payloadPath) throws Exception {
		// Set when the archive is taken from the repo rather than the payload.
		boolean reinstall = false;
		
		// Retrieve product properties
		Path installerPropFile = payloadPath.resolve(SetupUtils.getPropFileName());
		
		Product product = getProduct(installerPropFile);
		String archiveName = product.getArchiveName();
		// An empty archive name means the product has no archive for the current OS. The method
		// fails here before touching the repo.
		if (archiveName == null || archiveName.trim().length() == 0) {
			throw new RuntimeException("Product" + SetupUtils.getProductName(product.getProductID()) + " doesn't support installation on current OS!");
		}
		String productID = SetupUtils.getProductID(product.getProductID());
		String version = product.getVersion();
		String installerName = product.getInstallerName();

		// 1. Find the common dir and binaries dir, may not exist
		File commonDir = payloadPath.resolve(COMMON_FOLDER).toFile();
		File binariesDir = payloadPath.resolve(BINARIES_FOLDER).toFile();
		
		// 2. Locate the archive
		Path sourceZip = payloadPath.resolve(archiveName);
		
		// 3. Find the repo dir
		Path repoPath = getRepoPath();
		Path productFolder = repoPath.resolve(productID);
		Path versionFolder = productFolder.resolve(version);
		// A new archive in the payload replaces the whole version folder, so the previous package
		// and silent template are removed first.
		if (sourceZip.toFile().exists()) {
			// sourceZip found in payload folder, copy it to repo and extract later
			// remove the versionFolder if it exists
			if (versionFolder.toFile().exists()) {
				FileUtils.deleteFolder(versionFolder.toFile(), true);
			}
			// The archive is copied into the freshly emptied version folder. The reinstall branch
			// expects to find it at versionFolder/archiveName.
			FileUtils.copyFile(sourceZip.toFile(), versionFolder.toFile());
		}
		else {
			// sourceZip not found in payload folder, take it from the repo folder
			sourceZip = versionFolder.resolve(archiveName);
			reinstall = true;
		}
		
		// 4. Open the zip for extraction to package
		FileInputStream fis = new FileInputStream(sourceZip.toFile());
		BufferedInputStream bis = new BufferedInputStream(fis);		
		ZipInputStream zis = new ZipInputStream(bis);
		
		// Unzip the source to repo
		Path packageFolder = versionFolder.resolve(PACKAGE_FOLDER);
		FileUtils.unzip(packageFolder.toFile(), zis);
		
		// 5. Create the extracted packages 
		// 5.1 Copy all binaries to packages directory. Suppose they will not override the files from archive!
		if (commonDir.exists() || binariesDir.exists()) {
			// 5.1.1 Resolve the assemblies folder
			Path assembliesFolder = packageFolder.resolve(ASSEMBLIES_FOLDER);
			
			// 5.1.2 Copy the common files into assemblies folder
			File[] commonFiles = commonDir.listFiles();
			if (commonFiles != null) {
				for (File f : commonFiles) {
					FileUtils.copyFile(f, assembliesFolder.toFile());
				}
			}
			
			// 5.1.3 Copy the binaries files
			File[] binaryFiles = binariesDir.listFiles();
			if (binaryFiles != null) {
				for (File f : binaryFiles) {
					FileUtils.copyFile(f, packageFolder.toFile());
				}
			}
			
			// 5.1.4 Copy the product.properties, silentInstall.template
			Path installerExe = packageFolder.resolve(installerName);
			installerExe.toFile().setExecutable(true);
			Path productPropFile = packageFolder.resolve(PRODUCT_PROP_FILE);
			FileUtils.copyFileAs(installerPropFile.toFile(), productPropFile.toFile());
			// The archive's template wins; without one, the payload's template goes into the package.
			Path silentFile = packageFolder.resolve(SILENT_FILE_TEMPLATE);
			if (!silentFile.toFile().exists() && payloadPath.resolve(SILENT_FILE_TEMPLATE).toFile().exists()) {
				FileUtils.copyFile(payloadPath.resolve(SILENT_FILE_TEMPLATE).toFile(), packageFolder.toFile());
			}
			if (silentFile.toFile().exists()) {
				FileUtils.copyFile(silentFile.toFile(), versionFolder.toFile());
			}
			else {
				silentFile = versionFolder.resolve(SILENT_FILE_TEMPLATE);
			}
		}
		else {
			Path installerExe = packageFolder.resolve(installerName);
			installerExe.toFile().setExecutable(true);
			Path productPropFile = packageFolder.resolve(PRODUCT_PROP_FILE);
			FileUtils.copyFileAs(installerPropFile.toFile(), productPropFile.toFile());
			// Check if the silent file exists in payloads.
			Path silentFile = payloadPath.resolve(SILENT_FILE_TEMPLATE);
			if (silentFile.toFile().exists()) {
				// copy silent file template to version directory
				FileUtils.copyFile(silentFile.toFile(), versionFolder.toFile());
			}
			else {
				// the silent file no more provided in payloads, take it from the repo.
				silentFile = versionFolder.resolve(SILENT_FILE_TEMPLATE);
			}
			// Only a fresh upload copies the template into the package folder. A reinstall relies
			// on the package folder already holding it.
			if (!reinstall) {
				// copy silent file template to package directory
				FileUtils.copyFile(silentFile.toFile(), packageFolder.toFile());
			}
		}					
		
		// remove zip files and template files from the payload folder
		for (File pf : payloadPath.toFile().listFiles()) {
			if (pf.getName().endsWith(".zip") || pf.getName().endsWith(".template")) {
				pf.delete();
			}				
		}
		
		// delete the common and binaries directories
		if (commonDir.exists()) {
			// Removing these folders means a rerun from the same payload takes the branch without
			// common or binaries files.
			FileUtils.deleteFolder(commonDir, false);
		}
		
		if (binariesDir.exists()) {
			FileUtils.deleteFolder(binariesDir, false);
		}		
	}
	
	/**
	 * Any failure is rethrown as a RuntimeException. This covers a missing FeatureConfig file, a
	 * profile without a name attribute, and a file with no installProfile entries. Only the first
	 * matching file is read.
	 */
	public static ProfileInfo parseProfileInfo(String productID, String version) throws RuntimeException {
		ProfileInfo profileInfo = null;
		
		try {
			profileInfo = new ProfileInfo();
			Path repoPath = getRepoPath();
			Path productFolder = repoPath.resolve(productID);
			Path versionFolder = productFolder.resolve(version);
			Path packageFolder = versionFolder.resolve(PACKAGE_FOLDER);
			File packageDir = packageFolder.toFile();
			
			//Check for the FeatureConfig file
			File[] fcs = packageDir.listFiles(new FileFilter() {
				public boolean accept(File file) {
					if (file.getName().startsWith("product_") && file.getName().endsWith(".xml") && file.getName().indexOf("_FeatureConfig") > -1) {
						return true;
					}
					
					return false;
				}
			});
			
			File featureConfigFile = fcs[0];
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(featureConfigFile);
			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression findProfiles = xpath.compile("/TIBCOInstallerFeatures/installProfile");			
			NodeList nodelist = (NodeList)findProfiles.evaluate(doc, XPathConstants.NODESET);
			for (int i = 0; i < nodelist.getLength(); i++) {
				Node pNode = nodelist.item(i);
				NamedNodeMap attributes = pNode.getAttributes();
				if (attributes != null) {
					//Get the defaultSelected attribute from the node
					Node defaultSelected = attributes.getNamedItem("defaultSelected");
					Node profileName = attributes.getNamedItem("name");
					Profile p = new Profile();
					p.setName(profileName.getNodeValue());
					// Only the exact value "true" marks the default profile.
					if (defaultSelected != null && "true".equals(defaultSelected.getNodeValue())) {
						p.setDefaultProfile(true);
					}
					else {
						p.setDefaultProfile(false);
					}
					
					profileInfo.addProfile(p);
				}				
			}
			
			if (profileInfo.getProfiles().size() == 0) {
				throw new Exception("No profile can be found in FeatureConfig file.");
			}
		}
		catch (Exception e) {
			throw new RuntimeException("Failed to parse the FeatureConfig file.",e);
		}
		return profileInfo;
	}
	
	/**
	 * Get the path of repository	
	 * @return
	 */
	public static Path getRepoPath() {
		// Lookup order is the system property, then the environment variable, then user.home plus
		// REPO_FOLDER. For example, a user.home of /home/u gives /home/u/.TIBCO/repo on Unix.
		String repoPath = System.getProperty(TIB_INS_REPO);
		if (repoPath == null) {
			// check from env
			repoPath = System.getenv(TIB_INS_REPO);
		}
		
		if (repoPath == null) {
			repoPath = System.getProperty("user.home") + REPO_FOLDER;
		}
		
		return Paths.get(repoPath);
	}
	
	/**
	 * Undeploy (to reinstall or uninstall) the product
	 * @param productID
	 * @throws Exception
	 */
	public static void unDeployProduct(String productID, String productVersion) throws Exception {
		// Deletes the configuration of every version of the product. The repo copy is left in
		// place.
		String tibcoHome = SetupUtils.getTIBCOHome();
		
		Environment environment = SetupUtils.getEnvironmentByLocation(tibcoHome);
		if (environment == null) {
			throw new UnDeploymentFailedException(productID, productVersion, "Could not retreive environment information for tibco.home [" + tibcoHome + "]");
		}
		
		Path configHome = Paths.get(environment.getConfigDir());
		Path productFolder = configHome.resolve("cfgmgmt").resolve("install").resolve(productID);
		
		FileUtils.deleteFolder(productFolder.toFile(), false);
	}
	
	
	/**
	 * Generate the install configuration and scripts for the product
	 * @param productID
	 * @param productVersion
	 * @param profiles
	 * @param needUI
	 * @throws Exception
	 */
	public static void deployProduct(String productID, String productVersion, Collection<String> profiles, boolean needUI) throws Exception {
		// 1.1 Get the repository
		Path repoPath = getRepoPath();
		Path productFolder = repoPath.resolve(productID);
		Path versionFolder = productFolder.resolve(productVersion);
		Path packageFolder = versionFolder.resolve(PACKAGE_FOLDER);
		
		String tibcoHome = SetupUtils.getTIBCOHome();
		
		Environment environment = SetupUtils.getEnvironmentByLocation(tibcoHome);
		if (environment == null) {
			throw new DeploymentFailedException(productID, productVersion, "Could not retreive environment information for tibco.home [" + tibcoHome + "]");
		}
		
		// Configuration folder is not same with tibco home
		Path configHome = Paths.get(environment.getConfigDir());
		Path configFolder = configHome.resolve("cfgmgmt").resolve("install").resolve(productID).resolve(productVersion);
		// Check if the install.properties exists; it is read before the configuration left from an
		// earlier deploy of this version is removed and the files are regenerated.
		Path propFile = configFolder.resolve(RepoUtils.INSTALL_PROP_FILE);
		Properties installProps = new Properties();
		if (Files.exists(propFile)) {
			// Read the properties and update them
			try (FileInputStream fis = new FileInputStream(propFile.toFile())) {
				installProps.load(fis);
			}
		}
		if (Files.exists(configFolder)) {
			FileUtils.deleteFolder(configFolder.toFile(), false);
		}
		
		Files.createDirectories(configFolder);
		
		Path silentFile = configFolder.resolve(getSilentFileName(productID, productVersion));
			
		// 2.1 Generate the install.properties
		Map<String, String> variables = new HashMap<String, String>();
		// Backslashes become forward slashes, e.g. C:\tibco\home gives C:/tibco/home.
		variables.put("TIBCO_HOME", tibcoHome.replace("\\", "/"));
		variables.put("ENV_NAME", environment.getName());
		variables.put("CONFIG_HOME", environment.getConfigDir());
		
		// 2.2 Now check the profiles		
		// Take the existing profiles if present, otherwise the new ones
		Collection<String> mergedProfiles = setProfiles(profiles, installProps);
		
		// Profiles are joined with commas and no spaces, e.g. [a, b] gives "a,b".
		StringBuffer buffer = new StringBuffer();
		for (Iterator<String> iterator = mergedProfiles.iterator(); iterator.hasNext();) {
			String p = iterator.next();
			buffer.append(p);
			if (iterator.hasNext()) {
				buffer.append(",");
			}
		}
		
		variables.put("PROFILES", buffer.toString());

		// Set the last installer version
		variables.put("UNIVERSAL_INSTALLER_VERSION", "3.6.6.011");
		
		// Now write back the props file
		installProps.putAll(variables);
		try (FileOutputStream os = new FileOutputStream(propFile.toFile())) {
			installProps.store(os, "Updated for product " + productID);
		}
		
		// 2.3 create the silent installation file config
		Path silentFileTemplate = packageFolder.resolve(SILENT_FILE_TEMPLATE);
		FileUtils.copyFileAndSubstitute(silentFileTemplate.toAbsolutePath().toString(), silentFile, variables);
		
		// 2.4  generate the install file
		Path installSh = configFolder.resolve(getInstallFileName());
		Path productPropFile = packageFolder.resolve(PRODUCT_PROP_FILE);
		Product product = getProduct(productPropFile);
		generateInstallFile(installSh, product, packageFolder, silentFile, needUI);
		
		// 3.1 create the uninstallation file
		Path uninstallSh = configFolder.resolve(getUninstallFileName());
		generateUnInstallFile(uninstallSh, product, packageFolder, Paths.get(SetupUtils.getTIBCOHome()), silentFile);
		
		//migrate existing uninstallation files to use latest platf independent universal installer
		migrateUninstallFiles(Paths.get(tibcoHome), configFolder.getParent().toFile());
		
	}
	
	// update uninstallation files to use latest platform independent universal installer
	public static void migrateUninstallFiles(Path tibcoHome, File entry) {
		if (entry.isDirectory() && entry.listFiles() != null) {
			for (File childfile : entry.listFiles()) {
				migrateUninstallFiles(tibcoHome, childfile);
			}
		}
		try {
			if (!entry.getName().equals(uninstallerName)) {
				return;
			}
			// ok this is an uninstall file
			Path installerExe = getUninstallerFilePlatformIndependent(tibcoHome);
			// Null only when the OS is none of the recognized ones.
			if (installerExe == null) {
				System.out.println("failed to migrate uninstall file: platform independent universal installer file not found, skipping");
				return;
			}
			// Here packageDir is the folder holding the uninstall file (the version folder) and
			// versionDir is its parent (the product folder). Their names form the silent file name
			// and the uninstallProductID value, so the layout must stay
			// <product>/<version>/uninstall file.
			Path packageFolder = entry.getParentFile().toPath();
			packageFolder.resolve(uninstallerName);
			File packageDir = packageFolder.toFile();
			File versionDir = packageDir.getParentFile();
			System.out.println("migrating unistaller file to use latest plaf-ind universal installer for: "
					+ versionDir.getName() + " " + packageDir.getName());

			Path silentFile = packageFolder.resolve(getSilentFileName(versionDir.getName(), packageDir.getName()));
				
			// Check if the install.properties exists
			Path propFile = packageDir.toPath().resolve(RepoUtils.INSTALL_PROP_FILE);
			Properties installProps = new Properties();
			if (Files.exists(propFile)) {
				// Read the properties and update them
				try (FileInputStream fis = new FileInputStream(propFile.toFile())) {
					installProps.load(fis);
				}
			}
			else {
				System.out.println("install properties does not exist for product: " + versionDir.getName() + 
						" and version: " + packageDir.getName());
				return;
			}
			// The presence of this key marks a folder as already migrated. Writing it back below
			// makes a second pass skip the file.
			if (!installProps.containsKey("UNIVERSAL_INSTALLER_VERSION")) {
				// migrate
				installProps.put("UNIVERSAL_INSTALLER_VERSION", "3.6.6.011");
				try (FileOutputStream output = new FileOutputStream(entry);
						PrintWriter writer = new PrintWriter(output);) {
					writer.append("\"" + installerExe.toAbsolutePath().toString() + "\" -is:javahome \"" + System.getProperty("java.home")+ "\"");
					writer.append(" -silent -V responseFile=" + "\"" + silentFile.toAbsolutePath().toString() + "\"");
					writer.append(" ");
					writer.append("-V uninstallProductID=");
					writer.append("\"" + versionDir.getName() + "\"");
					writer.append(" ");
					writer.append("-V uninstallTIBCOHome=");
					writer.append("\"" + tibcoHome.toAbsolutePath().toString() + "\"");						
					entry.setExecutable(true);
				}
				System.out.println("updated " + entry.getPath());
				try (FileOutputStream os = new FileOutputStream(propFile.toFile())) {
					installProps.store(os, "Updated for product " + versionDir);
					System.out.println("updated " + propFile.toString());
				}
			}
			else {
				System.out.println("uninstall.sh universal installer update skipped as already updated previously: "
						+ versionDir.getName() + " " + packageDir.getName());
			}
		}
		catch (Exception e) {
			// A failure on one file is printed and does not stop the walk over the remaining
			// files.
			System.out.println("failed to migrate uninstall file " + entry.getPath());
		}
	}
	
	/**
	 * Runs the install script generated by deployProduct from its own folder, with stderr merged
	 * into stdout, which is discarded so that a full pipe cannot block it. The call blocks until the script ends; a
	 * non-zero exit code is thrown.
	 */
	public static void installProduct(String productID, String productVersion, Path silentFileTemplate, Collection<String> profiles) throws Exception {		
		String tibcoHome = SetupUtils.getTIBCOHome();
		
		Environment environment = SetupUtils.getEnvironmentByLocation(tibcoHome);
		if (environment == null) {
			throw new Exception("Installation faild: Could not retreive environment information for tibco.home [" + tibcoHome + "]");
		}
		
		// Configuration folder is not same with tibco home
		Path configHome = Paths.get(environment.getConfigDir());
		Path configFolder = configHome.resolve("cfgmgmt").resolve("install").resolve(productID).resolve(productVersion);
		
		Path installSh = configFolder.resolve(getInstallFileName());
		Process process = new ProcessBuilder().redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .command(installSh.toAbsolutePath().toString())
                .directory(installSh.getParent().toFile())
                .start();
		int exitCode = process.waitFor();
		if (exitCode != 0) {
			throw new Exception("Installation faild: The install file exited with code " + exitCode + " [" + installSh + "]");
		}
	}
	
	public static String getInstallFileName() {
		if (OSUtils.isWindows()) {
			return "install.bat";
		}
		else {
			return "install.sh";
		}
	}
	
	public static String getUninstallFileName() {
		if (OSUtils.isWindows()) {
			return "uninstall.bat";
		}
		else {
			return "uninstall.sh";
		}
	}
	
	/**
	 * UI mode leaves out -silent and the response file. The installer path is quoted so paths with
	 * spaces stay one argument.
	 */
	public static void generateInstallFile(Path targetShell, Product product, Path packageFolder, Path silentFile, boolean needUI) throws Exception {
		Objects.requireNonNull(targetShell, "Target install shell or bat file cannot be null");
		Path installer = packageFolder.resolve(product.getInstallerName());
		try (FileOutputStream output = new FileOutputStream(targetShell.toFile());
			 PrintWriter writer = new PrintWriter(output);) {
			if (needUI) {
					writer.append("\"" + installer.toAbsolutePath().toString() + "\"" + " -is:javahome \"" + System.getProperty("java.home") + "\"");
			}
			else {
				writer.append("\"" + installer.toAbsolutePath().toString() + "\"" + " -is:javahome \"" + System.getProperty("java.home") + "\"" + " -silent " + "-V responseFile=" + "\"" + silentFile.toAbsolutePath().toString() + "\"");
			}
			// should do regardless of UI or silent install
			targetShell.toFile().setExecutable(true);
		}
	}
	
	/**
	 * The platform-independent uninstaller is preferred. The per-OS binary is used only when that
	 * file is absent.
	 */
	public static void generateUnInstallFile(Path uninstallSh, Product product, Path packageFolder, Path tibcoHome, Path silentFile) throws Exception {
		String productID = SetupUtils.getProductID(product.getProductID());
		
		Objects.requireNonNull(uninstallSh, "Target uninstall shell or bat file cannot be null");
		// resolve and use the universal installer
		Path uninstaller = getUninstallerFilePlatformIndependent(tibcoHome);
		if (!Files.exists(uninstaller)) {
			uninstaller = getUninstallerFile(tibcoHome);
		}
		try (FileOutputStream output = new FileOutputStream(uninstallSh.toFile());
			 PrintWriter writer = new PrintWriter(output);) {
			writer.append("\"" + uninstaller.toAbsolutePath().toString() + "\" -is:javahome \"" + System.getProperty("java.home")+ "\"");
			writer.append(" -silent -V responseFile=" + "\"" + silentFile.toAbsolutePath().toString() + "\"");
			writer.append(" ");
			writer.append("-V uninstallProductID=");
			writer.append("\"" + productID + "\"");
			writer.append(" ");
			writer.append("-V uninstallTIBCOHome=");
			writer.append("\"" + tibcoHome.toAbsolutePath().toString() + "\"");						
			uninstallSh.toFile().setExecutable(true);
		}
	}

	private static Path getUninstallerFile(Path tibcoHome) {
		Path installerFolder = tibcoHome.resolve("tools").resolve("universal_installer");
		Path installer = null;
		// The 32-bit name is tried first, then the 64-bit one. An unrecognized OS yields null.
		if (OSUtils.isLinux() || OSUtils.isSolaris() || OSUtils.isUnix()) {
			installer = installerFolder.resolve("TIBCOUniversalInstaller-lnx-x86.bin");
			// fall back to the 64bit installer
			if (!Files.exists(installer)) {
				installer = installerFolder.resolve("TIBCOUniversalInstaller-lnx-x86-64.bin");
			}
		}
		else if (OSUtils.isMac()) {
			installer = installerFolder.resolve("TIBCOUniversalInstaller-mac.command");
		}
		else if (OSUtils.isWindows()) {
			installer = installerFolder.resolve("TIBCOUniversalInstaller-x86-64.exe");
		}
		
		return installer;
	}
	
	private static Path getUninstallerFilePlatformIndependent(Path tibcoHome) {
		Path installerFolder = tibcoHome.resolve("tools").resolve("universal_installer");
		Path installer = null;
		if (OSUtils.isLinux() || OSUtils.isSolaris() || OSUtils.isUnix() || OSUtils.isMac()) {
			installer = installerFolder.resolve("TIBCOUniversalInstaller-unix.bin");
		}
		else if (OSUtils.isWindows()) {
			installer = installerFolder.resolve("TIBCOUniversalInstaller-nojvm.exe");
		}
		return installer;
	}

	/**
	 * An existing PROFILES entry always wins and the profiles argument is then ignored. Entries
	 * are trimmed and keep their order, and identical entries are kept once. An empty PROFILES
	 * value splits into one empty entry.
	 */
	private static Collection<String> setProfiles(Collection<String> profiles, Properties installProps) throws IOException, FileNotFoundException {
		Collection<String> merged = new ArrayList<String>();
		
		String profilesEntry = installProps.getProperty("PROFILES");
		if (profilesEntry != null) {
			// reinstall, always take the profiles from install.properties
			String[] pa = profilesEntry.split(",");
			for (String pf : pa) {
				if (!merged.contains(pf.trim())) {
					merged.add(pf.trim());
				}					
			}
			
			return merged;
		}
		
		// first installation of this product, take only the profiles
		for (String value : profiles) {
			if (!merged.contains(value.trim())) {
				merged.add(value.trim());
			}				
		}
		
		return merged;
	}
	
	/**
	 * For example, product "p" with version "2.1" gives "p_2.1.silent".
	 */
	private static String getSilentFileName(String productID, String productVersion) {
		return productID + "_" + productVersion + ".silent";
	}
	
	public static void main(String[] args) {
		try {
			migrateUninstallFiles(Paths.get("/home/jdoe/dev/bw/homes/bw651"),
					Paths.get("/home/jdoe/.TIBCO/bw651/tibco/cfgmgmt/install/bwpluginawsm").toFile());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Get product by product id
	 * @param productID
	 * @param productVersion
	 * @return
	 * @throws Exception
	 */
	public static Product getProduct(String productID, String productVersion) throws Exception {
		try {
			Path packageFolder = getRepoPath().resolve(productID).resolve(productVersion).resolve(PACKAGE_FOLDER);
			Path productPropFile = packageFolder.resolve(PRODUCT_PROP_FILE);
			if (Files.exists(productPropFile)) {
				Properties props = new Properties();
				try (FileInputStream fis = new FileInputStream(productPropFile.toFile())) {
					props.load(fis);
				}

				return Product.newProduct(props);
			} else {
				throw new Exception("Failed to read product information, product information file not found [" + productPropFile.toString() + "]");
			}
		}
		catch (Exception e) {
			throw new Exception("Failed to create product information for [" + productID + "], <causedBy> " + e.getMessage(), e);
		}
	}

	/**
	 * Get product by the product property file
	 * @param installerPropFile
	 * @return
	 * @throws Exception
	 */
	public static Product getProduct(Path installerPropFile) throws Exception {
		try {
			Properties props = new Properties();
			try (FileInputStream fis = new FileInputStream(installerPropFile.toFile())) {
				props.load(fis);
			}

			return Product.newProduct(props);
		}
		catch (Exception e) {
			throw new Exception("Failed to create product from property file configuration [" + installerPropFile.toString() + "], <causedBy> " + e.getMessage(), e);
		}
	}
	
	/**
	 * Children are deleted before their parent because a directory must be empty to be removed.
	 * Failures are ignored, so part of the tree can remain.
	 */
	public static void delRepo(File fileOrDir) {
		if (!fileOrDir.exists()) {
			return;
		}
		if (fileOrDir.isDirectory() && fileOrDir.listFiles() != null) {
			for (File childfile : fileOrDir.listFiles()) {
				delRepo(childfile);
			}
		}
		try {
			fileOrDir.delete();
		}
		catch (Exception e) {
			// ignore, the file could not be deleted
		}
	}
}

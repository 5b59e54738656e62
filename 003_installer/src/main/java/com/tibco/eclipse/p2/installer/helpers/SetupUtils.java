/*
 * Finds the TIBCO home directory, reads the list of installed environments, and pulls product ids
 * and names out of p2 artifact parameters. getTIBCOHome resolves the home once and caches it in a
 * static field. It tries, in order, a folder given to setInstallFolder, the tibco.home system
 * property, an environment variable of that name, and the eclipse.home.location property.
 * setInstallFolder therefore only takes effect if it is called before the first resolution, or if
 * unsetTibcoHome is called after it. Environment lookups reparse the environment file on every
 * call.
 */
package com.tibco.eclipse.p2.installer.helpers;

import com.tibco.eclipse.p2.installer.core.EnvironmentParser;
import com.tibco.eclipse.p2.installer.model.Environment;
import com.tibco.eclipse.p2.installer.model.Product;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.equinox.internal.p2.touchpoint.eclipse.Util;

/**
 * Helper class to probe dev environment for paths/information
 *
 */
public class SetupUtils {
	//Constant for the install action type
	public final static String ARTIFACT = "artifact";

	//Cached once resolved; unsetTibcoHome clears it so it is resolved again.
	private static String tibcoHome = null;

	/**
	 * Path to an installation's eclipse folder. When it is set and no home is cached, it is used
	 * ahead of every property.
	 */
	private static String installFolder = null;

	public static String getTIBCOHome() throws Exception {

		if (tibcoHome != null) {
			return tibcoHome;
		}

		if (installFolder != null) {
			//From the artifact root dir calculate the parent dir to get to tibco home
			//artifactRoot/Studio/version/eclipse
			Path un = Paths.get(installFolder);
			// Three getParent steps go from artifactRoot/Studio/version/eclipse up to
			// artifactRoot, so /opt/tibco/studio/4.0/eclipse gives /opt/tibco.
			for (int i=0; i<3; i++) {
				un = un.getParent();
			}
			// Backslashes become forward slashes, so the cached value uses the same separator on
			// Windows as on other systems.
			tibcoHome = un.toString().replace('\\', '/');
			return tibcoHome;
		}

		String tHome = System.getProperty("tibco.home");

		if (tHome == null) {
			tHome = System.getenv("tibco.home");
		}

		if (tHome == null) {
			String eclipseHome = System.getProperty("eclipse.home.location");
			if ( eclipseHome != null) {
				// The property holds a file: URI such as file:/home/u/studio/3.6/eclipse/. It is
				// turned into a platform path and then walked up three levels, which gives
				// /home/u.
				URI uri = new URI(eclipseHome);
				File file = new File(uri);
				eclipseHome = file.getAbsolutePath();
				Path un = Paths.get(eclipseHome);

				for (int i=0; i<3; i++) {
					un = un.getParent();
				}
				tibcoHome = un.toString().replace('\\', '/');
			}
		} else {
			tibcoHome = Paths.get(tHome).toString().replace('\\', '/');
		}

		// Reached only when neither tibco.home source is set and eclipse.home.location is absent.
		if (tibcoHome == null) {
			throw new Exception("TIBCO Home could not be determined");
		}
		return tibcoHome;
	}

	public static void unsetTibcoHome() {
		tibcoHome = null;
	}

	public static List<Environment> getEnvironments() {
		// Any failure, including a missing file or a parse error, is rethrown unchecked with the
		// cause's message appended.
		try(FileInputStream fis = new FileInputStream(getEnvFile().toFile())) {
			return EnvironmentParser.parse(fis);
		} catch (Exception ex) {
			throw new RuntimeException("Failed to retrieve TIBCO Installer environments information, <causedBy> "
					+ ex.getMessage(), ex);
		}
	}

	public static Environment getNamedEnvironment(String envName) {
		List<Environment> environments = getEnvironments();
		Environment env = null;
		// There is no early exit, so with duplicate names the last match wins, and null means no
		// entry matched.
		for(Environment environment: environments) {
			if(environment.getName().equals(envName))
				env = environment;
		}
		return env;
	}

	public static Environment getEnvironmentByLocation(String location) {
		List<Environment> environments = getEnvironments();
		Environment env = null;
		for(Environment environment: environments) {
			// The location is compared as an exact string, so separators and trailing slashes must
			// match the stored value.
			if(environment.getLocation().equals(location)) {
				env = environment;
			}
		}
		return env;
	}

	private static Path getEnvFile() throws Exception {
		Path userHome = Paths.get(System.getProperty("user.home"));
		// The file has a fixed location under the user's home directory, and its absence becomes a
		// checked exception that getEnvironments wraps.
		Path envFile = userHome.resolve(".TIBCOEnvInfo/_envInfo.xml");
		if(!Files.exists(envFile))
			throw new Exception("Environment File for TIBCO Installations does not exist");

		return envFile;
	}

	public static void main(String[] args) {
		try {
			final List<Environment> environments = getEnvironments();
			for(Environment environment: environments)
				System.out.println(environment);

			System.out.println("Now getting env for tibcoTRA580");
			Environment tibcoHomeEnv = getNamedEnvironment("tibcoTRA580");
			if(tibcoHomeEnv!=null)
				System.out.println(tibcoHomeEnv);

			System.out.println("Now by location");
			Environment byLocation = getEnvironmentByLocation("/home/jdoe/dev/tibcoTRA574_amx320");
			System.out.println(byLocation);

			System.out.println("Now for current tibco home");
			System.setProperty("eclipse.home.location", "file:/home/jdoe/dev/tibcoTRA580/studio/3.6/eclipse/");
			Path current = Paths.get(SetupUtils.getTIBCOHome() );
			System.out.println("Current tibco home=" + current.toString());
			Environment byCurrentLocation = getEnvironmentByLocation(current.toString());
			System.out.println(byCurrentLocation);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * getPropFileName contains the os and arch. E.g. windows_x86_64.properties
	 */
	public static String getPropFileName() {
		return OSUtils.getOSArch() + ".properties";
	}

	public static String getProductID( Map<String, Object> parameters ) {
		String productID = getProductIDFromArtifact(parameters);
		if (productID != null) {
			// The stored id may have the form id;name. With two or more parts the first is kept,
			// so 'prod.x;Product X' gives 'prod.x'; a value with no ';' is returned whole.
			String[] infos = productID.split(";");
			if (infos!=null && infos.length >=2) {
				productID = infos[0];
			}
		}
		return productID;
	}

	public static String getProductID(String param ) {
		String resVal = param;
		if (param != null) {
			String[] infos = param.split(";");
			if (infos!=null && infos.length >=2) {
				resVal = infos[0];
			}
		}
		return resVal;
	}

	public static String getProductName( Map<String, Object> parameters ) {
		String productName = getProductIDFromArtifact(parameters);
		if (productName != null) {
			String[] infos = productName.split(";");
			if (infos!=null && infos.length >=2) {
				// This takes the second part, so 'prod.x;Product X' gives 'Product X'; with no ';'
				// the whole value comes back, the same as from getProductID.
				productName = infos[1];
			}
		}
		return productName;
	}

	public static String getProductName(String param ) {
		String resVal = param;
		if (param != null) {
			String[] infos = param.split(";");
			if (infos!=null && infos.length >=2) {
				resVal = infos[1];
			}
		}
		return resVal;
	}

	/**
     * Returns the product id read from the payload properties of the artifact in the given parameters
     */
    private static String getProductIDFromArtifact( Map<String, Object> parameters ) {
        String resVal = null;
        String artifact = null;

            // A failure to resolve the artifact is swallowed, which leaves artifact null and makes
            // the method return null.
            try {
                //the artifact param is a path to the unpacked artifact
        		artifact = Util.resolveArtifactParam (parameters);
			} catch (CoreException e1) { }

            Product p = null;
            if (artifact != null) {
                Path payloadPath = Paths.get(artifact, "payload");
                // The file read is artifact/payload/os_arch.properties, for example
                // payload/linux_x86_64.properties on 64-bit Linux. Any exception from reading it
                // is swallowed, and the result is null.
                Path installerPropFile = payloadPath.resolve(getPropFileName());
                try {
					p = RepoUtils.getProduct(installerPropFile);
				} catch (Exception e) { }
            }

            if (p != null) {
            	resVal = p.getProductID();
            }

        return resVal;
    }

	/**
	 * If a home is already cached, this value is ignored until unsetTibcoHome clears the cache.
	 */
	public static void setInstallFolder(String installFolder) {
		SetupUtils.installFolder = installFolder;
	}
}

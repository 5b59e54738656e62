/*
 * Builds a complete input tree for product demo in the constructor and points the user.home and
 * TIB_INS_REPO system properties at it, so each test class using it works only inside its temp
 * folder. It also resets SetupUtils' TIBCO home and install folder so values from an earlier test
 * are not reused. The installers are shell scripts that log their arguments, letting tests see how
 * they were called. The EclipseHost is made on first use and then shared, so actions run earlier
 * in a test and later profile checks see the same profile. Static helpers write files, scripts and
 * zips for tests that change these inputs.
 */
package com.tibco.eclipse.p2.installer;

import com.tibco.eclipse.p2.installer.helpers.SetupUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.internal.p2.engine.SimpleProfileRegistry;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;

import host.EclipseHost;

/**
 * The inputs of a run, made in a folder: TIBCO home with its install folder and universal
 * installer, the environment file under user.home, the repo (TIB_INS_REPO) and the installed
 * payload bundle of product "demo" with its feature and artifacts.xml entries. The repo has a space
 * in its name, and the installers print more than a pipe holds.
 */
public class Fixture {
	/**
	 * Two install profiles, Typical selected by default and Runtime, and a designFeatures variable
	 * naming DESIGN, the group the legacy strategy rearranges.
	 */
	public static final String FEATURE_CONFIG = "<TIBCOInstallerFeatures>\n"
			+ "<installProfile name=\"Typical\" defaultSelected=\"true\"/>\n<installProfile name=\"Runtime\"/>\n"
			+ "<customVariables><variable name=\"designFeatures\" value=\"com.demo.design.feature.feature.group\"/></customVariables>\n"
			+ "</TIBCOInstallerFeatures>\n";
	/**
	 * IU ids of the payload's feature group and the design group, and the p2 property that marks
	 * an IU as a root.
	 */
	public static final String GROUP = "com.tibco.eclipse.p2.demo.payload.feature.feature.group";
	public static final String DESIGN = "com.demo.design.feature.feature.group";
	public static final String ROOT = "org.eclipse.equinox.p2.type.root";
	/**
	 * Prints 300000 zero bytes before each installer script's own work, so the output is larger
	 * than a pipe buffer.
	 */
	private static final String PRINT = "head -c 300000 /dev/zero\n";

	public final Path root, tibcoHome, installFolder, configDir, repo, bundle, payload, envFile;
	private EclipseHost host;

	public Fixture(Path root) throws IOException {
		this.root = root;
		tibcoHome = root.resolve("tibco");
		installFolder = tibcoHome.resolve("studio/4.0/eclipse");
		configDir = root.resolve("config");
		repo = root.resolve("tibco repo");
		bundle = installFolder.resolve("plugins/com.tibco.eclipse.p2.demo.payload_1.0.0");
		payload = bundle.resolve("payload");
		envFile = root.resolve("home/.TIBCOEnvInfo/_envInfo.xml");
		// Set before anything resolves these properties: the environment file is read from
		// user.home and the repo from TIB_INS_REPO.
		System.setProperty("user.home", root.resolve("home").toString());
		System.setProperty("TIB_INS_REPO", repo.toString());
		// Clears the Eclipse home and SetupUtils' static home and install folder, so they are
		// worked out again from this fixture.
		System.clearProperty("eclipse.home.location");
		SetupUtils.unsetTibcoHome();
		SetupUtils.setInstallFolder(null);
		// One environment, demoEnv, whose location is TIBCO home and whose configDir is where
		// deploy writes its files.
		write(envFile, "<TIBCOEnvironment><environment name=\"demoEnv\" location=\"" + tibcoHome + "\" configDir=\"" + configDir
				+ "\"/></TIBCOEnvironment>");
		Path tools = tibcoHome.resolve("tools/universal_installer");
		// Both universal installers append their arguments to uninstalled.txt; the lnx-x86-64 one
		// prefixes "lnx" so tests can tell which ran.
		script(tools.resolve("TIBCOUniversalInstaller-unix.bin"), PRINT + "echo \"$@\" >> " + root.resolve("uninstalled.txt"));
		script(tools.resolve("TIBCOUniversalInstaller-lnx-x86-64.bin"), PRINT + "echo \"lnx $@\" >> " + root.resolve("uninstalled.txt"));
		// Linux x86_64 product properties; the productID value carries a name after ';', and
		// downloadPath lists two entries.
		write(payload.resolve(SetupUtils.getPropFileName()), "productID=demo;Demo Product\nversion=1.0.0\nosName=linux\n"
				+ "kernelSpec=2.6\narch=x86_64\narchiveName=demo.zip\ninstallerName=installer.bin\ndownloadPath=a,b\n");
		write(payload.resolve("silentInstall.template"), "home=%TIBCO_HOME%\nenv=%ENV_NAME%\nprofiles=%PROFILES%\n");
		// installer.bin overwrites installed.txt with its arguments, so the file always holds the
		// last run's call.
		zip(payload.resolve("demo.zip"), "installer.bin", "#!/bin/sh\n" + PRINT + "echo \"$@\" > " + root.resolve("installed.txt") + "\n",
				"product_demo_FeatureConfig.xml", FEATURE_CONFIG);
		Files.createDirectories(installFolder.resolve("features/com.tibco.eclipse.p2.demo.payload.feature_1.0.0"));
		// Three artifacts: the payload bundle and feature, which uninstall removes, and "other",
		// which must stay.
		write(installFolder.resolve("artifacts.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><repository name=\"r\"><artifacts size=\"3\">"
				+ "<artifact classifier=\"osgi.bundle\" id=\"com.tibco.eclipse.p2.demo.payload\" version=\"1.0.0\"/>"
				+ "<artifact classifier=\"org.eclipse.update.feature\" id=\"com.tibco.eclipse.p2.demo.payload.feature\" version=\"1.0.0\"/>"
				+ "<artifact classifier=\"osgi.bundle\" id=\"other\" version=\"1.0.0\"/></artifacts></repository>");
	}

	/**
	 * A config.ini naming the simple configurator and a bundle "stale", and a bundles.info naming the
	 * simple configurator and a bundle "extra"; made before the host reads them.
	 */
	public void configureBundles(boolean exclusive) throws IOException {
		// Each of the three bundles gets a minimal manifest so it is a resolvable plug-in folder.
		Path plugins = installFolder.resolve("plugins");
		for (String name : new String[] { "org.eclipse.equinox.simpleconfigurator", "extra", "stale" }) {
			write(plugins.resolve(name + "_1.0.0/META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
					+ "Bundle-SymbolicName: " + name + "\nBundle-Version: 1.0.0\n");
		}
		Path configuration = installFolder.resolve("configuration");
		// The colons in the osgi.bundles value are escaped because ':' is a separator in a
		// properties file; the simple configurator starts at level 1 and stale is at level 4.
		write(configuration.resolve("config.ini"), "osgi.install.area=" + installFolder.toUri() + "\nosgi.bundles=reference\\:"
				+ plugins.resolve("org.eclipse.equinox.simpleconfigurator_1.0.0").toUri() + "@1\\:start,reference\\:"
				+ plugins.resolve("stale_1.0.0").toUri() + "@4\norg.eclipse.equinox.simpleconfigurator.exclusiveInstallation=" + exclusive + "\n");
		write(configuration.resolve("org.eclipse.equinox.simpleconfigurator/bundles.info"), "#version=1\n"
				+ "org.eclipse.equinox.simpleconfigurator,1.0.0,plugins/org.eclipse.equinox.simpleconfigurator_1.0.0/,1,true\n"
				+ "extra,1.0.0,plugins/extra_1.0.0/,4,false\n");
	}

	public EclipseHost host() throws Exception {
		// Made on the first call and reused, so the host reads configuration and profile state
		// written before that first call.
		if (host == null) {
			host = new EclipseHost(installFolder);
		}
		return host;
	}

	/** The parameters p2 hands over for product demo 1.0.0. */
	public Map<String, Object> params() {
		Map<String, Object> params = new HashMap<>();
		params.put("installFolder", installFolder.toString());
		params.put("artifact", "@artifact");
		params.put("artifact.location", bundle.toString());
		params.put("productID", "demo");
		params.put("version", "1.0.0");
		// Deploy requires install_with_ui; "false" selects the silent install form.
		params.put("install_with_ui", "false");
		return params;
	}

	public IStatus run(String action) throws Exception {
		return run(action, params());
	}

	public IStatus run(String action, Map<String, Object> params) throws Exception {
		return host().run(action, params);
	}

	/** Records IUs in the profile as an earlier install did, the design group a root. */
	public void installUnits(String... ids) throws Exception {
		// Casts to p2's internal Profile and SimpleProfileRegistry to add IUs directly, without a
		// provisioning plan.
		Profile profile = (Profile) host().getProfile();
		SimpleProfileRegistry registry = (SimpleProfileRegistry) profile.getProvisioningAgent().getService(IProfileRegistry.SERVICE_NAME);
		// Locked around the changes; updateProfile saves them before the lock is released.
		registry.lockProfile(profile);
		for (String id : ids) {
			InstallableUnitDescription description = new InstallableUnitDescription();
			description.setId(id);
			description.setVersion(Version.create("1.0.0"));
			IInstallableUnit iu = MetadataFactory.createInstallableUnit(description);
			profile.addInstallableUnit(iu);
			profile.setInstallableUnitProperty(iu, "org.eclipse.equinox.p2.type.root", "true");
		}
		registry.updateProfile(profile);
		registry.unlockProfile(profile);
	}

	/**
	 * First IU with the id, or null when none matches.
	 */
	public static IInstallableUnit unit(String id, Iterable<IInstallableUnit> units) {
		for (IInstallableUnit iu : units) {
			if (iu.getId().equals(id)) {
				return iu;
			}
		}
		return null;
	}

	public static void write(Path file, String text) throws IOException {
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	public static String read(Path file) throws IOException {
		return Files.readString(file);
	}

	/**
	 * Any body becomes an executable sh script; tests use it to swap in one that exits with a
	 * chosen code.
	 */
	public static void script(Path file, String body) throws IOException {
		write(file, "#!/bin/sh\n" + body + "\n");
		file.toFile().setExecutable(true);
	}

	/** A zip of name/text pairs. */
	public static void zip(Path file, String... entries) throws IOException {
		Files.createDirectories(file.getParent());
		try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
			// entries alternate name and text, so it must hold an even number of strings.
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes());
				zip.closeEntry();
			}
		}
	}
}

/*
 * Drives the Fixture's demo product through the host's upload, deploy, install and uninstall
 * actions and checks what each writes: repo contents, install.properties, the silent response
 * file, install.sh and uninstall.sh, the p2 profile and the install folder. The usual order is
 * upload, then deploy, then install or uninstall, because deploy reads the uploaded FeatureConfig
 * and the later actions run the files deploy writes. The fixture's installer scripts record their
 * arguments in installed.txt and uninstalled.txt, which the tests compare. Failure tests check
 * both the error message and that nothing was removed or rearranged.
 */
package com.tibco.eclipse.p2.installer;

import static com.tibco.eclipse.p2.installer.Fixture.read;
import static com.tibco.eclipse.p2.installer.Fixture.unit;
import static com.tibco.eclipse.p2.installer.Fixture.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.eclipse.p2.installer.helpers.SetupUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.internal.provisional.frameworkadmin.Manipulator;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The actions of the current release, run the way the host runs them.
 */
@Timeout(120)
class ActionsTest {
	@TempDir
	Path dir;
	Fixture f;
	Path config;

	@BeforeEach
	void setUp() throws Exception {
		f = new Fixture(dir);
		config = f.configDir.resolve("cfgmgmt/install/demo/1.0.0");
	}

	/**
	 * Loads a properties file, so values are compared after unescaping instead of as raw text.
	 */
	static Properties load(Path file) throws IOException {
		Properties props = new Properties();
		try (InputStream in = Files.newInputStream(file)) {
			props.load(in);
		}
		return props;
	}

	/**
	 * Every regular file under the folder as a relative path, sorted, so list comparisons do not
	 * depend on walk order; an empty folder gives an empty list.
	 */
	static List<String> files(Path folder) throws IOException {
		try (Stream<Path> walk = Files.walk(folder)) {
			return walk.filter(Files::isRegularFile).map(p -> folder.relativize(p).toString()).sorted().collect(Collectors.toList());
		}
	}

	/**
	 * Every IU in the profile as a list, to search with Fixture.unit.
	 */
	static List<IInstallableUnit> units(IProfile profile) {
		return profile.query(QueryUtil.createIUAnyQuery(), null).toUnmodifiableSet().stream().collect(Collectors.toList());
	}

	@Test
	void uploadPlacesThePayloadInTheRepo() throws Exception {
		assertTrue(f.run("upload").isOK());
		Path version = f.repo.resolve("demo/1.0.0");
		// Upload unpacks demo.zip into package/ and also copies the product properties and silent
		// template there; the zip and a copy of the template stay beside it.
		assertEquals(List.of("demo.zip", "package/installer.bin", "package/product.properties", "package/product_demo_FeatureConfig.xml",
				"package/silentInstall.template", "silentInstall.template"), files(version));
		assertTrue(Files.isExecutable(version.resolve("package/installer.bin")));
		// After upload the payload holds only its properties file.
		assertEquals(List.of(SetupUtils.getPropFileName()), files(f.payload));
	}

	@Test
	void uploadFailsOnUnreadableOrUnsupportedPayload() throws Exception {
		Path props = f.payload.resolve("linux_x86_64.properties");
		String text = read(props);
		// Without the properties file the product cannot be read, so upload fails.
		Files.delete(props);
		assertTrue(assertThrows(RuntimeException.class, () -> f.run("upload")).getMessage().startsWith("Upload of product to TIBCO Repository failed"));
		// An empty archiveName is taken to mean the current OS is unsupported; neither failure
		// creates the repo folder.
		write(props, text.replace("archiveName=demo.zip", "archiveName="));
		assertTrue(assertThrows(RuntimeException.class, () -> f.run("upload")).getMessage().contains("doesn't support installation on current OS"));
		assertFalse(Files.exists(f.repo));
	}

	@Test
	void deployWritesTheInstallConfigurationAndMigratesOlderUninstallFiles() throws Exception {
		f.run("upload");
		// An older version's deploy files, 0.9, that this deploy is expected to rewrite.
		Path older = f.configDir.resolve("cfgmgmt/install/demo/0.9");
		write(older.resolve("uninstall.sh"), "old");
		write(older.resolve("install.properties"), "PROFILES=Typical\n");
		assertTrue(f.run("deploy").isOK());
		Properties props = load(config.resolve("install.properties"));
		assertEquals("Typical", props.getProperty("PROFILES"));
		assertEquals(f.tibcoHome.toString(), props.getProperty("TIBCO_HOME"));
		assertEquals("demoEnv", props.getProperty("ENV_NAME"));
		// Template placeholders filled in: %TIBCO_HOME% and %ENV_NAME% from the environment file,
		// %PROFILES% from the FeatureConfig's default profile, Typical.
		assertEquals("home=" + f.tibcoHome + "\nenv=demoEnv\nprofiles=Typical\n", read(config.resolve("demo_1.0.0.silent")));
		String install = read(config.resolve("install.sh"));
		assertTrue(install.startsWith("\"" + f.repo.resolve("demo/1.0.0/package/installer.bin") + "\" -is:javahome "), install);
		assertTrue(install.endsWith(" -silent -V responseFile=\"" + config.resolve("demo_1.0.0.silent") + "\""), install);
		String uninstall = read(config.resolve("uninstall.sh"));
		assertTrue(uninstall.startsWith("\"" + f.tibcoHome.resolve("tools/universal_installer/TIBCOUniversalInstaller-unix.bin") + "\""), uninstall);
		assertTrue(uninstall.endsWith("-V uninstallProductID=\"demo\" -V uninstallTIBCOHome=\"" + f.tibcoHome + "\""), uninstall);
		// The older uninstall.sh is rewritten to point at its own version's response file,
		// demo_0.9.silent, and to name the product.
		assertTrue(read(older.resolve("uninstall.sh")).contains("responseFile=\"" + older.resolve("demo_0.9.silent") + "\" -V uninstallProductID=\"demo\""));
		// The older install.properties gains the universal installer version.
		assertEquals("3.6.6.011", load(older.resolve("install.properties")).getProperty("UNIVERSAL_INSTALLER_VERSION"));
	}

	@Test
	void deployTakesTheRequestedProfilesAndTheUiFormAndARedeployKeepsTheProfiles() throws Exception {
		f.run("upload");
		Map<String, Object> params = f.params();
		params.put("install_with_ui", "TRUE");
		// Of Runtime, Unknown and Typical (the last at index 3, after a gap at 2), only Runtime
		// ends up in PROFILES.
		params.put("profile.0", "Runtime");
		params.put("profile.1", "Unknown");
		params.put("profile.3", "Typical");
		assertTrue(f.run("deploy", params).isOK());
		assertEquals("Runtime", load(config.resolve("install.properties")).getProperty("PROFILES"));
		// With install_with_ui set, install.sh has no -silent flag and ends at the Java home
		// argument.
		assertFalse(read(config.resolve("install.sh")).contains("-silent"));
		assertTrue(read(config.resolve("install.sh")).endsWith(" -is:javahome \"" + System.getProperty("java.home") + "\""));
		// A redeploy with default parameters keeps the stored Runtime profile but switches back to
		// the silent form.
		assertTrue(f.run("deploy").isOK());
		assertEquals("Runtime", load(config.resolve("install.properties")).getProperty("PROFILES"));
		assertTrue(read(config.resolve("install.sh")).contains("-silent"));
	}

	@Test
	void deployRejectsMissingParametersUnknownProfilesAndUnknownHomes() throws Exception {
		f.run("upload");
		// Each of the four parameters is required; removing any one makes deploy throw
		// IllegalArgumentException.
		for (String key : List.of("installFolder", "productID", "version", "install_with_ui")) {
			Map<String, Object> params = f.params();
			params.remove(key);
			assertThrows(IllegalArgumentException.class, () -> f.run("deploy", params), key);
		}
		Map<String, Object> params = f.params();
		// Profile names are matched case-sensitively, so "typical" does not match "Typical".
		params.put("profile.0", "typical");
		assertTrue(assertThrows(IllegalArgumentException.class, () -> f.run("deploy", params)).getMessage().startsWith("Missing installation profile(s)"));
		// An environment file with no environment entry makes deploy fail, and the config folder
		// is never created.
		write(f.envFile, "<TIBCOEnvironment/>");
		assertTrue(assertThrows(RuntimeException.class, () -> f.run("deploy")).getMessage().contains("Could not retreive environment information"));
		assertFalse(Files.exists(config));
	}

	@Test
	void installRunsTheInstallFileAndKeepsOnlyTheFeatureConfig() throws Exception {
		f.run("upload");
		f.run("deploy");
		assertTrue(f.run("install").isOK());
		// The installer got the Java home, -silent and the response file; installed.txt is
		// overwritten on each run, so it holds one line.
		assertEquals("-is:javahome " + System.getProperty("java.home") + " -silent -V responseFile=" + config.resolve("demo_1.0.0.silent") + "\n",
				read(dir.resolve("installed.txt")));
		assertTrue(Files.exists(config.resolve("env.properties")));
		// After install only the FeatureConfig is left in the repo's version folder.
		assertEquals(List.of("package/product_demo_FeatureConfig.xml"), files(f.repo.resolve("demo/1.0.0")));
		assertNotNull(unit("com.tibco.eclipse.p2.demo.payload", units(f.host().getProfile())));
	}

	@Test
	void installAndUninstallFailWithoutTheirParametersOrFiles() throws Exception {
		f.run("upload");
		for (String action : List.of("install", "uninstall")) {
			// installFolder, productID and version are each required by install and uninstall.
			for (String key : List.of("installFolder", "productID", "version")) {
				Map<String, Object> params = f.params();
				params.remove(key);
				assertThrows(IllegalArgumentException.class, () -> f.run(action, params), action + " " + key);
			}
		}
		// Without a deploy there are no install or uninstall files, so both actions fail by name
		// and keep the repo zip and the bundle.
		assertTrue(assertThrows(RuntimeException.class, () -> f.run("install")).getMessage().contains("The install file is not exist"));
		assertTrue(assertThrows(RuntimeException.class, () -> f.run("uninstall")).getMessage().contains("The uninstall file is not exist"));
		assertTrue(Files.exists(f.repo.resolve("demo/1.0.0/demo.zip")));
		assertTrue(Files.exists(f.bundle));
	}

	@Test
	void installAndUninstallFailWhenTheirFilesFailAndLeaveTheProfileAlone() throws Exception {
		f.installUnits(Fixture.GROUP, Fixture.DESIGN);
		f.run("upload");
		f.run("deploy");
		Map<String, Object> params = f.params();
		// Sets the installer version that selects the legacy strategy, so the test also covers its
		// failure path.
		params.put("installerVersion", "1.1.3.20161130");
		Fixture.script(config.resolve("install.sh"), "exit 3");
		assertTrue(assertThrows(RuntimeException.class, () -> f.run("install", params)).getMessage().contains("exited with code 3"));
		config.resolve("install.sh").toFile().setExecutable(false);
		assertThrows(RuntimeException.class, () -> f.run("install", params));
		IProfile profile = f.host().getProfile();
		// The design group is still a root after the failed installs, so the profile was not
		// rearranged.
		assertEquals("true", profile.getInstallableUnitProperty(unit(Fixture.DESIGN, units(profile)), Fixture.ROOT));
		assertTrue(Files.exists(f.repo.resolve("demo/1.0.0/demo.zip")));

		Fixture.script(config.resolve("uninstall.sh"), "exit 4");
		assertTrue(assertThrows(RuntimeException.class, () -> f.run("uninstall")).getMessage().contains("exited with code 4"));
		assertNotNull(unit(Fixture.GROUP, units(f.host().getProfile())));
		assertTrue(Files.exists(f.bundle));
	}

	/**
	 * An IU that asks for an installer at or below 1.1.3.20161130 gets the legacy strategy: the
	 * profile is relocked and rearranged and the bundles are updated from bundles.info.
	 */
	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void legacyInstallArrangesTheDesignGroupsAndUpdatesBundles(boolean exclusive) throws Exception {
		// exclusive sets the simple configurator's exclusiveInstallation flag in config.ini before
		// the host is made.
		f.configureBundles(exclusive);
		f.installUnits(Fixture.GROUP, Fixture.DESIGN);
		f.run("upload");
		f.run("deploy");
		Map<String, Object> params = f.params();
		params.put("installerVersion", "1.1.3.20161130");
		assertTrue(f.run("install", params).isOK());

		IProfile profile = f.host().getProfile();
		IInstallableUnit group = unit(Fixture.GROUP, units(profile));
		assertTrue(group.getRequirements().stream()
				.anyMatch(r -> r instanceof IRequiredCapability && ((IRequiredCapability) r).getName().equals(Fixture.DESIGN)));
		assertEquals("false", profile.getInstallableUnitProperty(unit(Fixture.DESIGN, units(profile)), Fixture.ROOT));
		assertEquals("true", profile.getInstallableUnitProperty(group, Fixture.ROOT));
		// The host's action puts its Manipulator into the params map passed in, so the test can
		// read the bundle list the action left.
		String bundles = Arrays.toString(((Manipulator) params.get("manipulator")).getConfigData().getBundles());
		assertTrue(bundles.contains("extra_1.0.0"), bundles);
		// extra, listed only in bundles.info, is always added; stale, listed only in config.ini,
		// stays only when installation is not exclusive.
		assertEquals(!exclusive, bundles.contains("stale_1.0.0"), bundles);
	}

	@Test
	void uninstallRemovesTheProductEverywhere() throws Exception {
		f.run("upload");
		f.run("deploy");
		f.run("install");
		assertTrue(f.run("uninstall").isOK());
		assertEquals("-is:javahome " + System.getProperty("java.home") + " -silent -V responseFile=" + config.resolve("demo_1.0.0.silent")
				+ " -V uninstallProductID=demo -V uninstallTIBCOHome=" + f.tibcoHome + "\n", read(dir.resolve("uninstalled.txt")));
		assertNull(unit("com.tibco.eclipse.p2.demo.payload", units(f.host().getProfile())));
		assertFalse(Files.exists(f.repo.resolve("demo/1.0.0")));
		assertFalse(Files.exists(f.bundle));
		// Uninstall empties the features folder and leaves artifacts.xml with just the unrelated
		// "other" entry.
		assertEquals(List.of(), files(f.installFolder.resolve("features")));
		String artifacts = read(f.installFolder.resolve("artifacts.xml"));
		assertTrue(artifacts.contains("<artifacts size=\"1\"><artifact classifier=\"osgi.bundle\" id=\"other\" version=\"1.0.0\"/></artifacts>"), artifacts);
	}
}

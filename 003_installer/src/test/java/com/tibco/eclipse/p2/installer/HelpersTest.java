/*
 * Tests drive the installer's helper classes directly, without the p2 engine: environment lookup,
 * the TIBCO home fallbacks, profile filters and defaults, debug logging, repository install and
 * uninstall scripts, file and OS utilities, zip extraction and the choice of provisioning
 * strategy. Each test gets a new Fixture over JUnit's temporary directory, and several first run
 * the "upload" or "deploy" action through it so the repository holds a product. System properties,
 * System.out, DebugHelper.DEBUG and the cached TIBCO home are JVM-wide, so every test that changes
 * them restores them in a finally block. The class-level timeout gives each test 120 seconds.
 */
package com.tibco.eclipse.p2.installer;

import static com.tibco.eclipse.p2.installer.Fixture.read;
import static com.tibco.eclipse.p2.installer.Fixture.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.eclipse.p2.installer.filter.FilterRegister;
import com.tibco.eclipse.p2.installer.helpers.DebugHelper;
import com.tibco.eclipse.p2.installer.helpers.FileUtils;
import com.tibco.eclipse.p2.installer.helpers.OSUtils;
import com.tibco.eclipse.p2.installer.helpers.ProvisioningHelper;
import com.tibco.eclipse.p2.installer.helpers.RepoUtils;
import com.tibco.eclipse.p2.installer.helpers.SetupUtils;
import com.tibco.eclipse.p2.installer.model.Environment;
import com.tibco.eclipse.p2.installer.model.Profile;
import com.tibco.eclipse.p2.installer.model.ProfileInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.metadata.expression.ExpressionUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The helpers of the current release and the rules that the actions rest on.
 */
@Timeout(120)
class HelpersTest {
	@TempDir
	Path dir;
	/**
	 * Rebuilt before each test, so files never carry over between tests; the static TIBCO home
	 * cache is not reset by this, which is why tests call unsetTibcoHome themselves.
	 */
	Fixture f;

	@BeforeEach
	void setUp() throws Exception {
		f = new Fixture(dir);
	}

	/**
	 * Builds a payload unit whose single meta-requirement targets the installer namespace with the
	 * range [minimum, MAX_VERSION], inclusive at both ends. Because it is created non-optional,
	 * its getMin() starts at 1.
	 */
	static IInstallableUnit unitRequiringInstaller(String minimum) {
		InstallableUnitDescription description = new InstallableUnitDescription();
		description.setId("com.tibco.eclipse.p2.demo.payload");
		description.setVersion(Version.create("1.0.0"));
		description.setMetaRequirements(new IRequirement[] { MetadataFactory.createRequirement("com.tibco.eclipse.p2.installer",
				"com.tibco.eclipse.p2.installer", new VersionRange(Version.create(minimum), true, Version.MAX_VERSION, true), null, false, false) });
		return MetadataFactory.createInstallableUnit(description);
	}

	@Test
	void environmentsComeFromTheEnvironmentFileNestedOnesAndBackslashesIncluded() throws Exception {
		// The nested "inner" is listed after its parent, in document order, and a second "inner"
		// follows it. Backslashes are expected back as forward slashes, so "C:\cfg\outer" reads as
		// "C:/cfg/outer". A location given with backslashes is also found by its forward-slash
		// form.
		write(f.envFile, "<TIBCOEnvironment><environment name=\"outer\" location=\"" + f.tibcoHome + "\" configDir=\"C:\\cfg\\outer\">"
				+ "<environment name=\"inner\" location=\"C:\\tibco\\inner\" configDir=\"/cfg/inner\"/></environment>"
				+ "<environment name=\"inner\" location=\"/other\" configDir=\"/cfg/last\"/></TIBCOEnvironment>");
		List<String> names = new ArrayList<>();
		SetupUtils.getEnvironments().forEach(e -> names.add(e.getName()));
		assertEquals(List.of("outer", "inner", "inner"), names);
		assertEquals("C:/cfg/outer", SetupUtils.getEnvironmentByLocation(f.tibcoHome.toString()).getConfigDir());
		assertEquals("inner", SetupUtils.getEnvironmentByLocation("C:/tibco/inner").getName());
		// With the name "inner" used twice, the lookup returns the later entry, whose configDir is
		// /cfg/last.
		assertEquals("/cfg/last", SetupUtils.getNamedEnvironment("inner").getConfigDir());
		assertNull(SetupUtils.getNamedEnvironment("none"));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		// System.out is swapped to capture what main prints and is restored before anything is
		// asserted.
		try {
			SetupUtils.main(new String[0]);
		} finally {
			System.setOut(out);
			// Clears the TIBCO home and the Eclipse home property, which other tests read.
			SetupUtils.unsetTibcoHome();
			System.clearProperty("eclipse.home.location");
		}
		assertTrue(printed.toString().startsWith("Environment [name=outer, location=" + f.tibcoHome + ", configDir=C:/cfg/outer"), printed.toString());

		Files.delete(f.envFile);
		// The file is read again on this call rather than served from a cache, so deleting it
		// makes the lookup throw.
		assertTrue(assertThrows(RuntimeException.class, SetupUtils::getEnvironments).getMessage().contains("does not exist"));
	}

	@Test
	void tibcoHomeComesFromTheInstallFolderThenThePropertyThenTheEclipseHome() throws Exception {
		// Both fallbacks are set up front, so each step below shows which source wins.
		System.setProperty("tibco.home", "/from/property");
		System.setProperty("eclipse.home.location", "file:/from/eclipse/studio/4.0/eclipse/");
		try {
			SetupUtils.setInstallFolder(f.installFolder.toString());
			assertEquals(f.tibcoHome.toString(), SetupUtils.getTIBCOHome());
			// A second install folder still yields the first home, so the value stays cached until
			// unsetTibcoHome.
			SetupUtils.setInstallFolder("/elsewhere/studio/4.0/eclipse");
			assertEquals(f.tibcoHome.toString(), SetupUtils.getTIBCOHome());
			SetupUtils.unsetTibcoHome();
			SetupUtils.setInstallFolder(null);
			assertEquals("/from/property", SetupUtils.getTIBCOHome());
			SetupUtils.unsetTibcoHome();
			System.clearProperty("tibco.home");
			// From "file:/from/eclipse/studio/4.0/eclipse/" the scheme and the trailing
			// "studio/4.0/eclipse/" are dropped, leaving "/from/eclipse".
			assertEquals("/from/eclipse", SetupUtils.getTIBCOHome());
			SetupUtils.unsetTibcoHome();
			System.clearProperty("eclipse.home.location");
			// With no install folder, no property and no Eclipse home, resolution fails.
			assertThrows(Exception.class, SetupUtils::getTIBCOHome);
		} finally {
			System.clearProperty("tibco.home");
			System.clearProperty("eclipse.home.location");
			SetupUtils.unsetTibcoHome();
		}
	}

	@Test
	void profileFilterPicksByProductAndOs() {
		List<String> profiles = List.of("Typical", "PI JDBC");
		// For product "bwpluginpi" on a non-Windows host, "PI JDBC" wins. Any other product name
		// gets a filter that picks "Typical".
		assertEquals("PI JDBC", FilterRegister.INSTANCE.getRegisteredProfileFilter("bwpluginpi").getProfile(profiles));
		assertEquals("Typical", FilterRegister.INSTANCE.getRegisteredProfileFilter("other").getProfile(profiles));
		// If "PI JDBC" is absent, the "bwpluginpi" filter throws instead of falling back.
		assertThrows(IllegalArgumentException.class, () -> FilterRegister.INSTANCE.getRegisteredProfileFilter("bwpluginpi").getProfile(List.of("Typical")));
		String os = System.getProperty("os.name");
		// os.name is read on each call, so setting it here switches the filter to "Typical" at
		// once.
		System.setProperty("os.name", "Windows 10");
		try {
			assertEquals("Typical", FilterRegister.INSTANCE.getRegisteredProfileFilter("bwpluginpi").getProfile(profiles));
		} finally {
			System.setProperty("os.name", os);
		}
	}

	@Test
	void debugTraceGoesToTheStartedActivatorsLog() throws Exception {
		f.run("upload");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		// The static flag turns on tracing for every caller; it is reset in the finally block so
		// other tests log nothing.
		DebugHelper.DEBUG = true;
		try {
			assertEquals(List.of(Fixture.DESIGN), RepoUtils.getDesignRUs("demo", "1.0.0"));
		} finally {
			DebugHelper.DEBUG = false;
			System.setOut(out);
		}
		// with no log service running, the plug-in's log prints its entries
		assertTrue(printed.toString().contains("INFO: com.tibco.eclipse.p2.installer code=0 Getted Design Feature Group:" + Fixture.DESIGN),
				printed.toString());
	}

	@Test
	void helperCallsOfTheRepoProvisioningFileAndOsUtilities() throws Exception {
		// Upload and deploy put demo 1.0.0 into the repository and under the config dir, which
		// installProduct needs.
		f.run("upload");
		f.run("deploy");
		RepoUtils.installProduct("demo", "1.0.0", null, null);
		// The installer command line must carry silent mode and a response file.
		assertTrue(read(dir.resolve("installed.txt")).contains(" -silent -V responseFile="));
		Fixture.script(f.configDir.resolve("cfgmgmt/install/demo/1.0.0/install.sh"), "exit 5");
		// A script that exits with 5 makes installProduct throw, and the exit code appears in the
		// message.
		assertTrue(assertThrows(Exception.class, () -> RepoUtils.installProduct("demo", "1.0.0", null, null)).getMessage().contains("exited with code 5"));
		Path older = f.configDir.resolve("cfgmgmt/install/demo/0.9");
		write(older.resolve("uninstall.sh"), "old");
		write(older.resolve("install.properties"), "PROFILES=Typical\n");
		// An older 0.9 version folder is migrated: its uninstall.sh is rewritten to start with the
		// quoted universal installer path under the TIBCO home.
		RepoUtils.migrateUninstallFiles(f.tibcoHome, older.getParent().toFile());
		assertTrue(read(older.resolve("uninstall.sh")).startsWith("\"" + f.tibcoHome.resolve("tools/universal_installer/TIBCOUniversalInstaller-unix.bin") + "\""));
		Path spacedHome = dir.resolve("tibco home");
		// The stub installer echoes its arguments, so a home with a space shows whether quoting
		// keeps it as one argument.
		Fixture.script(spacedHome.resolve("tools/universal_installer/TIBCOUniversalInstaller-unix.bin"), "echo \"$@\" > " + dir.resolve("spaced.txt"));
		RepoUtils.generateUnInstallFile(older.resolve("uninstall.sh"), RepoUtils.getProduct("demo", "1.0.0"), null, spacedHome, older.resolve("demo_0.9.silent"));
		assertEquals(0, new ProcessBuilder(older.resolve("uninstall.sh").toString()).start().waitFor());
		assertTrue(read(dir.resolve("spaced.txt")).endsWith("-V uninstallTIBCOHome=" + spacedHome + "\n"));
		// Undeploying removes the whole product folder, older versions included.
		RepoUtils.unDeployProduct("demo", "1.0.0");
		assertFalse(Files.exists(older.getParent()));

		IInstallableUnit iu = unitRequiringInstaller("1.0.0");
		ProvisioningHelper.changeIUMetaReq(iu);
		// changeIUMetaReq lowers the requirement's minimum from 1 to 0.
		assertEquals(0, iu.getMetaRequirements().iterator().next().getMin());

		Path target = dir.resolve("copied.xml");
		FileUtils.copyResource("plugin.xml", target);
		assertTrue(read(target).contains("org.eclipse.equinox.p2.engine.actions"));
		// A key that is absent from the resource leaves the text unchanged.
		FileUtils.copyResourceAndSubstitute("plugin.xml", target, Map.of("x", "y"));
		assertTrue(read(target).contains("name=\"upload\""));
		// The whole regex match, not only its group, is replaced, so no name="upload" remains.
		FileUtils.copyResourceAndSubstitute("plugin.xml", target, "name=\"(upload)\"", "name=\"send\"");
		assertTrue(read(target).contains("name=\"send\"") && !read(target).contains("name=\"upload\""));
		write(target, "# comment\na = b\nc=d=e\nnone\n");
		// Comment lines and lines without '=' are skipped. Each line splits at its first '=' and
		// nothing is trimmed: "a = b" gives "a " → " b", and "c=d=e" gives "c" → "d=e".
		assertEquals(Map.of("a ", " b", "c", "d=e"), FileUtils.parsePropertiesFile(target));
		FileUtils.unzip(dir.resolve("unzipped").toFile(), f.repo.resolve("demo/1.0.0/demo.zip").toUri().toURL());
		assertEquals(Fixture.FEATURE_CONFIG, read(dir.resolve("unzipped/product_demo_FeatureConfig.xml")));
		System.setProperty("demo.variable", "$1\\x");
		// Trace: %demo.variable% becomes "$1\x" taken literally, the unknown variable becomes
		// empty, and "%%" stays, so the result is "a$1\x--%%".
		assertEquals("a$1\\x--%%", FileUtils.resolveVariables("a%demo.variable%-%no.such.variable.here%-%%"));
		// With a map, an unknown variable is kept as "%k2%" rather than emptied.
		assertEquals("v-%k2%", FileUtils.resolveVariables("%k1%-%k2%", Map.of("k1", "v")));

		String arch = System.getProperty("os.arch");
		try {
			System.setProperty("os.arch", "amd64");
			// "amd64" maps to x86_64. The two-argument form uses the short OS name "lnx" and puts
			// "-" where the underscores were.
			assertEquals("linux_x86_64", OSUtils.getOSArch());
			assertEquals("lnx-x86-64", OSUtils.getOSArch("-", true));
			System.setProperty("os.arch", "aarch64");
			assertEquals("linux_aarch64", OSUtils.getOSArch());
		} finally {
			System.setProperty("os.arch", arch);
		}
		// These assertions hold only on a Linux host.
		assertTrue(OSUtils.isLinux() && OSUtils.isUnix() && !OSUtils.isWindows() && !OSUtils.isMac() && !OSUtils.isSolaris());
		assertEquals(".bin", OSUtils.getExeExtension());
		assertEquals("", OSUtils.getExecutableExtension());
	}

	@Test
	void zipEntriesOutsideTheTargetAreRefused() throws Exception {
		Path zip = dir.resolve("evil.zip");
		// The entry name climbs out of the target folder.
		Fixture.zip(zip, "../outside.txt", "x");
		assertThrows(IOException.class, () -> FileUtils.unzip(dir.resolve("in").toFile(), new ZipInputStream(new FileInputStream(zip.toFile()))));
		assertThrows(IOException.class, () -> FileUtils.unzip(dir.resolve("in").toFile(), zip.toUri().toURL()));
		// Both unzip overloads throw before anything is written outside the target.
		assertFalse(Files.exists(dir.resolve("outside.txt")));
	}

	@Test
	void defaultProfilesFallBackToTypical() {
		ProfileInfo info = new ProfileInfo();
		for (String name : List.of("Runtime", "TYPICAL")) {
			Profile p = new Profile();
			p.setName(name);
			info.addProfile(p);
		}
		// No profile is flagged as default, so the one named TYPICAL is returned, with its name as
		// stored.
		assertEquals(List.of("TYPICAL"), info.getDefaultProfiles());
		info.getProfiles().get(0).setDefaultProfile(true);
		// Once one profile is flagged, only flagged profiles are returned and the TYPICAL fallback
		// stops.
		assertEquals(List.of("Runtime"), info.getDefaultProfiles());
		// contains matches the name case-sensitively, so "typical" does not find "TYPICAL".
		assertFalse(info.contains("typical"));
	}

	@Test
	void theInstallerRequirementChoosesTheStrategy() throws Exception {
		Map<String, Object> params = Map.of("profile", f.host().getProfile());
		// The boundary lies between these two minimums: 1.1.3.20161130 selects the legacy strategy
		// and 1.1.3.20161201 the default one.
		assertEquals("LegacyStrategy", ProvisioningHelper.New(params, unitRequiringInstaller("1.1.3.20161130")).getClass().getSimpleName());
		assertEquals("DefaultStrategy", ProvisioningHelper.New(params, unitRequiringInstaller("1.1.3.20161201")).getClass().getSimpleName());
		InstallableUnitDescription description = new InstallableUnitDescription();
		description.setId("com.tibco.eclipse.p2.demo.payload");
		description.setVersion(Version.create("1.0.0"));
		// The first requirement is a match expression outside the installer namespace; it is
		// passed over, and the installer requirement after it still decides.
		description.setMetaRequirements(new IRequirement[] {
				MetadataFactory.createRequirement(ExpressionUtil.getFactory().matchExpression(ExpressionUtil.parse("id == 'other'")), null, 0, 1, false),
				unitRequiringInstaller("1.1.3.20161130").getMetaRequirements().iterator().next() });
		assertEquals("LegacyStrategy", ProvisioningHelper.New(params, MetadataFactory.createInstallableUnit(description)).getClass().getSimpleName());
	}

	@Test
	void uploadAgainTakesTheArchiveFromTheRepoAndCommonAndBinariesGoIntoThePackage() throws Exception {
		RepoUtils.uploadProduct(f.payload);
		Path version = f.repo.resolve("demo/1.0.0");
		// A second upload restores the deleted package file, executable, from the archive the
		// repository kept.
		Files.delete(version.resolve("package/installer.bin"));
		RepoUtils.uploadProduct(f.payload);
		assertTrue(Files.isExecutable(version.resolve("package/installer.bin")));

		// The new archive lacks the feature config, and payload folders named common and binaries
		// are added beside it.
		Fixture.zip(f.payload.resolve("demo.zip"), "installer.bin", "new", "silentInstall.template", "from archive");
		write(f.payload.resolve("common/shared.jar"), "common");
		write(f.payload.resolve("binaries/tool.bin"), "binary");
		RepoUtils.uploadProduct(f.payload);
		// Files from common go under package/assemblies, files from binaries go to the package
		// root, and the archive's template lands in the version folder; afterwards both payload
		// folders are deleted.
		assertEquals("common", read(version.resolve("package/assemblies/shared.jar")));
		assertEquals("binary", read(version.resolve("package/tool.bin")));
		assertEquals("from archive", read(version.resolve("silentInstall.template")));
		assertFalse(Files.exists(version.resolve("package/product_demo_FeatureConfig.xml")));
		assertFalse(Files.exists(f.payload.resolve("common")) || Files.exists(f.payload.resolve("binaries")));

		Fixture.zip(f.payload.resolve("demo.zip"), "installer.bin", "new");
		write(f.payload.resolve("silentInstall.template"), "from payload");
		write(f.payload.resolve("common/shared.jar"), "common");
		RepoUtils.uploadProduct(f.payload);
		// A template that sits in the payload rather than in the archive ends up inside package/.
		assertEquals("from payload", read(version.resolve("package/silentInstall.template")));
	}
}

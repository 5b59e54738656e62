/*
 * Drives the Fixture's demo product through upload, deploy, install and uninstall with the host,
 * as ActionsTest does, and checks the behaviour this release differs in. Here a deploy merges the
 * requested profiles with those of the earlier deploy, the uninstall file uses the per-OS
 * universal installer, and install rearranges the profile without any installerVersion parameter.
 * Failing install and uninstall files are checked to leave the profile, repo zip and bundle in
 * place. RepoUtils is also called directly to run a deployed install file and to upload a payload
 * twice.
 */
package com.tibco.eclipse.p2.installer;

import static com.tibco.eclipse.p2.installer.Fixture.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.eclipse.p2.installer.helpers.RepoUtils;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The earlier release's four classes, run over the current release's others as the host runs them.
 */
@Timeout(120)
class EarlierReleaseTest {
	/**
	 * JUnit gives each test a fresh folder, so every Fixture starts from an empty repo, config dir
	 * and profile.
	 */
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
	 * Looks the IU up by id in the profile; null when the profile does not hold it.
	 */
	static IInstallableUnit unit(IProfile profile, String id) {
		return Fixture.unit(id, profile.query(QueryUtil.createIUQuery(id), null));
	}

	@Test
	void deployMergesTheProfilesAlreadyInstalledAndUsesThePerOsUninstaller() throws Exception {
		f.run("upload");
		f.run("deploy");
		Map<String, Object> params = f.params();
		// The first deploy used the default profile Typical; asking for Runtime on the second
		// deploy gives "Typical,Runtime", the earlier profiles first.
		params.put("profile.0", "Runtime");
		f.run("deploy", params);
		Properties props = new Properties();
		try (InputStream in = Files.newInputStream(config.resolve("install.properties"))) {
			props.load(in);
		}
		assertEquals("Typical,Runtime", props.getProperty("PROFILES"));
		assertEquals("home=" + f.tibcoHome + "\nenv=demoEnv\nprofiles=Typical,Runtime\n", read(config.resolve("demo_1.0.0.silent")));
		// The uninstall file calls the lnx-x86-64 universal installer, whereas the current release
		// uses the unix one.
		assertTrue(read(config.resolve("uninstall.sh")).startsWith("\"" + f.tibcoHome.resolve("tools/universal_installer/TIBCOUniversalInstaller-lnx-x86-64.bin") + "\" -silent"));
		assertTrue(read(config.resolve("install.sh")).startsWith("\"" + f.repo.resolve("demo/1.0.0/package/installer.bin") + "\" -is:javahome "));
		RepoUtils.installProduct("demo", "1.0.0", null, null);
		assertTrue(read(dir.resolve("installed.txt")).contains(" -silent -V responseFile="));
		// Replaces install.sh with a script that exits with 5, so a second installProduct call
		// must report that exit code.
		Fixture.script(config.resolve("install.sh"), "exit 5");
		assertTrue(assertThrows(Exception.class, () -> RepoUtils.installProduct("demo", "1.0.0", null, null)).getMessage().contains("exited with code 5"));
	}

	@Test
	void installAlwaysRelocksAndArrangesTheProfileAndKeepsOnlyTheFeatureConfig() throws Exception {
		f.installUnits(Fixture.GROUP, Fixture.DESIGN);
		f.run("upload");
		f.run("deploy");
		assertTrue(f.run("install").isOK());
		assertTrue(read(dir.resolve("installed.txt")).contains(" -silent -V responseFile="));
		IProfile profile = f.host().getProfile();
		assertTrue(unit(profile, Fixture.GROUP).getRequirements().stream()
				.anyMatch(r -> r instanceof IRequiredCapability && ((IRequiredCapability) r).getName().equals(Fixture.DESIGN)));
		// After install the design group is no longer a root and the payload group now requires
		// it, so it stays installed through that group.
		assertEquals("false", profile.getInstallableUnitProperty(unit(profile, Fixture.DESIGN), Fixture.ROOT));
		// Of the repo's version folder only the FeatureConfig is kept; the product zip is deleted.
		assertTrue(Files.exists(f.repo.resolve("demo/1.0.0/package/product_demo_FeatureConfig.xml")));
		assertFalse(Files.exists(f.repo.resolve("demo/1.0.0/demo.zip")));
	}

	@Test
	void installAndUninstallFailWhenTheirFilesFailAndLeaveTheProfileAlone() throws Exception {
		f.installUnits(Fixture.GROUP, Fixture.DESIGN);
		f.run("upload");
		f.run("deploy");
		Fixture.script(config.resolve("install.sh"), "exit 3");
		assertTrue(assertThrows(RuntimeException.class, () -> f.run("install")).getMessage().contains("exited with code 3"));
		// A non-executable install file fails too, not only a script with a nonzero exit.
		config.resolve("install.sh").toFile().setExecutable(false);
		assertThrows(RuntimeException.class, () -> f.run("install"));
		IProfile profile = f.host().getProfile();
		// After both failures the design group is still a root and the zip is still in the repo,
		// so a failed install leaves the profile and repo as they were.
		assertEquals("true", profile.getInstallableUnitProperty(unit(profile, Fixture.DESIGN), Fixture.ROOT));
		assertTrue(Files.exists(f.repo.resolve("demo/1.0.0/demo.zip")));

		Fixture.script(config.resolve("uninstall.sh"), "exit 4");
		assertTrue(assertThrows(RuntimeException.class, () -> f.run("uninstall")).getMessage().contains("exited with code 4"));
		config.resolve("uninstall.sh").toFile().setExecutable(false);
		assertThrows(RuntimeException.class, () -> f.run("uninstall"));
		assertNotNull(unit(f.host().getProfile(), Fixture.GROUP));
		assertTrue(Files.exists(f.bundle));
	}

	@Test
	void uninstallRemovesTheProductEverywhere() throws Exception {
		f.run("upload");
		f.run("deploy");
		f.run("install");
		assertTrue(f.run("uninstall").isOK());
		// The lnx prefix written by the per-OS installer shows which uninstaller ran.
		assertTrue(read(dir.resolve("uninstalled.txt")).startsWith("lnx -silent -V responseFile="));
		assertNull(unit(f.host().getProfile(), "com.tibco.eclipse.p2.demo.payload"));
		assertFalse(Files.exists(f.repo.resolve("demo/1.0.0")));
		assertFalse(Files.exists(f.bundle));
		assertFalse(Files.exists(f.installFolder.resolve("features/com.tibco.eclipse.p2.demo.payload.feature_1.0.0")));
		// Of the three artifacts.xml entries, only the one not belonging to the payload remains,
		// and size drops from 3 to 1.
		assertTrue(read(f.installFolder.resolve("artifacts.xml")).contains("<artifacts size=\"1\"><artifact classifier=\"osgi.bundle\" id=\"other\""));
	}

	@Test
	void uploadProductPlacesThePayloadInTheRepo() throws Exception {
		// Calls RepoUtils directly, without the host; the zip and template move out of the payload
		// into repo/demo/1.0.0.
		RepoUtils.uploadProduct(f.payload);
		Path version = f.repo.resolve("demo/1.0.0");
		assertTrue(Files.exists(version.resolve("demo.zip")));
		assertTrue(Files.isExecutable(version.resolve("package/installer.bin")));
		assertTrue(Files.exists(version.resolve("package/product.properties")));
		assertEquals(read(version.resolve("silentInstall.template")), read(version.resolve("package/silentInstall.template")));
		assertFalse(Files.exists(f.payload.resolve("demo.zip")) || Files.exists(f.payload.resolve("silentInstall.template")));

		// A second upload with a new zip, a new template and an extra common folder replaces the
		// package's template with the payload's.
		Fixture.zip(f.payload.resolve("demo.zip"), "installer.bin", "new");
		Fixture.write(f.payload.resolve("silentInstall.template"), "from payload");
		Fixture.write(f.payload.resolve("common/shared.jar"), "common");
		RepoUtils.uploadProduct(f.payload);
		assertEquals("from payload", read(version.resolve("package/silentInstall.template")));
	}
}

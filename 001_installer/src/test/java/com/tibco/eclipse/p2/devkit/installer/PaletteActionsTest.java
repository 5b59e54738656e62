/*
 * Tests the palette plug-in's upload, install, uninstall and deploy actions by running them
 * through EclipseHost against a temporary TIBCO home, then calls Product, LogHelper, FileUtils and
 * SetupUtils directly. Each test starts from the layout setUp builds: a payload bundle holding
 * mypalette's jar, and a BW 6.5 build.xml whose targets only append a line to targets.log. The
 * order and text of those lines show which Ant targets an action ran and which property values
 * reached them. Because SetupUtils keeps paths between static calls, setUp clears them before each
 * new host is made.
 */
package com.tibco.eclipse.p2.devkit.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.eclipse.p2.devkit.installer.helper.FileUtils;
import com.tibco.eclipse.p2.devkit.installer.helper.LogHelper;
import com.tibco.eclipse.p2.devkit.installer.helper.SetupUtils;
import com.tibco.eclipse.p2.devkit.installer.model.Product;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.EclipseHost;

/**
 * The palette plug-in's actions, run the way the host runs them, and its helpers.
 */
class PaletteActionsTest {
	/**
	 * Target specs separated by ";", each "name:text". The ${...} placeholders are Ant properties,
	 * so the logged text shows the values the action passed in for the palette's names and
	 * location.
	 */
	static final String TARGETS = "create-ext-palette-link:create ${ext.palette.full.name}|${ext.palette.short.name}|"
			+ "${ext.palette.package.name}|${ext.palette.location};setup-bwthor-launch:setup;uninstall-ext-palette-design:design;"
			+ "desync-machine-model:desync;delete-ext-palette-link:delete ${ext.palette.short.name}|${ext.palette.package.name}";

	@TempDir
	Path dir;
	/**
	 * tibcoHome holds bw/ and studio/; palettes is where upload is expected to place the plug-in;
	 * log is the file every generated target appends to.
	 */
	Path tibcoHome, installFolder, bundle, palettes, log;
	EclipseHost host;

	@BeforeEach
	void setUp() throws Exception {
		// Fixed layout: Eclipse at tibco/studio/4.0/eclipse and the payload bundle under its
		// plugins folder, so SetupUtils can find TIBCO home and bw/6.5/scripts/build.xml from the
		// install folder.
		tibcoHome = dir.resolve("tibco");
		installFolder = tibcoHome.resolve("studio/4.0/eclipse");
		bundle = installFolder.resolve("plugins/com.tibco.eclipse.p2.mypalette.payload_1.0.0");
		write(bundle.resolve("payload/mypalette/lib/palette.jar"), "jar");
		palettes = tibcoHome.resolve("bw/palettes");
		log = dir.resolve("targets.log");
		buildFile(tibcoHome.resolve("bw/6.5/scripts/build.xml"), TARGETS);
		// Clears the paths SetupUtils kept from an earlier test so they are worked out again from
		// this test's folders.
		SetupUtils.clearAllPath();
		host = new EclipseHost(installFolder);
	}

	/**
	 * Writes an Ant project with one target per spec, each echoing its text plus a line separator
	 * into the log in append mode, so targets run in sequence produce one line each, in order.
	 */
	void buildFile(Path file, String targets) throws IOException {
		StringBuilder xml = new StringBuilder("<project name=\"bw\">");
		for (String target : targets.split(";")) {
			// A limit of 2 splits only at the first ':', so the echoed text may contain colons.
			String[] nameAndText = target.split(":", 2);
			xml.append("<target name=\"").append(nameAndText[0]).append("\"><echo file=\"").append(log)
					.append("\" append=\"true\" message=\"").append(nameAndText[1]).append("${line.separator}\"/></target>");
		}
		write(file, xml.append("</project>").toString());
	}

	static void write(Path file, String text) throws IOException {
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	/**
	 * The parameters the host passes to an action for mypalette 1.0.0; artifact.location points at
	 * the installed payload bundle.
	 */
	Map<String, Object> params() {
		Map<String, Object> params = new HashMap<>();
		params.put("installFolder", installFolder.toString());
		params.put("artifact", "@artifact");
		params.put("artifact.location", bundle.toString());
		params.put("productID", "mypalette");
		params.put("version", "1.0.0");
		return params;
	}

	@Test
	void uploadCopiesThePalettePluginIntoBw() throws Exception {
		// Upload copies payload/mypalette into bw/palettes/mypalette and leaves the bundle's own
		// copy in place.
		assertTrue(host.run("upload", params()).isOK());
		assertEquals("jar", Files.readString(palettes.resolve("mypalette/lib/palette.jar")));
		assertTrue(Files.exists(bundle.resolve("payload/mypalette/lib/palette.jar")));
	}

	@Test
	void installRunsTheLinkAndLaunchTargets() throws Exception {
		host.run("upload", params());
		assertTrue(host.run("install", params()).isOK());
		// Traces the properties: full name "Tibco BW6 Plugin mypalette", short name "mypalette",
		// package "com.tibco.bw.palette", location palettes/mypalette/lib; the link target runs
		// before the launch setup.
		assertEquals(List.of("create Tibco BW6 Plugin mypalette|mypalette|com.tibco.bw.palette|" + palettes.resolve("mypalette/lib"), "setup"),
				Files.readAllLines(log));
	}

	@Test
	void uninstallRunsTheUninstallTargetsAndDeletesThePalette() throws Exception {
		host.run("upload", params());
		assertTrue(host.run("uninstall", params()).isOK());
		// Uninstall runs four targets in this order, with launch setup last, and also removes the
		// palette folder that upload created.
		assertEquals(List.of("design", "desync", "delete mypalette|com.tibco.bw.palette", "setup"), Files.readAllLines(log));
		assertFalse(Files.exists(palettes.resolve("mypalette")));
	}

	@Test
	void deployHasNothingToDo() throws Exception {
		// Without an upload, deploy still reports OK, creates no palettes folder and runs no
		// target.
		assertTrue(host.run("deploy", params()).isOK());
		assertFalse(Files.exists(palettes));
		assertFalse(Files.exists(log));
	}

	@Test
	void aFailingTargetFailsTheAction() throws Exception {
		host.run("upload", params());
		// Rewrites build.xml with only the launch setup target, so the link target install needs
		// first is missing and Ant fails.
		buildFile(tibcoHome.resolve("bw/6.5/scripts/build.xml"), "setup-bwthor-launch:setup");
		assertTrue(assertThrows(RuntimeException.class, () -> host.run("install", params())).getMessage().startsWith("Failed execute Install payload"));
		// The log is absent, which shows setup never ran after the first target failed.
		assertFalse(Files.exists(log));
	}

	@Test
	void palettesGoToBwceWhenThereIsNoBw() throws Exception {
		// With bw renamed to bwce, the palettes folder, BW home and build file are all resolved
		// under bwce.
		Files.move(tibcoHome.resolve("bw"), tibcoHome.resolve("bwce"));
		host.run("upload", params());
		assertTrue(Files.exists(tibcoHome.resolve("bwce/palettes/mypalette/lib/palette.jar")));
		assertEquals(tibcoHome.resolve("bwce").toString(), SetupUtils.getBwHome());
		assertEquals(tibcoHome.resolve("bwce/6.5/scripts/build.xml").toString(), SetupUtils.getBwAntBuildXmlPath());
		Files.delete(tibcoHome.resolve("bwce/palettes/mypalette/lib/palette.jar"));
		Files.delete(tibcoHome.resolve("bwce/palettes/mypalette/lib"));
		// With neither bw nor bwce left under TIBCO home, asking for the palettes folder throws.
		Files.move(tibcoHome.resolve("bwce"), tibcoHome.resolve("none"));
		SetupUtils.clearAllPath();
		SetupUtils.setEclipseHome(installFolder.toString());
		assertThrows(Exception.class, SetupUtils::getTIBCOBwPalettesHome);
	}

	@Test
	void helperCallsOfProductLogFileAndSetupUtilities() throws Exception {
		Properties props = new Properties();
		for (String key : List.of("productID", "version", "osName", "kernelSpec", "arch", "archiveName", "installerName")) {
			props.setProperty(key, key + "-value");
		}
		// downloadPath is required; once set, "a,b," gives exactly two entries, with no empty one
		// for the trailing comma.
		assertEquals("Missing property: downloadPath property cannot be null", assertThrows(Exception.class, () -> Product.newProduct(props)).getMessage());
		props.setProperty("downloadPath", "a,b,");
		assertEquals(List.of("a", "b"), List.copyOf(Product.newProduct(props).getDownloadPath()));

		String home = System.getProperty("user.home");
		// LogHelper writes loginfo.txt under user.home, so the property is pointed at the temp
		// folder and restored in finally so later tests see the real value.
		System.setProperty("user.home", dir.toString());
		try {
			LogHelper.writeLog("first");
			LogHelper.writeLog("second");
		} finally {
			System.setProperty("user.home", home);
		}
		assertEquals(List.of("first", "second"), Files.readAllLines(dir.resolve("loginfo.txt")));

		// One entry whose path, "a/../../outside.txt", resolves outside the target folder "in";
		// both unzip overloads, stream and URL, must reject it with IOException.
		Path zip = dir.resolve("evil.zip");
		try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream z = new ZipOutputStream(out)) {
			z.putNextEntry(new ZipEntry("a/../../outside.txt"));
			z.closeEntry();
		}
		assertThrows(IOException.class, () -> FileUtils.unzip(dir.resolve("in").toFile(), new ZipInputStream(new FileInputStream(zip.toFile()))));
		assertThrows(IOException.class, () -> FileUtils.unzip(dir.resolve("in").toFile(), zip.toUri().toURL()));
		System.setProperty("palette.variable", "v");
		// In the system-property form an unknown %name% becomes empty ("v-"); in the map form an
		// unknown one is left as it is ("v-%b%").
		assertEquals("v-", FileUtils.resolveVariables("%palette.variable%-%no.such.variable.here%"));
		assertEquals("v-%b%", FileUtils.resolveVariables("%a%-%b%", Map.of("a", "v")));

		// With a bw/6.10 build file added next to 6.5, the 6.5 file is still returned.
		buildFile(tibcoHome.resolve("bw/6.10/scripts/build.xml"), TARGETS);
		SetupUtils.setEclipseHome(installFolder.toString());
		SetupUtils.setPayloadPath(bundle.resolve("payload"));
		assertEquals(tibcoHome.toString(), SetupUtils.getTIBCOHome());
		assertEquals(tibcoHome.resolve("bw/6.5/scripts/build.xml").toString(), SetupUtils.getBwAntBuildXmlPath());
		assertEquals("mypalette", SetupUtils.getPluginFolderName());
		// The plug-in folder name and path come from the payload folder's single subfolder,
		// mypalette; no plug-in location has been set here, so it is null.
		assertEquals(bundle.resolve("payload/mypalette").toString(), SetupUtils.findPluginPathFromPayload());
		assertNull(SetupUtils.getPluginLocation());
	}
}

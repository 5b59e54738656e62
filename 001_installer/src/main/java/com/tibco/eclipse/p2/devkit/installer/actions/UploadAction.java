/*
 * Stages a plugin from a p2 artifact. It resets the SetupUtils paths, records the artifact's
 * payload folder and the install folder, finds the plugin inside the payload, and copies that
 * plugin as a subfolder into the BW palettes home.
 */
package com.tibco.eclipse.p2.devkit.installer.actions;

import com.tibco.eclipse.p2.devkit.installer.helper.FileUtils;
import com.tibco.eclipse.p2.devkit.installer.helper.SetupUtils;
import com.tibco.eclipse.p2.devkit.installer.helper.TibcoP2Action;

import java.io.File;
import java.nio.file.Paths;
import java.util.Map;

import org.eclipse.equinox.internal.p2.touchpoint.eclipse.Util;

public class UploadAction extends TibcoP2Action {
	public static final String ARTIFACT = "artifact";

	public static final String PROGRAM = "program";

	@Override
	public void doExecute(Map<String, Object> parameters) throws Exception {

		SetupUtils.clearAllPath();

		// set payload path
		String artifact = null;
		if (parameters.containsKey(ARTIFACT)) {
			artifact = (String) parameters.get(ARTIFACT);

			// The literal "@artifact" is a placeholder that p2's Util.resolveArtifactParam
			// replaces with the artifact's location on disk.
			if (artifact.equals("@artifact")) {
				artifact = Util.resolveArtifactParam(parameters);
			}
		}

		SetupUtils.setPayloadPath(Paths.get(artifact).resolve("payload"));
		// set eclipse home path
		SetupUtils.setEclipseHome((String) parameters.get("installFolder"));
		// find plugin path from payload
		String pluginPath = SetupUtils.findPluginPathFromPayload();

		String palettesHome = SetupUtils.getTIBCOBwPalettesHome();

		FileUtils.createDirectoryIfNotExists(SetupUtils.stringToPath(palettesHome));
		// copyDir recreates the plugin folder itself inside palettesHome, so a plugin folder "p"
		// lands at palettesHome/p.
		FileUtils.copyDir(new File(pluginPath), new File(palettesHome));
	}

	@Override
	public String getJobName() {
		return "Upload payload";
	}
}

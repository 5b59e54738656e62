/*
 * Removes an installed palette as a p2 action. It points SetupUtils at the install folder and
 * product, runs the uninstall Ant targets, then deletes the palette folder copied under the BW
 * home.
 */
package com.tibco.eclipse.p2.devkit.installer.actions;

import com.tibco.eclipse.p2.devkit.installer.ant.TIBCOAntTaskHelper;
import com.tibco.eclipse.p2.devkit.installer.helper.FileUtils;
import com.tibco.eclipse.p2.devkit.installer.helper.SetupUtils;
import com.tibco.eclipse.p2.devkit.installer.helper.TibcoP2Action;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class UnInstallAction extends TibcoP2Action {
	public static final String ARTIFACT = "artifact";
	public static final String PROGRAM = "program";
	public static final String PRODUCT_ID = "productID";
	public static final String VERSION = "version";
	public static final String INSTALL_FOLDER = "installFolder";

	@Override
	public void doExecute(Map<String, Object> parameters) throws Exception {

		// SetupUtils must hold the install folder and plugin folder name before the Ant tasks run,
		// because deleteExtPaletteLink reads the plugin name back from SetupUtils instead of
		// taking it as an argument.
		SetupUtils.setEclipseHome((String) parameters.get(INSTALL_FOLDER));

		String productId = (String) parameters.get(PRODUCT_ID);
		SetupUtils.setPluginFolderName(productId);
		TIBCOAntTaskHelper.uninstallPalette();

		Path bwHomePath = Paths.get(SetupUtils.getBwHome());
		Path palettePath = bwHomePath.resolve("palettes").resolve(productId);
		// The existence check is needed because deleteFolder throws IllegalArgumentException for a
		// missing folder.
		if (palettePath.toFile().exists()) {
			FileUtils.deleteFolder(palettePath.toFile(), false);
		}

	}

	@Override
	public String getJobName() {
		return "UnInstaller payload";
	}

}

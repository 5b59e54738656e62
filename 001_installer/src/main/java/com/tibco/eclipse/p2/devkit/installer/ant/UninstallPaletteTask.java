/*
 * Undoes the palette install through three Ant targets, then reruns setup-bwthor-launch.
 */
package com.tibco.eclipse.p2.devkit.installer.ant;

public class UninstallPaletteTask extends TibcoAntTaskImpl {

	@Override
	public void run() throws Exception {

		uninstallExtPaletteDesign();
		desyncMachineModel();
		deleteExtPaletteLink();
		setupBwthorLaunch();

	}
}

/*
 * Runs create-ext-palette-link, then setup-bwthor-launch, against the BW Ant build file.
 */
package com.tibco.eclipse.p2.devkit.installer.ant;

public class InstallRuntimeTask extends TibcoAntTaskImpl {

	@Override
	public void run() throws Exception {

		createExtPaletteLink();
		setupBwthorLaunch();
	}

}

/*
 * Wraps named targets of the BW Ant build file as protected steps that subclasses chain together
 * in run(). Each step creates its own AntTaskRunner on the build file path taken from SetupUtils,
 * sets one target and any properties, and runs it. The steps share no state except what SetupUtils
 * holds. Steps that use the plugin name need SetupUtils.getPluginFolderName to have been set
 * first.
 */
package com.tibco.eclipse.p2.devkit.installer.ant;

import com.tibco.eclipse.p2.devkit.installer.helper.SetupUtils;

import java.io.File;

public abstract class TibcoAntTaskImpl implements TibcoAntTask {

	/**
	 * Target names in the BW Ant build file; each one is run by exactly one helper below.
	 */
	private static final String CREATE_EXT_PALETTE_LINK = "create-ext-palette-link";
	private static final String SETUP_BWTHOR_LAUNCH = "setup-bwthor-launch";
	private static final String UNINSTALL_EXT_PALETTE_DESIGN = "uninstall-ext-palette-design";
	private static final String DESYNC_MACHINE_MODEL = "desync-machine-model";
	private static final String DELETE_EXT_PALETTE_LINK = "delete-ext-palette-link";

	/**
	 * Registers the plugin as an external palette. For plugin folder "Foo", the full name becomes
	 * "Tibco BW6 Plugin Foo" and the short name "Foo", with the location taken from SetupUtils.
	 */
	protected void createExtPaletteLink() throws Exception {
		String pluginName = SetupUtils.getPluginFolderName();
		File buildFileCreateExtLink = new File(SetupUtils.getBwAntBuildXmlPath());
		String pluginLocation = SetupUtils.getPluginLocation();

		AntTaskRunner antTaskRunnerCreateExtLink = new AntTaskRunner();
		antTaskRunnerCreateExtLink.setBuildFile(buildFileCreateExtLink);
		antTaskRunnerCreateExtLink.setBuildTarget(CREATE_EXT_PALETTE_LINK);
		antTaskRunnerCreateExtLink.setProperties("ext.palette.full.name", "Tibco BW6 Plugin " + pluginName);
		antTaskRunnerCreateExtLink.setProperties("ext.palette.short.name", pluginName);
		// The package name is fixed, and deleteExtPaletteLink passes this same value.
		antTaskRunnerCreateExtLink.setProperties("ext.palette.package.name", "com.tibco.bw.palette");
		antTaskRunnerCreateExtLink.setProperties("ext.palette.location", pluginLocation);

		antTaskRunnerCreateExtLink.runTask();
	}

	protected void setupBwthorLaunch() throws Exception {
		File buildFileSetupBwthor = new File(SetupUtils.getBwAntBuildXmlPath());

		AntTaskRunner antTaskRunnerSetupBwthor = new AntTaskRunner();
		antTaskRunnerSetupBwthor.setBuildFile(buildFileSetupBwthor);
		antTaskRunnerSetupBwthor.setBuildTarget(SETUP_BWTHOR_LAUNCH);
		antTaskRunnerSetupBwthor.runTask();
	}

	protected void uninstallExtPaletteDesign() throws Exception {
		File buildFileUninstallExt = new File(SetupUtils.getBwAntBuildXmlPath());
		AntTaskRunner antTaskRunnerUninstallExt = new AntTaskRunner();
		antTaskRunnerUninstallExt.setBuildFile(buildFileUninstallExt);
		antTaskRunnerUninstallExt.setBuildTarget(UNINSTALL_EXT_PALETTE_DESIGN);

		antTaskRunnerUninstallExt.runTask();
	}

	// desync-machine-model
	protected void desyncMachineModel() throws Exception {
		File buildFileDesync = new File(SetupUtils.getBwAntBuildXmlPath());
		AntTaskRunner antTaskRunnerDesync = new AntTaskRunner();
		antTaskRunnerDesync.setBuildFile(buildFileDesync);
		antTaskRunnerDesync.setBuildTarget(DESYNC_MACHINE_MODEL);
		antTaskRunnerDesync.runTask();
	}

	// delete-ext-palette-link
	protected void deleteExtPaletteLink() throws Exception {
		String pluginName = SetupUtils.getPluginFolderName();
		File buildFileDelExtLink = new File(SetupUtils.getBwAntBuildXmlPath());
		AntTaskRunner antTaskRunnerDelExtLink = new AntTaskRunner();
		antTaskRunnerDelExtLink.setBuildFile(buildFileDelExtLink);
		antTaskRunnerDelExtLink.setBuildTarget(DELETE_EXT_PALETTE_LINK);
		antTaskRunnerDelExtLink.setProperties("ext.palette.short.name", pluginName);
		antTaskRunnerDelExtLink.setProperties("ext.palette.package.name", "com.tibco.bw.palette");
		antTaskRunnerDelExtLink.runTask();
	}

}

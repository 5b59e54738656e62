/*
 * Installs the runtime as a p2 action. doExecute ignores its parameter map and calls
 * TIBCOAntTaskHelper.installRuntime, which runs the create-ext-palette-link and
 * setup-bwthor-launch Ant targets.
 */
package com.tibco.eclipse.p2.devkit.installer.actions;

import com.tibco.eclipse.p2.devkit.installer.ant.TIBCOAntTaskHelper;
import com.tibco.eclipse.p2.devkit.installer.helper.TibcoP2Action;

import java.util.Map;

public class InstallAction extends TibcoP2Action {
	public static final String ARTIFACT = "artifact";
	public static final String PROGRAM = "program";
	public static final String PRODUCT_ID = "productID";
	public static final String VERSION = "version";

	@Override
	public void doExecute(Map<String, Object> parameters) throws Exception {
		TIBCOAntTaskHelper.installRuntime();
	}

	@Override
	public String getJobName() {
		return "Install payload";
	}

}

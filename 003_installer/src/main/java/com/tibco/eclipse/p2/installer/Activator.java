package com.tibco.eclipse.p2.installer;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's bundle activator. It keeps the started instance, whose log LogHelper writes to.
 */
public class Activator extends Plugin {
	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public static Activator getDefault() {
		return plugin;
	}
}

package com.tibco.eclipse.p2.installer.helpers;

/**
 * Debug setting of the plug-in, off unless the system property
 * "com.tibco.eclipse.p2.installer.debug" is "true".
 */
public class DebugHelper {
	public static boolean DEBUG = Boolean.getBoolean("com.tibco.eclipse.p2.installer.debug");
}

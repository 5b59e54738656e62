/*
 * Static helpers that wrap a message in an Eclipse Status under one fixed plug-in id and pass it
 * to the bundle log reached through the activator's default instance.
 */
package com.tibco.eclipse.p2.installer.helpers;

import com.tibco.eclipse.p2.installer.Activator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class LogHelper {
	public static void info(String message) {
		Activator.getDefault().getLog().log(new Status(IStatus.INFO, "com.tibco.eclipse.p2.installer", message));
	}

	public static void error(String message) {
		Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.tibco.eclipse.p2.installer", message));
	}

	public static void error(String message, Throwable t) {
		Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.tibco.eclipse.p2.installer", message, t));
	}

	/**
	 * Records at INFO severity, the same as info, and nothing here consults isDebug.
	 */
	public static void debug(String message) {
		Activator.getDefault().getLog().log(new Status(IStatus.INFO, "com.tibco.eclipse.p2.installer", message));
	}

	public static boolean isDebug() {
		return DebugHelper.DEBUG;
	}
}

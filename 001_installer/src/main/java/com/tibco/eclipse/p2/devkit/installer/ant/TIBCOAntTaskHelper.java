/*
 * Static entry points that build a fresh install or uninstall Ant task and run it at once, passing
 * any exception on to the caller.
 */
package com.tibco.eclipse.p2.devkit.installer.ant;

public class TIBCOAntTaskHelper {

    public static void installRuntime() throws Exception {
        TibcoAntTask antTask = new InstallRuntimeTask();
        antTask.run();
    }

    public static void uninstallPalette() throws Exception {
        TibcoAntTask antTask = new UninstallPaletteTask();
        antTask.run();
    }
}

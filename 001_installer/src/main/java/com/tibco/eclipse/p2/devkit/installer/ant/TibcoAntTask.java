/*
 * Contract for one installer step that runs Ant targets and may throw.
 */
package com.tibco.eclipse.p2.devkit.installer.ant;

public interface TibcoAntTask {
    void run() throws Exception;
}

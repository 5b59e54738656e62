package com.tibco.eclipse.p2.devkit.installer.ant;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Runs one target of an Ant build file with the given properties; the build output goes to the
 * console and a failing target is thrown to the caller.
 */
public class AntTaskRunner {
	private File buildFile;
	private String buildTarget;
	private final Map<String, String> properties = new LinkedHashMap<>();

	public void setBuildFile(File buildFile) {
		this.buildFile = buildFile;
	}

	public void setBuildTarget(String buildTarget) {
		this.buildTarget = buildTarget;
	}

	public void setProperties(String name, String value) {
		properties.put(name, value);
	}

	public void runTask() throws Exception {
		Project project = new Project();
		DefaultLogger logger = new DefaultLogger();
		logger.setOutputPrintStream(System.out);
		logger.setErrorPrintStream(System.err);
		logger.setMessageOutputLevel(Project.MSG_INFO);
		project.addBuildListener(logger);
		project.setUserProperty("ant.file", buildFile.getAbsolutePath());
		for (Map.Entry<String, String> property : properties.entrySet()) {
			project.setUserProperty(property.getKey(), property.getValue());
		}
		project.init();
		ProjectHelper.configureProject(project, buildFile);
		project.executeTarget(buildTarget);
	}
}

/*
 * Holds one environment's name, install location and config directory, which callers read through
 * getters, plus timestamp, installer version and description, which are only set and show up in
 * toString.
 */
package com.tibco.eclipse.p2.installer.model;

/**
 * One TIBCO installation environment, as listed in the installer's environment file.
 */
public class Environment {
	private String name;
	private String location;
	/**
	 * Folder under which deploy creates cfgmgmt/install/<product>/<version>.
	 */
	private String configDir;
	private String timeStamp;
	private String installerVersion;
	private String description;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getConfigDir() {
		return configDir;
	}

	public void setConfigDir(String configDir) {
		this.configDir = configDir;
	}

	/**
	 * The last three fields have setters but no getters.
	 */
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setInstallerVersion(String installerVersion) {
		this.installerVersion = installerVersion;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return "Environment [name=" + name + ", location=" + location + ", configDir=" + configDir + ", timeStamp="
				+ timeStamp + ", installerVersion=" + installerVersion + ", description=" + description + "]";
	}
}

/*
 * Holds a profile's name and whether it is the one selected by default.
 */
package com.tibco.eclipse.p2.installer.model;

/**
 * An installation profile of a product's FeatureConfig file.
 */
public class Profile {
	private String name;
	private boolean defaultProfile;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDefaultProfile() {
		return defaultProfile;
	}

	public void setDefaultProfile(boolean defaultProfile) {
		this.defaultProfile = defaultProfile;
	}
}

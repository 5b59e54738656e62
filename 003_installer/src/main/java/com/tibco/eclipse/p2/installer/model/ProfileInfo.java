/*
 * Keeps a list of profiles, starting empty, and answers name lookups over it. getDefaultProfiles
 * returns the names of profiles flagged as default; when none are flagged, it returns those named
 * Typical, ignoring case.
 */
package com.tibco.eclipse.p2.installer.model;

import java.util.ArrayList;
import java.util.List;

public class ProfileInfo {

	private List<Profile> profiles;
	{
		profiles = new ArrayList<>();
	}

	public List<Profile> getProfiles() {
		return profiles;
	}

	public void setProfiles(List<Profile> profiles) {
		this.profiles = profiles;
	}

	public void addProfile(Profile p) {
		this.profiles.add(p);
	}

	public boolean contains(String profile) {
		for (Profile p : profiles) {
			// Exact, case-sensitive match, unlike the Typical fallback below.
			if (p.getName().equals(profile)) {
				return true;
			}
		}

		return false;
	}


	//Profiles marked as default; if none is marked, those named "Typical"
	public List<String> getDefaultProfiles() {
		List<String> pfs = new ArrayList<>();
		for (Profile p : profiles) {
			if (p.isDefaultProfile()) {
				pfs.add(p.getName());
			}
		}
		if (pfs.size() == 0) {
			for (Profile p : profiles) {
				if (p.getName().equalsIgnoreCase("Typical")) {
					pfs.add(p.getName());
				}
			}
			return pfs;
		} else {
			return pfs;
		}

	}

}

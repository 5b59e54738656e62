/*
 * Chooses the profile for product bwpluginpi by operating system: on Windows the first entry
 * matching Typical, elsewhere the first matching PI JDBC, ignoring case.
 */
package com.tibco.eclipse.p2.installer.filter;

import com.tibco.eclipse.p2.installer.helpers.OSUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Filter profile (feature group) for PI plugins, windows uses "Typical" profile and other OS uses "PI JDBC"
 * 
 */
public class PIPluginFilter implements IProfileFilter {
	static final String PROFILE_JDBC = "PI JDBC";
	static final String PROFILE_TYPICAL = "Typical"; 
	@Override
	public String getProfile(List<String> profiles) {
		if (OSUtils.isWindows()) {
			for (String profile : profiles) {
				if (profile.equalsIgnoreCase(PROFILE_TYPICAL)) {
					return profile;
				}
			}
		} else {
			for (String profile : profiles) {
				if (profile.equalsIgnoreCase(PROFILE_JDBC)) {
					return profile;
				}
			}
		}
		// With no match it fails instead of falling back; for example, [Full] gives unknown
		// profiles:[Full].
		throw new IllegalArgumentException("unknown profiles:" + Arrays.toString(profiles.toArray()));
	}

	@Override
	public String getProductID() {
		return "bwpluginpi";
	}

}

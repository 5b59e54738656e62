/*
 * Fallback filter tied to no product; it picks the first profile, or null when the list is null or
 * empty.
 */
package com.tibco.eclipse.p2.installer.filter;

import java.util.List;

/**
 * Default filter pick the first profile
 * 
 */
public class DefaultProfileFilter implements IProfileFilter {

	@Override
	public String getProductID() {
		return null;
	}

	@Override
	public String getProfile(List<String> profiles) {
		if (profiles != null && profiles.size() > 0) {
			return profiles.get(0);
		}
		return null;
	}

}

/*
 * Contract for choosing one profile name from a list of candidates, keyed by product ID.
 */
package com.tibco.eclipse.p2.installer.filter;

import java.util.List;

/**
 * Profile filter for product
 * 
 */
public interface IProfileFilter {
	public String getProductID();
	public String getProfile(List<String> profiles);
}

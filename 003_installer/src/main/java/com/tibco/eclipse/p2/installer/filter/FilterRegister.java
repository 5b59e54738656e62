/*
 * Singleton that maps product IDs to profile filters: the private constructor registers
 * PIPluginFilter, and lookups scan that list in order.
 */
package com.tibco.eclipse.p2.installer.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Maintain filter of all plugins
 * 
 */
public class FilterRegister {
	public final static FilterRegister INSTANCE = new FilterRegister();
	private final List<IProfileFilter> filters = new ArrayList<>();
	public final static IProfileFilter defaultProfileFilter = new DefaultProfileFilter();
	private FilterRegister() {
		// register all the filters here!
		filters.add(new PIPluginFilter());
	}
	public IProfileFilter getRegisteredProfileFilter(String productId) {
		for (IProfileFilter filter : filters) {
			// Returns the first filter whose ID equals productId; a null or unknown ID gets the
			// shared default filter.
			if (filter.getProductID().equals(productId)) {
				return filter;
			}
		}
		return defaultProfileFilter;
	}
}

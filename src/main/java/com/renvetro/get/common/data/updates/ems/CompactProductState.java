package com.renvetro.get.common.data.updates.ems;

import com.renvetro.get.common.data.state.BaseState;

import java.util.Map;
import java.util.Set;

/**
 * Holds, for each attribute name, the set of values this product carries.
 */
public class CompactProductState extends BaseState {
	/**
	 * Map of attributes for this Product.
	 */
	private Map<String, Set<String>> compactMap;

	/**
	 * Returns the map of attributes for this Product
	 * @return the compactMap
	 */
	public Map<String, Set<String>> getCompactMap() {
		// The map is returned as stored, so changes made by the caller change this state.
		return compactMap;
	}

	/**
	 * Sets the map of attributes for this Product
	 * @param compactMap the compactMap to set
	 */
	public void setCompactMap(Map<String, Set<String>> compactMap) {
		this.compactMap = compactMap;
	}


	@Override
	public String toString() {
		return "CompactProductState [compactMap=" + compactMap + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}

package com.renvetro.get.common.data.utils;

import java.util.Map;

/**
 * One query of a lookup sequence: the name of the lookup and its params.
 */
public class LookupQuery {

	private final String lookupName;
	private final Map<String, Object> params;

	/**
	 * The params map is held as given, not copied, and is read when the sequence runs.
	 */
	public LookupQuery(String lookupName, Map<String, Object> params) {
		this.lookupName = lookupName;
		this.params = params;
	}

	public String getLookupName() {
		return lookupName;
	}

	public Map<String, Object> getParams() {
		return params;
	}
}

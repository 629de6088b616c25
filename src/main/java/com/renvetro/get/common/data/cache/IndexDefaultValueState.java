package com.renvetro.get.common.data.cache;

import com.renvetro.get.common.data.state.BaseState;

/**
 * Default value of one key column of a composite index: the name is the column, the value is
 * used when a lookup gives none.
 */
public class IndexDefaultValueState extends BaseState {

	/**
	 * Used for the column named by getName() when a lookup gives no value for it.
	 */
	private String value;

	public String getValue() {
		return value;
	}
}

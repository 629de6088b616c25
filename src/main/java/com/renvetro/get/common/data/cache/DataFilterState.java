package com.renvetro.get.common.data.cache;

import com.renvetro.get.common.data.state.BaseState;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter parameters a cache registers with the L2 cache service for its context.
 */
public class DataFilterState extends BaseState {

	/**
	 * Starts empty, so a state read without this element gives an empty list, not null.
	 */
	private List<FilterParam> filterParamList = new ArrayList<FilterParam>();

	public List<FilterParam> getFilterParamList() {
		return filterParamList;
	}

	/**
	 * One filter parameter: its values are comma separated, each converted through the
	 * (String) constructor of typeString when one is given.
	 */
	public static class FilterParam {

		private String paramName;
		private String value;
		/**
		 * When null, the comma-separated values stay strings; otherwise each value goes through
		 * this class's (String) constructor.
		 */
		private String typeString;

		public String getParamName() {
			return paramName;
		}

		public String getValue() {
			return value;
		}

		public String getTypeString() {
			return typeString;
		}
	}
}

/*
 * Holds the settings a CompositeLookup reads: the child lookup states, the composite type that
 * selects how child results are merged, and a batch size, 100 by default, used only by
 * BATCH_SEPERATE_RESULT.
 */
package com.renvetro.get.common.data.lookup.composite;

import com.renvetro.get.common.data.lookup.LookupState;

import java.util.ArrayList;
import java.util.List;

public class CompositeLookupState extends LookupState {

	public enum CompositeType {

		COMBINE,
		LAST_RESULT,
		SEPERATE_RESULT,
		BATCH_SEPERATE_RESULT,
		MULTIPLE_THREAD_RESULT,
		FIRST_RESULT;

		@Override
		public String toString() {
			return name();
		}
	}

	
	private List<LookupState> lookups = new ArrayList<LookupState>();
	/**
	 * Stays null until set; CompositeLookup switches on this value, so it must be set before a
	 * lookup with children runs, or the switch throws a NullPointerException.
	 */
	private CompositeType type;
	private int batchSize = 100; //batch size for batch seperate result lookups
	
	public List<LookupState> getLookups() {
		return lookups;
	}
	
	public void setLookups(List<LookupState> lookups) {
		this.lookups = lookups;
	}
	
	
	/**
	 * Returns a new array of every constant on each call.
	 */
	public CompositeType[] choicesType() {
		return CompositeType.values();
	}

	public CompositeType getType() {
		return type;
	}

	public void setType(CompositeType type) {
		this.type = type;
	}
	
	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}
}

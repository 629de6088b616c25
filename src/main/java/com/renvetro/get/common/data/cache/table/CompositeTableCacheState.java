/*
 * Holds the settings of a composite table cache: the column to read, a list of entries that each
 * pair a value string with its own CacheState, and the lookup states to start with. It is a plain
 * holder with getters and setters; both lists start empty rather than null, and each setter
 * replaces its list with the one passed in.
 */
package com.renvetro.get.common.data.cache.table;

import com.renvetro.get.common.data.cache.CacheState;
import com.renvetro.get.common.data.exception.DataAPIExceptionHandler;
import com.renvetro.get.common.data.lookup.LookupState;

import java.util.ArrayList;
import java.util.List;

import org.nakedobjects.applib.annotation.Hidden;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompositeTableCacheState extends CacheState{

	private static Logger logger = LoggerFactory.getLogger(CompositeTableCacheState.class);
	
	private List<LookupState> initlookupStateList = new ArrayList<LookupState>();
	
	/**
	 * @return the initlookupStateList
	 */
	public List<LookupState> getInitlookupStateList() {
		return initlookupStateList;
	}

	/**
	 * @param initlookupStateList the initlookupStateList to set
	 */
	public void setInitlookupStateList(List<LookupState> initlookupStateList) {
		this.initlookupStateList = initlookupStateList;
	}

	private List<ValueCacheEntry> valueCacheList = new ArrayList<ValueCacheEntry>();
	
	private String column;
	
	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}
	
	

	public List<ValueCacheEntry> getValueCacheList() {
		return valueCacheList;
	}

	public void setValueCacheList(List<ValueCacheEntry> valCacheList) {
		this.valueCacheList = valCacheList;
	}

	/**
	 * One entry pairs a value, given as a string, with the cache state used for records whose
	 * routing column holds that value; getValue reads the string as a class name.
	 */
	public class ValueCacheEntry {

		private String valueString;
		private CacheState cacheState;
			
		/**
		 * The class is loaded through the class loader of ValueCacheEntry; a null string gives
		 * null, and a failed load is logged, passed to DataAPIExceptionHandler and also gives
		 * null.
		 */
		@Hidden
		public Class getValue() {
			
			if(getValueString() != null) {
				try {
					return getClass().getClassLoader().loadClass(getValueString());
				} catch (ClassNotFoundException e) {
					logger.warn("Failed to create a class for {} - exception: {}", getValueString(), e);
					DataAPIExceptionHandler.getExceptionDetails(e);
				}
			}
			return null;
			
		}
		

		public String getValueString() {
			return valueString;
		}

		public void setValueString(String valueString) {
			this.valueString = valueString;
		}	
		
		public CacheState getCacheState() {
			return cacheState;
		}

		public void setCacheState(CacheState cacheState) {
			this.cacheState = cacheState;
		}	
		
		/**
		 * Joins the simple class name, the value string and the hash code with '@'.
		 */
		public String title() {
			return getClass().getSimpleName() + "@" + getValueString() + "@" + hashCode();
		}		
		
	}
	
	

	
	
}

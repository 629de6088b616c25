package com.renvetro.get.common.data;

import com.renvetro.get.common.data.evt.IDataChange;
import com.renvetro.get.common.data.exception.LookupException;

import java.util.List;
import java.util.Map;

/**
 * Entry point for typed lookups; also fires data changes and must be disposed to release
 * resources.
 */
public interface IDataManager extends IDisposable, IDataChange {

	/**
	 * Resolves one object of the given class by lookup key, with context holding the key
	 * parameters.
	 */
	public abstract <T> T lookup(Class<T> cls, String lookupKey, Map<String, Object> context) throws LookupException;

	/**
	 * Same as lookup but may yield several matches for the key.
	 */
	public abstract <T> List<T> lookupMany(Class<T> cls, String lookupKey, Map<String, Object> context)
			throws LookupException;

	// Note that this only returns stuff in cache
	public <T> List<T> lookupAllCache(Class<T> cls);

	// Clear cache, load data from source and populate
	public void refreshCache();

}

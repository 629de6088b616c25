/*
 * Holds the cache, expected type, key and params of one lookupMany so that a subclass, which must
 * supply call(), can run that lookup on another thread and hand the list back through the
 * Callable's Future.
 */
package com.renvetro.get.common.data.utils;

import com.renvetro.get.common.data.cache.CacheState;
import com.renvetro.get.common.data.cache.ICache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Carries one lookupMany (cache, expected type, key, params) to the thread that runs it under a
 * timeout.
 */
public abstract class LookupManyTimer<T> implements Callable<List<T>> {

	private final ICache<? extends CacheState> cache;
	private final Class<T> expectedType;
	private final String key;
	private final Map<String, Object> params;

	/**
	 * Each argument is kept by reference and the params map is not copied, so call() sees any
	 * change made to that map before it runs.
	 */
	public LookupManyTimer(ICache<? extends CacheState> cache, Class<T> expectedType, String key, Map<String, Object> params) {
		this.cache = cache;
		this.expectedType = expectedType;
		this.key = key;
		this.params = params;
	}

	public ICache<? extends CacheState> getCache() {
		return cache;
	}

	public Class<T> getExpectedType() {
		return expectedType;
	}

	public String getKey() {
		return key;
	}

	public Map<String, Object> getParams() {
		return params;
	}
}

package com.renvetro.get.common.data.lookup.cache;

import com.renvetro.get.common.data.cache.CacheState;
import com.renvetro.get.common.data.lookup.LookupState;

/**
 * <p>
 * Purpose: this is a configuration for CacheLookup.
 * </p>
 * 
 *
 * @see {@link CacheLookup}
 */
public class CacheLookupState extends LookupState {

    /**
     * Its name decides cache sharing in the factory; lookup states pointing to the same cache name
     * share one cache instance.
     */
    private CacheState cacheState;
    /**
     * Passed to the cache on every lookup and lookupMany call to pick which lookup the cache
     * performs.
     */
    private String lookupKey;

    /**
     * Returns {@link CacheState}, which provides the configuration for underlying {@link ICache}.
     * 
     * @return
     */
    public CacheState getCacheState() {
        return cacheState;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public void setCacheState(CacheState cacheState) {
        this.cacheState = cacheState;
    }

    public void setLookupKey(final String lookupKey) {
        this.lookupKey = lookupKey;
    }

}

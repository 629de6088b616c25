/*
 * Extends BaseState with one settable CacheState reference, so a handler's configuration carries
 * the cache configuration separately from its own.
 */
package com.renvetro.get.common.data.updates;

import com.renvetro.get.common.data.cache.CacheState;
import com.renvetro.get.common.data.state.BaseState;

public class UpdateHandlerState extends BaseState {

    /**
     * Stays null until setCacheState is called.
     */
    private CacheState cacheState;

    /**
     * @return the cacheState
     */
    public CacheState getCacheState() {
        return cacheState;
    }

    /**
     * @param cacheState
     *            the cacheState to set
     */
    public void setCacheState(CacheState cacheState) {
        this.cacheState = cacheState;
    }

}

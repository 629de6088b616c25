package com.renvetro.get.common.data.updates;

import com.renvetro.get.common.data.IDisposable;
import com.renvetro.get.common.data.cache.CacheState;
import com.renvetro.get.common.data.cache.ICache;
import com.renvetro.get.common.data.dm.DataManagerState;
import com.renvetro.get.common.data.exception.DataAPIException;
import com.renvetro.get.common.data.state.IState;

import java.util.List;

/**
 * {@link IUpdateHandler} is a an interface that plugs into a {@link ICache} to perform updates to it.
 * 

 * 
 */

public interface IUpdateHandler extends IDisposable {

    /**
     * Every IUpdateHandler is also IDisposable, so whoever creates one is expected to dispose of
     * it when it is no longer used.
     */
    public void processUpdate(IState updateHandlerState,
                                           List<ICache<? extends CacheState>> cacheList,
                                           DataManagerState dmState) throws DataAPIException;

}

/*
 * Serves the "cacheList" function by scanning every value in the service context, keeping those
 * that are ICache instances and collecting their state names. It returns them as a one-column
 * "Cache Name" table.
 */
package com.renvetro.get.common.service.handler;

import com.renvetro.dna.data.BaseTable;
import com.renvetro.dna.server.Service;
import com.renvetro.dna.server.func.BaseFunctionHandler;
import com.renvetro.get.common.data.cache.ICache;
import com.renvetro.get.common.data.state.IState;

import java.util.ArrayList;
import java.util.Map;

public class CacheList extends BaseFunctionHandler {
	
	public CacheList() {
		super("cacheList", "cache(s) available in the service", "cacheList[]");
	}
	
	public Object function(Service service, String function, Object[] args,
	        boolean resultExpected) {
		ArrayList<String> cache_column = new ArrayList<String>();
	    for(Map.Entry<String, Object> kvp : service.getContext().entrySet()) {
	        if(kvp.getValue() instanceof ICache) {
		        ICache<? extends IState> c = (ICache<? extends IState>)kvp.getValue();
		        // When two context entries hold caches whose states share a name, only one row
		        // appears; rows follow the context map's iteration order.
		        if(!cache_column.contains(c.getState().getName()))
		        	cache_column.add(c.getState().getName());
	        }
	    }
        BaseTable t = new BaseTable();
        t.addColumn("Cache Name", cache_column.toArray());
        return t;
	}

}

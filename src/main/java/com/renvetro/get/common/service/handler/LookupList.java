package com.renvetro.get.common.service.handler;

import com.renvetro.dna.data.BaseTable;
import com.renvetro.dna.server.Service;
import com.renvetro.dna.server.func.BaseFunctionHandler;
import com.renvetro.get.common.data.cache.ICache;
import com.renvetro.get.common.data.state.IState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Class provides lookup list available in service for each cache
 * the name of configured caches can be passed as parameters to get lookups only for those caches
 * With no parameters a table will be returned with all the lookups for all the caches available in service
 */
public class LookupList extends BaseFunctionHandler {
	public LookupList() {
		super("lookupList","lookup(s) available in the service","lookupList[]|lookupList[`cache1`cache2..]");
	}
	
	
	@SuppressWarnings({"unchecked"})
	@Override
	public Object function(Service service, String function, Object[] args, boolean resultExpected) {
		ArrayList<String> lookup_column = new ArrayList<String>();
		ArrayList<String> cache_column = new ArrayList<String>();
		ICache<? extends IState> c; 
	// With no arguments, every context entry holding an ICache is listed under its context key.
	if (args.length == 0 )
	{
		for (Map.Entry<String,Object> kvp:service.getContext().entrySet()){
			if (kvp.getValue() instanceof ICache)
				{
				c = (ICache<? extends IState>) kvp.getValue();
				lookup_column.add(kvp.getKey()) ;
				cache_column.add(c.getState().getName()) ;
				}
		}
	}
	else{
		// Arguments are matched against the cache state names, not the context keys; unmatched
		// names simply produce no rows.
		List<Object> valid_cache = Arrays.asList(args);
		for (Map.Entry<String,Object> kvp:service.getContext().entrySet()){
			if (kvp.getValue() instanceof ICache){
				c = (ICache<? extends IState>) kvp.getValue();
				if (valid_cache.contains(c.getState().getName())) {
					lookup_column.add(kvp.getKey()) ;
					cache_column.add(c.getState().getName()) ;
				}
			}
		}
	}
	// Both columns are filled side by side, so row n pairs a cache name with its lookup name.
	BaseTable t = new BaseTable();
	t.addColumn("Cache Name", cache_column.toArray());
	t.addColumn("Lookup Name", lookup_column.toArray());
		return t;
	}
}

/*
 * Runs a named lookup on demand. The first argument names a cache stored in the service context,
 * and the remaining arguments form key/value parameters. The cache's lookup result is written back
 * into that same cache. When the context holds a non-empty TOPIC value, the result is also
 * published through PubSubHandler. The handler returns true on success; fewer than three
 * arguments, a missing cache, or any exception during parsing, lookup, upsert or publish returns
 * false after logging.
 */
package com.renvetro.get.common.service.handler;

import com.renvetro.dna.data.Table;
import com.renvetro.dna.server.Service;
import com.renvetro.dna.server.func.BaseFunctionHandler;
import com.renvetro.get.common.data.cache.CacheState;
import com.renvetro.get.common.data.cache.ICache;
import com.renvetro.get.common.data.utils.DataAPIUtil;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class is a handler for initiating lookup to DB using a configured cache
 *
 */
public class DBLookupHandler extends BaseFunctionHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(DBLookupHandler.class);
	
	public DBLookupHandler()
	{
		super("lookupDBService","Function callback handler for executing specified lookup ","lookupDBService[`lookupName;`key1;(`val11`val12`val13);`key2;`val2...]");
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Object function(Service service, String function, Object[] args, boolean resultExpected) {
		long startTime = System.nanoTime();

		if (args != null && args.length >=3){
			String lookup_name = (String) args[0];
			// The lookup name doubles as the context key of the cache that serves it.
			Object contextVal = service.getContext().get(lookup_name);
			
			if(contextVal != null){
				ICache<? extends CacheState> cache = (ICache<CacheState>) contextVal;
				HashMap<String, Object> params = new HashMap<>();
				try{
					// Pairs start at index 1, so [`lk; `key1; (`a`b); `key2; `v] gives params
					// {key1: (`a`b), key2: v}.
					for(int i = 1 ; i< args.length ;i+=2){
						params.put((String) args[i],args[i+1]);
					}

					Table[] t = cache.getLookupResult(lookup_name, params);
					// Writes the fetched rows back into the cache before they are published.
					cache.upsertRecords(t);
					
					//Trigger the publish if the service has a Topic in the context
					if (service.getContext().get("TOPIC")!=null && !service.getContext().get("TOPIC").toString().isEmpty())
					{
						PubSubHandler.publish(service, service.getContext().get("TOPIC").toString(), t);
					}
					long endTime = System.nanoTime();
					logger.debug("lookupDBService :: Time taken for lookup -  " + (endTime - startTime) + " ns");
					logger.info("lookupDBService :: Forced lookup successful for ,lookup -  [{}]  , params [{}]", lookup_name, DataAPIUtil.expandToString(params));
					return true;
						
				}catch(Exception ex){
					logger.error("lookupDBService :: Forced lookup failed for ,lookup -  [{}]  , params [{}]", lookup_name, DataAPIUtil.expandToString(params), ex);
					return false;
				}

			}else {
				logger.warn("lookupDBService :: lookup not found in the service, lookup name - [{}]", lookup_name);
				return false;
			}
		}else{
			logger.warn("lookupDBService :: Invalid params received [{}] .", args);
			return false;
		}
	}

}

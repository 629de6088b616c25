/*
 * Serves the "lookupCacheService" function call. It reads a lookup name, an optional context name
 * and then name/value parameter pairs from the argument array. It finds the cache stored in the
 * service context under the lookup name and asks it for lookup tables. Fallback tables are
 * upserted into that cache, then joined with the primary tables and filtered through the context
 * view. Timing is logged for both found and not-found lookups.
 */
package com.renvetro.get.common.service.handler;

import com.renvetro.dna.data.Table;
import com.renvetro.dna.server.Service;
import com.renvetro.dna.server.func.BaseFunctionHandler;
import com.renvetro.get.common.data.cache.CacheState;
import com.renvetro.get.common.data.cache.ICache;
import com.renvetro.get.common.data.utils.DataAPIUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceLookupHandler extends BaseFunctionHandler {

	private static final Logger logger = LoggerFactory.getLogger(ServiceLookupHandler.class);

	public ServiceLookupHandler() {
		super("lookupCacheService", "Function callback handler for cache service lookup ",
				"service.exec(lookupCacheService,Object[])");
	}

	@Override
	public Object function(Service service, String function, Object[] args, boolean resultExpected) {

		long startTime = System.nanoTime();
		// Fewer than three arguments cannot hold a lookup name plus one name/value pair, so null
		// is returned without logging.
		if (args == null || args.length <3) {
			return null;
		} else {

			String lookup_name = (String)args[0];

			Object contextVal;
			String context = "";
			// For example, ["px","ctxA","id",5] has length 4, so context is "ctxA" and pairs start
			// at index 2, while ["px","id",5] has length 3 and pairs start at index 1.
			int paramStartIdx = 1;
			// An even argument count means a context name follows the lookup name
			if (args.length %2 ==0) {
				context = (String)args[1];
				paramStartIdx = 2;
			}

			Map<String, Object> params = new HashMap<>();
			// Parameters alternate name then value, and the parity check above keeps i+1 within
			// bounds.
			for (int i = paramStartIdx; i < args.length; i+=2) {
				params.put((String) args[i], args[i+1]);
			}

			String paramStr = DataAPIUtil.expandParameters(params);
			// A missing cache for the lookup name logs a warning and yields null.
			if ((contextVal = service.getContext().get(lookup_name)) == null) {
				long endTime = System.nanoTime();
				logger.warn("lookup not found in the service: [{}] | lookup name: [{}] | params: [{}] | time taken: [{}] ns",
						context, lookup_name, paramStr, (endTime - startTime));

				return null;
			} else {
				ICache <? extends CacheState> cache = (ICache <? extends CacheState>) contextVal;
				logger.info("Received lookup request, context: [{}] | lookup name: [{}] | params: [{}]",
						context, lookup_name, paramStr);
				//Calling caching service

				Table[][] separateResult = cache.getSeparateLookupResult(lookup_name, params);
				if (logger.isDebugEnabled()) {
					logger.debug("Lookup competed. Retrieved {} tables .", getTotalSize(separateResult));
				}
				// Fallback tables at index 1 are upserted into the cache and are still returned
				// alongside the index 0 tables.
				Table[] fallbackTables = separateResult[1];
				if (!isEmpty(fallbackTables)) {
					logger.info("Load missing security into cache, lookup name: [{}] | params: [{}]", lookup_name, paramStr);
					cache.upsertRecords(fallbackTables);
				}
				Table[] result = ArrayUtils.addAll(separateResult[0], separateResult[1]);
				Table[] final_result = ContextDataFilter.getContextDataView(service, context, result);

			long endTime = System.nanoTime();
			if (isEmpty(final_result)) {
				logger.info("Data not found, context: [{}] | lookup name: [{}] | params: [{}] | time taken: [{}] ns",
						context, lookup_name, paramStr, (endTime - startTime));
			} else {
				logger.info("Lookup succeed, context: [{}] | lookup name: [{}] | params: [{}] | time taken: [{}] ns",
						context, lookup_name, paramStr, (endTime - startTime));
			}
			return final_result;
		}
		}
	}

	/**
	 * Non-empty as soon as one element is non-null with a positive size; a null array or one of
	 * only null or zero-size tables counts as empty.
	 */
	private static boolean isEmpty(Table[] t) {
		if(t== null || t.length<=0) {
			return true;
		} else {
			for (int i = 0; i < t.length; i++) {
				if(t[i] ==null || t[i].getSize()<=0) {
					continue;
				} else {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Counts tables, not rows, and treats a null inner array as zero.
	 */
	private static int getTotalSize(Table[][] t) {
		int result = 0;
		for (int i = 0; i < t.length; i++) {
			result += t[i] == null ?  0 : t[i].length;
		}
		return result;
	}
}

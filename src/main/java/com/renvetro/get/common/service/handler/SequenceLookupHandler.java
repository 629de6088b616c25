package com.renvetro.get.common.service.handler;

import com.renvetro.dna.data.Table;
import com.renvetro.dna.server.Service;
import com.renvetro.dna.server.func.BaseFunctionHandler;
import com.renvetro.get.common.data.cache.CacheState;
import com.renvetro.get.common.data.cache.ICache;
import com.renvetro.get.common.data.lookup.dna.DNASequenceLookupState;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Function handler for data retrieval through defined sequence of lookups <br>
 * 1. Function checks against configured caches, and retrieve result from cache if found <br>
 * 2. In event of cache does not contain required data, it would be fetched from source and would be synced with cache
 * 
 *
 */
public class SequenceLookupHandler extends BaseFunctionHandler {
 
private static final Logger logger = LoggerFactory.getLogger(SequenceLookupHandler.class);

	public SequenceLookupHandler() {
		super("sequenceLookupCacheService", "Function callback handler for cache service lookup ",
				"sequenceLookupCacheService[`lookup_sequence_cache;`context;`ALL;`lookup1;(`key`value);`lookup2;(`key`value)]");
	}

	@Override
	public Object function(Service service, String function, Object[] args, boolean resultExpected) {
		long startTime = System.nanoTime();
		if (args != null && args.length >= 3) {
			String lookup_name = (String) args[0];
			String context = (String) args[1];
			String sequenceType = (String) args[2];
			int paramStartIdx = 3;

			// The lookup name compared without regard to case picks between cache-only reads and
			// reads that may fall back to the source.
			boolean cacheLookup = "lookup_sequence_cache".equalsIgnoreCase(lookup_name);
			boolean firstMatch = DNASequenceLookupState.SequenceType.FIRST_MATCH.toString().equals(sequenceType);

			Table[] result = null;
			String paramStr = expandParameters(args);

			// From index 3, arguments come in pairs: a lookup name, then a flat array of
			// alternating key and value, for example (`key`value) becomes {key=value}.
			for (int i = paramStartIdx; i < args.length; i += 2) {

				// parse sequence lookup and parameter
				String sequenceLookup = (String) args[i];
				Object[] params = (Object[]) args[i + 1];
				Map<String, Object> p = new HashMap<>();
				for (int j = 0; j < params.length; j += 2) {
					p.put((String) params[j], params[j + 1]);
				}

				Object contextVal = service.getContext().get(sequenceLookup);
				if (contextVal != null) {
					@SuppressWarnings({ "unchecked" })
					ICache<? extends CacheState> cache = (ICache<CacheState>) contextVal;
					Table[][] separateResult = null;
					
					
					if (cacheLookup) {
						// querying 'lookup_sequence_cache', which returns only the caches based on parameter 
						separateResult = cache.getSeparateLookupResultInCache(sequenceLookup, p);
					} else {
						separateResult = cache.getSeparateLookupResult(sequenceLookup, p);
					}
					
					//Load missing data/securities into cache 
					//fallbackTables returned from cache[1] to denote the fallback data/securities 
					Table[] fallbackTables = separateResult[1];
					if (!isEmpty(fallbackTables)) {
						//Any missing securities returned from cache will be loaded into cache
						logger.info("Load missing security into cache, lookup name: [{}] | params: [{}]", lookup_name, p);
						cache.upsertRecords(fallbackTables);
					}
					result = ArrayUtils.addAll(result, ArrayUtils.addAll(separateResult[0],separateResult[1]));		
					// first match returns when find one data source only
					if (firstMatch && !isEmpty(result)) {
						break;
					}
				} else {
					// lookup not registered in the service context
					logger.warn("Lookup not supported, context: [{}] | lookup name: [{}]", context, sequenceLookup);
				}
			}

			// result may still be null if no lookup was registered; getContextDataView then
			// returns an empty array.
			Table[] finalResult = ContextDataFilter.getContextDataView(service, context, result);
			long endTime = System.nanoTime();
			if (isEmpty(finalResult)) {
				logger.info("Data not found, context: [{}] | lookup name: [{}] | params: [{}] | time taken: [{}] ns", context, lookup_name, paramStr, (endTime - startTime));
			} else {
				logger.info("Lookup succeed, context: [{}] | lookup name: [{}] | params: [{}] | time taken: [{}] ns", context, lookup_name, paramStr, (endTime - startTime));
			}

			return finalResult;
		}

		// Fewer than three arguments gives null rather than an empty array.
		return null;
	}

	private String expandParameters(Object[] args) {
		StringBuilder builder = new StringBuilder();
		builder.append("{ ");

		for (int i = 3; i < args.length; i += 2) {
			// parse sequence lookup and parameter
			builder.append(args[i]).append(":");

			Object[] params = (Object[]) args[i + 1];

			for (int j = 0; j < params.length; j += 2) {
				builder.append(params[j] + " ");
				builder.append("[" + params[j + 1] + "] ");
			}
		}

		builder.append(" }");
		return builder.toString();
	}

	/**
	 * True for null, for an empty array, and for an array whose tables are all null or have no
	 * rows.
	 */
	private static boolean isEmpty(Table[] t) {
		if (t != null && t.length > 0) {
			for (int i = 0; i < t.length; i++) {
				if (t[i] != null && t[i].getSize() > 0) {
					return false;
				}
			}
		}

		return true;
	}

}

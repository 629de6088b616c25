/*
 * Caches lookup results in an indexed table in which every appended row also gets an object, built
 * by reflection from the state's type and kept in a hidden type column, so callers receive either
 * table views or those objects. Read methods first try an index registered under the given key,
 * holding the table's read lock; the non-cache ones then run the lookup registered under the same
 * key, plus its fallback lookup for values the primary one did not return, and upsert the results
 * under the write lock. Given an initial lookup, the constructor pre-loads the table and then
 * builds the indices, but only when the service pool has an idle service and the L1 cache is
 * enabled. With L1 disabled, the cache-only reads and the index helpers throw, and fetched tables
 * are turned into objects without being stored. Upserts either notify the registered data
 * listeners after the lock is released or, in the NoFireChange variants, do not notify them.
 */
package com.renvetro.get.common.data.cache.table;

import com.renvetro.dna.data.BaseIndexTable;
import com.renvetro.dna.data.BaseTable;
import com.renvetro.dna.data.CompositeKey;
import com.renvetro.dna.data.Index;
import com.renvetro.dna.data.MultiValueIndex;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.data.TableListener;
import com.renvetro.dna.data.TableView;
import com.renvetro.dna.data.UniqueIndex;
import com.renvetro.dna.server.Service;
import com.renvetro.dna.util.Utils;
import com.renvetro.get.common.data.IDataListener;
import com.renvetro.get.common.data.cache.CacheState;
import com.renvetro.get.common.data.cache.DataFilterState;
import com.renvetro.get.common.data.cache.HybridIndexState;
import com.renvetro.get.common.data.cache.ICache;
import com.renvetro.get.common.data.cache.IndexState;
import com.renvetro.get.common.data.dm.ClientConfigState;
import com.renvetro.get.common.data.evt.DataListenerSupport;
import com.renvetro.get.common.data.exception.DataAPIException;
import com.renvetro.get.common.data.exception.DataAPIExceptionHandler;
import com.renvetro.get.common.data.exception.DataAPIUncheckedException;
import com.renvetro.get.common.data.exception.IllegalStates;
import com.renvetro.get.common.data.exception.LookupErrors;
import com.renvetro.get.common.data.lookup.ILookup;
import com.renvetro.get.common.data.lookup.LookupState;
import com.renvetro.get.common.data.lookup.cache.CacheLookup;
import com.renvetro.get.common.data.lookup.composite.CompositeLookup;
import com.renvetro.get.common.data.lookup.dna.DNALookupState;
import com.renvetro.get.common.data.state.BaseStateAware;
import com.renvetro.get.common.data.state.IState;
import com.renvetro.get.common.data.utils.DataAPIUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Table based cache for CacheState objects.
 */
public class TableCache<STATE extends CacheState> extends
		BaseStateAware<STATE> implements ICache<STATE> {
	private static final Logger logger = LoggerFactory
			.getLogger(TableCache.class);
	/**
	 * Backing table, with each row's object in the type column. Index reads hold its read lock and
	 * upserts hold its write lock.
	 */
	protected BaseIndexTable table;
	/**
	 * Read only by the constructor, which registers each entry, and any nested cache lookups, in
	 * lookupMap.
	 */
	private final List<ILookup<? extends LookupState>> lookupList;
	/**
	 * Lookups by name. The read methods use one key for both this map and indexMap, so an index's
	 * lookup key must equal its lookup's name for the source fallback to be found.
	 */
	private Map<String,ILookup<? extends LookupState>> lookupMap;
	/**
	 * Pre-load lookup. When set, its state is cast to DNALookupState to obtain the client
	 * configuration.
	 */
	private final ILookup<? extends LookupState> initialLookup;
	/**
	 * Indices by IndexState lookup key, not by index name, which is only used to add them to the
	 * table. Filled by createIndices and emptied by removeAllRows.
	 */
	protected Map<String, IndexWrapper> indexMap;
	/**
	 * Column name for the per-row object. getAttributes hides it from callers.
	 */
	protected static final String TYPE_COLUMN_NAME = "__TYPE_COLUMN_NAME";
	/**
	 * Position of the type column, read once in the constructor and used by publishUpdates,
	 * getObjectsFromTables and every upsert method.
	 */
	private int typeColumnIndex;
	/**
	 * Data listeners, notified with the upserted object or object list by the firing upsert
	 * methods.
	 */
	public final DataListenerSupport dls;
	public Map<String, ICache<? extends IState>> cacheMap;
	/**
	 * Passed as the Map argument to every row object's constructor by createObject.
	 */
	public final Map<String, TableCache<CacheState>> cachesSoFar;
	/**
	 * When set, addTableRecords upserts into the parent's table instead of this one, and getLookup
	 * resolves names this cache lacks there.
	 */
	public CompositeTableCache<? extends CompositeTableCacheState> parent;
	/**
	 * Stays null without an initial lookup. Every L1-disabled guard tests for null first, so such
	 * a cache behaves as if L1 were enabled.
	 */
	protected ClientConfigState clientCfgState = null;
	
	/**
	 * Without an initial lookup no indices are created, so indexMap stays empty and reads go
	 * straight to the lookups or return null. With one, the constructor throws when the service
	 * pool has no idle service.
	 */
	public TableCache(STATE state,
			List<ILookup<? extends LookupState>> lookupList,
			ILookup<? extends LookupState> initialLookup,
			Map<String, TableCache<CacheState>> cachesSoFar) {
		super(state);
		// Created first so the pre-load below can append to it. Its publishUpdates fills the type
		// column.
		table = createTable();
		lookupMap= new HashMap<String,ILookup<? extends LookupState>>();
		indexMap = new HashMap<String, IndexWrapper>();
		cacheMap = new HashMap<String, ICache<? extends IState>>();
		dls = new DataListenerSupport();
		this.lookupList = lookupList;
		this.initialLookup = initialLookup;
		this.cachesSoFar = cachesSoFar;
		for (ILookup<? extends LookupState> l : lookupList) {
			addLookupToMap(l);
		}
		// Added before any append, so publishUpdates has a column to write each new row's object
		// into. Until the first append this is the only column, which lets that append bring in
		// the lookup's columns whole.
		table.addColumn(TYPE_COLUMN_NAME, new Object[0]);
		this.typeColumnIndex = this.table.getColumnIndex(TYPE_COLUMN_NAME);
		long startTime = System.nanoTime();
		if (this.initialLookup != null) {
			// Pre-cache table data..
			this.clientCfgState = ((DNALookupState)initialLookup.getState()).getConfig();
			// Idle count of the service pool for this configuration, checked once before the
			// pre-load.
			final int idleServices = DataAPIUtil.getSvcPool(clientCfgState).getNumIdle();
			
			if(idleServices > 0){
				// initResult true lets an empty result reach the upsert path instead of returning
				// null. It also makes a single non-empty result table throw while L1 is disabled.
				this.addRecords(this.initialLookup,null,true);
				// Indices are created only after the pre-load and only when L1 is enabled. With L1
				// disabled, indexMap stays empty and no key resolves to an index.
				if(null != clientCfgState && !clientCfgState.isL1CacheDisabled()) {
					final long endTime = System.nanoTime();
					logger.debug("TableCache :: Time Taken to Pre-Cache [{}] ns, for : [{}]", (endTime-startTime), initialLookup);
					createIndices();
				}
			}else{
				throw new DataAPIException(new IllegalStateException("Service:- "+clientCfgState.getService()+" not available to initialize cache"),IllegalStates.WRONG_STATE);	
			}
		}
		// Reserves capacity for the configured initial size after the pre-load. A size of zero or
		// less skips the call.
		if (getInitialSize() > 0) {
			table.ensureRowCapacity(getInitialSize());
			
		}
		
		
	}
	
	/**
	 * Registers a lookup under its name. For a CompositeLookup, its CacheLookup members, searched
	 * recursively, are registered first under their own names, and other members are not
	 * registered. A later put with a name already present replaces the earlier entry, so the
	 * composite's own entry wins over a same-named member.
	 */
	private void addLookupToMap(ILookup<? extends LookupState> l) {
		if(l instanceof CompositeLookup) {
			for(ILookup<? extends LookupState> lookup:((CompositeLookup)l).getLookups()){
				if(lookup instanceof CacheLookup){
						addLookupToMap(lookup);
				}
			}
		}	
		lookupMap.put(l.getName(), l);
	}

	protected IndexWrapper createIndexWrapper(HybridIndexState hybridIdxState){
		List<IndexState> childIndexList = new ArrayList<IndexState>();
		for(IndexState state : hybridIdxState.getChildIndexList()){
			childIndexList.add(state);
		}
		// An empty name is passed when the hybrid state has no lookup.
		String lookupName = hybridIdxState.getHybridIndexLookup()!=null?hybridIdxState.getHybridIndexLookup().getName():"";
		// The hybrid index receives this cache and the child index states as an array. The value
		// readers branch on isHybridIndex and hand such an index the raw params instead of a data
		// key.
		IHybridIndex idx = new HybridIndex(hybridIdxState.getHybridIndexType(), this, childIndexList.toArray(new IndexState[0]),lookupName);
		return new IndexWrapper(idx);
	}
	
	/**
	 * Hybrid states are delegated. UNIQUE and MULTI_VALUE states get a table index over the
	 * state's column list, in list order.
	 */
	protected IndexWrapper createIndexWrapper(IndexState is) {
		Object o = null;
		if(is instanceof HybridIndexState){
			return createIndexWrapper((HybridIndexState)is);
		}else{
			
			switch (is.getIndexType()) {
				case UNIQUE:
					o = new UniqueIndex(this.table, is.getIndexColList().toArray(
							new String[0]));
					break;
				case MULTI_VALUE:
					o = new MultiValueIndex(this.table,
							is.getIndexColList().toArray(new String[0]));
					break;
				
				default:
					break;
			}
		}
		
		return new IndexWrapper((Index) o);
	}

	/**
	 * Primary states become the table's primary index, and the others go through
	 * createIndexWrapper. Each index is added to the table under its name and to indexMap under
	 * its lookup key. Two states with the same lookup key leave only the later one in indexMap.
	 */
	protected void createIndices() {
		for (IndexState is : getState().getIndexStateList()) {
			IndexWrapper idxWrapper = null;
			if (is.isPrimary()) {
				this.table.setPrimaryIndex(is.getIndexColList().toArray(
						new String[0]));
				idxWrapper = new IndexWrapper(this.table.getPrimaryIndex());
			} else {
				idxWrapper = createIndexWrapper(is);
			}
			table.addIndex(is.getName(), idxWrapper.getRealIndex());
			this.indexMap.put(is.getLookupKey(), idxWrapper);
		}
	}

	/**
	 * Row count of the current backing table, which is zero right after removeAllRows.
	 */
	public int getCount() {
		return table.getSize();
	}

	
	
	public Table getTable() {
		return table;
	}
	
	/**
	 * Cache-only single read. It throws when L1 is disabled and returns a one-row view of the
	 * match, or null when the key has no index, params is null or nothing matches. The lookups are
	 * not consulted.
	 */
	public Table lookupCache(String key, Map<String, Object> params) {
		
		if(null != clientCfgState && clientCfgState.isL1CacheDisabled()){
			throw new DataAPIUncheckedException(
				new IllegalStateException("API L1 cache is disabled, can not perform -- lookupCache "),
				IllegalStates.L1_CACHE_DISABLED);
		}
		
		logger.debug("lookupCache - key: [{}] | params: [{}]", key, params);
		IndexWrapper idx = indexMap.get(key);
		if (idx != null) {
			//L1 Cache is not Disabled..
			if (params != null) {
				final long startTime = System.nanoTime();
				Table val = getValueFromIndex(params, idx);
				final long endTime = System.nanoTime();
				if (val != null) {
					logger.debug(
								"lookupCache - Found result in cache: [{}] for key: [{}] using params: [{}] --> Time Taken [{}] ns",
								new Object[] { val, key, params ,(endTime-startTime)});
					return val;
				}
			}
		}
		return null;
	}
	
	/**
	 * Like the untyped cache read, but returns the row's object. assertType runs first, so a wrong
	 * type throws even on a miss.
	 */
	public <T> T lookupCache(Class<T> expectedType, String key,
			Map<String, Object> params) {
		
		if(null != clientCfgState && clientCfgState.isL1CacheDisabled()){
			throw new DataAPIUncheckedException(
				new IllegalStateException("API L1 cache is disabled, can not perform -- lookupCache "),
				IllegalStates.L1_CACHE_DISABLED);
		}
		
		assertType(expectedType);
		logger.debug("lookupCache - key: [{}] | params: [{}]", key, params);
		
		IndexWrapper idx = indexMap.get(key);
		if (idx != null) {
				
				if (params != null) {
					final long startTime = System.nanoTime();
					T val = getValueFromIndex(expectedType, params, idx);
					final long endTime = System.nanoTime();
					if (val != null) {
						{
							logger.debug(
										"lookupCache - Found result in cache: [{}] for key: [{}] using params: [{}] -->Time Taken [{}] ns",
										new Object[] { val, key, params ,(endTime-startTime)});
							
							return val;
					
					}
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Single read with fallback: the index is tried first, then the lookup named by the key. A key
	 * with an index but no lookup returns null on a miss. Only a key with neither throws
	 * NO_INDEX_OR_LOOKUP_WITH_THAT_KEY.
	 */
	public Table lookup(String key, Map<String, Object> params) {
		logger.debug("lookup - key: [{}] | params: [{}]", key, params);
		IndexWrapper idx = indexMap.get(key);
		
		if (idx != null && params != null) {
			final long startTime = System.nanoTime();
			Table val = getValueFromIndex(params, idx);
			final long endTime = System.nanoTime();
			if (val != null) {
				logger.debug(
							"lookup - Found result in cache: [{}] for key: [{}] using params: [{}] --> Time Taken [{}] ns",
							new Object[] { val, key, params ,(endTime-startTime)});
				return val;
			}
		}
		
		ILookup<? extends LookupState> lookup = lookupMap.get(key);
		if (lookup != null) {
			logger.debug("lookup - Lookup not found in cache, fall back to lookup [{}] ", lookup);
			// addTableRecord calls lookup.lookup directly, so unlike the typed variant no fallback
			// lookup runs. The result is upserted with listeners notified.
			return addTableRecord(lookup, params);
		}
		if (idx == null && lookup == null) {
			logger.warn("lookup - No index or lookup by key: [{}] for cache: [{}]",key, getState().getName() );
			throw new DataAPIUncheckedException(new IllegalStateException("no index or lookup by key: " + key
					+ " for cache: " + getState().getName()),IllegalStates.NO_INDEX_OR_LOOKUP_WITH_THAT_KEY);
		}
		return null;
	}

	/**
	 * Typed single read: index first, then addRecord through the lookup and its fallback.
	 * addRecord stores the result without notifying listeners, unless L1 or upserts are disabled,
	 * in which case the object is built but not stored.
	 */
	public <T> T lookup(Class<T> expectedType, String key,
			Map<String, Object> params) {
		assertType(expectedType);
		// Only the value under the key's own name is logged, not the whole map.
		logger.debug("lookup - key: [{}] | params: [{}]", key, params != null ? params.get(key) : null);
		IndexWrapper idx = indexMap.get(key);
		if (idx != null && params != null ) {
			final long startTime = System.nanoTime();
			T val = getValueFromIndex(expectedType, params, idx);
			final long endTime = System.nanoTime();
			if (val != null) {
					logger.debug(
							"lookup - Found result in cache: [{}] for key: [{}] using params: [{}] -->Time Taken [{}] ns",
							new Object[] { val, key, params,(endTime-startTime) });
					// For a COMPOSITE cache, assertType only checked that expectedType is a
					// subtype of the state type, so each returned object is checked against
					// expectedType here. Other caches need no such check.
					if (getState().getName().equals("COMPOSITE") && !(expectedType.isAssignableFrom(val.getClass()))) {
						throw new DataAPIUncheckedException(new IllegalArgumentException(
								"Cache objects are not assignable to type: " + expectedType.getName() + " from type: " + val.getClass().getName()),
								IllegalStates.CACHEOBJECTS_NOT_ASSIGNABLE_TO_TYPE);
					}
					return val;
			}
		}
		ILookup<? extends LookupState> lookup = lookupMap.get(key);
		if (lookup != null) {
			logger.debug("lookup - Lookup not found in cache, fall back to lookup [{}] ", lookup );
			// Unchecked cast. addRecord throws if the lookup yields more than one object.
			T val = (T)addRecord(lookup, params);
			if (val != null) {
				
				if (getState().getName().equals("COMPOSITE") && !(expectedType.isAssignableFrom(val.getClass()))) {
					throw new DataAPIUncheckedException(new IllegalArgumentException(
							"Cache objects are not assignable to type: " + expectedType.getName() + " from type: " + val.getClass().getName()),
							IllegalStates.CACHEOBJECTS_NOT_ASSIGNABLE_TO_TYPE);
				}
				return val;
			}

		}
		if (idx == null && lookup == null) {
			logger.warn("lookup - No index or lookup by key: [{}] for cache: [{}]",key, getState().getName() );
			throw new DataAPIUncheckedException(new IllegalStateException("no index or lookup by key: " + key
					+ " for cache: " + getState().getName()),IllegalStates.NO_INDEX_OR_LOOKUP_WITH_THAT_KEY);
		}
		return null;
	}

	/**
	 * Object of the first row of the matched view, or null when nothing matched.
	 */
	protected <T> T getValueFromIndex(Class<T> expectedType, Map<String, Object> params, IndexWrapper idx) {
		if(null != clientCfgState && clientCfgState.isL1CacheDisabled()){
			throw new DataAPIUncheckedException(
				new IllegalStateException("API L1 cache is disabled, can not perform -- getValueFromIndex "),
				IllegalStates.L1_CACHE_DISABLED);
		}
		Table t = getValueFromIndex(params, idx);
		if (t != null)
			return (T) t.get(TYPE_COLUMN_NAME, 0);
		return null;
	}

	/**
	 * Runs under the read lock, released in finally. A hybrid index takes the raw params.
	 * Otherwise only the first key pair is used, so a vector parameter yields just the row of its
	 * first value, and an empty key array yields null.
	 */
	protected Table getValueFromIndex(Map<String, Object> params, IndexWrapper idx) {
		if(null != clientCfgState && clientCfgState.isL1CacheDisabled()){
			throw new DataAPIUncheckedException(
				new IllegalStateException("API L1 cache is disabled, can not perform -- getValueFromIndex "),
				IllegalStates.L1_CACHE_DISABLED);
		}
		table.getReadWriteLock().readLock().lock();
		try {
			if(idx.isHybridIndex()){
				return idx.getRow(params);
			}else{
				Object key = createDataKey(idx, params);
				
				if (key == null)
					return null;
				
				KeyParameterPair pair = null;
				if (key instanceof Object[]) {
					Object[] keys = ((Object[]) key);
					if(keys.length > 0)
						pair = (KeyParameterPair) keys[0];
				} else {
					pair = (KeyParameterPair) key;
				}
				
				if (pair == null)
					return null;
				
				// A negative row from the index means no match.
				int row = idx.getRow(pair.getKey());
				
				if (row < 0)
					return null;
				
				return new TableView(table, new int[]{row});
			}
		} finally {
			table.getReadWriteLock().readLock().unlock();
	
		}
	}

	/**
	 * Cache-only multi read. It throws when L1 is disabled and returns null when the key has no
	 * index or params is null. Otherwise it returns the matched objects, possibly an empty list;
	 * missing values are not fetched.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> lookupManyInCache(Class<T> expectedType, String key, Map<String, Object> params) {
		if(null != clientCfgState && clientCfgState.isL1CacheDisabled()){
			throw new DataAPIUncheckedException(
				new IllegalStateException("API L1 cache is disabled, can not perform -- lookupManyInCache "),
				IllegalStates.L1_CACHE_DISABLED);
		}
		assertType(expectedType);
		logger.debug("lookupMany - key: [{}] | params: [{}]", key, params != null ? params.get(key) : null);
		IndexWrapper idx = indexMap.get(key);
		if (idx != null && params != null) {
			return getValuesFromIndex(expectedType, params, idx);
		}
		return null;
	}
	
	/**
	 * Skips the index and queries the lookup and its fallback. An unknown key gives an empty list
	 * instead of throwing, and no result tables give null.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> lookupManyInSource(Class<T> expectedType, String key,Map<String, Object> params) {
		List<T> list = new ArrayList<T>();
		ILookup<? extends LookupState> lookup = lookupMap.get(key);
		if (lookup != null) {
			// initResult false makes empty results null. Results are stored without notifying
			// listeners unless L1 or upserts are disabled.
			list = (List<T>) addRecords(lookup, params,false);
			if (list != null && getState().getName().equals("COMPOSITE")) {
				for (T val : list) {
					if (!expectedType.isAssignableFrom(val.getClass())) {
						throw new DataAPIUncheckedException(new IllegalArgumentException(
								"Cache objects are not assignable to type: " + expectedType.getName() + " from type: " + val.getClass().getName()),
								IllegalStates.CACHEOBJECTS_NOT_ASSIGNABLE_TO_TYPE);
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * Returns params for keys the index cannot find: the given params with the missing values
	 * under the vector parameter; if no index exists the given params are returned unchanged.
	 */
	public Map<String,Object> getMissingParams(String key, Map<String, Object> currentParam){
		// An empty map, not null, comes back when nothing is missing or no data key could be
		// built. currentParam itself is returned only when the key has no index. Example: params
		// {id:[1,2,3]} with ids 1 and 3 cached gives a copy with id:[2].
		Map<String,Object> missingParams = new HashMap<String,Object>();
		List<Object> missingKeys = null;
		IndexWrapper idx = indexMap.get(key);
		if(idx != null){
			// Composite indices are probed by row values instead of row numbers.
			if(idx.getRealIndex() instanceof ICompositeIndex){
				missingKeys = getMissingKeysForLookupManyComposite(currentParam, idx);
			}else{
				missingKeys = getMissingKeysForLookupMany(currentParam, idx);
			}
			if(null !=  missingKeys && !missingKeys.isEmpty()){
				missingParams= new HashMap<String,Object>(currentParam);
				missingParams.put(getVectorParam(currentParam), missingKeys.toArray());
			}				
			return missingParams;
		}
		return currentParam;
	}
	
	/**
	 * Typed multi read with top-up. On a non-empty cache hit, only the vector values the index
	 * lacks are fetched and appended. An empty hit, a null params map or a missing index sends the
	 * full params to the lookup.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> lookupMany(Class<T> expectedType, String key,Map<String, Object> params) {
		assertType(expectedType);
		logger.debug("lookupMany - key: [{}] | params: [{}]", key, params != null ? params.get(key) : null);
		IndexWrapper idx = indexMap.get(key);
		if (idx != null && params != null) {
			final long startTime = System.nanoTime();
			List<T> l = getValuesFromIndex(expectedType, params, idx);
			final long endTime = System.nanoTime();
			if (l != null  && l.size() > 0) {
				logger.debug(
							"lookupMany - Found result in cache: [{}] for key: [{}] using params: [{}] "
							+ " -->Time Taken [{}] ns", 
							new Object[] { l, key, params ,(endTime-startTime)});
				List<Object> missingLookups = null;
				if(idx.getRealIndex() instanceof ICompositeIndex){
					missingLookups = getMissingKeysForLookupManyComposite(params, idx);
				}else{
					missingLookups = getMissingKeysForLookupMany(params, idx);
				}
				if(null !=  missingLookups && !missingLookups.isEmpty()){
					logger.debug("lookupMany - missingLookups, going to DB: [{}] for key: [{}]] ", new Object[] {missingLookups, key});
					// The caller's map is copied, then its vector entry is replaced by the missing
					// values only. Example: {region:E, id:[7,8,9]} with 8 cached becomes
					// {region:E, id:[7,9]}.
					Map<String,Object> missParams = new HashMap<String,Object>(params);
					missParams.put(getVectorParam(params), missingLookups.toArray());
					ILookup<? extends LookupState> lookup = lookupMap.get(key);
					if (lookup != null) {
						// The fetched objects are appended after the cached ones, so the list is
						// not in vector order.
						List<T> list = (List<T>) addRecords(lookup,missParams,false);
						if (null != list ) {
							l.addAll(list);
						}
						else {
							logger.debug("lookupMany - Lookup not found in DB for key [{}], missing params [{}] ", key, missParams );
						}
					}
				}
				if (l != null && getState().getName().equals("COMPOSITE")) {
					for (T val : l) {
						if (!expectedType.isAssignableFrom(val.getClass())) {
							throw new DataAPIUncheckedException(new IllegalArgumentException(
									"Cache objects are not assignable to type: " + expectedType.getName() + " from type: " + val.getClass().getName()),
									IllegalStates.CACHEOBJECTS_NOT_ASSIGNABLE_TO_TYPE);
						}
					}
				}
				return l;
				}
			}
		// Reached when there is no index, params is null or the cache returned nothing.
		ILookup<? extends LookupState> lookup = lookupMap.get(key);
		if (lookup != null) { 
			logger.debug("lookupMany - Lookup not found in cache, fall back to lookup [{}] ", lookup );
			List<T> productList = (List<T>) addRecords(lookup,params,false);
			
			if (productList != null && getState().getName().equals("COMPOSITE")) {
				for (T val : productList) {
					if (!expectedType.isAssignableFrom(val.getClass())) {
						throw new DataAPIUncheckedException(new IllegalArgumentException(
								"Cache objects are not assignable to type: " + expectedType.getName() + " from type: " + val.getClass().getName()),
								IllegalStates.CACHEOBJECTS_NOT_ASSIGNABLE_TO_TYPE);
					}
				}
			}
			return productList;
	
		}
		if (idx == null && lookup == null) {
			logger.warn("lookupMany - No index or lookup by key: [{}] for cache: [{}]",key, getState().getName() );
			throw new DataAPIUncheckedException(new IllegalStateException("no index or lookup by key: " + key
					+ " for cache: " + getState().getName()),IllegalStates.NO_INDEX_OR_LOOKUP_WITH_THAT_KEY);
		}
		return null;
	}
	
	/**
	 * Objects of all rows in table order. A failure while reading is logged, and the objects
	 * collected so far are returned.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T>  lookupAllCache(Class<T> expectedType) {
		if(null != clientCfgState && clientCfgState.isL1CacheDisabled()){
			throw new DataAPIUncheckedException(
				new IllegalStateException("API L1 cache is disabled, can not perform -- lookupAllCache "),
				IllegalStates.L1_CACHE_DISABLED);
		}
		assertType(expectedType);
		ArrayList<T> cacheList = null;
		try {
			table.getReadWriteLock().readLock().lock();
			cacheList = new ArrayList<T>();
			for (int row = 0; row < table.getSize(); row++) {
				cacheList.add((T) table.get(typeColumnIndex, row));
			}
			
		} catch (Exception e) {
			logger.error("Error while retrieving values from Cache");
			logger.error(DataAPIExceptionHandler.getExceptionDetails(e));
		} finally {
			table.getReadWriteLock().readLock().unlock();
		}
		return cacheList;
	}
	
	/**
	 * Collects the vector values whose keys have no row in the index (the values, not the keys,
	 * so that a key of several columns is not sent as one value), or the single key; null when no
	 * data key can be built.
	 */
	protected List<Object> getMissingKeysForLookupMany(Map<String, Object> params,IndexWrapper idx){
		Object key = createDataKey(idx, params);
		if (key != null) {
			ArrayList<Object> l = new ArrayList<Object>(2);
			if (key instanceof Object[]) {
				Object[] keys = ((Object[]) key);
				for (int i = 0; i < keys.length; i++) {
					KeyParameterPair pair = (KeyParameterPair) keys[i];
					int[] rows = idx.getRows(pair.getKey());
					if(rows.length <= 0){
						// The parameter map of a vector pair holds only the vector column, so this
						// takes that element's value, e.g. 7 for the pair built from {region:E,
						// id:[7,8]}.
						l.add(pair.getParameter().get(getVectorParam(params)));
					}
				}
			} else {
				KeyParameterPair pair = (KeyParameterPair) key;
				int[] rows = idx.getRows(pair.getKey());
				if(rows.length <= 0){
					// For a scalar key the key itself is added, a CompositeKey when the index has
					// several columns.
					l.add(pair.getKey());
				}
			}
			return l;
		}
		return null;	
	}
	
	/**
	 * Same shape as getMissingKeysForLookupMany, but a key counts as missing when its list of row
	 * values is empty.
	 */
	protected List<Object> getMissingKeysForLookupManyComposite(Map<String, Object> params,IndexWrapper idx){
		Object key = createDataKey(idx, params);
		if (key != null) {
			ArrayList<Object> l = new ArrayList<Object>(2);
			if (key instanceof Object[]) {
				Object[] keys = ((Object[]) key);
				for (int i = 0; i < keys.length; i++) {
					KeyParameterPair pair = (KeyParameterPair) keys[i];
					List<Object> rows = idx.getRowValues(pair.getKey());
					if(rows.isEmpty()){
						l.add(pair.getParameter().get(getVectorParam(params)));
					}
				}
			} else {
				KeyParameterPair pair = (KeyParameterPair) key;
				List<Object> rows = idx.getRowValues(pair.getKey());
				if(rows.isEmpty()){
					l.add(pair.getKey());
				}
			}
			return l;
		}
		return null;
	}
	
	/**
	 * Cache-only multi read returning a view. Unlike lookupMany, an empty view is returned as is
	 * rather than treated as a miss.
	 */
	public Table lookupManyInCache( String key, Map<String, Object> params) {
		if(null != clientCfgState && clientCfgState.isL1CacheDisabled()){
			throw new DataAPIUncheckedException( 
					new IllegalStateException("API L1 cache is disabled, can not perform -- lookupManyInCache "),
					IllegalStates.L1_CACHE_DISABLED);
		}
		logger.debug("lookupMany - key: [{}] | params: [{}]", key, params);
		IndexWrapper idx = indexMap.get(key);
		if (idx != null && params != null) {
			Table vals = getValuesFromIndex(params, idx);
			if (vals != null) {
				logger.debug(
							"lookupMany - Found result in cache: [{}] for key: [{}] using params: [{}]",
							new Object[] { vals, key, params });
				return vals;
			}
		}
		return null;
	}

	/**
	 * Untyped multi read in which an empty view counts as a miss. The lookup is found through
	 * getLookup, so a parent's lookups count too. A CacheLookup is swapped for its fallback lookup
	 * before running, and results go to the parent's table when a parent is set.
	 */
	public Table lookupMany( String key, Map<String, Object> params) {
		logger.debug("lookupMany - key: [{}] | params: [{}]", key, params);
		IndexWrapper idx = indexMap.get(key);
		if (idx != null && params != null) {
			Table vals = getValuesFromIndex(params, idx);
			if (vals != null && vals.getSize() > 0) {
				logger.debug(
							"lookupMany - Found result in cache: [{}] for key: [{}] using params: [{}]",
							new Object[] { vals, key, params });
				return vals;
			}
		}
		
		ILookup<? extends LookupState> lookup = getLookup(key);
		// A CacheLookup without a fallback leaves lookup null. With an index the method then
		// returns null; without one it throws.
		if (lookup instanceof CacheLookup)
			lookup = (ILookup<? extends LookupState>) ((CacheLookup) lookup).getFallbackLookup();
		if (lookup != null) {
			logger.debug("lookupMany - Lookup not found in cache, fall back to lookup [{}] ", lookup);
			return addTableRecords(lookup, params);
		}
		if (idx == null && lookup == null) {
			logger.warn("lookupMany - No index or lookup by key: [{}] for cache: [{}]",key, getState().getName() );
			throw new DataAPIUncheckedException(new IllegalStateException("no index or lookup by key: " + key
					+ " for cache: " + getState().getName()),IllegalStates.NO_INDEX_OR_LOOKUP_WITH_THAT_KEY);
		}
		return null;
	}

	/**
	 * One object per view row, in view order. An empty view gives an empty list, and no key gives
	 * null.
	 */
	protected <T> List<T> getValuesFromIndex(Class<T> expectedType, Map<String, Object> params, IndexWrapper idx) {
		if(null != clientCfgState && clientCfgState.isL1CacheDisabled()){
			throw new DataAPIUncheckedException(
				new IllegalStateException("API L1 cache is disabled, can not perform -- getValuesFromIndex "),
				IllegalStates.L1_CACHE_DISABLED);
		}
		Table t = getValuesFromIndex(params, idx);
		if (t != null) {
			List<T> l = new ArrayList<T>();
			for (int i = 0; i < t.getSize(); i++) {
				l.add((T) t.get(TYPE_COLUMN_NAME, i));
			}
			return l;
		}
		return null;
	}

	/**
	 * Under the read lock, a hybrid index takes the raw params. Otherwise the rows of every key
	 * pair are concatenated in key order. A value repeated in the vector repeats its rows, e.g.
	 * id:[5,5] with one row for 5 yields that row twice.
	 */
	protected Table getValuesFromIndex(Map<String, Object> params, IndexWrapper idx) {
		
		if(null != clientCfgState && clientCfgState.isL1CacheDisabled()){
			throw new DataAPIUncheckedException(
				new IllegalStateException("API L1 cache is disabled, can not perform -- getValuesFromIndex "),
				IllegalStates.L1_CACHE_DISABLED);
		}
		
		table.getReadWriteLock().readLock().lock();
		
		try {	
		if(idx.isHybridIndex()){
			return idx.getRows(params);
		}else{
			Object key = createDataKey(idx, params);
			 
			if (key == null)
				return null;
			
			if (key instanceof Object[]) {
				ArrayList<Integer> rowsNums = new ArrayList<Integer>();
				Object[] keys = ((Object[]) key);
				for (int i = 0; i < keys.length; i++) {
					KeyParameterPair pair = (KeyParameterPair) keys[i];
					int[] rows = idx.getRows(pair.getKey());
					for (int j = 0; j < rows.length; j++) {
						rowsNums.add(rows[j]);
					}
				}
				return new TableView(table, ArrayUtils.toPrimitive(rowsNums
						.toArray(new Integer[0])));
			} else {
				KeyParameterPair pair = (KeyParameterPair) key;
				// Scalar key: the view covers exactly the rows the index reports, possibly none.
				int[] rows = idx.getRows(pair.getKey());
				return new TableView(table, rows);
			}
		}
	} finally {
		table.getReadWriteLock().readLock().unlock();

	}
	}
	
	/**
	 * Single fetch through the lookup and its fallback. With L1 or upserts disabled, the objects
	 * are built without storing; otherwise the tables are upserted without notifying listeners. In
	 * both cases more than one object throws MULTI_ROWS_ON_SINGLE_LOOKUP, and none gives null.
	 */
	protected Object addRecord(ILookup<? extends LookupState> lookup, Map<String, Object> params) {
		Table[] t = execute_lookup(lookup, params);
		
		if (t == null) {
		 	return null;
		}
		if (t.length <= 0) {
			return null;
		}
		if(null != clientCfgState && clientCfgState.isL1CacheDisabled()){
			List<Object> list = processTables(t);
			if (list.size() > 1) {
				logger.warn("Found more than one record for single lookup \n {}",t);
				throw new DataAPIUncheckedException(
						new IllegalStateException("Found more than one record for single lookup \n "+ list),IllegalStates.MULTI_ROWS_ON_SINGLE_LOOKUP);
			}
			// An empty list, when every table was empty, means no match.
			return list.isEmpty() ? null : list.get(0);
		}
		if(lookup.isUpsertDisable()){
			List<Object> list = processTables(t);
			if (list.size() > 1) {
				logger.warn("Found more than one record for single lookup \n {}",t);
				throw new DataAPIUncheckedException(
						new IllegalStateException("Found more than one record for single lookup \n "+ list),IllegalStates.MULTI_ROWS_ON_SINGLE_LOOKUP);
			}
			return list.isEmpty() ? null : list.get(0);
		}
		return upsertRecordNoFireChange(t);
	}
	
	/**
	 * Queries through lookup.lookup rather than lookupMany, with no fallback. The rows of the last
	 * non-empty table come back as a view, and listeners are notified once per table.
	 */
	private Table addTableRecord(ILookup<? extends LookupState> lookup,
			Map<String, Object> params) {
		Table[] t = lookup.lookup(params);
		if (t == null) {
			return null;
		}
		if (t.length <= 0) {
			return null;
		}
		return upsertTableRecord(t);
	}

	/**
	 * Main method to lookup records and populate in cache 
	 */
	protected List<Object> addRecords(ILookup<? extends LookupState> lookup, Map<String, Object> params, boolean initResult) {
		// The pre-load passes initResult true, and every other caller passes false. Checks run in
		// this order: empty result, single-table pre-load, L1 disabled, upserts disabled, records
		// already added, plain upsert. No path notifies listeners.
		logger.debug("execute_lookup :: Started...");
		long startTime = System.nanoTime();
		Table[][] parts = execute_lookup_fallback(lookup, params);
		// Primary tables come first, then the fallback's. ArrayUtils.addAll copies the other array
		// when one side is null.
		Table[] t = ArrayUtils.addAll(parts[0], parts[1]);
		final long endTime = System.nanoTime();
		logger.debug("execute_lookup :: Time Taken to execute_lookup [{}] ns", (endTime-startTime));
		
		if (t == null) {
			return null;
		}
		
		if (t.length <= 0 && !initResult) {
			return null;
		}
		
		// A pre-load returning exactly one table is upserted directly, unless it has rows while L1
		// is disabled, which throws. Pre-loads with zero or several tables fall through to the
		// checks below.
		if(t.length == 1 && initResult) {
			if(t[0].getSize()>0 
				&& null != clientCfgState 
				&& clientCfgState.isL1CacheDisabled()){
					throw new DataAPIUncheckedException(
							new IllegalStateException("L1 is disabled, API not configured for pre-caching."),
							IllegalStates.L1_CACHE_DISABLED);
			}else{
				return upsertRecordsNoFireChange(t);
			}
		}
		
		// L1 disabled: objects are built from the fetched tables, and nothing is stored.
		if(null != clientCfgState && clientCfgState.isL1CacheDisabled()){
			return processTables(t);
		}
		
		if(lookup.isUpsertDisable()) {
			return processTables(t);
		}
		// When the lookup has already added its records, objects are read from its tables without
		// another upsert; the rows of its fallback came from the source and are upserted.
		if (lookup.areRecordsAdded()) {
			// The primary tables must carry the object column at the same position as this table's
			// type column, since getObjectsFromTables reads that index from them.
			List<Object> list = getObjectsFromTables(parts[0]);
			if (parts[1] != null)
				list.addAll(upsertRecordsNoFireChange(parts[1]));
			return list;
		}
		else {
			logger.debug("upsertRecords :: Started...");
			startTime = System.nanoTime();
			List<Object> list = upsertRecordsNoFireChange(t);
			final long upsertEndTime = System.nanoTime();
			logger.debug("upsertRecords :: Time Taken to upsertRecords [{}] ns", (upsertEndTime-startTime));
			return list;
		}
		
	}
	
	/**
	 * Fetches through the lookup and its fallback, then stores into the parent's table when a
	 * parent is set, else into this one. The returned view covers the last non-empty table only.
	 */
	private Table addTableRecords(ILookup<? extends LookupState> lookup,
			Map<String, Object> params) {
		Table[] t = execute_lookup(lookup, params);
		if (t == null) {
			return null;
		}
		if (t.length <= 0) {
			return null;
		}
		if(parent != null)
			return parent.upsertTableRecord(t);
		else {
			return upsertTableRecord(t);
		}
		
	}
	
	/**
	 * Single-row upsert returning a one-row view. If append reports a row, the first reported one
	 * is used; otherwise the last row is taken as the new one, so a new row appended to 10 rows
	 * gives row 9. Listeners receive that row's object after the lock is released.
	 */
	public Table upsertTableRecord(Table t) {
		if (t.getSize() > 1) {
			throw new DataAPIUncheckedException(
					new IllegalStateException("upsertTableRecord expects only one row"),IllegalStates.EXPECTED_SINGLE_ROW);
		}
		Object handle = null;
		TableView result = null;
		table.getReadWriteLock().writeLock().lock();

		try {
			int[] updRows = Utils.EMPTY_INT_ARRAY ;
			// When the incoming table has a column the backing table lacks, it is cut down to the
			// backing table's columns before appending.
			if(isContextFilteringRequired(t)){
				Table temp = createContextBasedTable(t);
				if(null != temp)
					updRows = table.append(temp);
			}else{
				updRows = table.append(t);
			}
			int row = updRows.length>0 ? updRows[0] : (table.getSize() - 1);
			handle = table.get(typeColumnIndex,row);
			result = new TableView(table,new int[]{row});
			
		} finally {
			table.getReadWriteLock().writeLock().unlock();
		}
		dls.fireDataChanged(handle);
		return result;
	}
	
	/**
	 * Upsert returning a view in which the rows reported by append come first, then the new rows
	 * from the previous size on. The notified object list puts the new rows first instead.
	 * Example: prevSize 5, two new rows and row 1 reported give view rows [1,5,6] and objects
	 * [o5,o6,o1].
	 */
	@Override
	public Table upsertTableRecords(Table t) {
		ArrayList<Object> l = null;
		TableView result = null;
		table.getReadWriteLock().writeLock().lock();

		try {
			int prevSize = table.getSize();
			int[] updRows = Utils.EMPTY_INT_ARRAY ;
			if(isContextFilteringRequired(t)){
				Table temp = createContextBasedTable(t);
				if(null != temp)
					updRows = table.append(temp);
			}else{
				updRows = table.append(t);
			}
			
			l = new ArrayList<Object>(table.getSize() - prevSize);
			int[] addRows = new int[table.getSize() - prevSize];
			int j=0;

			for (int row = prevSize; row < table.getSize(); row++) {
				Object handle = table.get(typeColumnIndex,row);
				l.add(handle);
				addRows[j]=row;
				j++;
			}
			for(int i:updRows){
				l.add(table.get(typeColumnIndex,i));
			}
			int[] combRows = new int[updRows.length+addRows.length];
			if(updRows.length>0){
				System.arraycopy(updRows,0,combRows,0,updRows.length);
			}
			if(addRows.length>0){
				System.arraycopy(addRows,0,combRows,updRows.length,addRows.length);
			}
			result = new TableView(table,combRows);
		} finally {
			table.getReadWriteLock().writeLock().unlock();
		}
		
		dls.fireDataChanged(l);
		return result;
	}

	
	/**
	 * Appends each table in order under one hold of the write lock. For each table it collects the
	 * new rows' objects, then the reported rows' objects. Listeners get the whole list once, after
	 * unlocking.
	 */
	@Override
	public List<Object> upsertRecords(Table[] t) {
		ArrayList<Object> l = null;
		table.getReadWriteLock().writeLock().lock();
		try {	
			l = new ArrayList<Object>();
			for (int j = 0; j < t.length; j++) {
				int prevSize = table.getSize();
				int[] updRows = Utils.EMPTY_INT_ARRAY ;
				if (isContextFilteringRequired(t[j])) {
					Table temp = createContextBasedTable(t[j]);
					if(null != temp)
						updRows = table.append(temp);
				} else {
					updRows = table.append(t[j]);
				}
				
				for (int row = prevSize; row < table.getSize(); row++) {
					Object handle = table.get(typeColumnIndex,row);
					l.add(handle);
				}
				for(int i:updRows){
					l.add(table.get(typeColumnIndex,i));
				}
			}
		}finally {
			table.getReadWriteLock().writeLock().unlock();
		}
		dls.fireDataChanged(l);
		return l;
	}

	/**
	 * Same collection as upsertRecords(Table[]) without notifying listeners. addRecords and the
	 * pre-load use it.
	 */
	public List<Object> upsertRecordsNoFireChange(Table[] t) {
		table.getReadWriteLock().writeLock().lock();
		try {	
			ArrayList<Object> l = new ArrayList<Object>();
			for (int j = 0; j < t.length; j++) {
				int prevSize = table.getSize();
				int[] updRows = Utils.EMPTY_INT_ARRAY ;
				if (isContextFilteringRequired(t[j])) {
					Table temp = createContextBasedTable(t[j]);
					if(null != temp)
						updRows = table.append(temp);
				} else {
					updRows = table.append(t[j]);
				}
				
				for (int row = prevSize; row < table.getSize(); row++) {
					Object handle = table.get(typeColumnIndex,row);
					l.add(handle);
				}
				for(int i:updRows){
					l.add(table.get(typeColumnIndex,i));
				}
			}
			return l;
		}finally {
			table.getReadWriteLock().writeLock().unlock();
		}
	}
	
	/**
	 * Reads objects from the given tables, not from the backing table, at this table's type column
	 * position, while holding the backing table's read lock.
	 */
	@Override
	public List<Object> getObjectsFromTables(Table[] t) {
		table.getReadWriteLock().readLock().lock();
		try {	
			ArrayList<Object> l = new ArrayList<Object>();
			for (int j = 0; j < t.length; j++) {
				for (int row = 0; row < t[j].getSize(); row++) {
					Object handle = t[j].get(typeColumnIndex,row);
					l.add(handle);
				}
				
			}
			return l;
		}finally {
			table.getReadWriteLock().readLock().unlock();
		}
	}
	
	/**
	 * Single-table form of upsertRecords: new rows' objects, then those of reported rows, with one
	 * notification.
	 */
	@Override
	public List<Object> upsertRecords(Table t) {
		ArrayList<Object> l = null;
		table.getReadWriteLock().writeLock().lock();
		try {
			int prevSize = table.getSize();
			int[] updRows = Utils.EMPTY_INT_ARRAY ;
			if(isContextFilteringRequired(t)){
				Table temp = createContextBasedTable(t);
				if(null != temp)
					updRows = table.append(temp);
			}else{
				updRows = table.append(t);
			}
			l = new ArrayList<Object>(table.getSize() - prevSize);
			for (int row = prevSize; row < table.getSize(); row++) {
				Object handle = table.get(typeColumnIndex,row);
				l.add(handle);
			}
			for(int i:updRows){
				l.add(table.get(typeColumnIndex,i));
			}
		}finally {
			table.getReadWriteLock().writeLock().unlock();
		}

		dls.fireDataChanged(l);
		return l;
	}

	/**
	 * Same as upsertRecords(Table) without notifying listeners.
	 */
	@Override
	public List<Object> upsertRecordsNoFireChange(Table t) {
		table.getReadWriteLock().writeLock().lock();
		try {
			int prevSize = table.getSize();
			int[] updRows = Utils.EMPTY_INT_ARRAY ;
			if(isContextFilteringRequired(t)){
				Table temp = createContextBasedTable(t);
				if(null != temp)
					updRows = table.append(temp);
			}else{
				updRows = table.append(t);
			}
			ArrayList<Object> l = new ArrayList<Object>(table.getSize() - prevSize);
			for (int row = prevSize; row < table.getSize(); row++) {
				Object handle = table.get(typeColumnIndex,row);
				l.add(handle);
			}
			for(int i:updRows){
				l.add(table.get(typeColumnIndex,i));
			}
			return l;
		}finally {
			table.getReadWriteLock().writeLock().unlock();
		}
	}
	
	/**
	 * Rejects tables of more than one row before locking. Returns the stored object, with the row
	 * chosen as in upsertTableRecord, and notifies listeners with it.
	 */
	@Override
	public Object upsertRecord(Table t) {
		if (t.getSize() > 1) {
			throw new DataAPIUncheckedException(
					new IllegalStateException("upsertRecord expects only one row"),IllegalStates.EXPECTED_SINGLE_ROW);
		}
		Object handle = null;
		table.getReadWriteLock().writeLock().lock();
		try {
			int[] updIndices = Utils.EMPTY_INT_ARRAY ;
			if(isContextFilteringRequired(t)){
				Table temp = createContextBasedTable(t);
				if(null != temp)
					updIndices = table.append(temp);
			}else{
				updIndices = table.append(t);
			}	
			int row = updIndices.length>0 ? updIndices[0] : (table.getSize() - 1);
			handle = table.get(typeColumnIndex,row);

		} finally {
			table.getReadWriteLock().writeLock().unlock();
		}

		dls.fireDataChanged(handle);
		return handle;
	}
	
	/**
	 * Builds a row object through the type's public (Table, int, Map) constructor, with
	 * cachesSoFar as the map. Any reflection failure, including a missing constructor, is rethrown
	 * as CANNOT_CREATE_TYPE.
	 */
	private Object createObject(Table t, int row) {
		try {
			Constructor constructor = getState().getType().getConstructor(
					Table.class, int.class, Map.class);
			if (constructor == null) {
				throw new DataAPIUncheckedException(new IllegalStateException("Can't create type: "
						+ getState().getType().getName()
						+ ". Constructor(ICache,int) doesn't exist"),IllegalStates.CANNOT_CREATE_TYPE);
			}
			return constructor.newInstance(new Object[] { t, row,
					cachesSoFar });
		} catch (Exception e) {
			throw new DataAPIUncheckedException(new IllegalStateException(
					"Failed to create object for type: "
							+ getState().getType().getName(), e),IllegalStates.CANNOT_CREATE_TYPE);
		}
	}

	/**
	 * Resolves the index by lookup key first, and throws NO_INDEX_WITH_THAT_KEY when none is
	 * registered.
	 */
	protected Object createDataKey(String idxLookupKey,
			Map<String, Object> params) {
		IndexWrapper wrapper = indexMap.get(idxLookupKey);
		if (wrapper == null) {
				throw new DataAPIUncheckedException(
						new IllegalStateException(
								"Index not found with the lookup key --> "
										+ idxLookupKey),IllegalStates.NO_INDEX_WITH_THAT_KEY);
		}
		return createDataKey(wrapper, params);
	}

	/**
	 * Builds data keys only for a UniqueIndex or a subclass of it; any other index gives null. The
	 * result is either one KeyParameterPair or an Object[] of pairs, one per element of a vector
	 * parameter, and readers tell the two apart with instanceof.
	 */
	protected Object createDataKey(IndexWrapper idx, Map<String, Object> params) {
		List<Object> keys = new ArrayList<Object>();
		if (idx.getRealIndex() instanceof UniqueIndex) {
			UniqueIndex uidx = (UniqueIndex) idx.getRealIndex();
			if (uidx.getKeys() != null) {
				if (uidx.getKeys().length > 1) {
				int position = 0;
				List<Object> vArrKeyLst = null;

					// The first key column whose value is an array becomes the vector. Later
					// array-valued columns are used as plain values.
					for (int i = 0; i < uidx.getKeys().length; i++) {
						Object obj = params.get(uidx.getKeys()[i]);
						if (obj instanceof Object[]) {
							vArrKeyLst = Arrays.asList((Object[])obj);
							position = i;
							break;
						}
					}
					// Example: keys [region, id] and {region:E, id:[7,8]} give the pairs
					// (CompositeKey[E,7], {id:7}) and (CompositeKey[E,8], {id:8}). The parameter
					// map holds only the vector column.
					if (null != vArrKeyLst && !vArrKeyLst.isEmpty()) {
						for (Object obj : vArrKeyLst) { 
							List<Object> tmpObjLst = new ArrayList<Object>();
							Map<String, Object> parameter = new HashMap<String, Object>();
							for (int i = 0; i < uidx.getKeys().length; i++) {
								if (i == position) {
									tmpObjLst.add(obj);
									parameter.put(uidx.getKeys()[i], obj);
									continue;
								}
								tmpObjLst.add(params.get(uidx.getKeys()[i]));
							}
							keys.add(new KeyParameterPair(new CompositeKey(tmpObjLst.toArray()),parameter));
						}
						return keys.toArray(new Object[0]);
					} else {
						// With no vector, or an empty one, one CompositeKey is built from all
						// column values. An absent column contributes null, and an empty array is
						// kept as a value. The pair gets a copy of params.
						List<Object> tmpObjLst = new ArrayList<Object>();
						for (int i = 0; i < uidx.getKeys().length; i++) {
							tmpObjLst.add(params.get(uidx.getKeys()[i]));
						}
						return new KeyParameterPair(new CompositeKey(tmpObjLst.toArray()),
								new HashMap<String, Object>(params));
					}

				} else if (uidx.getKeys().length == 1) {
					// Single column: a null value gives no key, and an array gives one pair per
					// element with a one-entry map. A scalar gives one pair that shares the
					// caller's map.
					Object key = params.get(uidx.getKeys()[0]);
					if(key == null)
						return null;
					if (key instanceof Object[]) {
						Object[] arrayKey = (Object[]) key;
						for (int i = 0; i < arrayKey.length; i++) {
							Map<String, Object> singleParam = new HashMap<String, Object>();
							singleParam.put(uidx.getKeys()[0], arrayKey[i]);
							keys.add(new KeyParameterPair(arrayKey[i],singleParam));
						}
						return keys.toArray(new Object[0]);
					} else {
						return new KeyParameterPair(key,params);
					}
				}
			}
		}
		return null;
	}

	
	
	/**
	 * Pairs a data key with the params it stands for, so missing-key code can read the vector
	 * value back from getParameter.
	 */
	protected static class KeyParameterPair {
		private Object key;
		private Map<String,Object> parameter;
		
		public KeyParameterPair(Object key,Map<String,Object> parameter){
			this.key = key;
			this.parameter = parameter;
		}

		public Object getKey() {
			return key;
		}
		
		public void setKey(Object key) {
			this.key = key;
		}
		
		public Map<String, Object> getParameter() {
			return parameter;
		}
		
		public void setParameter(Map<String, Object> parameter) {
			this.parameter = parameter;
		}
		
		
		
	}

	/**
	 * The type check runs in opposite directions. A COMPOSITE cache requires expectedType to be a
	 * subtype of the state type, and any other cache requires a supertype. Example with state type
	 * Base: COMPOSITE accepts Sub and rejects Object, while the others accept Object and reject
	 * Sub.
	 */
	protected void assertType(Class expectedType) {
		
		if (getState().getName().equals("COMPOSITE")) {
			if (!(getState().getType()
						.isAssignableFrom(expectedType))) {
				throw new DataAPIUncheckedException(new IllegalArgumentException(
					"Cache objects are not assignable to type: " + getState().getType().getName() + " from type: "
						+ expectedType.getName()),IllegalStates.CACHEOBJECTS_NOT_ASSIGNABLE_TO_TYPE);
			}
		} else if (!(expectedType.isAssignableFrom(getState().getType()))) {
			throw new DataAPIUncheckedException(new IllegalArgumentException("Cache objects are not assignable to type: "
											+ expectedType.getName() + " from type: " + getState().getType().getName()),
											IllegalStates.CACHEOBJECTS_NOT_ASSIGNABLE_TO_TYPE);
		}

	}

	/**
	 * A copy of the lookup names, nested cache lookups included.
	 */
	public List<String> getLookupKeys() {
		return new ArrayList<String>(lookupMap.keySet());
	}
	
	public void addTableListener(TableListener l) {
		table.addListener(l);
	}

	public void removeTableListener(TableListener l) {
		table.removeListener(l);
	}

	/**
	 * A listener whose type is not a supertype of the state type is ignored without error.
	 */
	@Override
	public <T> void addDataListener(Class<T> expectedType,
			IDataListener<T> listener) {
		if (expectedType.isAssignableFrom(getState().getType())) {
			dls.addDataListener(listener);
		}
	}

	@Override
	public void removeDataListener(IDataListener<? extends Object> listener) {
		dls.removeDataListener(listener);
	}
	
	/**
	 * Table whose publishUpdates creates the object for each row appended in the batch, namely the
	 * last newRows rows. For example, size 12 and newRows 2 give rows 10 and 11. Rows reported as
	 * changed get no new object here. The superclass call comes after the objects are set.
	 */
	private BaseIndexTable createTable(){
		final TableCache<? extends CacheState> tc = this;
		
		return new BaseIndexTable() {
			protected void publishUpdates(int[] changesRows, int newRows) {
				for (int row = getSize() - newRows; row < getSize(); row++) {
					Object handle = tc.createObject(this, row);
					set(tc.typeColumnIndex,row,handle);	
				}
				super.publishUpdates(changesRows, newRows);
			}
		};
	}
	

	/**
	 * Publishes the current table in the service context under the cache name.
	 */
	@Override
	public void registerService(Service service) {
		service.getContext().put(getState().getName(),table);
	}
	
	
	/**
	 * Maps every configured lookup state name in the service context to this cache.
	 */
	@Override
	public void registerLookup(Service service){
		for(LookupState l : getState().getLookupStateList()){
			service.getContext().put(l.getName(),this);
		}
	}

	@Override
	public boolean isVector() {
		return getState().isVector();
	}

	/**
	 * Stores and notifies listeners before the single-record check. A result of several rows is
	 * therefore kept and announced even though the call then throws.
	 */
	@Override
	public Object upsertRecord(Table[] t) {
		return singleRecord(upsertRecords(t), t);
	}

	/**
	 * Same check, after a store without notification.
	 */
	@Override
	public Object upsertRecordNoFireChange(Table[] t) {
		return singleRecord(upsertRecordsNoFireChange(t), t);
	}

	/**
	 * Returns the view of the rows of the last non-empty table, as the composite cache does.
	 */
	@Override
	public Table upsertTableRecord(Table[] t) {
		// Each non-empty table is upserted and announced separately. The result is null when the
		// array is empty or holds only null or empty tables.
		Table result = null;
		for (Table tbl : t) {
			if (tbl != null && tbl.getSize() > 0)
				result = upsertTableRecords(tbl);
		}
		return result;
	}

	/**
	 * The one object a single lookup upserted, null for none; more than one throws.
	 */
	private Object singleRecord(List<Object> l, Table[] t) {
		if (l.size() > 1) {
			logger.warn("Found more than one record for single lookup \n {}", t);
			throw new DataAPIUncheckedException(
					new IllegalStateException("Found more than one record for single lookup \n "+ l),IllegalStates.MULTI_ROWS_ON_SINGLE_LOOKUP);
		}
		return l.isEmpty() ? null : l.get(0);
	}

	/**
	 * Replaces the table with a fresh empty one holding only the type column; indices are cleared
	 * and not rebuilt, and listeners or services holding the old table keep the old instance.
	 */
	@Override
	public void removeAllRows() {
		indexMap.clear();
		table.removeAll();
		table = null;
		table = createTable();
		// The new table is built the same way as in the constructor, so the type column gets the
		// position typeColumnIndex already holds. Until the next append it is the only column.
		table.addColumn(TYPE_COLUMN_NAME, new Object[0]);
	}
	
	/**
	 * Turns fetched tables into objects without touching the backing table. Each row becomes its
	 * own one-row table of the backing table's columns, and each object is built from row 0 with a
	 * null map. Null or empty input gives null, and while the backing table holds only the type
	 * column, no objects are produced.
	 */
	public List<Object> processTables(Table[] t){
		final long startTime = System.nanoTime();
		if(t !=null && t.length !=0){
			List<Object> concreteObjects= new ArrayList<Object>();
			for(Table tbl:t){
				if(tbl != null && tbl.getSize() !=0){
					List<Table> prodList = createContextBasedTables(tbl);
					for(Table tl:prodList){
						if(tl!= null && tl.getSize() !=0) {
							if (tl.getSize() > 1) {
								logger.warn("Expects only one row\n {}", tbl);
							}
							concreteObjects.add(createConcreteObjects(tl,0,null));	
						}
						
					}
				}
			}
			final long endTime = System.nanoTime();
			logger.debug("processTables :: Time Taken to processTables [{}] ns", (endTime-startTime));
			return concreteObjects;
		}
		return null;
	}
	
	/**
	 * True only when the backing table already has columns beyond the type column and the incoming
	 * table has one it lacks. A fresh table holds just the type column, so the first append passes
	 * the incoming table whole. Example: backing {type,id,name} and incoming {id,name,extra} give
	 * true.
	 */
	@Override
	public boolean isContextFilteringRequired(Table t){
		if(null != table && table.getColumnNames().length != 1) {
			for(String col :t.getColumnNames()){
				if(table.getColumnIndex(col) < 0){
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Copy of the incoming columns the backing table also has, in the backing table's column
	 * order. It returns null for an empty input or while the backing table has only the type
	 * column.
	 */
	@Override
	public Table createContextBasedTable(Table t) {
		final long start = System.nanoTime();
		if(t !=null && t.getSize() !=0) {
			if(null != table && table.getColumnNames().length != 1) {
				BaseTable cntxtTbl = new BaseTable();
				
				String[] cntxtCols = table.getColumnNames();
				for(String colN : cntxtCols){
					// The two-part condition reduces to the incoming table having the column, the
					// type column included.
					if ((!TYPE_COLUMN_NAME.equals(colN) || t.getColumnIndex(colN)>=0) && (TYPE_COLUMN_NAME.equals(colN) || t.getColumnIndex(colN)>=0)) {
						cntxtTbl.addColumn(colN, t.getColumn(t.getColumnIndex(colN)));	
					}
				}
				
				final long end = System.nanoTime();
				logger.debug("Context based table created :: Time Taken [{}] ns", (end-start));
				return cntxtTbl;
			}
			logger.warn("Context is not available for type "+getState().getName());
			return null;
			}
		return null;
	}
	
	/**
	 * Builds one single-row table per incoming row with the columns both tables share, so 3 rows
	 * give 3 tables. An empty type column is added when the incoming table has none.
	 */
	@Override
	public List<Table> createContextBasedTables(Table t){
		final long start = System.nanoTime();
		if(t !=null && t.getSize() !=0) {
			if (null != table && table.getColumnNames().length != 1) {
				List<Table> tblList = new ArrayList<Table>(t.getSize());
				
				String[] cntxtCols = table.getColumnNames();
				for(int row=0;row<t.getSize();row++) {
					BaseTable cntxtTbl = new BaseTable();
					if (t.getColumnIndex(TYPE_COLUMN_NAME) < 0)
						cntxtTbl.addColumn(TYPE_COLUMN_NAME, new Object[] {});

					for (String colN : cntxtCols) {
						if ((!TYPE_COLUMN_NAME.equals(colN) || t.getColumnIndex(colN) >= 0) && (TYPE_COLUMN_NAME.equals(colN) || t.getColumnIndex(colN) >= 0)) {
							// The new one-element array takes the source column's component type,
							// so an int[] column gives int[1].
							Object targetCol = Array.newInstance(t.getColumn(t.getColumnIndex(colN)).getClass().getComponentType(), 1);
							Array.set(targetCol, 0, t.get(colN, row));
							cntxtTbl.addColumn(colN, targetCol);
						}
					}
					tblList.add(cntxtTbl);
				}
				final long end = System.nanoTime();
				logger.debug("Context based tables created :: Time Taken [{}] ns", (end-start));
				return tblList;
			}else {
				logger.warn("Context is not available for type "+getState().getName());
				return new ArrayList<Table>(0);
			}
		}
		return new ArrayList<Table>(0);
	}
	
	/**
	 * Keeps the srcT rows whose key column equals the foreign-key value in filterT's first row,
	 * over the backing table's columns that srcT has. It returns null when either table is empty,
	 * the foreign key or key column is unset, the value is null or blank, or srcT lacks the key
	 * column.
	 */
	@Override
	public Table createContextBasedTableByFilter(Table srcT, Table filterT){
		final long start = System.nanoTime();
		if(srcT !=null && srcT.getSize() !=0 && filterT != null && filterT.getSize()!=0) {
			String frgnKey = getState().getForeignKey();
			if(null == frgnKey || frgnKey.toString().equals("")){
				logger.warn("Foreign key not connfigured for Cache { " + getState().getName() +" } ");
				return null;
			}
			
			if(filterT.getColumnIndex(frgnKey) == -1 || (filterT.getColumnIndex(frgnKey) != -1 && null == filterT.get(frgnKey, 0))){
				return null;
			}
			
			Object frgnKeyVal = filterT.get(frgnKey, 0);
			if(null == frgnKeyVal){
				return null;
			}
			
			if(frgnKeyVal instanceof String && StringUtils.isBlank(frgnKeyVal.toString())){
				return null;
			}
			
			String keyCol = getState().getKeyColumn();
			
			if(null == keyCol || keyCol.toString().equals("")){
				logger.warn("Can not filter records, key column not connfigured for -"+getState().getName());
				return null;
			}
			
			if(srcT.getColumnIndex(keyCol) < 0){
				logger.warn("Key column "+keyCol+" not available in records to be filtered\n {}"+srcT);
				return null;
			}
			
			BaseTable cntxtFiltrdTbl = new BaseTable();
			
			if(srcT.getColumnIndex(TYPE_COLUMN_NAME)<0)
				cntxtFiltrdTbl.addColumn(TYPE_COLUMN_NAME, new Object[]{});
			
			String[] cntxtCols = table.getColumnNames();
				for(String colN : cntxtCols) {
				if(srcT.getColumnIndex(colN) >= 0 ){
					List<Object> dataCol = new LinkedList<Object>();
					for (int row = 0; row < srcT.getSize(); row++) {
						
						// Matching uses equals, so a Long 42 in srcT does not match an Integer 42
						// from filterT.
						if(null != srcT.get(keyCol, row) && frgnKeyVal.equals(srcT.get(keyCol, row))){
							dataCol.add(srcT.get(colN, row));
						}
					
					}
					// Each column is rebuilt at the number of matching rows, with its original
					// component type. Every column gets the same count, since the same rows match.
					Object targetCol = Array.newInstance(srcT.getColumn(srcT.getColumnIndex(colN)).getClass().getComponentType(), dataCol.size());
					for(int i=0;i<dataCol.size();i++){
						Array.set(targetCol,i,dataCol.get(i));
					}
					cntxtFiltrdTbl.addColumn(colN, targetCol);
				}
			}
			final long end = System.nanoTime();
			logger.debug("Context based table with Filter key created :: Time Taken [{}] ns", (end-start));
			return cntxtFiltrdTbl;
		}
		return null;
	}

	/**
	 * Builds an object through the type's public (Table, int, Map) constructor with the given
	 * arguments. The object is not stored in the cache.
	 */
	public Object createConcreteObjects(Table baseT, int row, 
			Map<String,Object> dataMap) {
		
		try {
			Constructor constructor = getState().getType().getConstructor(Table.class, int.class,Map.class);
			if(constructor == null){
				throw new DataAPIUncheckedException(new IllegalStateException("Can't create type: "
						+ getState().getType().getName()+". Constructor(ICache,int,Map) doesn't exist"),IllegalStates.CANNOT_CREATE_TYPE);
			}
			return constructor.newInstance(new Object[]{baseT,row,dataMap});
		} catch (Exception e) {
			throw new DataAPIUncheckedException(new IllegalStateException("Failed to create object for type: " + 
					getState().getType().getName(), e),IllegalStates.CANNOT_CREATE_TYPE);
		}
		
	}

	/**
	 * Looks the name up in this cache only, not the parent, and returns primary tables followed by
	 * fallback tables. An unknown name throws LOOKUP_NOT_FOUND.
	 */
	@Override
	public Table[] getLookupResult(String lookup_name, Map<String, Object> params) {
		ILookup<? extends LookupState> lookup = lookupMap.get(lookup_name);
		if (lookup != null) { 
			return execute_lookup(lookup, params);
		}
		throw new DataAPIUncheckedException(new IllegalStateException("Lookup not found, cache name - " + getState().getName()+ " ,  lookup name - "+lookup_name),
				LookupErrors.LOOKUP_NOT_FOUND);
	}
	
	/**
	 * Same, but keeps the primary and fallback results apart as [0] and [1].
	 */
	@Override
	public Table[][] getSeparateLookupResult(String lookup_name, Map<String, Object> params) {
		ILookup<? extends LookupState> lookup = lookupMap.get(lookup_name);
		if (lookup != null) { 
			return execute_lookup_fallback(lookup, params);
		}
		throw new DataAPIUncheckedException(new IllegalStateException("Lookup not found, cache name - " + getState().getName()+ " ,  lookup name - "+lookup_name),
				LookupErrors.LOOKUP_NOT_FOUND);
	}
	
	/**
	 * Runs only the primary lookup, so slot [1] stays null.
	 */
	@Override
	public Table[][] getSeparateLookupResultInCache(String lookup_name, Map<String, Object> params) {
		ILookup<? extends LookupState> lookup = lookupMap.get(lookup_name);
		if (lookup != null) { 
			return execute_cache_lookup(lookup, params);
		}
		throw new DataAPIUncheckedException(new IllegalStateException("Lookup not found, cache name - " + getState().getName()+ " ,  lookup name - "+lookup_name),
				LookupErrors.LOOKUP_NOT_FOUND);
	}
	

	/**
	 * This cache's lookups first, then the parent's.
	 */
	@Override
	public ILookup<? extends LookupState> getLookup(String lookup_name) {
		ILookup<? extends LookupState> lookup = lookupMap.get(lookup_name);
		if (lookup == null && parent != null ) {
			lookup = parent.getLookup(lookup_name);
		}
		return lookup;
	}
	
	


	/**
	 * Name of the first array-valued entry in the map's iteration order. It returns an empty
	 * string when there is none or params is null.
	 */
	public static String getVectorParam(Map<String,Object> params) {
		if(params != null) {
			for(java.util.Map.Entry<String, Object> entry: params.entrySet()) {
				if(entry.getValue() instanceof Object[]) {
					return entry.getKey();
				}
			}
		}
		return "";
	}
	
	/**
	 * Position of the first array-valued entry in values() order, or -1. get_param_keys pairs it
	 * with the keySet order of the same map.
	 */
	public static int getVectorParamIdx(Map<String,Object> params) {
		if(params != null) {
			Object[] vals = params.values().toArray();
			for(int i=0;i<vals.length;i++) {
				if(vals[i] instanceof Object[]) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Primary tables followed by the fallback's, as one array.
	 */
	public Table[] execute_lookup(ILookup<? extends LookupState> lookup, Map<String,Object> params) {
		Table[][] tables = execute_lookup_fallback(lookup,params);
		return ArrayUtils.addAll(tables[0], tables[1]);
	}
	
	/**
	 * Reduces params to what the fallback still needs, or null when nothing is missing. If a param
	 * name is not a column of some result table, a table with rows counts as done and an empty one
	 * sends params unchanged. Otherwise the vector entry of the given map itself is replaced by
	 * the unfound values, so {id:[1,2,3]} with ids 1 and 3 found becomes {id:[2]}.
	 */
	public Map<String,Object> getMissingParam(List<Table> t,Map<String,Object> params, String vector_param) {
		if(params != null) {
			String[] lookup_keys = params.keySet().toArray(new String[0]);
			for(Table tmp_tbl:t) {
				for(String key:lookup_keys) {
					if(tmp_tbl.getColumnIndex(key)==-1) {
						if(tmp_tbl.getSize() > 0) {
							return null;
						}
						return params;
					}
				}
			}
			
			// Both key lists are built in the map's keySet order, so composite keys from the
			// tables and from params line up column by column.
			List<Object> table_keys =  get_table_keys(t,lookup_keys);
			List<Object> param_keys =  get_param_keys(params);
			boolean[] result = search_result(table_keys,param_keys);
			if(result.length == 1) {
				if(result[0]){
					params = null;
				}
			}else {
				Object[] vector_vals = (Object[])params.get(vector_param);
				ArrayList<Object> vector_param_list = new ArrayList<Object>();
				for(int i=0;i<result.length;i++) {
					if(!result[i]) {
						vector_param_list.add(vector_vals[i]);
					}
				}
				if(vector_param_list.size() > 0) {
					params.put(vector_param, vector_param_list.toArray());
				}else {
					params = null;
				}
			}
		}
		return params;
	}
	
	/**
	 * Flags each param key that is present among the table keys, matched by equals.
	 */
	public boolean[] search_result(List<Object> table_keys, List<Object> param_keys) {
		boolean[] key_exist = new boolean[param_keys.size()];
		for(int i=0;i<param_keys.size();i++) {
			key_exist[i] = table_keys.contains(param_keys.get(i));
		}
		return key_exist;
	}
	
	

	/**
	 * One value per row for a single key name, otherwise one CompositeKey per row in the given
	 * name order.
	 */
	public List<Object> get_table_keys(Table t,String[]keys){
		List<Object> list = new ArrayList<Object>();
		if(keys.length == 1) {
			for(int i=0;i<t.getSize();i++) {
				list.add(t.get(keys[0], i));
			}
		}else {
			for(int i=0;i<t.getSize();i++) {
				Object[] tmp_val = new Object[keys.length];
				for(int j=0;j<keys.length;j++) {
					tmp_val[j] = t.get(keys[j], i);
				}
				list.add(new CompositeKey(tmp_val));
			}
		}
		return list;
	}
	
	public List<Object> get_table_keys(List<Table> t,String[]keys){
		List<Object> list = new ArrayList<Object>();
		for(Table tmp_tbl:t) {
			list.addAll(get_table_keys(tmp_tbl,keys));
		}
		return list;
	}
	
	/**
	 * Keys the params ask for: the vector's elements for a single name, or one CompositeKey per
	 * vector element for several names. Without a vector it is one value or key. Example: keySet
	 * order region, id with {region:E, id:[7,8]} gives CompositeKey[E,7] and [E,8].
	 */
	public static List<Object> get_param_keys(Map<String,Object> params){
		List<Object> keys = new ArrayList<Object>();
		String[] lookup_keys =  params.keySet().toArray(new String[0]);
		String vector_param = getVectorParam(params);
		if(lookup_keys.length == 1) {
			if(!"".equals(vector_param)) {
				keys =  Arrays.asList((Object[])params.get(lookup_keys[0]));
			}else {
				keys.add(params.get(lookup_keys[0]));
			}
		}else {
			if(!"".equals(vector_param)) {
				int v_param_idx = getVectorParamIdx(params);
				List<Object> v_param_val = Arrays.asList((Object[])params.get(vector_param));
				// one composite key per value of the vector parameter
				for(Object val:v_param_val) {
					Object[] tmp_keys = new Object[lookup_keys.length];
					for(int i=0;i<lookup_keys.length;i++) {
						if(i==v_param_idx) {
							tmp_keys[i] = val;
						}else {
							tmp_keys[i] = params.get(lookup_keys[i]);
						}
					}
					keys.add(new CompositeKey(tmp_keys));
				}
			}else {
				Object[] tmp_keys = new Object[lookup_keys.length];
				for(int i=0;i<lookup_keys.length;i++) {
					tmp_keys[i] = params.get(lookup_keys[i]);
				}
				keys.add(new CompositeKey(tmp_keys));
			}
		}
		return keys;
	}

	public ClientConfigState getClientCfgState() {
		return clientCfgState;
	}

	/**
	 * Column names of the backing table without the type column.
	 */
	@Override
	public String[] getAttributes() {
		List<String> columns = new ArrayList<String>(Arrays.asList(table.getColumnNames()));
		CollectionUtils.filter(columns,PredicateUtils.notPredicate(PredicateUtils.equalPredicate(TYPE_COLUMN_NAME)));
		return columns.toArray(new String[0]);
	}
	
	/**
	 * Slot [0] holds the primary result, an empty array when the lookup returned null. Slot [1]
	 * holds the fallback's combined result through execute_lookup, so fallbacks chain; it stays
	 * null when there is no fallback or getMissingParam finds nothing missing. The caller's params
	 * map may be changed by getMissingParam.
	 */
	public Table[][] execute_lookup_fallback(ILookup<? extends LookupState> lookup, Map<String,Object> params) {
		Table[][] tables = new Table[2][];
		Table[] tmp_tbls = lookup.lookupMany(params);
		tmp_tbls = tmp_tbls==null?new Table[0]:tmp_tbls;
		tables[0] = tmp_tbls;		
		if(lookup.getFallbackLookup() != null) {
			params = getMissingParam(Arrays.asList(tmp_tbls),params, getVectorParam(params));
			if(params != null)
				tables[1] = execute_lookup(lookup.getFallbackLookup(), params);
		}
		return tables;
	}
	
	public Table[][] execute_cache_lookup(ILookup<? extends LookupState> lookup, Map<String,Object> params) {
		Table[][] tables = new Table[2][];
		Table[] tmp_tbls = lookup.lookupMany(params);
		tmp_tbls = tmp_tbls==null?new Table[0]:tmp_tbls;
		tables[0] = tmp_tbls;
		return tables;
	}

	/**
	 * Configured initial table size, which the constructor reserves when positive.
	 */
	@Override
	public int getInitialSize() {
		return getState().getInitialTableSize();
	}
	
	/**
	 * Appends one row per configured filter parameter to the schema table: client context, cache
	 * name, parameter name and converted value. The context comes from the client configuration,
	 * which is set only when the cache had an initial lookup.
	 */
	public Table getFilterParams(){
		
		BaseIndexTable filterParamTableSchema = DataAPIUtil.ServerUtils.getFilterParamTableSchema();
		if (getState().getDataFilterState() != null) {
			for (DataFilterState.FilterParam f : getState().getDataFilterState().getFilterParamList()) {
				Object[] row = new Object[]{getClientCfgState().getContext(),getState().getName(),f.getParamName(),getConvertedParamVal(f)};
				filterParamTableSchema.append(row);
			}
		}
	
		return filterParamTableSchema;
	}
	
	/**
	 * Splits the value on commas without trimming. With no type name, the String[] is returned.
	 * Otherwise each piece goes through the named class's String constructor, so java.lang.Integer
	 * and 1,2 give {1, 2}; any construction failure throws WRONG_STATE.
	 */
	private Object getConvertedParamVal(DataFilterState.FilterParam f){
		if (f.getTypeString() == null) 
			return f.getValue().split(",");
		String[] vals = f.getValue().split(",");
		ArrayList<Object> l = new ArrayList<Object>();
		try {
			Class<?> type = Class.forName(f.getTypeString());
			for(String val:vals)
				l.add(type.getConstructor(String.class).newInstance(val));
		} catch (Exception e) {
			throw new DataAPIUncheckedException("Unable to load filter parameter type", e,IllegalStates.WRONG_STATE);
		}
		
		return l.toArray();
		
	}

}

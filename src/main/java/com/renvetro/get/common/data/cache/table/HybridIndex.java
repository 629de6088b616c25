/*
 * Serves cached rows from a TableCache through one or more child index states, loading missing
 * data on demand. The type fixed in the constructor picks the read path. Lazy reads turn the
 * params into cache keys using the first child index, send the keys not yet fetched to the named
 * lookup through fireLookup, then read the cache. Multi-child reads try each child index in order
 * until one matches. Sequence reads run a list of LookupQuery entries against the cache and send
 * all misses to the lookup together. The concurrent keys set is the only state shared across
 * calls, and it grows as keys are fetched.
 */
package com.renvetro.get.common.data.cache.table;

import com.renvetro.dna.data.Index;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.data.TableView;
import com.renvetro.get.common.data.cache.CacheState;
import com.renvetro.get.common.data.cache.HybridIndexState;
import com.renvetro.get.common.data.cache.IndexState;
import com.renvetro.get.common.data.exception.DataAPIUncheckedException;
import com.renvetro.get.common.data.exception.IllegalStates;
import com.renvetro.get.common.data.lookup.ILookup;
import com.renvetro.get.common.data.lookup.LookupState;
import com.renvetro.get.common.data.utils.LookupQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HybridIndex implements IHybridIndex {
    private static Logger logger = LoggerFactory.getLogger(HybridIndex.class);
    // keys that have already been fetched through the lookup
    private Set<Object> keys = Collections.newSetFromMap(new ConcurrentHashMap<Object, Boolean>());
     /**
      * Holds the rows and the named lookups; every read and every load in this class goes through
      * it, and the read lock of its table is taken around table-cache loads.
      */
     private TableCache<? extends  CacheState> parentCache;
    /**
     * Name of the lookup used to load missing rows; the constructor checks that it exists only for
     * the HYBRID_LAZY type.
     */
    private String lookupName;
    /**
     * The lazy path uses only element 0; the multi-child path walks all elements in array order.
     */
    private IndexState[] childIndexList = null;
    /**
     * Overwritten in the constructor; it picks the branch taken in getRows and getRowValues.
     */
    private HybridIndexState.HybridIndexType type = HybridIndexState.HybridIndexType.HYBRID_LAZY;

    /**
     * Rejects a null cache or a null child array. For HYBRID_LAZY the named lookup must already be
     * registered in the cache, else NO_INDEX_OR_LOOKUP_WITH_THAT_KEY is thrown; other types accept
     * any lookup name here.
     */
    public HybridIndex(HybridIndexState.HybridIndexType type, TableCache<? extends CacheState> parentCache, IndexState[] innerIndices, String lookupName) {
        if (parentCache == null || innerIndices == null) {
            throw new DataAPIUncheckedException(new IllegalStateException("Could not create hybrid index with Null TableCache or Index "), IllegalStates.INDEX_NOT_SUPPORTED);
        }
        this.parentCache = parentCache;
        this.childIndexList = innerIndices;
        if (type == HybridIndexState.HybridIndexType.HYBRID_LAZY) {
            if(!isLookupExist(lookupName)){
                throw new DataAPIUncheckedException(new IllegalStateException("no lookup by key : " + lookupName + " for hybrid index in cache : "+this.parentCache.getState().getName()), IllegalStates.NO_INDEX_OR_LOOKUP_WITH_THAT_KEY);
            }
        }
        this.lookupName = lookupName;
        this.type = type;
    }

    /**
     * True when the cache returns a lookup for the name.
     */
    private boolean isLookupExist(String lookupName) {
        return parentCache.getLookup(lookupName) != null;
    }

    @Override
    public Table getRow(Map<String, Object> params) {
        // Exactly one row is required: an empty table and a table with two or more rows both end
        // in the EXPECTED_SINGLE_ROW exception.
        Table t = getRows(params);
        if (t.getSize() == 1) {
            return t;
        } else {
            logger.error("Expecting single record. Received more than 1 record.");
            throw new DataAPIUncheckedException(new IllegalStateException("Expecting single record. Received more than 1 record."), IllegalStates.EXPECTED_SINGLE_ROW);
        }
    }

    @Override
    public Table getRows(Map<String, Object> params) {
        // Only HYBRID_LAZY takes the lazy path; every other type, the sequence types included,
        // takes the multi-child path here, because sequence queries are served only by
        // getRowValues.
        if (this.type == HybridIndexState.HybridIndexType.HYBRID_LAZY) {
            return lookupLazyIndex(params);
        }
        return lookupMultiChildIndex(params);
    }

    /**
     * Typed twin of the Table lazy lookup: the key handling is the same, but missing keys are
     * collected with populateMissingKeysCompositeCache, so no table read lock is taken, and values
     * of the expected type are read back.
     */
    private <T> List<T> lookupLazyIndex(Class<T> expectedType, Map<String, Object> params) {
        // The result is either an Object[] of KeyParameterPair entries, one per requested value as
        // the populate methods read them, or a single pair.
        Object obj = this.parentCache.createDataKey(this.childIndexList[0].getLookupKey(), params);
        if (obj instanceof Object[]) {
            populateMissingKeysCompositeCache((Object[])obj, params);
        } else {
            TableCache.KeyParameterPair pair = (TableCache.KeyParameterPair)obj;
            Object key = pair.getKey();
            // A key seen before skips the lookup, so repeated reads of the same key go only to the
            // cache.
            if (!this.keys.contains(key)) {
                ArrayList needLookupKeys = new ArrayList();
                needLookupKeys.add(key);
                fireLookup(needLookupKeys, params);
            }
        }

        // Rows loaded by the lookup are read back from the cache, so the result covers keys
        // fetched now and keys fetched earlier.
        return this.parentCache.lookupManyInCache(expectedType, this.childIndexList[0].getLookupKey(), params);
    }

    /**
     * Same flow as the typed version, but missing keys go through populateMissingKeysTableCache,
     * which holds the table read lock while loading, and the result is a Table.
     */
    private Table lookupLazyIndex(Map<String, Object> params) {
        Object obj = this.parentCache.createDataKey(this.childIndexList[0].getLookupKey(), params);
        if (obj instanceof Object[]) {
            populateMissingKeysTableCache((Object[])obj, params);
        } else {
            TableCache.KeyParameterPair pair = (TableCache.KeyParameterPair)obj;
            Object key = pair.getKey();
            if (!this.keys.contains(key)) {
                ArrayList needLookupKeys = new ArrayList();
                needLookupKeys.add(key);
                fireLookup(needLookupKeys, params);
            }
        }

        return this.parentCache.lookupManyInCache(this.childIndexList[0].getLookupKey(), params);
    }

    /**
     * Uses only the value of the first params entry, in the map's iteration order; empty params
     * make iterator().next() throw NoSuchElementException.
     */
    private <T> List<T> lookupMultiChildIndex(Class<T> expectedType, Map<String, Object> params) {
        Map.Entry<String, Object> e = params.entrySet().iterator().next();
        IndexState[] indices = this.childIndexList;
        int count = indices.length;

        for(int idx = 0; idx < count; ++idx) {
            IndexState indexState = indices[idx];
            HashMap p = new HashMap();
            // The value is bound to the first column of each child index in turn. Example: value
            // 42 with children keyed on colA and then colB queries colA=42 first, and queries
            // colB=42 only if that returns nothing.
            p.put(indexState.getIndexColList().get(0), e.getValue());
            List<T> l = parentCache.lookupManyInCache(expectedType, indexState.getLookupKey(), p);
            if (l.size() > 0) {
                return l;
            }
        }
        return new ArrayList();
    }

    /**
     * Runs the LookupQuery list held under the "sequence" param against the cache in order; a
     * missing "sequence" param gives an empty list. HYBRID_SEQUENCE_FIRST returns on the first
     * query with cache hits, while HYBRID_SEQUENCE_ALL gathers hits from every query. Queries with
     * no hit are sent together to the named lookup in one addRecords call. Example, ALL type: q1
     * hits 2 rows and q2 misses, so the result is those 2 rows followed by whatever the lookup
     * returns for q2.
     */
    private <T> List<T> lookupCacheInSequence(Class<T> expectedType, Map<String, Object> params) {
        List<T> results = new ArrayList();
        List<LookupQuery> l2Lookups = new ArrayList();
        boolean firstMatch = this.type == HybridIndexState.HybridIndexType.HYBRID_SEQUENCE_FIRST;
        if (params.containsKey("sequence")) {
            List<LookupQuery> lookups = (List)params.get("sequence");
            Iterator lookupIterator = lookups.iterator();

            while(lookupIterator.hasNext()) {
                LookupQuery lookup = (LookupQuery)lookupIterator.next();
                List<T> subList = this.parentCache.lookupManyInCache(expectedType, lookup.getLookupName(), lookup.getParams());
                if (subList != null && subList.size() > 0) {
                    results.addAll(subList);
                    if (firstMatch) {
                        return results;
                    }
                } else {
                    // Cache misses are kept for the single combined load below.
                    l2Lookups.add(lookup);
                }
            }

            if (l2Lookups.size() > 0) {
                // The load gets a fresh params map that holds only the missed queries, not the
                // caller's other params.
                Map<String, Object> l2Params = new HashMap();
                l2Params.put("sequence", l2Lookups);
                ILookup<? extends LookupState> lookup = parentCache.getLookup(this.lookupName);
                if (lookup != null) {
                    List<T> subList = (List<T>) parentCache.addRecords(lookup, l2Params, false);
                    if (subList != null && subList.size() > 0) {
                        results.addAll(subList);
                    }
                }
            }

            // With SEQUENCE_FIRST, reaching this point means no query hit the cache, so the
            // results come only from the load. If the load returned several rows, the misses are
            // re-read from the cache in their original order and the first non-empty list is
            // returned.
            if (results.size() > 1 && firstMatch) {
                Iterator l2Iterator = l2Lookups.iterator();

                while(l2Iterator.hasNext()) {
                    LookupQuery lookup = (LookupQuery)l2Iterator.next();
                    List<T> subList = this.parentCache.lookupManyInCache(expectedType, lookup.getLookupName(), lookup.getParams());
                    if (subList != null && subList.size() > 0) {
                        return subList;
                    }
                }
            }
        }

        return results;
    }

    /**
     * Table version of the multi-child walk: the first child index whose first column matches the
     * value of the first params entry gives the result.
     */
    private Table lookupMultiChildIndex(Map<String, Object> params) {
        Map.Entry<String, Object> e = params.entrySet().iterator().next();
        IndexState[] indices = this.childIndexList;
        int count = indices.length;

        for(int idx = 0; idx < count; ++idx) {
            IndexState indexState = indices[idx];
            HashMap p = new HashMap();
            p.put(indexState.getIndexColList().get(0), e.getValue());
            Table t = this.parentCache.lookupManyInCache(indexState.getLookupKey(), p);
            if (t.getSize() > 0) {
                return t;
            }
        }

        // No child index matches: an empty view, so getRow fails with its own error.
        return new TableView(this.parentCache.table, new int[0]);
    }

    /**
     * Loads through the named lookup when the cache has it, then marks every missing key as
     * fetched, even when no lookup was found or nothing came back, so those keys are not tried
     * again.
     */
    private List<Object> fireLookup(List<Object> missingKeys, Map<String, Object> params) {
        List<Object> l = new ArrayList();
        ILookup<? extends LookupState> lookup = parentCache.getLookup(this.lookupName);
        if (lookup != null) {
            l = parentCache.addRecords(lookup, params, false);
        }

        for(int i = 0; i < missingKeys.size(); ++i) {
            this.keys.add(missingKeys.get(i));
        }
        return l;
    }

    @Override
    public <T> T getRowValue(Class<T> expectedType, Map<String, Object> params) {
        // Same single-result rule as getRow, applied to the typed list.
        List<T> l = getRowValues(expectedType, params);
        if (l.size() == 1) {
            return l.get(0);
        } else {
            logger.error("Expecting single record. Received more than 1 record.");
            throw new DataAPIUncheckedException(new IllegalStateException("Expecting single record. Received more than 1 record."), IllegalStates.EXPECTED_SINGLE_ROW);
        }
    }

    @Override
    public <T> List<T> getRowValues(Class<T> expectedType, Map<String, Object> params) {
        // HYBRID_LAZY goes to the lazy path, the two sequence types go to lookupCacheInSequence,
        // and any other type goes to the multi-child walk.
        if (this.type == HybridIndexState.HybridIndexType.HYBRID_LAZY) {
            return this.lookupLazyIndex(expectedType, params);
        } else {
            return this.type != HybridIndexState.HybridIndexType.HYBRID_SEQUENCE_FIRST && this.type != HybridIndexState.HybridIndexType.HYBRID_SEQUENCE_ALL ? this.lookupMultiChildIndex(expectedType, params) : this.lookupCacheInSequence(expectedType, params);
        }
    }

    /**
     * Sends only unfetched keys to the lookup. getVectorParam names the param that holds the
     * vector of values, and each pair not yet in keys contributes its key and its own value for
     * that param. Example: params {id=[1,2,3]} with the key for 2 already fetched loads with
     * id=[1,3]. The caller's map is copied first, so it keeps its full vector.
     */
    public void populateMissingKeysTableCache(Object[] inputKeys, Map<String, Object> params) {
        ArrayList needLookupKeys = new ArrayList();
        ArrayList needLookupValues = new ArrayList();
        String parameter = TableCache.getVectorParam(params);
        for(int i = 0; i < inputKeys.length; ++i) {
            TableCache.KeyParameterPair pair = (TableCache.KeyParameterPair)inputKeys[i];
            Object key = pair.getKey();
            if (!this.keys.contains(key)) {
                needLookupKeys.add(key);
                needLookupValues.add(pair.getParameter().get(parameter));
            }
        }
        if (needLookupKeys.size() > 0) {
            Map<String, Object> newParameter = new HashMap(params);
            newParameter.put(parameter, needLookupValues.toArray(new Object[0]));
            // The table's read lock is held for the whole load and is released in finally even if
            // the lookup throws.
            this.parentCache.table.getReadWriteLock().readLock().lock();
            try {
                this.fireLookup(needLookupKeys, newParameter);
            } finally {
                this.parentCache.table.getReadWriteLock().readLock().unlock();
            }
        }
    }

    /**
     * Same filtering as populateMissingKeysTableCache, but the load runs without taking the table
     * read lock.
     */
    public void populateMissingKeysCompositeCache(Object[] inputKeys, Map<String, Object> params) {
        ArrayList needLookupKeys = new ArrayList();
        ArrayList needLookupValues = new ArrayList();
        String parameter = TableCache.getVectorParam(params);
        for(int i = 0; i < inputKeys.length; ++i) {
            TableCache.KeyParameterPair pair = (TableCache.KeyParameterPair)inputKeys[i];
            Object key = pair.getKey();
            if (!this.keys.contains(key)) {
                needLookupKeys.add(key);
                needLookupValues.add(pair.getParameter().get(parameter));
            }
        }

        if (needLookupKeys.size() > 0) {
            Map<String, Object> newParameter = new HashMap(params);
            newParameter.put(parameter, needLookupValues.toArray(new Object[0]));
            this.fireLookup(needLookupKeys, newParameter);
        }
    }

    /**
     * This method and the two key-based lookups below throw IllegalStateException; rows can be
     * reached only through the map-based methods.
     */
    public Index createNewInstance(Table table) {
        throw new IllegalStateException("Not Implemented in hybrid index-->createNewInstance");
    }

    @Override
    public int getRow(Object key) {
        throw new IllegalStateException("Not Implemented in hybrid index-->getRow");
    }

    @Override
    public int[] getRows(Object key) {
        throw new IllegalStateException("Not Implemented in hybrid index-->getRows");
    }

    /**
     * These table-change methods do nothing, so the set of fetched keys is not reduced on deletes,
     * clears or updates.
     */
    public void tableAfterDeletedRows(Table table, int[] deletedRows) {
    }

    public void tableCleared(Table table, int deletedRows) {
    }

    public void tablePreDeletedRows(Table table, int[] deletedRows) {
    }

    public void tableUpdated(Table table, int[] changedRows, int newRows) {
    }
}

/*
 * Routes table records to a set of child table caches and answers lookups through indices that
 * span the children's tables. The constructor registers each child by state name, makes itself the
 * child's parent, takes a client config from the first child that has one if none is set, and maps
 * configured value strings to child names. When L1 caching is enabled, it runs an InitLookupTask
 * that loads the initial lookups and then builds the composite indices, waiting up to the precache
 * timeout. Upserts and object building choose a child with getCacheForRecord. Reads turn caller
 * parameters into composite keys through createDataKey and then query the index wrapper.
 */
package com.renvetro.get.common.data.cache.table;

import com.renvetro.dna.data.CompositeKey;
import com.renvetro.dna.data.Index;
import com.renvetro.dna.data.Table;
import com.renvetro.get.common.data.cache.CacheState;
import com.renvetro.get.common.data.cache.CompositeIndexState;
import com.renvetro.get.common.data.cache.HybridIndexState;
import com.renvetro.get.common.data.cache.ICache;
import com.renvetro.get.common.data.cache.IndexDefaultValueState;
import com.renvetro.get.common.data.cache.IndexState;
import com.renvetro.get.common.data.exception.DataAPIException;
import com.renvetro.get.common.data.exception.DataAPIExceptionHandler;
import com.renvetro.get.common.data.exception.DataAPIUncheckedException;
import com.renvetro.get.common.data.exception.IllegalStates;
import com.renvetro.get.common.data.lookup.ILookup;
import com.renvetro.get.common.data.lookup.LookupState;
import com.renvetro.get.common.data.state.IState;
import com.renvetro.get.common.data.utils.DataAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompositeTableCache<STATE extends CompositeTableCacheState> extends TableCache<CompositeTableCacheState> {

    private static Logger logger = LoggerFactory.getLogger(CompositeTableCache.class);

    /**
     * Child caches in configured order; getCount sums over this list and the constructor walks it
     * to fill cacheMap and tables.
     */
    private final List<TableCache<CacheState>> cacheList;

    /**
     * Child cache by state name. After construction the superclass cacheMap field points at this
     * same map, so name lookups in inherited code and here agree.
     */
    private final Map<String, ICache<? extends IState>> cacheMap = new HashMap<String, ICache<? extends IState>>();
    /**
     * Routing value to child cache name, filled once from the value-cache entries, so a column
     * value that is not itself a cache name can still select a child.
     */
    private Map<Object,String> valCacheMap =new HashMap<Object,String>();
    /**
     * One Table per child, in cacheList order; removeAllRows clears it.
     */
    private List<Table> tables;

    public CompositeTableCache(CompositeTableCacheState state, List<TableCache<CacheState>> cacheList, List<ILookup<? extends LookupState>> lookupList,Map<String, TableCache<CacheState>> cachesSoFar,List<ILookup<? extends LookupState>> initialLookupLst) throws DataAPIException {
        // The superclass gets the lookups and already-built caches; the third argument is passed
        // as null.
        super(state, lookupList, null, cachesSoFar);
        this.cacheList = cacheList;
        tables = new ArrayList<Table>(cacheList.size());
        for (TableCache<CacheState> c : this.cacheList) {
            cacheMap.put(c.getState().getName(), c);
            tables.add(c.getTable());
            c.parent = this;
            // Only the first child with a non-null config fills this in, and only when the
            // superclass left clientCfgState null; later children's configs are ignored.
            if ( null == clientCfgState && c.clientCfgState!= null ) {
                clientCfgState = c.clientCfgState;
            }
        }
        // Replaces the inherited map with the child map built above.
        super.cacheMap = cacheMap;

        // A repeated value string keeps the cache name of its last entry, because HashMap.put
        // overwrites the earlier one.
        for(CompositeTableCacheState.ValueCacheEntry vce : getState().getValueCacheList()){
            valCacheMap.put(vce.getValueString(), vce.getCacheState().getName());
        }
        
       // With no config, or with L1 disabled, nothing is preloaded and createCompositeIndices is
       // never reached from this constructor.
       if ( null != clientCfgState && !clientCfgState.isL1CacheDisabled() ) {
            // The constructor blocks on this task, so a slow load delays construction up to the
            // timeout below.
            FutureTask<Integer> task = DataAPIUtil.executeFutureTask(new InitLookupTask(initialLookupLst,null,true,this));
            try {
                // The timeout is in milliseconds. An interrupt, a failure inside the task, or a
                // timeout each becomes a DataAPIException, so the cache is never returned half
                // loaded.
                int totalProdLoaded = task.get(clientCfgState.getPrecacheTimeOut(),TimeUnit.MILLISECONDS);
                logger.info("Precached total products [{}]. ",totalProdLoaded);
            } catch (InterruptedException e) {
                throw new DataAPIException(e);
            } catch (ExecutionException e) {
                throw new DataAPIException(e);
            } catch (TimeoutException e) {
                logger.error("Implicit precaching timed out.");
                throw new DataAPIException(e);
            } finally {
                // After normal completion, cancel has no effect. After a timeout or an interrupt,
                // it interrupts the load that is still running.
                task.cancel(true);
            }
        }
    }
        
 /**
  * Loads each initial lookup into the composite cache and only then builds the composite indices,
  * so the indices are created once, after all initial records are added.
  */
 private static class InitLookupTask implements  Callable<Integer> {
        
        protected List<ILookup<? extends LookupState>> initialLookupLst;
        protected Map<String, Object> params;
        protected boolean initResult;
        protected CompositeTableCache<? extends CompositeTableCacheState> compositeTableCache;
        
        public InitLookupTask(List<ILookup<? extends LookupState>> initialLookupLst, Map<String, Object> params,
                boolean initResult, CompositeTableCache<? extends CompositeTableCacheState> compositeTableCache ) {
            this.initialLookupLst = initialLookupLst;
            this.compositeTableCache = compositeTableCache;
            this.params = params;
            this.initResult = initResult;
        }

        @Override
        public Integer call() {
            // Counts rows reported by addRecords; a null result adds zero. Example: two lookups
            // returning 3 and null give 3.
            int totalProdLoaded = 0;
            for ( ILookup<? extends LookupState> initialLookup : this.initialLookupLst) { // init lists
                List<Object> list =  compositeTableCache.addRecords(initialLookup, this.params , initResult );
                if ( null != list ) {
                    totalProdLoaded += list.size();
                }
            }
            // Runs once, after the loop, whatever the number of lookups, including zero.
            compositeTableCache.createCompositeIndices();
            return totalProdLoaded;
        }
    }

    @Override
    public int getCount() {
        int count = 0;
        for (TableCache<CacheState> c : cacheList) {
            count += c.getCount();
        }
        return count;
    }

    @Override
    protected void createIndices() {
        //We don't have default indices here
    }

    @Override
    protected IndexWrapper createIndexWrapper(IndexState is) {
        IndexWrapper idx = null;
        if(is instanceof CompositeIndexState){
            idx = createIndexWrapper((CompositeIndexState)is);
        }else if(is instanceof HybridIndexState){
            idx = createIndexWrapper((HybridIndexState)is);
        }else{
        	logger.error("only type CompositeIndexState and HybridIndexState are supported in CompositeTableCache");
            throw new DataAPIUncheckedException(new IllegalStateException("only type CompositeIndexState and HybridIndexState are supported in CompositeTableCache"), IllegalStates.CONFIG_NOT_SUPPORTED);	
        }
        return idx;
    }
   /**
    * Resolves every cache state named in the index config to that child's Table, in config order,
    * and builds the index kind named by getCompositeIndexType. A kind outside the three cases
    * wraps a null index.
    */
   protected IndexWrapper createIndexWrapper(CompositeIndexState is) {
       Index idx = null;
       
       if(is instanceof CompositeIndexState){
           CompositeIndexState cis = is;
           List<Table> tablesForIndex = new ArrayList<Table>(cis.getCacheStateList().size());

           for (CacheState cs : cis.getCacheStateList()) {
               // Each configured name must be a key in cacheMap, which means a child state name;
               // the cast to TableCache gives access to getTable.
               tablesForIndex.add(((TableCache) cacheMap.get(cs.getName())).getTable());
           }
	
           switch (cis.getCompositeIndexType()) {
           case COMPOSITE_UNIQUE:
           	// All three index kinds take the same inputs: the child tables, the value column, the
           	// index column names as an array, and the default-value states used by
           	// getDefaultValues.
           	idx = new CompositeUniqueIndex(tablesForIndex, cis.getValueColumn(), cis.getIndexColList().toArray(new String[0]),cis.getIndexDefaultValueStateList());
               break;
           case COMPOSITE_MULTI_VALUE_CIS:
               idx = new CompositeMultiValueCISIndex(tablesForIndex, cis.getValueColumn(), cis.getIndexColList().toArray(new String[0]),cis.getIndexDefaultValueStateList());
               break;
          case COMPOSITE_MULTI_VALUE:
               idx = new CompositeMultiValueIndex(tablesForIndex, cis.getValueColumn(), cis.getIndexColList().toArray(new String[0]),cis.getIndexDefaultValueStateList());
               break;
           default:
               break;
           }
       }
       
       return new IndexWrapper(idx); 
   }
	
    /**
     * For each configured index, registers the real index on the inherited table under the index
     * name and the wrapper in indexMap under the lookup key. The read methods later reach the
     * wrapper through that key.
     */
    protected void createCompositeIndices() {
          for (IndexState is : getState().getIndexStateList()) {
        		IndexWrapper idxWrapper = createIndexWrapper(is);
              table.addIndex(is.getName(), idxWrapper.getRealIndex());
              indexMap.put(is.getLookupKey(), idxWrapper);
          }
    }


    @Override
    protected Object createDataKey(IndexWrapper idx, Map<String, Object> params) {
        if (idx.getRealIndex() instanceof CompositeMultiValueIndex) {
            return getCompositeIndex((CompositeMultiValueIndex)idx.getRealIndex(), params);
        } else if (idx.getRealIndex() instanceof CompositeMultiValueCISIndex) {
            return getCompositeIndex((CompositeMultiValueCISIndex)idx.getRealIndex(), params);
        } else if (idx.getRealIndex() instanceof CompositeUniqueIndex) {
            return getCompositeIndex((CompositeUniqueIndex)idx.getRealIndex(), params);
        } 
       return super.createDataKey(idx, params);
         
    }
    
	/**
	 * Returns one KeyParameterPair, an Object[] of pairs when a parameter holds an array, or null
	 * when the index has no key names. Missing values are filled from the index defaults and
	 * written back into the caller's params map.
	 */
	private Object getCompositeIndex(CompositeUniqueIndex uidx, Map<String, Object> params) {
       List<Object> keys = new ArrayList<Object>();
        if(uidx.getKeys() != null)
        {
            if(uidx.getKeys().length > 1)
            {
            	// Multi-key path: the first key whose parameter is an Object[] becomes the varying
            	// position. Only that array is expanded; a later array value is used whole as one
            	// component.
            	int position = 0;
            	List<Object> vArrKeyLst = null;
                for(int i = 0; i < uidx.getKeys().length; i++) {
                    Object obj = params.get(uidx.getKeys()[i]);
                    {
	                    if(obj instanceof Object[]) {
	                    	vArrKeyLst = Arrays.asList((Object[])obj);
	                    	position = i;
                            break;
	                    }   	
                    }
                }
                // Example: keys [a,b] and params {a:[1,2], b:"x"} give two pairs,
                // CompositeKey(1,"x") with {a:1} and CompositeKey(2,"x") with {a:2}. Each pair's
                // map holds only the varying key. An empty array falls through to the plain path
                // below.
                if(null != vArrKeyLst && ! vArrKeyLst.isEmpty()) {
                    for(Object obj: vArrKeyLst) {
                    	List<Object> tmpObjLst = new ArrayList<Object>();
                    	Map<String, Object> parameter = new HashMap<String, Object>();
                    	for(int i = 0; i < uidx.getKeys().length; i++) {
                    		if(i == position) {
                    			tmpObjLst.add(obj);
                    			parameter.put(uidx.getKeys()[i], obj);
                    		} else {
                    			Object singleObj;
                    			// An absent key gets its default, which is also put into params,
                    			// so later array elements and the caller see it. A key present
                    			// with a null value stays null.
                    			if (!params.containsKey(uidx.getKeys()[i]))  {
                    			     singleObj = getDefaultValues(uidx.getKeys()[i], uidx); 
                    			     params.put(uidx.getKeys()[i], singleObj);
                    			} else {
                    			     singleObj = params.get(uidx.getKeys()[i]);
                    			}
                    			tmpObjLst.add(singleObj) ;
                            }
                    	}
		                // For the case-insensitive index, every component after the first is
		                // upper-cased through toString, and the first keeps its original value. A
		                // null component here throws NullPointerException.
		                if(uidx instanceof CompositeMultiValueCISIndex ) {
		                	for(int i = 1; i < tmpObjLst.size(); i++) {
		                		tmpObjLst.set(i, tmpObjLst.get(i).toString().toUpperCase());
		                	}
		                }
                        keys.add(new KeyParameterPair(new CompositeKey(tmpObjLst.toArray()), parameter));
                    }
                    return keys.toArray(new Object[0]);
                }
                // Plain path: each null or absent value is replaced by its default, which is also
                // written into params.
                List<Object> tmpObjLst = new ArrayList<Object>();
                for(int i = 0; i < uidx.getKeys().length; i++) {
                    Object obj = params.get(uidx.getKeys()[i]);
                    if (obj == null ) {
                    	 obj = getDefaultValues(uidx.getKeys()[i], uidx);
		                 params.put(uidx.getKeys()[i], obj);
                    }
                    tmpObjLst.add(obj);
                }
                if(uidx instanceof CompositeMultiValueCISIndex ) {
                	for(int i = 1; i < tmpObjLst.size(); i++) {
                		tmpObjLst.set(i, tmpObjLst.get(i).toString().toUpperCase());
                	}
                }
                // The pair carries a copy of params taken after the defaults were filled in.
                return new KeyParameterPair(new CompositeKey(tmpObjLst.toArray()), new HashMap<String, Object>(params));
            }
            else if(uidx.getKeys().length == 1)
            {
                // Single-key path: the value or its default is the key itself, not wrapped in a
                // CompositeKey.
                Object key = params.get(uidx.getKeys()[0]);
                if (key == null) {
                	key = getDefaultValues(uidx.getKeys()[0], uidx);
	                params.put(uidx.getKeys()[0], key);
                }
               // With no value and no non-empty default there is no key, and callers fall back to
               // the superclass.
               if(key == null)
                    return null;
               // Each array element becomes its own pair with a one-entry map. An empty array
               // returns an empty Object[].
               if(key instanceof Object[]) 
               {
                   Object arrayKey[] = (Object[])key;
   
                   for(int i = 0; i < arrayKey.length; i++)
                   {
                       Map<String, Object> singleParam = new HashMap<String, Object>();
                       singleParam.put(uidx.getKeys()[0], arrayKey[i]);
                       keys.add(new KeyParameterPair(arrayKey[i], singleParam));
                   }
                	
                   return keys.toArray(new Object[0]);
               }
               // This pair shares the caller's params map rather than a copy.
               return new KeyParameterPair(key, params);      
            }
        }
        return null;
  }
	
    @Override
    protected  <T> T  getValueFromIndex(Class<T> expectedType, Map<String, Object> params, IndexWrapper idx) {
        if(null != clientCfgState && clientCfgState.isL1CacheDisabled()){
            throw new DataAPIUncheckedException(new IllegalStateException("API L1 cache is disabled, can not perform -- getValueFromIndex "), IllegalStates.L1_CACHE_DISABLED);
        }   
        if (idx.isCompositeIndex()) {
            Object key = createDataKey(idx, params);
            if (key != null ) {
                KeyParameterPair pair =null;
                if (key instanceof Object[]) {
                    Object[] keys = (Object[])key;
                    if (keys.length > 0)
                        pair = (KeyParameterPair) keys[0];
                } else {
                    pair = (KeyParameterPair) key;
                }
                if (pair != null ) { 
                   return (T)idx.getRowValue(pair.getKey());
                }
                   
           }
       } else if (idx.isHybridIndex()) {
            return idx.getRowValue(expectedType,params);
        }
       return super.getValueFromIndex(expectedType,params,idx);
    }

    @Override
    protected Table getValueFromIndex(Map<String, Object> params, IndexWrapper idx) {
        if(null != clientCfgState && clientCfgState.isL1CacheDisabled()){
            throw new DataAPIUncheckedException(new IllegalStateException("API L1 cache is disabled, can not perform -- getValueFromIndex "), IllegalStates.L1_CACHE_DISABLED);
        }   
       if (idx.isCompositeIndex()) {
            Object key = createDataKey(idx, params);
            if (key != null ) {
                KeyParameterPair pair =null;
                if (key instanceof Object[]) {
                    Object[] keys = (Object[])key;
                    if (keys.length > 0)
                        pair =(KeyParameterPair)keys[0];
                } else {
                    pair =(KeyParameterPair)key;
                }
                if (pair != null) {
                     return (Table)idx.getRowValue(pair.getKey());
                }
            }
        } else if(idx.isHybridIndex()) {
            return idx.getRow(params);
        }
        return super.getValueFromIndex(params, idx);
    }

    @Override
    protected <T> List<T>  getValuesFromIndex(Class<T> expectedType, Map<String, Object> params, IndexWrapper idx) {
        if(null != clientCfgState && clientCfgState.isL1CacheDisabled()){
            throw new DataAPIUncheckedException(new IllegalStateException("API L1 cache is disabled, can not perform -- getValuesFromIndex "), IllegalStates.L1_CACHE_DISABLED);
        }   
        if (idx.isCompositeIndex()) {
            Object key = createDataKey(idx, params);
            if (key != null) {
                if (key instanceof Object[]) {
                    List<T> l = new ArrayList<T>();
                    Object[] keys = (Object[])key;
                    for(int i=0;i<keys.length;i++) {
                        KeyParameterPair pair =(KeyParameterPair)keys[i];
                        l.addAll((Collection<? extends T>) idx.getRowValues(pair.getKey()));
                    }
                    return l;
                } else  {
                    return (List<T>) idx.getRowValues(((KeyParameterPair)key).getKey());
                } 
            }
        } else if(idx.isHybridIndex()){
            return idx.getRowValues(expectedType,params);
        }
        return super.getValuesFromIndex(expectedType,params,idx);
    }

    
    @Override
    public Object upsertRecord(Table t) {
        ICache<? extends IState> c = getCacheForRecord(t);
        if (c != null) {
            return c.upsertRecord(t);
        } else {
            logger.warn("Couldn't find appropriate cache for below records\n {}", t);
            return null;
        }
    }

    @Override
    public List<Object> upsertRecords(Table[] t) {
        List<Object> upsertedRecords = new ArrayList<Object>();
        List<TableCachePair> mainList = new ArrayList<TableCachePair>();
        for (int i = 0; i < t.length; i++) {

            if (t[i] == null || t[i].getSize() == 0) {
                continue;
            }
             ICache<? extends IState> c = getCacheForRecord(t[i]);
            if (c != null) {
                long startTime = System.nanoTime();
                if (c.isVector()) {
                    c.upsertRecords(t[i]);
                } else {
                    mainList.add(new TableCachePair(c, t[i]));
                }
                // For a deferred table, this timing covers only queueing the pair, not the upsert.
                long endTime = System.nanoTime();
                logger.debug("Time taken for upsert in cache {} , Time {} ns", c.getState().getName(), (endTime - startTime));
            } else {
                logger.warn("Couldn't find appropriate cache for below records\n {}", t[i]);
            }

        }

        for (TableCachePair pair : mainList) {
            long startTime = System.nanoTime();
            List<Object> objLst = pair.getC().upsertRecords(pair.getTable());
            if (objLst != null) {
                upsertedRecords.addAll(objLst);
            }
            long endTime = System.nanoTime();
            logger.debug("Time taken for upsert in cache {} , Time {} ns", pair.getC().getState().getName(), (endTime - startTime));
        }
        return upsertedRecords;
    }
    /**
     * Holds a child cache and the table deferred for it until the second pass of upsertRecords.
     */
    private static  class TableCachePair {
        private ICache<? extends IState> c;
        private Table table;
        public TableCachePair(ICache<? extends IState> c, Table table) {
            super();
            this.c = c;
            this.table = table;
        }
        public ICache<? extends IState> getC() {
            return c;
        }
        public void setC(ICache<? extends IState> c) {
            this.c = c;
        }
        public Table getTable() {
            return table;
        }
        public void setTable(Table table) {
            this.table = table;
        }
        
    }

    @Override
    public Object upsertRecord(Table[] t) {
        List<Object> handle = null;
        for (int i = 0; i < t.length; i++) {

            if (t[i] == null || t[i].getSize() == 0) {
                continue;
            }
             ICache<? extends IState> c = getCacheForRecord(t[i]);
            if (c != null) {
                List<Object> obj = c.upsertRecords(t[i]);
                if (!c.isVector()) {
                    handle = obj;
                }
            } else {
                logger.debug("Couldn't find appropriate cache for below records\n {}", t[i]);
            }
        }
        if (null != handle && !handle.isEmpty()) {
            if (handle.size() == 1) {
                return handle.get(0);
            } else {
                logger.warn("Found more than one record for single lookup \n {}", t);
                throw new DataAPIUncheckedException(new IllegalStateException("Found more than one record for single lookup \n " + t), IllegalStates.MULTI_ROWS_ON_SINGLE_LOOKUP);
            }
        }
        return null;
    }

    @Override
    public List<Object> upsertRecordsNoFireChange(Table[] t) {
        List<Object> upsertedRecords = new ArrayList<Object>();
        for (int i = 0; i < t.length; i++) {
            if (t[i] == null || t[i].getSize() == 0) {
                continue;
            }
             ICache<? extends IState> c = getCacheForRecord(t[i]);
            if (c != null) {
                long startTime = System.nanoTime();
                List<Object> objLst = c.upsertRecordsNoFireChange(t[i]);
                if (!c.isVector() && null != objLst) {
                    upsertedRecords.addAll(objLst);
                }
                long endTime = System.nanoTime();
                logger.debug("Time taken for upsert in cache {} , Time {} ns", c.getState().getName(), (endTime - startTime));
            } else {
                logger.warn("Couldn't find appropriate cache for below records\n {}", t[i]);
            }
        }
        return upsertedRecords;
    }

    @Override
    public Object upsertRecordNoFireChange(Table[] t) {
        List<Object> handle = null;
        for (int i = 0; i < t.length; i++) {

            if (t[i] == null || t[i].getSize() == 0) {
                continue;
            }
             ICache<? extends IState> c = getCacheForRecord(t[i]);
            if (c != null) {
                List<Object> obj = c.upsertRecordsNoFireChange(t[i]);
                if (!c.isVector()) {
                    handle = obj;
                }
            } else {
                logger.debug("Couldn't find appropriate cache for below records\n {}", t[i]);
            }
        }
        if (null != handle && !handle.isEmpty()) {
            if (handle.size() == 1) {
                return handle.get(0);
            } else {
                logger.warn("Found more than one record for single lookup \n {}", t);
                throw new DataAPIUncheckedException(new IllegalStateException("Found more than one record for single lookup \n " + t), IllegalStates.MULTI_ROWS_ON_SINGLE_LOOKUP);
            }
        }
        return null;
    }

    @Override
    public Table upsertTableRecord(Table[] t) {
        Table handle = null;
        for (int i = 0; i < t.length; i++) {

            if (t[i] == null || t[i].getSize() == 0) {
                continue;
            }
             ICache<? extends IState> c = getCacheForRecord(t[i]);
            if (c != null) {
                Table obj = c.upsertTableRecords(t[i]);
                if (!c.isVector()) {
                    handle = obj;
                }
            } else {
                logger.warn("Couldn't find appropriate cache for below records\n {}", t[i]);
            }
        }
        return handle;
    }

    /**
     * Checks the comma-separated routing columns in order and reads row 0 of the first present
     * column whose value names a child cache, or is the value of a value-cache entry. A missing
     * config, no match, or any exception gives null.
     */
    private ICache<? extends IState> getCacheForRecord(Table t) {
        try {
            String column = getState().getColumn();
            if (column == null) {
                return null;
            }
            String[] cols = column.split(",");
            if (cols == null || cols.length == 0)
                return null;

            ICache<? extends IState> c = null;
            for (String col : cols) {
                if (t.getColumnIndex(col.trim()) >= 0) {

                    Object value = t.get(col.trim(), 0);
                    if (value != null) {
                        // Example: row 0 holds "X" in the routing column. With a value-cache entry
                        // X→childA, childA is chosen. Without an entry, "X" itself must be a child
                        // name. A null value or an unknown name moves on to the next column.
                        c = cacheMap.get(valCacheMap.containsKey(value) ? valCacheMap.get(value) : value);
                    }
                    if (c != null) {
                        return c;
                    }
                }
            }

        } catch (Exception e) {
            logger.debug("Couldn't find appropriate cache for below records\n {}", t);
            logger.debug(DataAPIExceptionHandler.getExceptionDetails(e));
            return null;
        }
        return null;
    }

    @Override
    public List<Object> processTables(Table[] t) {
        long startTime = System.nanoTime();
        List<Object> concreteObjects = null;
        if (t == null || t.length == 0) {
            return null;
        }
        concreteObjects = new ArrayList<Object>();
        for (Table tbl : t) {
            if (tbl == null || tbl.getSize() == 0) {
                continue;
            }
            ICache<? extends IState> c = getCacheForRecord(tbl);
            if (c != null && getState().getType().isAssignableFrom(((CacheState) c.getState()).getType())) {
                List<Table> prodList = c.createContextBasedTables(tbl);
                if (null == prodList || prodList.size() == 0) {
                    continue;
                }

                for (Table tl : prodList) {
                    if (tl == null || tl.getSize() == 0) {
                        continue;
                    }
                    if (tl.getSize() > 1) {
                        logger.warn("Expects only one row\n {}", tbl);
                        continue;
                    }
                    // The whole input array is passed, so each main row is matched against every
                    // other input table to gather its related objects.
                    Map<String, Object> prodTblMap = createDataMap(t, tl);
                    concreteObjects.add(c.createConcreteObjects(tl, 0, prodTblMap));
                }
            } else {
                if (c == null)
                    logger.debug("Couldn't find appropriate cache for records\n {}", tbl);
            }
        }
        long endTime = System.nanoTime();
        logger.debug("processTables :: Time Taken to processTables [{}] ns", endTime - startTime);
        return concreteObjects;
    }

    /**
     * For each non-main child whose parent type is assignable to this cache's type, the child's
     * table is filtered to rows belonging to prodTbl. The objects are stored under the child's
     * name, each built with its own children from findChildCaches. Null or empty inputs give null.
     */
    private Map<String, Object> createDataMap(Table[] srcT, Table prodTbl) {
        if (srcT == null || srcT.length == 0 || prodTbl == null || prodTbl.getSize() == 0) {
            return null;
        }
        Map<String, Object> tblMap = new HashMap<String, Object>();

        for (Table tbl : srcT) {
            ICache<? extends IState> c = getCacheForRecord(tbl);
            if (c != null && !getState().getType().isAssignableFrom(((CacheState) c.getState()).getType())) {
                Table t = c.createContextBasedTableByFilter(tbl, prodTbl);

                if (t != null && t.getSize() != 0) {
                    Class parentType = ((CacheState) c.getState()).getParentType();

                    if (parentType != null && getState().getType().isAssignableFrom(parentType)) {
                        Map<String, Object> childMap = findChildCaches(srcT, t, ((CacheState) c.getState()).getType());
                        tblMap = updateMap(t, c, tblMap, childMap);
                    }
                }
            } else {
                if (c == null)
                    logger.debug("Couldn't find appropriate cache for records\n {}", tbl);
            }
        }
        return tblMap;
    }

    /**
     * A second level: only non-main children whose parentTypeString equals the given class name
     * are included, filtered by parentTbl and built with no further children. Bad input returns
     * null, which updateMap then receives as childMap.
     */
    private Map<String, Object> findChildCaches(Table[] srcT, Table parentTbl, Class parentType) {
        Map<String, Object> tblMap = new HashMap<String, Object>();
        if (srcT == null || srcT.length == 0 || parentTbl == null || parentTbl.getSize() == 0 || parentType == null) {
            return null;
        }
        for (Table tbl : srcT) {
            ICache<? extends IState> c = getCacheForRecord(tbl);
            if (c != null) {
                String parentTypeString = ((CacheState) c.getState()).getParentTypeString();
                if (parentTypeString != null && c != null && !getState().getType().isAssignableFrom(((CacheState) c.getState()).getType()) && parentType.getName().equals(parentTypeString)) {
                    Table t = c.createContextBasedTableByFilter(tbl, parentTbl);

                    if (t != null && t.getSize() != 0) {
                        tblMap = updateMap(t, c, tblMap, null);
                    }
                }
            }
        }
        return tblMap;
    }

    /**
     * A one-row table stores a single object under the child's name. A multi-row table stores a
     * list only when every row became exactly one object. Example: 3 rows where one context piece
     * had 2 rows leave 2 objects, and nothing is stored. The given map is changed and returned.
     */
    private Map<String, Object> updateMap(Table t, ICache<? extends IState> c, Map<String, Object> map, Map<String, Object> childMap) {
        if (t == null || c == null || map == null) {
            return map;
        }
        if (t.getSize() == 1) {
            map.put(c.getState().getName(), c.createConcreteObjects(t, 0, childMap));
        } else if (t.getSize() > 1) {
            List<Object> vecList = new ArrayList<Object>(t.getSize());
            List<Table> prodList = c.createContextBasedTables(t);
            if (null == prodList || prodList.size() == 0) {
                return map;
            }
            for (Table vecTbl : prodList) {
                if (vecTbl == null || vecTbl.getSize() == 0) {
                    continue;
                }
                if (vecTbl.getSize() > 1) {
                    logger.warn("Expects only one row single vector object\n {}", vecTbl);
                    continue;
                }
                vecList.add(c.createConcreteObjects(vecTbl, 0, childMap));
            }
            if (t.getSize() != vecList.size()) {
                logger.warn("Couldn't create vector objects from reconrd \n {}", t);
            } else {
                map.put(c.getState().getName(), vecList);
            }
        }
        return map;
    }

    @Override
    public List<Object> getObjectsFromTables(Table[] t) {
        ICache<? extends IState> c = null;
        ArrayList<Object> l = new ArrayList<Object>();
        for (int j = 0; j < t.length; j++) {
            c = getCacheForRecord(t[j]);
            if (c != null && getState().getType().isAssignableFrom(((CacheState) c.getState()).getType())) {
                l.addAll(c.getObjectsFromTables(new Table[] { t[j] }));
            }
        }
        return l;
    }

    @Override
    public Table[][] execute_lookup_fallback(ILookup<? extends LookupState> lookup, Map<String, Object> params) { 
        ICache<? extends IState> c = null;
        
        Table[][] tables = new Table[2][];
        
        Table tmp_tbls[] = lookup.lookupMany(params);
        tmp_tbls = (tmp_tbls==null) ? (new Table[0]) : (tmp_tbls);
        tables[0] = tmp_tbls;
        
        ArrayList<Table> tmp_list = new ArrayList<Table>();
        for (Table t : tmp_tbls) {
            if(t.getSize()>0){
                c = getCacheForRecord(t);
                if (c!=null && getState().getType().isAssignableFrom(((CacheState) c.getState()).getType())) {
                    tmp_list.add(t);
                }
            }
        }
        
          if (lookup.getFallbackLookup()!=null){
                params = getMissingParam(tmp_list, params, getVectorParam(params));
                if(params!=null) tables[1] = execute_lookup(lookup.getFallbackLookup(), params);
          } 
        
        return tables;
    }
    
    /**
     * tables[0] holds the primary lookup results, or an empty array when the lookup returns null;
     * tables[1] is never set here and stays null.
     */
    public Table[][] execute_lookup_cache(ILookup<? extends LookupState> lookup, Map<String, Object> params) { 
        ICache<? extends IState> c = null;
        
        Table[][] tables = new Table[2][];
        
        Table tmp_tbls[] = lookup.lookupMany(params);
        tmp_tbls = (tmp_tbls==null) ? (new Table[0]) : (tmp_tbls);
        tables[0] = tmp_tbls;
        
        ArrayList<Table> tmp_list = new ArrayList<Table>();
        for (Table t : tmp_tbls) {
            if(t.getSize()>0){
                c = getCacheForRecord(t);
                if (c!=null && getState().getType().isAssignableFrom(((CacheState) c.getState()).getType())) {
                    tmp_list.add(t);
                }
            }
        }
                
          
        return tables;
    }
    
	 /**
	  * Returns the first configured default with the same name and a non-empty value. An entry
	  * with that name but an empty or null value is passed over, and no match gives null.
	  */
	 private Object getDefaultValues(String key, CompositeUniqueIndex uidx) 
	    {
	       if (uidx != null && key != null)
	        {
	    	   List<IndexDefaultValueState> indexDefaultList =  uidx.getDefaultValues();
	    	   if (null != indexDefaultList) {
		            for(IndexDefaultValueState indexDefault : indexDefaultList) {
		                if(indexDefault.getName().equals(key)) {
		                	   if(indexDefault.getValue() != null && ! indexDefault.getValue().isEmpty())
	                                return indexDefault.getValue();
		                }
		            }
	    	   } 
	        }
	        return null;
	    }
	 
	  private  Map<String, Object>   getDefaultParamsMap(String key, CompositeUniqueIndex uidx) {
		  Map<String, Object> paramsMap = new HashMap<String, Object>();
	       if (uidx != null && key != null)
	        {
	    	   List<IndexDefaultValueState> indexDefaultList =  uidx.getDefaultValues();
	    	   if (null != indexDefaultList) {
		            for(IndexDefaultValueState indexDefault : indexDefaultList) {
		                if(indexDefault.getName().equals(key) && indexDefault.getValue() != null && ! indexDefault.getValue().isEmpty())
		                	   paramsMap.put("paramName", indexDefault.getName());
		                paramsMap.put("paramValue", indexDefault.getValue());
		                return paramsMap;
		            }
	    	   } 
	        }
	        return null;
	  }
    @Override
    public void removeAllRows() {
          super.removeAllRows();
          tables.clear();
    }

}

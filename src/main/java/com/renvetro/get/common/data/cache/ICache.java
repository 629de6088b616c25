/*
 * Contract for a cache that is tied to a state object through IStateAware and reports changes
 * through IDataChange. Its lookups take a key and a context map and return either typed objects
 * for a Class argument or raw Table results. It inserts or updates rows given as one Table or an
 * array of them. It also exposes table listeners, service registration and the lookups it holds by
 * name. CacheFactory returns the TableCache and CompositeTableCache instances it builds as this
 * type.
 */
package com.renvetro.get.common.data.cache;

import com.renvetro.dna.data.Table;
import com.renvetro.dna.data.TableListener;
import com.renvetro.dna.server.Service;
import com.renvetro.get.common.data.evt.IDataChange;
import com.renvetro.get.common.data.lookup.ILookup;
import com.renvetro.get.common.data.lookup.LookupState;
import com.renvetro.get.common.data.state.IState;
import com.renvetro.get.common.data.state.IStateAware;

import java.util.List;
import java.util.Map;

public interface ICache<STATE extends IState> extends IStateAware<STATE>, IDataChange {

    /**
     * Single forms return one object or Table, while the many forms return a List or a Table.
     */
    public <T> T lookupCache(Class<T> cls, String lookupKey,
                          Map<String, Object> context);

    public <T> List<T> lookupManyInCache(Class<T> cls, String lookupKey,
                               Map<String, Object> context);

    public <T> T lookup(Class<T> cls, String lookupKey, Map<String, Object> context);
    public <T> List<T> lookupMany(Class<T> cls, String lookupKey, Map<String, Object> context);

    public Table lookup(String lookupKey, Map<String, Object> context);
    public Table lookupMany(String lookupKey, Map<String, Object> context);

    public <T> List<T> lookupAllCache(Class<T> cls);

    public List<String> getLookupKeys();

	public int getCount();

    public boolean isVector();
    /**
     * Upsert variants differ in input shape, one Table or an array, and in result: one Object, a
     * List of objects, or a Table; the NoFireChange variants are named as skipping change
     * notification.
     */
    public Object upsertRecord(Table table);

    public Object upsertRecord(Table[] tables);

    public Object upsertRecordNoFireChange(Table[] tables);

    public List<Object> upsertRecords(Table[] tables);
    public List<Object> upsertRecords(Table table);

    public List<Object> upsertRecordsNoFireChange(Table table);

    public Table upsertTableRecords(Table table);

    public Table upsertTableRecord(Table[] table);

	public void addTableListener(TableListener tl);

	public void removeTableListener(TableListener tl);

    public void registerService(Service service);

    public void registerLookup(Service dnaLookupService);

    public void removeAllRows();
    
    public List<Object> getObjectsFromTables(Table[] tables);

    public String[] getAttributes();

    public ILookup<? extends LookupState> getLookup(String lookupCacheName);
    public Map<String, Object> getMissingParams( String lookupKey, Map<String, Object> context);
    
    public <T> List<T> lookupManyInSource(Class<T> cls, String lookupKey, Map<String, Object> context);

    /**
     * Gives a flat Table array, while the two getSeparateLookupResult forms give a two-level
     * array.
     */
    public Table[] getLookupResult(String lookupKey, Map<String, Object> context);
    
    public Table[][] getSeparateLookupResult(String lookupKey, Map<String, Object> context);
    public Table[][] getSeparateLookupResultInCache(String lookupKey, Map<String, Object> context);

    public Table createContextBasedTable(Table table);
    public boolean isContextFilteringRequired(Table table);
    public List<Object> processTables(Table[] tables);
    public List<Table> createContextBasedTables(Table table);
    public Table createContextBasedTableByFilter(Table table, Table filter);
    
    /**
     * Builds one object from row rowIdx of the given Table, with the context map passed alongside.
     */
    public Object createConcreteObjects(Table tb, int rowIdx, Map<String, Object> context);

    public int getInitialSize();


}

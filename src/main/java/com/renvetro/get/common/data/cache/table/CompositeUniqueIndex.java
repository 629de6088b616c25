/*
 * Indexes the rows of one or more tables by a key made from their key columns and maps each key to
 * the row's value-column value, one value per key. The constructor checks that every non-empty
 * table has the value column and all key columns, sizes the map from the total row count, indexes
 * existing rows through tableUpdated as new rows, and then registers as a listener so later table
 * events keep the index current. For each table, stored under its hash code, akvMap keeps the key
 * of every row by row number, which is how a changed or cleared row's old key is found. Subclasses
 * override createMap, removeEntry and the update and lookup methods to keep several values per
 * key.
 */
package com.renvetro.get.common.data.cache.table;

import com.renvetro.dna.data.CompositeKey;
import com.renvetro.dna.data.Index;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.util.SmartArray;
import com.renvetro.dna.util.SmartHashMap;
import com.renvetro.dna.util.Utils;
import com.renvetro.get.common.data.cache.IndexDefaultValueState;
import com.renvetro.get.common.data.exception.DataAPIUncheckedException;
import com.renvetro.get.common.data.exception.IllegalStates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompositeUniqueIndex implements ICompositeIndex {

	private static Logger logger = LoggerFactory.getLogger(CompositeTableCacheState.class);

    protected static final List<Object> EMPTY_LIST = new ArrayList<Object>(0);
 
    List<IndexDefaultValueState> indexDefaultValues;  

    /**
	 * @return the keys
	 */
	public String[] getKeys() {
		return keys;
	}

	protected String [] keys = new String[]{};
	
    /**
     * Per table, by table hash code: the key each row was indexed under, at the row's position.
     */
    protected Map<Object, ArrayList <Object>> akvMap;
    
    protected final String valueColumn;
    
    /**
     * Key to value here; the multi-value subclasses store a list per key instead.
     */
    protected Map<Object, Object> indexMap;
	
	public CompositeUniqueIndex(List<Table> tables, String valueColumn, String[] keys, List<IndexDefaultValueState> idxDefaultValues) {
			this.akvMap = new HashMap<>();
			this.valueColumn = valueColumn;
			this.keys = keys;	
			this.indexDefaultValues = idxDefaultValues;
			int size = 0;
			for (Table table : tables) 
			{
				akvMap.put(table.hashCode(), new ArrayList<>());
				
				size += table.getSize();
				
				// Column checks run only for tables with rows; an empty table is still registered
				// as a listener.
				if(table.getSize() > 0) {					
					if (table.getColumnIndex(valueColumn) < 0)
					{
						logger.error("Table is missing valueColumn[{}]", valueColumn);
						throw new DataAPIUncheckedException(new IllegalStateException("Table is missing valueColumn[" + valueColumn + "]"), IllegalStates.TABLE_MISSING_VALUE_COLUMN);
					}
					for(int i=0; i<=this.keys.length -1; i++) {
						//Make sure the table has the keys
						if (table.getColumnIndex(this.keys[i]) < 0)
						{
							logger.error("Table is missing key"+i+"[{}]", this.keys[i]);
							throw new DataAPIUncheckedException(new IllegalStateException("Table is missing key"+i+"[" + this.keys[i] + "]"), IllegalStates.TABLE_MISSING_KEY);
						}	
					}
				}			
			}
			
			// The map is sized from the row count of all tables together.
			indexMap = createMap(size);
			
			for (Table table : tables) 
			{				
				if(table.getSize() > 0) {
					// Existing rows are passed as new rows with no changed rows, so they are
					// indexed from row 0; this call runs an overriding tableUpdated before the
					// subclass constructor body.
					tableUpdated(table, new int[0], table.getSize());
				}
				table.addListener(this);
			}
	}
	
	/**
	 * A null cell becomes Utils.NULL_KEY and an array cell is wrapped in SmartArray, so both can
	 * stand as keys or key parts.
	 */
	protected static Object getTableValue(Table t, int col, int row)
	{
		Object val = t.get(col, row);
		return val == null ? Utils.NULL_KEY : val.getClass().isArray() ? new SmartArray(val) : val;
	}

	public static int[] prepareKeyIndex(Table t, String[] keys)
	{
		int[] keyIndex = new int[keys.length];
		for (int i=0; i < keys.length; ++i)
		{
			keyIndex[i] = t.getColumnIndex(keys[i]);
			// A missing key column fails, as at construction, instead of reading column -1.
			if(keyIndex[i] == -1) {
				logger.error("Table missing key :: " + keys[i]);
				throw new DataAPIUncheckedException(new IllegalStateException("Table missing key :: " + keys[i]), IllegalStates.TABLE_MISSING_KEY);
			}
		}
		
		return keyIndex;
	}

	protected Map<Object, Object> createMap(int size) {
		return new SmartHashMap(size);
	}

	public void tableUpdated(Table table, int[] changedRows, int newRows) {
		
		int size = table.getSize();
		
		ArrayList<Object> akvs = new ArrayList<Object>();
		
		if (size > 0) {
			akvs = akvMap.get(table.hashCode());
			akvs.ensureCapacity(size);
			int valueColumnIdx = table.getColumnIndex(this.valueColumn);

			int[] kci = prepareKeyIndex(table, this.keys);
			// Optimization: We're not using generic functionality if single key
			if(kci.length == 1) {
				for (int r = 0; r < changedRows.length; r++) {
					int i = changedRows[r];
					Object key = getTableValue(table, kci[0], i);
					key = key == null ? Utils.NULL_KEY : key;

					// Only a row whose key has changed is re-indexed; its old key is removed and
					// the value is stored under the new key.
					if (!akvs.get(i).equals(key)) {
						indexMap.remove(akvs.get(i));
						indexMap.put(key, table.get(valueColumnIdx, i));
						akvs.set(i, key);
					} 
				}
				// The last newRows rows are new, e.g. size 10 and newRows 3 gives rows 7 to 9;
				// add(i, key) needs akvs to already hold exactly i keys.
				for (int i = size - newRows; i < size; i++) {	
					Object key = getTableValue(table, kci[0], i);
					key = key == null ? Utils.NULL_KEY : key;
					indexMap.put(key, table.get(valueColumnIdx, i));
					akvs.add(i, key);
				}
			} else {
					
					// kcv is reused for every row, so each stored CompositeKey gets its own copy,
					// and tck exists only to compare against the old key.
					Object [] kcv = new Object[keys.length];
					CompositeKey tck = new CompositeKey();
					for (int r = 0; r < changedRows.length; r++) {
						int i = changedRows[r];
						CompositeKey ck = (CompositeKey) akvs.get(i);
						
						for(int v=0; v<kci.length; v++) {
							kcv[v] = getTableValue(table, kci[v], i);							
						}
						tck.setKey(kcv);
						
						if (!ck.equals(tck)) {							
							CompositeKey key = new CompositeKey(Arrays.copyOf(kcv, kcv.length));	
							indexMap.remove(ck);
							indexMap.put(key, table.get(valueColumnIdx, i));							
							akvs.set(i, key);
						} 
					}
					for (int i = size - newRows; i < size; i++) {	
						for(int v=0; v<kci.length; v++) {
							kcv[v] = getTableValue(table, kci[v], i);							
						}	
						
						CompositeKey key = new CompositeKey(Arrays.copyOf(kcv, kcv.length));
						indexMap.put(key, table.get(valueColumnIdx, i));
						akvs.add(key);
					}
				}
		}
	}

	public void tableCleared(Table table, int deletedRows) {
		// Only the cleared table's entries leave the index, and its row-key list starts again
		// empty, so rows it receives later are indexed from row 0.
		ArrayList<Object> akvs = akvMap.get(table.hashCode());
		// Each stored key is passed with its row number, so an overriding removeEntry can take out
		// just that row's entry.
		for (int i = 0; i < akvs.size(); i++)
			removeEntry(akvs.get(i), table, i);
		akvs.clear();
	}

	/**
	 * Takes the entry of the table's row out of the index under its key.
	 */
	protected void removeEntry(Object key, Table table, int row) {
		// With one value per key, removing the key removes the row's entry.
		indexMap.remove(key);
	}

	public void tablePreDeletedRows(Table table, int[] removedRows) {
	}

	public void tableAfterDeletedRows(Table table, int[] removedRows) {		
	}

	@Override
	public Object getRowValue(Object key) {
		return indexMap.get(key);
	}

	@Override
	public List<Object> getRowValues(Object key) {
		// A single stored value is returned in a new one-element list; a key with no entry gives
		// the shared EMPTY_LIST.
		Object val = indexMap.get(key);
		if(val != null) {
			ArrayList<Object> l = new ArrayList<Object>(1);
			l.add(val);
			return l;
		}
		
		return EMPTY_LIST;
	}

	public Index createNewInstance(Table table) {
		return null;
	}

	@Override
	public int getRow(Object key) {
		logger.error("Method getRow is not implemented for type CompositeUniqueIndex");
		throw new DataAPIUncheckedException(new IllegalStateException("not implemented"),IllegalStates.METHOD_NOT_IMPLEMENTED);
	}

	@Override
	public int[] getRows(Object key) {
		logger.error("Method getRows is not implemented for type CompositeUniqueIndex");
		throw new DataAPIUncheckedException(new IllegalStateException("not implemented"),IllegalStates.METHOD_NOT_IMPLEMENTED);
	}

	public List<IndexDefaultValueState> getDefaultValues() {
		return indexDefaultValues;
	}
	
}

package com.renvetro.get.common.data.cache.table;

import com.renvetro.dna.data.CompositeKey;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.util.Utils;
import com.renvetro.get.common.data.cache.IndexDefaultValueState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Index whose map holds, for each key, a list of the value-column objects of every row with that
 * key, in insertion order, instead of a single value.
 */
public class CompositeMultiValueCISIndex extends CompositeUniqueIndex {

	/**
	 * Per table, keyed by table hash code: the value last stored for each row, by row number, so a
	 * changed or cleared row's value can be taken out of its key's list alone.
	 */
	private Map<Object, ArrayList<Object>> avMap;

	public CompositeMultiValueCISIndex(List<Table> tables, String valueColumn, String[] keys, List<IndexDefaultValueState> idxDefaultValues) {
		super(tables, valueColumn, keys, idxDefaultValues);
	}

	/**
	 * Appends the row's value to the key's list, creating a one-element list on first use, so
	 * duplicate keys keep every row's value; the value is also kept as the row's.
	 */
	private void saveInMap(Object key, Table table, int valueColumnIdx, int i) {

		Object obj = table.get(valueColumnIdx, i);
		ArrayList<Object> avs = rowValues(table);
		if (i < avs.size())
			avs.set(i, obj);
		else
			avs.add(obj);
		
		if (indexMap.containsKey(key)) {
			List<Object> objLst = (List<Object>)indexMap.get(key);
			objLst.add(obj);
		} else {
			List<Object> objLst = new ArrayList<Object>(1);
			objLst.add(obj);
			indexMap.put(key, objLst);
		}
		
	}	
	
	/**
	 * The table's row values; the map is made on first use, since the superclass constructor
	 * indexes the existing rows before this class's fields are set.
	 */
	private ArrayList<Object> rowValues(Table table) {
		if (avMap == null)
			avMap = new HashMap<Object, ArrayList<Object>>();
		return avMap.computeIfAbsent(table.hashCode(), h -> new ArrayList<Object>());
	}

	/**
	 * Takes only the row's value out of the key's list; the key goes when its list empties.
	 */
	@Override
	protected void removeEntry(Object key, Table table, int row) {
		List<Object> objLst = (List<Object>)indexMap.get(key);
		if (objLst != null && objLst.remove(rowValues(table).get(row)) && objLst.isEmpty())
			indexMap.remove(key);
	}

	@Override
	public void tableCleared(Table table, int deletedRows) {
		super.tableCleared(table, deletedRows);
		rowValues(table).clear();
	}
	
	@Override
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

					// A changed row whose key is unchanged is skipped, so its stored value is not
					// refreshed here.
					if (!akvs.get(i).equals(key)) {
						// Only this row's value leaves the old key's list; other rows that shared
						// that key keep theirs.
						removeEntry(akvs.get(i), table, i);

						saveInMap(key, table, valueColumnIdx, i);
						akvs.set(i, key);
					} 
				}
				// New rows are taken to be the last newRows rows of the table; with newRows 3 and
				// size 10 that is rows 7 to 9.
				for (int i = size - newRows; i < size; i++) {	
					Object key = getTableValue(table, kci[0], i);
					key = key == null ? Utils.NULL_KEY : key;
					saveInMap(key, table, valueColumnIdx, i);
					
					akvs.add(i, key);
				}
			} else {
					
					// Key parts after the first are kept upper-cased, as CompositeTableCache builds the lookup keys.
					Object [] kcv = new Object[keys.length];
					CompositeKey tck = new CompositeKey();
					for (int r = 0; r < changedRows.length; r++) {
						int i = changedRows[r];
						CompositeKey ck = (CompositeKey) akvs.get(i);
						
						for(int v=0; v<kci.length; v++) {
							kcv[v] = v == 0 ? getTableValue(table, kci[v], i) : getTableValue(table, kci[v], i).toString().toUpperCase();
						}
						// tck is reused for every changed row only to compare; a stored key always
						// gets its own copied array below.
						tck.setKey(kcv);
						
						if (!ck.equals(tck)) {							
							CompositeKey key = new CompositeKey(Arrays.copyOf(kcv, kcv.length));	
							removeEntry(ck, table, i);
							
							saveInMap(key, table, valueColumnIdx, i);
							akvs.set(i, key);
						} 
					}
					for (int i = size - newRows; i < size; i++) {	
						for(int v=0; v<kci.length; v++) {
							kcv[v] = v == 0 ? getTableValue(table, kci[v], i) : getTableValue(table, kci[v], i).toString().toUpperCase();
						}	
						
						CompositeKey key = new CompositeKey(Arrays.copyOf(kcv, kcv.length));
						saveInMap(key, table, valueColumnIdx, i);
						
						akvs.add(key);
					}
				}
		}
	}
	
	@Override
	public Object getRowValue(Object key) {
		Object val = indexMap.get(key);
		// Returns the first value stored for the key, or null when the key is absent.
		if(val != null && (val instanceof List)) {
			ArrayList<Object> l = (ArrayList<Object>)val;
			if(null != l)
				return l.get(0);
		}
				
		return null;
	}
	
	@Override
	public List<Object> getRowValues(Object key) {
		Object val = indexMap.get(key);
		if(val != null && (val instanceof List)) {
			// Returns a fresh copy, so callers changing it do not touch the index; an absent key
			// gives the shared EMPTY_LIST.
			ArrayList<Object> l = new ArrayList<Object>(1);
			for (Object obj : (ArrayList<Object>) val) 
			{
				l.add(obj);
			}
			return l;
		}
		
		return EMPTY_LIST;
	}	
}

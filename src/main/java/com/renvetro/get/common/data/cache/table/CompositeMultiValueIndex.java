/*
 * Maps each key, a single column value or a CompositeKey built from several columns, to a list of
 * references that each carry a table's hash code, a row number and that row's value-column value,
 * so many rows can share one key. The superclass constructor indexes existing rows by calling
 * tableUpdated with every row as new, and later table events call it again with changed rows. A
 * changed row's old key is read from the per-table row-key list in akvMap, its reference is taken
 * out of that key's list, and a new reference goes under the new key. getRowValue and getRowValues
 * read these lists in the order the references were added.
 */
package com.renvetro.get.common.data.cache.table;

import com.renvetro.dna.data.CompositeKey;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.util.Utils;
import com.renvetro.get.common.data.cache.IndexDefaultValueState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CompositeMultiValueIndex extends CompositeUniqueIndex {

	public CompositeMultiValueIndex(List<Table> tables, String valueColumn, String[] keys, List<IndexDefaultValueState> idxDefaultValues) {
		super(tables, valueColumn, keys, idxDefaultValues);
	}

	/**
	 * Appends a new reference to the key's list, making a one-element list the first time the key
	 * is seen; the value is read from the table at the moment the row is indexed.
	 */
	private void saveInMap(Object key, Table table, int valueColumnIdx, int i) {

		Object obj = table.get(valueColumnIdx, i);
		
		CompositeReference cr = new CompositeReference(table.hashCode(), i, obj);		
		if (indexMap.containsKey(key)) {
			List<CompositeReference> objLst = (List<CompositeReference>)indexMap.get(key);
			objLst.add(cr);
		} else {
			List<CompositeReference> objLst = new ArrayList<CompositeReference>(1);
			objLst.add(cr);
			indexMap.put(key, objLst);
		}
		
	}	
	
	/**
	 * References match by table hash code and row only; val is ignored by equals and hashCode, so
	 * a probe built with a null value finds the stored reference for the same row, e.g. table 7,
	 * row 3 matches any reference with table 7 and row 3.
	 */
	protected class CompositeReference {
		int table = -1;
		int row = -1;
		Object val = null;
		
		public CompositeReference(int table, int row, Object val) {
			this.table = table;
			this.row = row;
			this.val = val;
		}

		public int getTable() {
			return table;
		}

		public int getRow() {
			return row;
		}

		public Object getVal() {
			return val;
		}

		@Override
		public boolean equals(Object obj) {
			CompositeReference other = (CompositeReference)obj;
			return (table == other.table) && (row == other.row); 
		}

		@Override
		public int hashCode() {			
			return table + row;
		}		
	}
	
	
	@Override
	public void tableUpdated(Table table, int[] changedRows, int newRows) {
		
		int size = table.getSize();
		
		ArrayList<Object> akvs = new ArrayList<Object>();
		
		// Computed once so that every probe reference built below uses the same table code that
		// saveInMap stores.
		int tableCode = table.hashCode();
		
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

					// Only a row whose key has changed is moved, so rows with an unchanged key
					// keep their place in their key's list.
					if (!akvs.get(i).equals(key)) {
						CompositeReference oldRef = new CompositeReference(tableCode, i, null);
						List<CompositeReference> listCR = (List<CompositeReference>)indexMap.get((akvs.get(i)));
						for(int j=0; j < listCR.size(); j++) {							
							if(listCR.get(j).equals(oldRef)) {
								listCR.remove(j);
							}
						}						
						// An empty list is dropped together with its key, because getRowValue
						// reads element 0 of any list it finds.
						if(listCR.size() == 0)
							indexMap.remove(akvs.get(i));

						saveInMap(key, table, valueColumnIdx, i);
						akvs.set(i, key);
					} 
				}
				// New rows are the last newRows rows, e.g. size 10 and newRows 3 gives rows 7, 8
				// and 9; add(i, key) needs akvs to already hold exactly i keys.
				for (int i = size - newRows; i < size; i++) {	
					Object key = getTableValue(table, kci[0], i);
					key = key == null ? Utils.NULL_KEY : key;
					saveInMap(key, table, valueColumnIdx, i);
					
					akvs.add(i, key);
				}
			} else {
					
					// kcv is reused for every row, so each stored key is a copy of it, and tck
					// exists only to compare against the old key.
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
							CompositeReference oldRef = new CompositeReference(tableCode, i, null);
							List<CompositeReference> listCR = (List<CompositeReference>)indexMap.get((akvs.get(i)));
							for(int j=0; j < listCR.size(); j++) {							
								if(listCR.get(j).equals(oldRef)) {
									listCR.remove(j);
								}
							}

							if(listCR.size() == 0)
								indexMap.remove(akvs.get(i));
							
							CompositeKey key = new CompositeKey(Arrays.copyOf(kcv, kcv.length));
							saveInMap(key, table, valueColumnIdx, i);
							
							akvs.set(i, key);							
						}
					}
					for (int i = size - newRows; i < size; i++) {	
						for(int v=0; v<kci.length; v++) {
							kcv[v] = getTableValue(table, kci[v], i);							
						}	
						
						CompositeKey key = new CompositeKey(Arrays.copyOf(kcv, kcv.length));
						saveInMap(key, table, valueColumnIdx, i);
						
						akvs.add(key);
					}
				}
		}
	}
	
	/**
	 * Takes only the row's reference out of the key's list; the key goes when its list empties.
	 */
	@Override
	protected void removeEntry(Object key, Table table, int row) {
		List<CompositeReference> listCR = (List<CompositeReference>)indexMap.get(key);
		if (listCR != null && listCR.remove(new CompositeReference(table.hashCode(), row, null)) && listCR.isEmpty())
			indexMap.remove(key);
	}

	/**
	 * Returns the value of the first reference still under the key, or null when the key has no
	 * entry.
	 */
	@Override
	public Object getRowValue(Object key) {
		Object val = indexMap.get(key);
		if(val != null && (val instanceof List)) {
			ArrayList<CompositeReference> l = (ArrayList<CompositeReference>)val;
			if(null != l)
				return l.get(0).getVal();
		}				
		return null;
	}
	
	@Override
	public List<Object> getRowValues(Object key) {
		// Returns a new list of the reference values, or the shared EMPTY_LIST when the key has no
		// entry.
		Object val = indexMap.get(key);
		if(val != null && (val instanceof List)) {
			ArrayList<Object> l = new ArrayList<Object>(1);
			for (CompositeReference obj : (ArrayList<CompositeReference>) val) 
			{
				l.add(obj.getVal());
			}
			return l;
		}		
		return EMPTY_LIST;
	}	
}

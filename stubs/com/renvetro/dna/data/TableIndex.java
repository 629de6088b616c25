// Stand-in for the DNA data library (written from its callers): what UniqueIndex and
// MultiValueIndex share.
package com.renvetro.dna.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An index over columns of one BaseIndexTable, kept current by that table. A key is the column's
 * value for one column and a CompositeKey of the values, in column order, for several.
 */
abstract class TableIndex implements Index {
	final BaseIndexTable table;
	final String[] columns;
	private final Map<Object, List<Integer>> rowsByKey = new HashMap<Object, List<Integer>>();
	// the key of each indexed row, by row
	private final List<Object> rowKeys = new ArrayList<Object>();

	TableIndex(BaseIndexTable table, String[] columns) {
		this.table = table;
		this.columns = columns.clone();
		rebuild();
		table.track(this);
	}

	static Object key(Object[] values) {
		return values.length == 1 ? values[0] : new CompositeKey(values);
	}

	/** All rows holding the key, ascending; empty when none. */
	int[] rowsFor(Object key) {
		List<Integer> l = rowsByKey.get(key);
		if (l == null) {
			return new int[0];
		}
		int[] a = new int[l.size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = l.get(i);
		}
		Arrays.sort(a);
		return a;
	}

	/** The row last indexed under the key, or -1. */
	int lastRowFor(Object key) {
		List<Integer> l = rowsByKey.get(key);
		return l == null ? -1 : l.get(l.size() - 1);
	}

	/** Follows a publish: changedRows were updated in place, the last newRows rows are new. */
	void rowsUpdated(int[] changedRows, int newRows) {
		int size = table.getSize();
		if (rowKeys.size() != size - newRows) {
			rebuild();
			return;
		}
		for (int r : changedRows) {
			Object old = rowKeys.get(r);
			Object key = keyOf(r);
			if (!Objects.equals(old, key)) {
				drop(old, r);
				add(key, r);
				rowKeys.set(r, key);
			}
		}
		for (int r = size - newRows; r < size; r++) {
			Object key = keyOf(r);
			add(key, r);
			rowKeys.add(key);
		}
	}

	void rebuild() {
		rowsByKey.clear();
		rowKeys.clear();
		for (int r = 0; r < table.getSize(); r++) {
			Object key = keyOf(r);
			add(key, r);
			rowKeys.add(key);
		}
	}

	private Object keyOf(int row) {
		Object[] values = new Object[columns.length];
		for (int i = 0; i < columns.length; i++) {
			int c = table.getColumnIndex(columns[i]);
			values[i] = c < 0 ? null : table.get(c, row);
		}
		return key(values);
	}

	private void add(Object key, int row) {
		List<Integer> l = rowsByKey.get(key);
		if (l == null) {
			l = new ArrayList<Integer>(1);
			rowsByKey.put(key, l);
		}
		l.add(row);
	}

	private void drop(Object key, int row) {
		List<Integer> l = rowsByKey.get(key);
		if (l != null) {
			l.remove(Integer.valueOf(row));
			if (l.isEmpty()) {
				rowsByKey.remove(key);
			}
		}
	}
}

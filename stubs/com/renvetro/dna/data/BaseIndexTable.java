// Stand-in for the DNA data library (written from its callers): a table with a primary index,
// named indexes and a lock.
package com.renvetro.dna.data;

import com.renvetro.dna.util.Utils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * With a primary index, append(Table) is an upsert by the primary key. The UniqueIndex and
 * MultiValueIndex objects built on this table follow its appends and removes. Indexes given to
 * addIndex are only kept by name for findRows; the table calls nothing else on them.
 */
public class BaseIndexTable extends BaseTable implements IndexTable {
	private final ReadWriteLock readWriteLock = new SingleLock();
	private final List<TableIndex> ownIndexes = new CopyOnWriteArrayList<TableIndex>();
	private final Map<String, Index> namedIndexes = new HashMap<String, Index>();
	private UniqueIndex primaryIndex;

	public BaseIndexTable() {
	}

	/**
	 * One reentrant lock serves as both the read and the write lock, so a holder of the read lock
	 * may also take the write lock.
	 */
	@Override
	public ReadWriteLock getReadWriteLock() {
		return readWriteLock;
	}

	/**
	 * Makes a unique index over the columns, indexing the rows already there, the primary index.
	 */
	public void setPrimaryIndex(String[] columns) {
		primaryIndex = new UniqueIndex(this, columns);
	}

	@Override
	public Index getPrimaryIndex() {
		return primaryIndex;
	}

	public void addIndex(String name, Index index) {
		namedIndexes.put(name, index);
	}

	/**
	 * Works on the UniqueIndex and MultiValueIndex objects registered under the name.
	 */
	@Override
	public int[] findRows(String indexName, Object[] keys) {
		Index index = namedIndexes.get(indexName);
		if (index == null) {
			throw new IllegalArgumentException("no index named " + indexName);
		}
		if (!(index instanceof TableIndex)) {
			throw new IllegalArgumentException("index " + indexName + " is not a UniqueIndex or MultiValueIndex");
		}
		if (keys == null) {
			return Utils.EMPTY_INT_ARRAY;
		}
		Set<Integer> rows = new LinkedHashSet<Integer>();
		for (Object key : keys) {
			for (int r : ((TableIndex) index).rowsFor(key)) {
				rows.add(r);
			}
		}
		return toArray(rows);
	}

	/**
	 * Upsert through the primary index: a row of t whose key is already in the table overwrites
	 * that row in place, in the columns t has; any other row is appended (columns t lacks get
	 * null/0). Without a primary index this is a plain append.
	 *
	 * @return the rows updated in place
	 */
	@Override
	public int[] append(Table t) {
		if (t == null || primaryIndex == null) {
			return super.append(t);
		}
		int[] map = mapColumns(t);
		String[] keyColumns = primaryIndex.columns;
		int[] srcKey = new int[keyColumns.length];
		int[] dstKey = new int[keyColumns.length];
		for (int i = 0; i < keyColumns.length; i++) {
			srcKey[i] = t.getColumnIndex(keyColumns[i]);
			dstKey[i] = getColumnIndex(keyColumns[i]);
		}
		// rows appended by this call, by key, so that a repeated key updates its new row
		Map<Object, Integer> added = new HashMap<Object, Integer>();
		Set<Integer> changed = new LinkedHashSet<Integer>();
		int n = t.getSize();
		for (int r = 0; r < n; r++) {
			Object[] values = new Object[keyColumns.length];
			for (int i = 0; i < keyColumns.length; i++) {
				Object v = srcKey[i] < 0 ? null : t.get(srcKey[i], r);
				values[i] = dstKey[i] < 0 ? v : asStored(dstKey[i], v);
			}
			Object key = TableIndex.key(values);
			Integer newRow = added.get(key);
			int row = newRow != null ? newRow : primaryIndex.lastRowFor(key);
			if (row < 0) {
				row = newRow();
				added.put(key, row);
			} else if (newRow == null) {
				changed.add(row);
			}
			copyRow(t, r, map, row);
		}
		int[] changedRows = toArray(changed);
		publish(changedRows);
		return changedRows;
	}

	/**
	 * Removes a row; later rows move down by one.
	 */
	@Override
	public void remove(int row) {
		int[] removed = new int[] { row };
		for (TableListener l : listeners()) {
			l.tablePreDeletedRows(this, removed);
		}
		removeRow(row);
		for (TableIndex index : ownIndexes) {
			index.rebuild();
		}
		for (TableListener l : listeners()) {
			l.tableAfterDeletedRows(this, removed);
		}
	}

	/**
	 * Removes every row; the columns stay.
	 */
	public void removeAll() {
		int deleted = getSize();
		removeAllRows();
		for (TableIndex index : ownIndexes) {
			index.rebuild();
		}
		for (TableListener l : listeners()) {
			l.tableCleared(this, deleted);
		}
	}

	/**
	 * Brings the indexes built on this table up to date, then tells the listeners.
	 */
	@Override
	protected void publishUpdates(int[] changedRows, int newRows) {
		for (TableIndex index : ownIndexes) {
			index.rowsUpdated(changedRows, newRows);
		}
		super.publishUpdates(changedRows, newRows);
	}

	// ---- for the package

	void track(TableIndex index) {
		ownIndexes.add(index);
	}

	@Override
	void columnsChanged() {
		if (getSize() > 0) {
			for (TableIndex index : ownIndexes) {
				index.rebuild();
			}
		}
	}

	private static final class SingleLock implements ReadWriteLock {
		private final ReentrantLock lock = new ReentrantLock();

		@Override
		public Lock readLock() {
			return lock;
		}

		@Override
		public Lock writeLock() {
			return lock;
		}
	}
}

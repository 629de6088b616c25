// Stand-in for the DNA data library (written from its callers): a table of typed column arrays.
package com.renvetro.dna.data;

import com.renvetro.dna.util.Utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each column is one array (int[], String[], Object[], ...) at least as long as the table.
 * Rows added by append(Table) or append(Object[]) are visible at once; rows added by appendNewRow
 * and values written by set become visible, and are published, at commit(). Publishing calls
 * publishUpdates, which tells the listeners before the call that published returns.
 * Tables compare by identity. The table takes no lock itself.
 */
public class BaseTable implements Table {
	private final ArrayList<String> names = new ArrayList<String>();
	private final Map<String, Integer> columnIndex = new HashMap<String, Integer>();
	private final ArrayList<Object> columns = new ArrayList<Object>();
	// length of every column array
	private int capacity;
	// visible rows
	private int size;
	// visible rows plus rows appended but not committed yet; slots from here on hold defaults
	private int rows;
	// visible rows written by set since the last publish
	private final Set<Integer> dirty = new TreeSet<Integer>();
	private final List<TableListener> listeners = new CopyOnWriteArrayList<TableListener>();

	public BaseTable() {
	}

	@Override
	public int getSize() {
		return size;
	}

	@Override
	public int getColumnIndex(String name) {
		Integer i = columnIndex.get(name);
		return i == null ? -1 : i;
	}

	@Override
	public String[] getColumnNames() {
		return names.toArray(new String[0]);
	}

	@Override
	public Object get(String column, int row) {
		return get(columnOf(column), row);
	}

	@Override
	public Object get(int column, int row) {
		checkRow(row);
		return Array.get(columns.get(column), row);
	}

	@Override
	public String getString(int column, int row) {
		return asString(get(column, row));
	}

	@Override
	public Object getColumn(int column) {
		Object a = columns.get(column);
		Object copy = Array.newInstance(a.getClass().getComponentType(), size);
		System.arraycopy(a, 0, copy, 0, size);
		return copy;
	}

	@Override
	public ColumnType getColumnType(String column) {
		return ColumnType.of(columnClass(this, columnOf(column)));
	}

	@Override
	public RowIterator rowIterator() {
		return new RowIterator(this);
	}

	/**
	 * Appends every row of t at the end; columns t lacks get null (0 or false in primitive
	 * columns), columns this table lacks are left out. A table with at most one column first
	 * takes t's other columns.
	 *
	 * @return no rows, since nothing is updated in place
	 */
	@Override
	public int[] append(Table t) {
		if (t == null) {
			return Utils.EMPTY_INT_ARRAY;
		}
		int[] map = mapColumns(t);
		int n = t.getSize();
		for (int r = 0; r < n; r++) {
			copyRow(t, r, map, newRow());
		}
		publish(Utils.EMPTY_INT_ARRAY);
		return Utils.EMPTY_INT_ARRAY;
	}

	@Override
	public void append(Table[] tables) {
		if (tables == null) {
			return;
		}
		for (Table t : tables) {
			if (t != null) {
				append(t);
			}
		}
	}

	@Override
	public void addListener(TableListener listener) {
		listeners.add(listener);
	}

	public void removeListener(TableListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Adds a column holding a copy of the given array. On a table without rows the array's length
	 * sets the number of rows (visible at once, other columns filled with null/0); otherwise a
	 * shorter array is padded with null/0.
	 */
	public void addColumn(String name, Object array) {
		if (name == null || array == null || !array.getClass().isArray()) {
			throw new IllegalArgumentException("a column needs a name and an array: " + name);
		}
		if (columnIndex.containsKey(name)) {
			throw new IllegalArgumentException("duplicate column " + name);
		}
		int length = Array.getLength(array);
		if (rows == 0 && length > 0) {
			ensureRowCapacity(length);
			rows = length;
			size = length;
		} else if (length > rows) {
			throw new IllegalArgumentException("column " + name + " has " + length + " values, the table " + rows + " rows");
		}
		Object column = Array.newInstance(array.getClass().getComponentType(), capacity);
		System.arraycopy(array, 0, column, 0, length);
		names.add(name);
		columnIndex.put(name, columns.size());
		columns.add(column);
		columnsChanged();
	}

	/**
	 * Appends one row, values in column order, and commits.
	 */
	public void append(Object[] row) {
		if (row.length > columns.size()) {
			throw new IllegalArgumentException(row.length + " values for " + columns.size() + " columns");
		}
		int r = newRow();
		for (int i = 0; i < row.length; i++) {
			put(i, r, row[i]);
		}
		commit();
	}

	/**
	 * Adds an empty row, visible from the next commit().
	 *
	 * @return the new row's index
	 */
	public int appendNewRow() {
		return newRow();
	}

	/**
	 * Writes one value; a write to a visible row is published at the next commit().
	 */
	public void set(int column, int row, Object value) {
		checkRow(row);
		put(column, row, value);
		if (row < size) {
			dirty.add(row);
		}
	}

	/**
	 * Makes the rows added by appendNewRow visible and publishes them with the rows written by
	 * set; does nothing when nothing is pending.
	 */
	public void commit() {
		publish(Utils.EMPTY_INT_ARRAY);
	}

	public void ensureRowCapacity(int rowCapacity) {
		if (rowCapacity > capacity) {
			grow(rowCapacity);
		}
	}

	public void ensureColumnCapacity(int columnCapacity) {
		names.ensureCapacity(columnCapacity);
		columns.ensureCapacity(columnCapacity);
	}

	/**
	 * Called when rows were published: changedRows were updated in place and the last newRows
	 * rows are new. Tells the listeners.
	 */
	protected void publishUpdates(int[] changedRows, int newRows) {
		for (TableListener l : listeners) {
			l.tableUpdated(this, changedRows, newRows);
		}
	}

	@Override
	public String toString() {
		return "Table[" + size + " rows, columns " + names + "]";
	}

	// ---- for the package

	List<TableListener> listeners() {
		return listeners;
	}

	/** Called after a column was added. */
	void columnsChanged() {
	}

	/** Adds a row (not yet visible) and returns its index. */
	int newRow() {
		if (rows == capacity) {
			grow(Math.max(16, capacity * 2));
		}
		return rows++;
	}

	/**
	 * Makes pending rows visible and, if anything changed, calls publishUpdates with the given
	 * rows plus those written by set.
	 */
	void publish(int[] changedRows) {
		int newRows = rows - size;
		size = rows;
		int[] changed = changedRows;
		if (!dirty.isEmpty()) {
			Set<Integer> all = new LinkedHashSet<Integer>();
			for (int r : changedRows) {
				all.add(r);
			}
			for (int r : dirty) {
				if (r < size - newRows) {
					all.add(r);
				}
			}
			changed = toArray(all);
			dirty.clear();
		}
		if (changed.length == 0 && newRows == 0) {
			return;
		}
		publishUpdates(changed, newRows);
		// writes made while publishing belong to this publish
		dirty.clear();
	}

	/**
	 * Maps t's columns to this table's (-1 where absent); a table with at most one column first
	 * takes the columns of t it lacks.
	 */
	int[] mapColumns(Table t) {
		String[] srcNames = t.getColumnNames();
		if (columns.size() <= 1) {
			for (int j = 0; j < srcNames.length; j++) {
				if (!columnIndex.containsKey(srcNames[j])) {
					addColumn(srcNames[j], Array.newInstance(columnClass(t, j), 0));
				}
			}
		}
		int[] map = new int[srcNames.length];
		for (int j = 0; j < srcNames.length; j++) {
			map[j] = getColumnIndex(srcNames[j]);
		}
		return map;
	}

	void copyRow(Table src, int srcRow, int[] map, int row) {
		for (int j = 0; j < map.length; j++) {
			if (map[j] >= 0) {
				put(map[j], row, src.get(j, srcRow));
			}
		}
	}

	/** A value as it would be stored in the column (boxed primitives widened, null as 0). */
	Object asStored(int column, Object value) {
		Class<?> type = columnClass(this, column);
		if (!type.isPrimitive()) {
			return value;
		}
		Object one = Array.newInstance(type, 1);
		if (value != null) {
			Array.set(one, 0, value);
		}
		return Array.get(one, 0);
	}

	void removeRow(int row) {
		checkRow(row);
		for (int c = 0; c < columns.size(); c++) {
			Object a = columns.get(c);
			System.arraycopy(a, row + 1, a, row, rows - row - 1);
			clearSlot(a, rows - 1);
		}
		rows--;
		if (row < size) {
			size--;
		}
		if (!dirty.isEmpty()) {
			Set<Integer> moved = new TreeSet<Integer>();
			for (int r : dirty) {
				if (r != row) {
					moved.add(r > row ? r - 1 : r);
				}
			}
			dirty.clear();
			dirty.addAll(moved);
		}
	}

	void removeAllRows() {
		for (int c = 0; c < columns.size(); c++) {
			columns.set(c, Array.newInstance(columns.get(c).getClass().getComponentType(), capacity));
		}
		rows = 0;
		size = 0;
		dirty.clear();
	}

	static Class<?> columnClass(Table t, int column) {
		if (t instanceof BaseTable) {
			return ((BaseTable) t).columns.get(column).getClass().getComponentType();
		}
		if (t instanceof TableView) {
			return ((TableView) t).columnClass(column);
		}
		return t.getColumn(column).getClass().getComponentType();
	}

	static String asString(Object value) {
		if (value == null) {
			return null;
		}
		return value instanceof char[] ? new String((char[]) value) : value.toString();
	}

	static int[] toArray(Set<Integer> set) {
		int[] a = new int[set.size()];
		int i = 0;
		for (int r : set) {
			a[i++] = r;
		}
		return a;
	}

	// ---- private

	private int columnOf(String column) {
		Integer i = columnIndex.get(column);
		if (i == null) {
			throw new IllegalArgumentException("no column " + column);
		}
		return i;
	}

	private void checkRow(int row) {
		if (row < 0 || row >= rows) {
			throw new IndexOutOfBoundsException("row " + row + " of " + rows);
		}
	}

	private void put(int column, int row, Object value) {
		Object a = columns.get(column);
		if (value == null && a.getClass().getComponentType().isPrimitive()) {
			clearSlot(a, row);
		} else {
			Array.set(a, row, value);
		}
	}

	private static void clearSlot(Object array, int i) {
		System.arraycopy(Array.newInstance(array.getClass().getComponentType(), 1), 0, array, i, 1);
	}

	private void grow(int newCapacity) {
		for (int c = 0; c < columns.size(); c++) {
			Object a = columns.get(c);
			Object b = Array.newInstance(a.getClass().getComponentType(), newCapacity);
			System.arraycopy(a, 0, b, 0, rows);
			columns.set(c, b);
		}
		capacity = newCapacity;
	}
}

// Stand-in for the DNA data library (written from its callers): a live, read-only view of some
// rows (and columns) of a table.
package com.renvetro.dna.data;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Row i of the view is row rows[i] of the base table, read when asked, so later writes to the
 * base show through. Rows may repeat.
 */
public class TableView implements Table {
	private final Table base;
	// null: all the base table's columns, at the base table's indexes
	private final String[] columns;
	private final int[] baseColumns;
	private final int[] rows;

	public TableView(Table base, int[] rows) {
		this.base = base;
		this.columns = null;
		this.baseColumns = null;
		this.rows = rows.clone();
	}

	/**
	 * A view of the named columns, in the given order; names the base table lacks are left out.
	 */
	public TableView(Table base, String[] columns, int[] rows) {
		this.base = base;
		List<String> names = new ArrayList<String>();
		List<Integer> indexes = new ArrayList<Integer>();
		for (String c : columns) {
			int i = base.getColumnIndex(c);
			if (i >= 0 && !names.contains(c)) {
				names.add(c);
				indexes.add(i);
			}
		}
		this.columns = names.toArray(new String[0]);
		this.baseColumns = new int[indexes.size()];
		for (int i = 0; i < baseColumns.length; i++) {
			baseColumns[i] = indexes.get(i);
		}
		this.rows = rows.clone();
	}

	@Override
	public int getSize() {
		return rows.length;
	}

	@Override
	public int getColumnIndex(String name) {
		if (columns == null) {
			return base.getColumnIndex(name);
		}
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public String[] getColumnNames() {
		return columns == null ? base.getColumnNames() : columns.clone();
	}

	@Override
	public Object get(String column, int row) {
		int c = getColumnIndex(column);
		if (c < 0) {
			throw new IllegalArgumentException("no column " + column);
		}
		return get(c, row);
	}

	@Override
	public Object get(int column, int row) {
		return base.get(baseColumn(column), rows[row]);
	}

	@Override
	public String getString(int column, int row) {
		return BaseTable.asString(get(column, row));
	}

	@Override
	public Object getColumn(int column) {
		Object a = Array.newInstance(columnClass(column), rows.length);
		for (int i = 0; i < rows.length; i++) {
			Array.set(a, i, get(column, i));
		}
		return a;
	}

	@Override
	public ColumnType getColumnType(String column) {
		int c = getColumnIndex(column);
		if (c < 0) {
			throw new IllegalArgumentException("no column " + column);
		}
		return ColumnType.of(columnClass(c));
	}

	@Override
	public RowIterator rowIterator() {
		return new RowIterator(this);
	}

	/** A view is read-only. */
	@Override
	public int[] append(Table t) {
		throw new UnsupportedOperationException("a TableView is read-only");
	}

	/** A view is read-only. */
	@Override
	public void append(Table[] tables) {
		throw new UnsupportedOperationException("a TableView is read-only");
	}

	/** A view publishes no updates of its own. */
	@Override
	public void addListener(TableListener listener) {
		throw new UnsupportedOperationException("a TableView publishes no updates");
	}

	@Override
	public String toString() {
		return "TableView[" + rows.length + " rows of " + base + "]";
	}

	Class<?> columnClass(int column) {
		return BaseTable.columnClass(base, baseColumn(column));
	}

	private int baseColumn(int column) {
		return baseColumns == null ? column : baseColumns[column];
	}
}

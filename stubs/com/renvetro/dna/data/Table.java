// Stand-in for the DNA data library (written from its callers): a table of named, typed columns.
package com.renvetro.dna.data;

/**
 * Columns are typed arrays; rows are numbered from 0. Tables compare by identity.
 */
public interface Table {

	int getSize();

	/**
	 * @return the column's index, or -1 when the table has no such column
	 */
	int getColumnIndex(String name);

	String[] getColumnNames();

	Object get(String column, int row);

	Object get(int column, int row);

	String getString(int column, int row);

	/**
	 * @return a copy of the column as an array of the column's type, exactly getSize() long
	 */
	Object getColumn(int column);

	ColumnType getColumnType(String column);

	RowIterator rowIterator();

	/**
	 * Appends the rows of t.
	 *
	 * @return the rows updated in place (none for a plain append)
	 */
	int[] append(Table t);

	/**
	 * Appends each table in turn; null, and null elements, are ignored.
	 */
	void append(Table[] tables);

	void addListener(TableListener listener);
}

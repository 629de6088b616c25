// Stand-in for the DNA data library (written from its callers): any number of rows per key.
package com.renvetro.dna.data;

/**
 * Indexes the table's rows by the given columns, those already there and those added later.
 * A key is the column's value for one column and a CompositeKey of the values, in column order,
 * for several.
 */
public class MultiValueIndex extends TableIndex {

	public MultiValueIndex(BaseIndexTable table, String[] columns) {
		super(table, columns);
	}

	/**
	 * @return the first row holding the key, or -1
	 */
	@Override
	public int getRow(Object key) {
		int[] rows = rowsFor(key);
		return rows.length == 0 ? -1 : rows[0];
	}

	/**
	 * @return the rows holding the key, ascending
	 */
	@Override
	public int[] getRows(Object key) {
		return rowsFor(key);
	}
}

// Stand-in for the DNA data library (written from its callers): one row per key.
package com.renvetro.dna.data;

/**
 * Indexes the table's rows by the given columns, those already there and those added later.
 * A key is the column's value for one column and a CompositeKey of the values, in column order,
 * for several. Should rows share a key, the one written last is found.
 */
public class UniqueIndex extends TableIndex {

	public UniqueIndex(BaseIndexTable table, String[] columns) {
		super(table, columns);
	}

	/**
	 * @return the key columns
	 */
	public String[] getKeys() {
		return columns.clone();
	}

	@Override
	public int getRow(Object key) {
		return lastRowFor(key);
	}

	@Override
	public int[] getRows(Object key) {
		return rowsFor(key);
	}

	@Override
	int[] rowsFor(Object key) {
		int row = lastRowFor(key);
		return row < 0 ? new int[0] : new int[] { row };
	}
}

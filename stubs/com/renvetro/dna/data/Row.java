// Stand-in for the DNA data library (written from its callers): one row of a table.
package com.renvetro.dna.data;

public class Row {
	private final Table table;
	private final int row;

	Row(Table table, int row) {
		this.table = table;
		this.row = row;
	}

	/**
	 * @return the value as a String, or null when the value is null or the table has no such column
	 */
	public String getString(String column) {
		int col = table.getColumnIndex(column);
		return col < 0 ? null : table.getString(col, row);
	}
}

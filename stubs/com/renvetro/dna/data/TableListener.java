// Stand-in for the DNA data library (written from its callers): told of a table's changes.
package com.renvetro.dna.data;

public interface TableListener {

	/**
	 * changedRows were updated in place; the last newRows rows of the table are new.
	 */
	void tableUpdated(Table table, int[] changedRows, int newRows);

	void tableCleared(Table table, int deletedRows);

	void tablePreDeletedRows(Table table, int[] removedRows);

	void tableAfterDeletedRows(Table table, int[] removedRows);
}

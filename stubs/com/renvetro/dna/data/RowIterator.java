// Stand-in for the DNA data library (written from its callers): walks a table's rows in order.
package com.renvetro.dna.data;

import java.util.NoSuchElementException;

public class RowIterator {
	private final Table table;
	private int next;

	RowIterator(Table table) {
		this.table = table;
	}

	public boolean hasNext() {
		return next < table.getSize();
	}

	public Row next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return new Row(table, next++);
	}
}

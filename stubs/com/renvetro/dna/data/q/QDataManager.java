/*
 * Stand-in for the DNA middleware's wire-value converter (written from its callers): within one
 * JVM, tables travel as they are, so a value is a Table, a Table[] or null.
 */
package com.renvetro.dna.data.q;

import com.renvetro.dna.data.Table;

public class QDataManager {

	private static final QDataManager INSTANCE = new QDataManager();

	public static QDataManager getInstance() {
		return INSTANCE;
	}

	/** @return the table, or the first of an array of tables */
	public Table toTable(Object value) {
		Table[] tables = toIndexTables(value);
		return tables.length == 0 ? null : tables[0];
	}

	public Table toIndexTable(Object value) {
		return toTable(value);
	}

	public Table[] toIndexTables(Object value) {
		if (value instanceof Table[]) {
			return (Table[]) value;
		}
		return value == null ? new Table[0] : new Table[] { (Table) value };
	}
}

// Stand-in for the DNA data library (written from its callers): reads one ResultSet column into
// a table.
package com.renvetro.dna.data.jdbc;

import com.renvetro.dna.data.Table;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Bound by setParams to a table, a result set and a 0-based column; read(row) stores the current
 * result set row's value of that column (JDBC column col + 1) in the table's row.
 */
public abstract class FieldReader {
	protected Table table;
	protected ResultSet resultSet;
	protected int col;

	public void setParams(Table table, ResultSet resultSet, int col) {
		this.table = table;
		this.resultSet = resultSet;
		this.col = col;
	}

	public abstract void read(int row) throws SQLException;
}

// Stand-in for the DNA data library (written from its callers): a table with named indexes.
package com.renvetro.dna.data;

import java.util.concurrent.locks.ReadWriteLock;

public interface IndexTable extends Table {

	ReadWriteLock getReadWriteLock();

	/**
	 * @return the rows the named index holds for any of the keys, each row once
	 */
	int[] findRows(String indexName, Object[] keys);

	Index getPrimaryIndex();

	/**
	 * Removes a row; later rows move down by one.
	 */
	void remove(int row);
}

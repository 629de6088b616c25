// Stand-in for the DNA data library (written from its callers): a key to row index.
package com.renvetro.dna.data;

public interface Index {

	/**
	 * @return a row holding the key, or a negative value when there is none
	 */
	int getRow(Object key);

	/**
	 * @return the rows holding the key, empty when there are none
	 */
	int[] getRows(Object key);
}

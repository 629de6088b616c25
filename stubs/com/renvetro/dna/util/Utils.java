// Stand-in for the DNA data library (written from its callers): shared constants and helpers.
package com.renvetro.dna.util;

public final class Utils {

	public static final int[] EMPTY_INT_ARRAY = new int[0];

	/**
	 * Stands in for null where null cannot be used, such as a map key.
	 */
	public static final Object NULL_KEY = new Object() {
		@Override
		public String toString() {
			return "NULL_KEY";
		}
	};

	private Utils() {
	}

	/**
	 * Returns {0, 1, ..., n-1}.
	 */
	public static int[] createIndexArray(int n) {
		int[] a = new int[n];
		for (int i = 0; i < n; i++) {
			a[i] = i;
		}
		return a;
	}
}

// Stand-in for the DNA data library (written from its callers): typed nulls without a cast.
package com.renvetro.dna.util;

public class dnac {

	/**
	 * Same values as {@link c#NULL(char)}, typed by the assignment target.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T NULL(char type) {
		return (T) c.NULL(type);
	}
}

// Stand-in for the DNA data library (written from its callers): an array usable as a hash key.
package com.renvetro.dna.util;

import java.util.Arrays;
import java.util.Objects;

/**
 * Wraps an array (of any component type) so that equals and hashCode compare its content.
 */
public class SmartArray {
	private final Object array;

	public SmartArray(Object array) {
		this.array = array;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SmartArray && Objects.deepEquals(array, ((SmartArray) o).array);
	}

	@Override
	public int hashCode() {
		return Arrays.deepHashCode(new Object[] { array });
	}

	@Override
	public String toString() {
		String s = Arrays.deepToString(new Object[] { array });
		return s.substring(1, s.length() - 1);
	}
}

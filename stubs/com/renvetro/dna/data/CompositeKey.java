// Stand-in for the DNA data library (written from its callers): a key made of several values.
package com.renvetro.dna.data;

import java.util.Arrays;

/**
 * Equal when the parts are equal element by element. The parts array is kept as given, not
 * copied.
 */
public class CompositeKey {
	private Object[] key;

	public CompositeKey() {
		this(new Object[0]);
	}

	public CompositeKey(Object[] key) {
		this.key = key;
	}

	public void setKey(Object[] key) {
		this.key = key;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CompositeKey && Arrays.equals(key, ((CompositeKey) o).key);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(key);
	}

	@Override
	public String toString() {
		return Arrays.toString(key);
	}
}

// Stand-in for the DNA data library (written from its callers): the hash map used by indexes.
package com.renvetro.dna.util;

import java.util.HashMap;

public class SmartHashMap extends HashMap<Object, Object> {
	private static final long serialVersionUID = 1L;

	public SmartHashMap(int initialSize) {
		super(Math.max(16, initialSize));
	}
}

/*
 * Stand-in for the DNA middleware's settings (written from its callers).
 */
package com.renvetro.dna.util;

public class DnaProperties {

	/** ms a discovery request waits for answers */
	public static final long DISCOVERY_TIMEOUT_VALUE = 2000;
}

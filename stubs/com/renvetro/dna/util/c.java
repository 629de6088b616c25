// Stand-in for the DNA data library (written from its callers): the kdb+-style typed nulls.
package com.renvetro.dna.util;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class c {

	/**
	 * The typed null for a kdb+ type char: h short, i int, j long, e float, f double, s symbol,
	 * d date, t time, p timestamp, c char, b boolean. Callers cast the result to the type's class.
	 */
	public static Object NULL(char type) {
		switch (type) {
			case 'h':
				return Short.MIN_VALUE;
			case 'i':
				return Integer.MIN_VALUE;
			case 'j':
				return Long.MIN_VALUE;
			case 'e':
				return Float.NaN;
			case 'f':
				return Double.NaN;
			case 's':
				return "";
			case 'd':
				return new Date(Long.MIN_VALUE);
			case 't':
				return new Time(Long.MIN_VALUE);
			case 'p':
				return new Timestamp(Long.MIN_VALUE);
			case 'c':
				return ' ';
			case 'b':
				return Boolean.FALSE;
			default:
				throw new IllegalArgumentException("no typed null for type '" + type + "'");
		}
	}
}

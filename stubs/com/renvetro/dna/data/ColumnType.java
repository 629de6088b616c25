// Stand-in for the DNA data library (written from its callers): the kind of a column.
package com.renvetro.dna.data;

/**
 * A column's type follows its array's component type; LIST is an Object[] column (a general
 * list) and OBJECT a column of any other class.
 */
public enum ColumnType {
	BOOLEAN, BYTE, SHORT, INT, LONG, FLOAT, DOUBLE, CHAR, STRING, DATE, TIME, TIMESTAMP, DATETIME, LIST, OBJECT;

	static ColumnType of(Class<?> componentType) {
		if (componentType == boolean.class) return BOOLEAN;
		if (componentType == byte.class) return BYTE;
		if (componentType == short.class) return SHORT;
		if (componentType == int.class) return INT;
		if (componentType == long.class) return LONG;
		if (componentType == float.class) return FLOAT;
		if (componentType == double.class) return DOUBLE;
		if (componentType == char.class) return CHAR;
		if (componentType == String.class) return STRING;
		if (componentType == java.sql.Date.class) return DATE;
		if (componentType == java.sql.Time.class) return TIME;
		if (componentType == java.sql.Timestamp.class) return TIMESTAMP;
		if (componentType == java.util.Date.class) return DATETIME;
		if (componentType == Object.class) return LIST;
		return OBJECT;
	}
}

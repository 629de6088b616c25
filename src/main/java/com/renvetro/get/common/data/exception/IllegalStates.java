/*
 * Illegal-state error codes numbered 101 through 116 in the order they are declared. Each constant
 * stores its number in a final field and returns it from getNumber. Because the numbers are set
 * explicitly, reordering the constants does not change them.
 */
package com.renvetro.get.common.data.exception;

/**
 * 
 * 100 series of error codes pertain to illegal state conditions
 *
 */
public enum IllegalStates implements ErrorCode {
	WRONG_STATE(101)
	,MISSING_CONFIG(102)
	,CONFIG_NOT_SUPPORTED(103)
	,L1_CACHE_DISABLED(104)
	,MULTI_ROWS_ON_SINGLE_LOOKUP(105)
	,TABLE_MISSING_VALUE_COLUMN(106)
	,TABLE_MISSING_KEY(107)
	,METHOD_NOT_IMPLEMENTED(108)
	,INDEX_NOT_SUPPORTED(109)
	,NO_INDEX_OR_LOOKUP_WITH_THAT_KEY(110)
	,CACHEOBJECTS_NOT_ASSIGNABLE_TO_TYPE(111)
	,EXPECTED_SINGLE_ROW(112)
	,CANNOT_CREATE_TYPE(113)
	,INSTRUMENTATION_ENV_NOT_INIT(114)
	,UNSUPPORTED_FORMAT(115)
	,NO_INDEX_WITH_THAT_KEY(116)
	;


	private final int number;

	IllegalStates(int number) {
		this.number = number;
	}

	@Override
	public int getNumber() {
		return number;
	}

}

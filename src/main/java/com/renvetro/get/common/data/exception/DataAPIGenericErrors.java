/*
 * One generic error code, numbered 1, which DataAPIException and ServiceListExhasutedException use
 * as their default.
 */
package com.renvetro.get.common.data.exception;

public enum DataAPIGenericErrors implements ErrorCode {
	DATAAPI_GENERIC_ERROR(1)
	
	;

	private final int number;

	DataAPIGenericErrors(int number) {
		this.number = number;
	}

	@Override
	public int getNumber() {
		return number;
	}

}

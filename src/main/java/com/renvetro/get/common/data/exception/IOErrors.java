package com.renvetro.get.common.data.exception;

/**
 * 
 * 200 series of error codes pertain to i/o
 *
 */
public enum IOErrors implements ErrorCode {
	FILE_READ(201)	

	;


	private final int number;

	IOErrors(int number) {
		this.number = number;
	}

	@Override
	public int getNumber() {
		return number;
	}

	

}

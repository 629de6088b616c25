package com.renvetro.get.common.data.exception;

/**
 * 
 * 500 series of error codes pertain to network
 *
 */
public enum NetworkErrors implements ErrorCode {
	JMS_ERROR(501)
	
	;

	private final int number;

	NetworkErrors(int number) {
		this.number = number;
	}

	@Override
	public int getNumber() {
		return number;
	}

}

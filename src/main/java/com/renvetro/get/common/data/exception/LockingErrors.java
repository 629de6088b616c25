package com.renvetro.get.common.data.exception;

/**
 * 
 * 400 series of error codes pertain to Locking
 *
 */
public enum LockingErrors implements ErrorCode {
	EXCLUSIVE_LOCK_NOT_ACQUIRED(401)
	
	
	;
	
	private final int number;

	LockingErrors(int number) {
		this.number = number;
	}

	@Override
	public int getNumber() {
		return number;
	}

}

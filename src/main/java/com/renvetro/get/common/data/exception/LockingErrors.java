package com.renvetro.get.common.data.exception;

/**
 * 
 * 600 series of error codes pertain to Locking
 *
 */
public enum LockingErrors implements ErrorCode {
	EXCLUSIVE_LOCK_NOT_ACQUIRED(601)
	
	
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

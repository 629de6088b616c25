package com.renvetro.get.common.data.exception;

/**
 * 
 * 300 series of error codes pertain to lookup
 *
 */
public enum LookupErrors implements ErrorCode {
	LOOKUP_FAILURE(301)
	,LOOKUP_KEY_NOTFOUND(302)
	,LOOKUP_NOT_FOUND(303)
	
	;


	private final int number;

	LookupErrors(int number) {
		this.number = number;
	}

	@Override
	public int getNumber() {
		return number;
	}

}

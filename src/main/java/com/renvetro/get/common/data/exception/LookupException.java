/*
 * Checked lookup failure. Both constructors set the code to LOOKUP_FAILURE, and setErrorCode can
 * still replace it.
 */
package com.renvetro.get.common.data.exception;

public class LookupException extends DataAPICheckedException {

	public LookupException(Throwable th) {
		super(th, LookupErrors.LOOKUP_FAILURE);
	}

	public LookupException(String string, Exception e) {
		super(string, e, LookupErrors.LOOKUP_FAILURE);
	}

}

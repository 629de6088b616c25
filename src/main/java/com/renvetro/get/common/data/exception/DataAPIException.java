/*
 * Unchecked exception whose one-argument constructors default the code to DATAAPI_GENERIC_ERROR.
 * The other constructors take the code from the caller.
 */
package com.renvetro.get.common.data.exception;

public class DataAPIException extends DataAPIUncheckedException {

	private static final long serialVersionUID = 1L;

	public DataAPIException(Throwable excep) {
		super (excep, DataAPIGenericErrors.DATAAPI_GENERIC_ERROR);
	}

	public DataAPIException(String msg) {
		super (msg, DataAPIGenericErrors.DATAAPI_GENERIC_ERROR);
	}
   
	public DataAPIException(Throwable excep, ErrorCode errorCode) {
		super(excep, errorCode);
	}

	public DataAPIException(String msg, Throwable excep, ErrorCode errorCode) {
		super(msg, excep, errorCode);
	}
	
}

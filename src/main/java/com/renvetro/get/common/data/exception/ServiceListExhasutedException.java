/*
 * Unchecked exception in the DataAPIUncheckedException family. The constructors without a code use
 * DATAAPI_GENERIC_ERROR. The protected constructor sets only the code and leaves the message and
 * cause null.
 */
package com.renvetro.get.common.data.exception;

public class ServiceListExhasutedException extends DataAPIUncheckedException {

	

    protected ServiceListExhasutedException(ErrorCode errorCode) {
		super(errorCode);
	}

	public ServiceListExhasutedException(Throwable excep) {
		super (excep, DataAPIGenericErrors.DATAAPI_GENERIC_ERROR);
	}

    private static final long serialVersionUID = 1L;

    public ServiceListExhasutedException(String msg) {
        super(msg, DataAPIGenericErrors.DATAAPI_GENERIC_ERROR);
    }
   
    public ServiceListExhasutedException(Throwable excep, ErrorCode errorCode) {
        super(excep, errorCode);
    }

    public ServiceListExhasutedException(String msg, Throwable excep, ErrorCode errorCode) {
        super(msg, excep, errorCode);
    }

}

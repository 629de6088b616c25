/*
 * Unchecked counterpart of DataAPICheckedException. It holds an ErrorCode and named properties in
 * an ExceptionDetails, offers rollup to convert any Throwable into this type, and prints a trace
 * with the code and the properties. It adds a constructor that takes only a code.
 */
package com.renvetro.get.common.data.exception;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Map;

public class DataAPIUncheckedException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	private ExceptionDetails data = new ExceptionDetails();

	
	public DataAPIUncheckedException(Throwable cause, ErrorCode errorCode) {
		super(cause);
		data.setErrorCode(errorCode);
	}

	



	public DataAPIUncheckedException(String message, Throwable cause, ErrorCode errorCode) {
		super(message, cause);
		data.setErrorCode(errorCode);
	}



    
    /**
     * Leaves both the message and the cause null. ServiceListExhasutedException(ErrorCode) uses
     * it.
     */
    protected DataAPIUncheckedException(ErrorCode errorCode) {
		data.setErrorCode(errorCode);
	}

    protected DataAPIUncheckedException(String message, ErrorCode errorCode) {
    	super(message);
		data.setErrorCode(errorCode);
	}

	
	
    /**
     * Passes the instance through when it is already this type and the code is null or the same
     * object. Otherwise it wraps it and keeps its message. Example: a DataAPIException with
     * DATAAPI_GENERIC_ERROR, rolled up with HEARTBEAT_START_ERROR, becomes a new exception whose
     * cause is the original. A subclass passed with a null code keeps its subclass type.
     */
    public static DataAPIUncheckedException rollup(Throwable exception, ErrorCode errorCode) {
		if (exception instanceof DataAPIUncheckedException) {
			DataAPIUncheckedException se = (DataAPIUncheckedException) exception;
			if (errorCode != null && errorCode != se.getErrorCode()) {
				return new DataAPIUncheckedException(exception.getMessage(), exception, errorCode);
			}
			return se;
		} else {
			return new DataAPIUncheckedException(exception.getMessage(), exception, errorCode);
		}
	}

	
	/**
	 * A null code means a throwable that is already this type comes back unchanged.
	 */
	public static DataAPIUncheckedException rollup(Throwable exception) {
		return rollup(exception, null);
	}

	
	public ErrorCode getErrorCode() {
		return data.getErrorCode();
	}
	
	public DataAPIUncheckedException setErrorCode(ErrorCode errorCode) {
		data.setErrorCode(errorCode);
		return this;
	}

	public Map<String,Object> getProperties() {
		return data.getProperties();
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String name) {
		return (T)data.getProperties().get(name);
	}
	
	public DataAPIUncheckedException set(String name, Object value) {
		data.getProperties().put(name,value);
		return this;
	}

	@Override
	public void printStackTrace(PrintStream s) {
		synchronized (s) {
			// Reuses the PrintWriter format, which flushes when it is done.
			printStackTrace(new PrintWriter(s));
		}
	}

	@Override
	public void printStackTrace(PrintWriter s) {
		synchronized (s) {

			// Print our stack trace
			s.println(this);
			s.println("	-------------------------------");
			if (data.getErrorCode() != null) {
				s.println("	" + data.getErrorCode() + ":" + data.getErrorCode().getClass().getName());
			}
			for (String key : data.getProperties().keySet()) {
				s.println("	" + key + "=[" + data.getProperties().get(key) + "]");
			}
			s.println("	-------------------------------");
			StackTraceElement[] trace = getStackTrace();
			for (int i = 0; i < trace.length; i++)
				s.println("	at " + trace[i]);

			s.println("Root Cause:   ");
			// Print cause, if any
			s.print("	");
			Throwable ourCause = getCause();
			if (ourCause != null)
				ourCause.printStackTrace(s);

			// Flush the writer
			s.flush();
		}

	}
	
}

/*
 * Checked exception that carries an ErrorCode and a map of named properties, both held in an
 * ExceptionDetails. rollup turns any Throwable into this type, either passing it through or
 * wrapping it. printStackTrace writes the message, the code and its class, each property, this
 * exception's frames, and then the cause's trace.
 */
package com.renvetro.get.common.data.exception;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Map;

public class DataAPICheckedException extends Exception {
	
	private static final long serialVersionUID = 1L;
	private ExceptionDetails data = new ExceptionDetails();

	
	public DataAPICheckedException(Throwable cause, ErrorCode errorCode) {
		super(cause);
		data.setErrorCode(errorCode);
	}

	


	public DataAPICheckedException(String message, Throwable cause, ErrorCode errorCode) {
		super(message, cause);
		data.setErrorCode(errorCode);
	}

    
    protected DataAPICheckedException(String message, ErrorCode errorCode) {
    	super(message);
		data.setErrorCode(errorCode);
	}

	
	
    /**
     * Returns the same instance when it is already this type and the requested code is null or the
     * same object. Otherwise it wraps the throwable and keeps its message. Example: a
     * LookupException holding LOOKUP_FAILURE, rolled up with LOOKUP_NOT_FOUND, becomes a new
     * exception whose cause is that LookupException.
     */
    public static DataAPICheckedException rollup(Throwable exception, ErrorCode errorCode) {
		if (exception instanceof DataAPICheckedException) {
			DataAPICheckedException se = (DataAPICheckedException) exception;
			if (errorCode != null && errorCode != se.getErrorCode()) {
				return new DataAPICheckedException(exception.getMessage(), exception, errorCode);
			}
			return se;
		} else {
			return new DataAPICheckedException(exception.getMessage(), exception, errorCode);
		}
	}

	
	/**
	 * With a null code an existing instance comes back unchanged, and any other throwable is
	 * wrapped with a null code.
	 */
	public static DataAPICheckedException rollup(Throwable exception) {
		return rollup(exception, null);
	}

	
	public ErrorCode getErrorCode() {
		return data.getErrorCode();
	}
	
	public DataAPICheckedException setErrorCode(ErrorCode errorCode) {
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
	
	public DataAPICheckedException set(String name, Object value) {
		data.getProperties().put(name,value);
		return this;
	}

	@Override
	public void printStackTrace(PrintStream s) {
		synchronized (s) {
			// Wraps the stream in a PrintWriter so both overloads share one format. The writer
			// overload flushes at its end.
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
			// The cause prints on the same writer, so a nested exception of this type adds its own
			// code and property block.
			Throwable ourCause = getCause();
			if (ourCause != null)
				ourCause.printStackTrace(s);

			// Flush the writer
			s.flush();
		}

	}
	
}

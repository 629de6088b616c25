package com.renvetro.get.common.data.exception;

/**
 * Exception handler interface
 *
 */
public interface IExceptionHandler {

	
	/**
	 * @param e The incoming Exception
	 * 
	 * handles the exception based on the implementation
	 */
	public void recordException(Throwable e);
	
	/**
	 * @param e The incoming Exception
	 * 
	 * dumps the exception parameter based on the implementation
	 */
	public void dumpParameter(Throwable e);
	
	
	/**
	 * @param e The incoming Exception
	 * 
	 * logs the exception details based on the implementation
	 */
	public void logException(Throwable e);
	

}

/*
 * Singleton created on the first getInstance call through a holder class, so class initialization
 * ensures only one instance. logException writes the full stack trace text at debug level, and
 * getExceptionDetails returns that same text instead of logging it.
 */
package com.renvetro.get.common.data.exception;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataAPIExceptionHandler implements IExceptionHandler {
	private static final Logger logger = LoggerFactory.getLogger(DataAPIExceptionHandler.class);

	/**
	 * Private, so getInstance is the only way to get an instance.
	 */
	private DataAPIExceptionHandler() {
	}

	// lazily initialized singleton holder
	private static class InstanceProvider {
		public static final IExceptionHandler INSTANCE = new DataAPIExceptionHandler();
	}

	public static IExceptionHandler  getInstance() {
		return InstanceProvider.INSTANCE;
	}
	
	
	@Override
	public void recordException(Throwable e) {

	}

	@Override
	public void dumpParameter(Throwable e) {
		
	}

	@Override
	public void logException(Throwable e) {
		logger.debug(ExceptionUtils.getStackTrace(e));
	}
	

	public static String getExceptionDetails(Throwable e) {
		return ExceptionUtils.getStackTrace(e);
	}
	
}

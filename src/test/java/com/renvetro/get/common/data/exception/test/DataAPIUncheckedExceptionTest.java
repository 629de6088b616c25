/*
 * Checks that DataAPIUncheckedException keeps the original failure reachable when it wraps it,
 * through both its constructors and its rollup factories. generateNestedExceptions maps a scenario
 * number to a provoked failure plus a particular way of wrapping it. triggerExceptionAndCheck
 * catches the result, and searchStackTrace walks the getCause chain looking for the expected
 * class. A separate test runs a failing task on another thread through a FutureTask and searches
 * what get reports. main shows how a caller can branch on the error code.
 */
package com.renvetro.get.common.data.exception.test;

import com.renvetro.get.common.data.exception.DataAPIUncheckedException;
import com.renvetro.get.common.data.exception.IllegalStates;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

public class DataAPIUncheckedExceptionTest {
	
	@Test
	public void testConstructorWithArgsThrowableAndErrorCode() throws Exception {
		
		int exceptionType = 1;
		Class<? extends Exception> exceptionClass = ArithmeticException.class;
		
		Assert.assertTrue(triggerExceptionAndCheck(exceptionType, exceptionClass));
		
	}
	
	@Test
	public void testConstructorWithArgsMsgAndThrowableAndErrorCode() throws Exception {
		
		int exceptionType = 2;
		Class<? extends Exception> exceptionClass = NullPointerException.class;
		
		// The wrapper built with a message must still expose the NullPointerException in its cause
		// chain for this to pass.
		Assert.assertTrue(triggerExceptionAndCheck(exceptionType, exceptionClass));
		
	}
	
	@Test
	public void testRollupWithArgsThrowableAndErrorCode() throws Exception {
		
		int exceptionType = 4;
		Class<? extends Exception> exceptionClass = ArithmeticException.class;
		
		Assert.assertTrue(triggerExceptionAndCheck(exceptionType, exceptionClass));
		
	}
	
	@Test
	public void testRollupWithArgsThrowable() throws Exception {
		
		int exceptionType = 5;
		Class<? extends Exception> exceptionClass = ArithmeticException.class;
		
		Assert.assertTrue(triggerExceptionAndCheck(exceptionType, exceptionClass));
		
	}
	
	@Test
	public void exceptionFromFutureTasks() throws Exception {
		
		int exceptionType = 5;
		Class<? extends Exception> exceptionClass = ArithmeticException.class;
		
		Assert.assertTrue(triggerExceptionAsync(exceptionType, exceptionClass));
		
	}
	
	private boolean triggerExceptionAsync(
			int exceptionType, Class<? extends Exception> exceptionClass) {
		
		boolean result = false;

		// Create a FutureTask
		FutureTask<List<String>> future = new FutureTask<>(new Callable<List<String>>() {
			@Override
			public List<String> call() {
				
				List<String> result1 = new ArrayList<>();
				try {
					result1 = null;
					int x = 100/0;
				} catch (Exception e) {
					// With this wrap plus the ExecutionException added by FutureTask.get, the
					// chain reads ExecutionException, then RuntimeException, then
					// ArithmeticException.
					throw new RuntimeException(e);
				}
				
				return result1;
			}
		});

		// Submit task to a new thread
		new Thread(future).start();

		// Check results of task
		try {
			// If the one-second timeout is reached, a TimeoutException is caught instead, and the
			// search fails because its chain lacks ArithmeticException.
			List<String> tasksResult = future.get(1000, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			result = searchStackTrace(e, exceptionClass);
		}
		
		return result;
		
	}

	private boolean triggerExceptionAndCheck(int exceptionType, Class<? extends Exception> exceptionClass) { 
		
		boolean result = false;
		
		try {
			
			generateNestedExceptions(exceptionType);
		
		} catch (Exception e) {
			
			// Search the cause chain for the expected exception class
			result = searchStackTrace(e, exceptionClass);
			
		}
		
		// The result remains false when nothing is thrown, such as for a scenario number with no
		// matching case.
		return result;
		
	}

	private boolean searchStackTrace(Throwable throwable, Class<? extends Exception> exceptionClass) {
		
		boolean result = false;
		
		Throwable th = throwable;
		// The search ends on the first match or when getCause returns null at the innermost
		// exception.
		while (th != null && ! result) { 
			// Matching is by exact class name, so subclasses of the expected type are not
			// accepted.
			if (th.getClass().getName().equals(exceptionClass.getName())) {
				result = true;
			}
			th = th.getCause();
		}
		
		return result;
		
	}
	
	private void generateNestedExceptions(int type) throws Exception {
		
		switch(type) {
		case 1:
			try {
				int m = 40/0;
			} catch (Exception e) {
				throw new DataAPIUncheckedException(e, IllegalStates.CONFIG_NOT_SUPPORTED);
			}
			break;
		case 2:
			try {
				Object obj = null;
				// Dereferencing null here raises NullPointerException. The catch must cover
				// Exception because wait declares the checked InterruptedException.
				obj.wait();
			} catch (Exception e) {
				throw new DataAPIUncheckedException("message1", e, IllegalStates.CONFIG_NOT_SUPPORTED);
			}
			break;
		case 4:
			try {
				int m = 40/0;
			} catch (Exception e) {
				throw DataAPIUncheckedException.rollup(e, IllegalStates.CONFIG_NOT_SUPPORTED);
			}
			break;
		case 5:
			try {
				int m = 40/0;
			} catch (Exception e) {
				// This is the only form that wraps without an explicit error code; the test checks
				// just the cause chain, not which code rollup picks.
				throw DataAPIUncheckedException.rollup(e);
			}
			break;
		}
		
	}
	
	public static void main(String[] args) {
		
		try {
			
			throw DataAPIUncheckedException.rollup(new Exception());
			
		} catch (DataAPIUncheckedException e) {
			
			// The output appears only when rollup assigned MISSING_CONFIG to the wrapped plain
			// Exception.
			if (e.getErrorCode() == IllegalStates.MISSING_CONFIG) {
				System.out.println("Missing configurations");
			}
			
		}
	}

}

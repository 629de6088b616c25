/*
 * Checks that DataAPICheckedException keeps the original failure reachable when it wraps it,
 * through both its constructors and its rollup factories. Each test passes a scenario number to
 * generateNestedExceptions, which provokes a low-level exception and throws it wrapped.
 * triggerExceptionAndCheck catches the wrapper and hands it to searchStackTrace, which looks for
 * the expected class along the getCause chain. One test instead runs a failing task on its own
 * thread through a FutureTask and searches what get reports. main is a standalone demo of
 * branching on the error code.
 */
package com.renvetro.get.common.data.exception.test;

import com.renvetro.get.common.data.exception.DataAPICheckedException;
import com.renvetro.get.common.data.exception.IllegalStates;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

public class DataAPICheckedExceptionTest {
	
	@Test
	public void testConstructorWithArgsThrowableAndErrorCode() throws Exception {
		
		int exceptionType = 1;
		Class<? extends Exception> exceptionClass = ArithmeticException.class;
		
		// Passes only if the ArithmeticException from dividing by zero is still somewhere in the
		// cause chain of the thrown wrapper.
		Assert.assertTrue(triggerExceptionAndCheck(exceptionType, exceptionClass));
		
	}
	
	@Test
	public void testConstructorWithArgsMsgAndThrowableAndErrorCode() throws Exception {
		
		int exceptionType = 2;
		Class<? extends Exception> exceptionClass = NullPointerException.class;
		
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
					// The task wraps the failure in RuntimeException, and FutureTask.get wraps
					// that again in ExecutionException. The ArithmeticException therefore sits
					// three levels deep in the chain.
					throw new RuntimeException(e);
				}
				
				return result1;
			}
		});

		// Submit task to a new thread
		new Thread(future).start();

		// Check results of task
		try {
			// If get times out after one second, the TimeoutException also lands in the catch, but
			// its chain holds no ArithmeticException, so the result is false.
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
		
		// This stays false when generateNestedExceptions returns normally, such as for scenario 3,
		// which has no case.
		return result;
		
	}

	private boolean searchStackTrace(Throwable throwable, Class<? extends Exception> exceptionClass) {
		
		boolean result = false;
		
		Throwable th = throwable;
		// The loop walks inward through getCause and stops at the first match or when the chain
		// ends in null.
		while (th != null && ! result) { 
			// Class names are compared exactly, so a subclass of the expected class is not a
			// match.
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
				throw new DataAPICheckedException(e, IllegalStates.CONFIG_NOT_SUPPORTED);
			}
			break;
		case 2:
			try {
				Object obj = null;
				// Calling wait on a null reference throws NullPointerException. Catching Exception
				// is also needed here because wait declares the checked InterruptedException.
				obj.wait();
			} catch (Exception e) {
				throw new DataAPICheckedException("message1", e, IllegalStates.CONFIG_NOT_SUPPORTED);
			}
			break;
		case 4:
			try {
				int m = 40/0;
			} catch (Exception e) {
				throw DataAPICheckedException.rollup(e, IllegalStates.CONFIG_NOT_SUPPORTED);
			}
			break;
		case 5:
			try {
				int m = 40/0;
			} catch (Exception e) {
				throw DataAPICheckedException.rollup(e);
			}
			break;
		}
		
	}
	
	public static void main(String[] args) {
		
		try {
			
			throw DataAPICheckedException.rollup(new Exception());
			
		} catch (DataAPICheckedException e) {
			
			// A message is printed only if rollup gave the plain Exception the MISSING_CONFIG
			// code; otherwise main exits silently.
			if (e.getErrorCode() == IllegalStates.MISSING_CONFIG) {
				System.out.println("Missing configurations");
			}
			
		}
	}

}

/*
 * Prints heap in use three times, before and after filling a large int array and then after asking
 * the runtime to collect garbage, with pauses between the steps.
 */
package com.renvetro.get.client.test.nopojo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The test class for testing gc.
 *  
 */

public class GCTest
{
	private static final Logger LOGGER = LoggerFactory
			.getLogger(GCTest.class);
	final int NELEMS = 500000;
	final int c = 100;

	void eatMemory()
	{
		// 100 rows of 500000 ints hold 50,000,000 ints, about 200,000,000 bytes of data; the array
		// is local, so it is unreachable once the method returns.
		int aa[][] = new int[c][NELEMS];
		for (int j=0; j < c; ++j) 
		{
			for (int i=0; i < NELEMS; i++) 
			{
				aa[j][i] = i;
			}
		}
	}
	public static void main(String[] args) throws Exception
	{
		Thread.sleep(15000);
		GCTest gct = new GCTest();
		Runtime r = Runtime.getRuntime();
		// The printed figure is heap in use, total memory minus free memory, whatever the label
		// text says.
		long usedMem = r.totalMemory() - r.freeMemory();
		System.out.println("free memory before creating array: " + usedMem);
		gct.eatMemory();
		Thread.sleep(5000);
		usedMem = r.totalMemory() - r.freeMemory();
		System.out.println("free memory after creating array:  " + usedMem);
		// gc() is only a request, so the third figure need not drop.
		r.gc();
		usedMem = r.totalMemory() - r.freeMemory();
		System.out.println("free memory after running gc():    " + usedMem);
		try
		{
			Thread.sleep(10000);
		}
		catch(InterruptedException e)
		{
			LOGGER.error("Interrupted before 10 sec.", e);
		}
	
	}
}

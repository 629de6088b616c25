/*
 * Holds comma-separated service names and a cursor over them for failover. The constructor splits
 * the string and starts at index 0. moveToNextService steps forward and wraps back through
 * startOver, and the getters return names trimmed. Callers change the cursor under the exposed
 * write lock.
 */
package com.renvetro.get.common.data.utils;

import com.renvetro.get.common.data.exception.ServiceListExhasutedException;

import java.util.Arrays;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PriorityService {

	private String [] serviceList = null;
	private int current = -1;
	private int previous = -1;
	
	private int next = -1;
	
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	
	public PriorityService(String service) {
		if (service != null && !service.equals(""))
		{
			serviceList = service.split(",");		
			if(serviceList != null && serviceList.length > 0){
				current = 0;
				previous = -1;
				next = 1;
			}				
		}
	}
	
	public ReadWriteLock getLock(){
		return lock;
	}
		
	public String getCurrentService()
	{
		if (current == -1)
			return null;
		return serviceList[current].trim();
	}

	public String getPreviousService()
	{
		if (previous == -1)
			return null;
		return serviceList[previous].trim();
	}

	/**
	 * With "A,B", the first call moves current to 1; the second finds next equal to the length,
	 * resets to 0 and throws. With no list, it returns -1 unchanged.
	 */
	public int moveToNextService() throws ServiceListExhasutedException
	{	
		if (next == -1)
			return next;		
		if (next == serviceList.length) {
			startOver();
			throw new ServiceListExhasutedException("End of service list.");
		}
		current = next;
		previous = current - 1;
		next += 1;	
		return current;
	}
	
	public void startOver() {
		previous = current;
		current = 0;
		next = 1;
	}

	public int getPServiceListSize() {
		return serviceList.length;
	}
	
	public String[] getServiceList(){
		return Arrays.copyOf(serviceList, serviceList.length);
	}

	
}

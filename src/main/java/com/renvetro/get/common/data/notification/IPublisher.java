package com.renvetro.get.common.data.notification;

import com.renvetro.dna.data.Table;
import com.renvetro.get.common.data.exception.DataAPIException;

/**
 * Common contract for publishers. The synchronous table methods log and skip rows that fail, and
 * the async methods only log failures, so most errors never reach the caller.
 */
public interface IPublisher {

    /**
     * start publisher.
     * @return true for successful.
     */
    public boolean startPublisher();
    
    /**
     * stop publisher.
     * @return true for successful.
     */
    public boolean stopPublisher();
    
	/**
	 * 
	 * @param obj the Object will be published
	 * @throws DataAPIException
	 */
	public void publishMsg(Object obj) throws DataAPIException;
	
	/**
	 * 
	 * @param obj 
	 * @throws DataAPIException
	 */
	public void publishMsg(String obj) throws DataAPIException;
	
	/**
	 * 
	 * @param table
	 * @param rows
	 * @throws DataAPIException
	 */
	public void publishMsg(Table table, int[] rows) throws DataAPIException;
	
	/**
	 * 
	 * @param table
	 * @throws DataAPIException
	 */
	public void publishMsg(Table table) throws DataAPIException;
	
	
	/**
	 * 
	 * @param table
	 * @throws DataAPIException
	 */
    public void publishMsgToQueue(Table table) throws DataAPIException;
	
	/**
	 * Publishes the given rows of the table asynchronously.
	 * @param table
	 * @param rows
	 * @throws DataAPIException
	 */
	public void asyncPublishMsg(Table table, int[] rows) throws DataAPIException;
	
	/**
	 * Publishes the text asynchronously.
	 * @param txt
	 * @throws DataAPIException
	 */
	public void asyncPublishMsg(String txt) throws DataAPIException;
	
	/**
	 * Publishes all rows of the table asynchronously.
	 * @param table
	 * @throws DataAPIException
	 */
	public void asyncPublishMsg(Table table) throws DataAPIException;
	
	
}

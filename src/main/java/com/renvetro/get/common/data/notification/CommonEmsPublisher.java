/*
 * Publishes Table rows as JMS text messages through the topic publisher inherited from
 * EmsPublisher. It can publish at once, as tasks on the inherited thread pool, or through a
 * bounded queue that a background PublishThread drains. Every path ends in the synchronized
 * per-row publishMsg, which builds one TextMessage per row with PublisherHelper and the header
 * attributes parsed at construction. start() opens the base connection and then launches the drain
 * thread, and stop() stops the base and ends that thread. A failure on one row is logged and
 * skipped, so the other rows of the table are still sent.
 */
package com.renvetro.get.common.data.notification;

import com.renvetro.dna.data.Table;
import com.renvetro.get.common.data.constants.DataAPIConstants;
import com.renvetro.get.common.data.exception.DataAPIException;
import com.renvetro.get.common.data.exception.DataAPIExceptionHandler;
import com.renvetro.get.common.data.exception.DataAPIGenericErrors;
import com.renvetro.get.common.data.exception.DataAPIUncheckedException;
import com.renvetro.get.common.data.exception.IllegalStates;
import com.renvetro.get.common.data.exception.NetworkErrors;
import com.renvetro.get.common.data.notification.util.PublisherHelper;

import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonEmsPublisher<STATE extends EmsPublisherState> extends EmsPublisher implements IPublisher{

	protected static final Logger logger = LoggerFactory.getLogger(CommonEmsPublisher.class);
	
	protected STATE configState;
	/**
	 * Both limits scale with the processor count. With 4 processors the producer pauses once 12
	 * tables wait, and the drain thread is replaced at 20, which is also the queue's capacity.
	 */
	private static final int PUBLISHQUEUE_CHECK_COUNT = 3 * Runtime.getRuntime().availableProcessors();
	private static final int PUBLISHQUEUE_MAX_COUNT = 5 * Runtime.getRuntime().availableProcessors();
	
	/**
	 * The queue is bounded by PUBLISHQUEUE_MAX_COUNT, so put blocks the producer while the queue
	 * is full.
	 */
	protected LinkedBlockingQueue<Table> beingPublishMsgs = new LinkedBlockingQueue<Table>(PUBLISHQUEUE_MAX_COUNT);
	protected PublishThread publishThread;
	
	/**
	 * Chooses between the unfiltered fillInMessage call and the one given publishAttributes; it
	 * starts false.
	 */
	private boolean isPublishAll = false;
	
	public CommonEmsPublisher (STATE configState){
		super(configState.getEmsConnState());
		this.configState = configState;
		// Parsed once here, so a later change to the state's attribute string does not reach this
		// publisher.
		this.publishAttributes = getMsgHeaderAttributes(configState.getPublishAttributes());
	}
	
	public String[] publishAttributes;

	/**
	 * Null or empty input returns the shared default array. Otherwise the text between commas is
	 * trimmed, and StringTokenizer skips empty tokens, so " a, b,,c " gives [a, b, c]; countTokens
	 * sizes the array exactly before the loop.
	 */
	private String[] getMsgHeaderAttributes(String attributes){
		
		if (attributes == null || attributes.equals("")){
			//to generate the default publish attributes
			return DataAPIConstants.DEFAULT_PUBLISHATTRIBUTES;
		}
		
		StringTokenizer tokens = new StringTokenizer(attributes, ",");
		int tokenSize = tokens.countTokens();
		String[] publishAttributes = new String[tokenSize];
		int i = 0;
		while (tokens.hasMoreElements()) {
			publishAttributes[i] = tokens.nextToken().trim();
			i++;
		}
		return publishAttributes;
	}
	
	/**
	 * Only arguments whose static type is Object resolve here, because String and Table arguments
	 * pick their own overloads; this overload always throws.
	 */
	@Override
	public void publishMsg(Object obj) throws DataAPIException {
		
		throw new DataAPIUncheckedException(new IllegalStateException("Not Implemented"), 
				IllegalStates.METHOD_NOT_IMPLEMENTED);
		
	}

	// Synchronized, as the pool's async tasks and the publish thread share one JMS session.
	private synchronized void publishMsg(Table table, int row) throws DataAPIException{

		try {

			TextMessage msg = session.createTextMessage();
			
			if (isPublishAll){
				
				PublisherHelper.fillInMessage(msg, table, row);
				
			}else{
				
				PublisherHelper.fillInMessage(msg, table, row, publishAttributes);

			}
			
			// With no publisher, as before createEMSObject or after stopEMSObject clears it, the
			// built message is dropped with a warning and no exception.
			if (publisher != null) {
				publisher.publish(msg);
				if (logger.isDebugEnabled()) {
					logger.debug("Publisher publish Msg : " + msg);
				}
			} else {
				if (logger.isWarnEnabled()) {
					logger.warn("Notification publisher is null, could not publish msg ");
				}
			}
		} catch (JMSException e) {

			// The JMS error code and the linked provider exception's message are folded into one
			// text, so they appear in both the log and the DataAPIException.
			StringBuffer sb = new StringBuffer("JMSException: " + e.getMessage()
					+ ", errorCode = " + e.getErrorCode());
			
			Exception linkedException = e.getLinkedException();
			
			if (linkedException != null) {
				sb.append(", linkedException: " + linkedException.getMessage());
			}
			
			logger.warn("JMS Exception while publish Msg " + sb.toString());
			
			throw new DataAPIException ("JMS Exception while publish Msg " + sb.toString(), 
					e, NetworkErrors.JMS_ERROR);
			
		}catch (RuntimeException re){
			logger.warn("RuntimeException while publish Msg : "+ re.getMessage());
			throw new DataAPIException("RuntimeException while publish Msg " + re.getMessage(),
					re, DataAPIGenericErrors.DATAAPI_GENERIC_ERROR);
		}

	}

	
	@Override
	public void publishMsg(Table table, int[] rows) throws DataAPIException {

		// Not started, a null table or an empty table returns silently and sends nothing.
		if (!isStarted.get() || table == null || table.getSize() == 0)
			return;
		
		if (rows == null){
			publishMsg(table);
			return;
		}

		// Indexes go as given to the per-row publish with no range check here; a duplicate index
		// publishes that row twice.
		for (int row : rows){
			try {
				// Per-row failures are logged and swallowed, so this method does not throw for a
				// failed row.
				publishMsg(table, row);
			} catch (DataAPIException e) {
				//Just catch the exception
				logger.warn("DataAPIException while Publish one Msg, " + e.getMessage());
				logger.warn(DataAPIExceptionHandler.getExceptionDetails(e));
			}
		}
		
	}

	@Override
	public void publishMsg(Table table) throws DataAPIException {
		
		if (!isStarted.get() || table == null || table.getSize() == 0)
			return;
		
		int tableSize = table.getSize();
		for (int row = 0; row < tableSize; row ++){
			try{
				publishMsg(table, row);
			}catch (DataAPIException e) {
				//Just catch the exception
				logger.warn("DataAPIException while Publish one Msg, " + e.getMessage());
				logger.warn(DataAPIExceptionHandler.getExceptionDetails(e));
			}
		}
	}


	/**
	 * Returns as soon as the task is handed to the fixed pool; the table is read only when a pool
	 * thread runs the task, and errors there are only logged.
	 */
	@Override
	public void asyncPublishMsg(final Table table) throws DataAPIException {
		
		service.execute(new Runnable() {
			@Override
			public void run() {
				try {
					publishMsg(table);
				} catch (DataAPIException e) {
					logger.warn("L2 Cache Cannot Publish All Table Msg To Client, Error Msg : " 
							+ e.getMessage());
					logger.warn(DataAPIExceptionHandler.getExceptionDetails(e));
				}				
			}
		});

	}
	
	@Override
	public void asyncPublishMsg(final Table table, final int[] rows) throws DataAPIException {
		
		service.execute(new Runnable() {
			@Override
			public void run() {
				try {
					publishMsg(table, rows);
				} catch (DataAPIException e) {
					logger.warn("L2 Cache Cannot Publish Table Msg To Client, Row : " + Arrays.toString(rows)
							+ ", Error Msg : " + e.getMessage());
					logger.warn(DataAPIExceptionHandler.getExceptionDetails(e));

				}				
			}
		});
		
	}
	

	@Override
	public void asyncPublishMsg(final String txt) throws DataAPIException {
		
		service.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Calls EmsPublisher.publishMsg(String), which locks the same monitor as the
					// row publishing.
					publishMsg(txt);
				} catch (DataAPIException e) {
					logger.warn("L2 Cache Cannot Publish Text Msg To Client. Error Msg : " 
							+ e.getMessage());
					logger.warn(DataAPIExceptionHandler.getExceptionDetails(e));
				}				
			}
		});

	}

	public STATE getConfigState () {
		return configState;
	}

    @Override
    public boolean startPublisher() {
	    // Calls the overriding start(), so for ExclusiveEmsPublisher this goes through lock
	    // acquisition; a DataAPIException becomes false.
	    try {
	        start();
	        return true;
        } catch (DataAPIException e) {
            logger.error("Could not start L2 Publihser , Pls check : "
                    + e.getMessage());
            logger.error(DataAPIExceptionHandler.getExceptionDetails(e));
        }
	    return false;
    }

    @Override
    public boolean stopPublisher() {
        try {
            stop();
            return true;
        } catch (DataAPIException e) {
            logger.warn("Could not stop L2 Publisher , Pls check : "
                    + e.getMessage());
            logger.warn(DataAPIExceptionHandler.getExceptionDetails(e));
        }
        return false;
    }
	
	@Override
	public void start() throws DataAPIException{
		
        // A second start keeps the running thread, as it keeps the connection.
        if (isStarted.get())
        	return;
        super.start();
        
        if (logger.isInfoEnabled()){
        	logger.info("Begin to init PublishThread");
        }
		
        // The thread is created after super.start(); the tables it takes go through
        // publishMsg(Table), which sends nothing while isStarted is false.
        publishThread = new PublishThread();
        publishThread.start();
		
	}
	
	@Override
	public void stop() throws DataAPIException{
		super.stop();
		// forceStop only clears the running flag; the interrupt ends a thread blocked in take.
		if (publishThread != null) {
			publishThread.forceStop();
			publishThread.interrupt();
		}
	}
	
	@Override
	public void publishMsgToQueue(Table table) throws DataAPIException {
		
		// The check and the restart run before put, so a full queue gets a fresh drain thread
		// before the caller blocks in put.
		if (beingPublishMsgs.size() == PUBLISHQUEUE_MAX_COUNT){
			logger.warn("beingPublishMsgs reached the max count, try to restart the publishThread");
			restartPublishThread();
		}
		
		boolean queued = false;
		try{
			beingPublishMsgs.put(table);
			queued = true;
			
			// A pause of 200 ms whenever the backlog reaches the check count slows the producer
			// and lets the drain thread catch up.
			if (beingPublishMsgs.size() >= PUBLISHQUEUE_CHECK_COUNT){
				Thread.sleep(200); //wait for the publish Thread
			}
		}catch(InterruptedException e1){
			Thread.currentThread().interrupt();
			logger.warn("Interrupted while put the table into beingPublishMsgs");
			logger.warn(DataAPIExceptionHandler.getExceptionDetails(e1));
			// An interrupt during the sleep leaves the table queued and returns normally; only an
			// interrupt during put, when nothing was queued, throws.
			if (!queued)
				throw new DataAPIException("Interrupted while put the table into beingPublishMsgs", e1,
						DataAPIGenericErrors.DATAAPI_GENERIC_ERROR);
		}
		
	}
	
	/**
	 * Does nothing before the first start, while publishThread is null. The old thread only has
	 * its flag cleared, so it finishes the table in hand and exits at its next loop check, while
	 * the new thread takes from the same queue.
	 */
	private void restartPublishThread(){
		
		if (publishThread != null){
			
			publishThread.forceStop();
			
			publishThread = new PublishThread();
			
			publishThread.start();
		}
		
	}
	
	/**
	 * Drains beingPublishMsgs one table at a time until forceStop clears running. The
	 * AtomicBoolean makes a flag cleared on another thread visible to this loop.
	 */
	private class PublishThread extends Thread{

		private AtomicBoolean running = new AtomicBoolean(true);
			
		public void run(){

			while (running.get()){
				
				Table publishTable = null;
				// CSOFF: Regexp
				try {
					publishTable = beingPublishMsgs.take();
					if (publishTable != null){
						publishMsg(publishTable);
					}
				} catch (InterruptedException e1) {
					logger.warn("Interrupted while take the table our from beingPublishMsgs");
					logger.warn(DataAPIExceptionHandler.getExceptionDetails(e1));
				}catch (DataAPIException e) {
					logger.warn("DataAPIException while publish table msg " 
							+ e.getMessage());
					logger.warn(DataAPIExceptionHandler.getExceptionDetails(e));
				}
				// CSON: Regexp
			}
			
		}
		
		public void forceStop(){
			if (logger.isInfoEnabled()){
	        	logger.info("Begin to forcestop PublishThread");
	        }
			running.set(false);
		}
	}
    
}

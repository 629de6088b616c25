/*
 * Buffers outgoing messages in an unbounded in-memory queue and publishes them from one daemon
 * background thread to the subject held in the QPublisherState. Callers hand messages to
 * publishMsg(Object) or queue, which only enqueue. startPublisher must run first: it sets the
 * running flag and submits this Runnable, whose loop blocks in dequeue and forwards each message
 * to PubSubHandler.publish using the service given through setPubsubService. stopPublisher
 * interrupts that thread, clears the flag and discards anything still queued.
 */
package com.renvetro.get.common.data.updates.q;

import com.renvetro.dna.data.Table;
import com.renvetro.dna.server.Service;
import com.renvetro.get.common.data.exception.DataAPIException;
import com.renvetro.get.common.data.exception.DataAPIExceptionHandler;
import com.renvetro.get.common.data.exception.DataAPIUncheckedException;
import com.renvetro.get.common.data.exception.IllegalStates;
import com.renvetro.get.common.data.notification.IQueuedPublisher;
import com.renvetro.get.common.data.state.BaseStateAware;
import com.renvetro.get.common.service.handler.PubSubHandler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <b>QPublisher</b><br>
 * <u>Description</u>:<br>
 * queues messages and publishes them to the subject on a background thread<br>
 */
public class QPublisher extends BaseStateAware<QPublisherState> implements IQueuedPublisher<Object>, Runnable {
	
	protected final Logger logger = LoggerFactory.getLogger(QPublisher.class);
	
	/**
	 * Running flag shared by caller threads and the publisher thread. run checks it before each
	 * take and again before each publish, so clearing it stops publishing even when a message has
	 * already been dequeued.
	 */
	AtomicBoolean startPublisherFlag = new AtomicBoolean(false);
	/**
	 * Must be set before the first message is dequeued, since run passes it to every publish call.
	 */
	Service pubsubService;
	Future<?> task = null;
	/**
	 * A LinkedBlockingQueue with no capacity bound, so put never waits for space. Callers write to
	 * it and only the publisher thread reads it.
	 */
	BlockingQueue<Object> messageQueue = new LinkedBlockingQueue<Object>();
	/**
	 * Constructor
	 */
	public QPublisher (QPublisherState qPublisherState) {
		super(qPublisherState);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run () {
		// loop on the dequeue method for as long as the thread is not
		// interrupted
		while (!Thread.currentThread().isInterrupted() && startPublisherFlag.get()) {
			// Blocks until a message arrives and returns null only when interrupted; the restored
			// interrupt flag then ends the loop.
			Object message = dequeue();
			// A take can still return a message queued after stopPublisher (the wait signalled
			// before it saw the interrupt): that message is not published.
			if(null != message && startPublisherFlag.get()) {
				// Every queued message must be a Table array, because it is cast here on the
				// publisher thread.
				PubSubHandler.publish (pubsubService, getState().getSubject(), (Table[])message);
			}
		}
		logger.info("Stoping the publisher thread.Either thread interuppted or stop has been called.");
	}
	
	
	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public Object dequeue () {
		Object message;
		try {
			// take waits with no timeout, so the thread stays parked while the queue is empty
			// until a message or an interrupt arrives.
			message = messageQueue.take();

		} catch (InterruptedException e) {
			logger.error("Error occured while retrieving message from queue.", e);
			logger.error(DataAPIExceptionHandler.getExceptionDetails(e));
			// keep the interrupt so the publishing loop stops
			Thread.currentThread().interrupt();
			message = null;
		}
		return message;

	}
	
	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean queue (final Object message) {
		// Reports false instead of throwing. For example, LinkedBlockingQueue rejects a null
		// message with a NullPointerException, which is logged here and gives false.
		boolean isMsgAdded = Boolean.FALSE;
		try {
			messageQueue.put(message);
			isMsgAdded = Boolean.TRUE;
		} catch (Exception ex) {
			logger.error("Unable to add message to queue." + message, ex);
			logger.error(DataAPIExceptionHandler.getExceptionDetails(ex));
		}
		return isMsgAdded;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws DataAPIException
	 */
	@Override
	public void asyncPublishMsg (Table msg, int[] partitionCols) throws DataAPIException {
		
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws DataAPIException
	 */
	@Override
	public void asyncPublishMsg (String msg) throws DataAPIException {
		throw new DataAPIUncheckedException(new IllegalStateException("Not Implemented"),
				IllegalStates.METHOD_NOT_IMPLEMENTED);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws DataAPIException
	 */
	@Override
	public void asyncPublishMsg (Table msg) throws DataAPIException {
		throw new DataAPIUncheckedException(new IllegalStateException("Not Implemented"),
				IllegalStates.METHOD_NOT_IMPLEMENTED);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws DataAPIException
	 */
	@Override
	public void publishMsg (Object message) throws DataAPIException {
		// The boolean from queue is dropped, so a rejected message shows up only in the log.
		queue(message);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws DataAPIException
	 */
	@Override
	public void publishMsg (String message) throws DataAPIException {
		throw new DataAPIUncheckedException(new IllegalStateException("Not Implemented"),
				IllegalStates.METHOD_NOT_IMPLEMENTED);
	}


	/**
	 * {@inheritDoc}
	 * 
	 * @throws DataAPIException
	 */
	@Override
	public void publishMsg (Table message, int[] partitionNumber) throws DataAPIException {
		throw new DataAPIUncheckedException(new IllegalStateException("Not Implemented"),
				IllegalStates.METHOD_NOT_IMPLEMENTED);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws DataAPIException
	 */
	@Override
	public void publishMsg (Table message) throws DataAPIException {
		throw new DataAPIUncheckedException(new IllegalStateException("Not Implemented"),
				IllegalStates.METHOD_NOT_IMPLEMENTED);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws DataAPIException
	 */
	@Override
	public void publishMsgToQueue (Table message) throws DataAPIException {
		throw new DataAPIUncheckedException(new IllegalStateException("Not Implemented"),
				IllegalStates.METHOD_NOT_IMPLEMENTED);
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public boolean startPublisher() {
		// The flag is set before the task is submitted so that the first loop check in run sees it
		// true.
		startPublisherFlag.set(true);
		// Each call builds a new single-thread executor; its thread is made a daemon so it does
		// not keep the JVM alive.
		task = Executors.newSingleThreadExecutor(new ThreadFactory() {
	         public Thread newThread(Runnable r) {
	           Thread t = Executors.defaultThreadFactory().newThread(r) ;
	           t.setDaemon(true) ;
	           return t ;
	         }
	       }).submit(this);
		logger.info("Start publisher called - " + toString());
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean stopPublisher() {
		logger.info("Stopping message publisher - " + toString());
		// cancel(true) interrupts the publisher thread and wakes it from take.
		if(task != null)
			task.cancel(true);
		
		startPublisherFlag.set(false);
		// Messages still waiting are dropped, not published.
		messageQueue.clear();
		return true;
	}


	/**
	 * @param pubsubService
	 *            the pubsubService to set
	 */
	public void setPubsubService(Service pubsubService) {
		this.pubsubService = pubsubService;
	}

	public String toString(){
		return getState().toString();
	}


}

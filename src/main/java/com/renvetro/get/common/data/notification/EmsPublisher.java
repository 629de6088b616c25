/*
 * Publishes plain text to a JMS topic using the session and topic held by BaseEMSObject. Its
 * overrides of the createEMSObject and stopEMSObject hooks open and close the TopicPublisher. It
 * also owns the fixed thread pool, one thread per processor, that CommonEmsPublisher uses for
 * asynchronous publishing.
 */
package com.renvetro.get.common.data.notification;

import com.renvetro.get.common.data.exception.DataAPIException;
import com.renvetro.get.common.data.exception.NetworkErrors;
import com.renvetro.get.common.data.updates.ems.EmsConnectionState;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.jms.TopicPublisher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmsPublisher extends BaseEMSObject {

	protected static final Logger logger = LoggerFactory
			.getLogger(EmsPublisher.class);
	
	protected TopicPublisher publisher;
	
	protected ExecutorService service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

	public EmsPublisher() {
		super();
	}

	public EmsPublisher(EmsConnectionState connState) {
		super(connState);
	}

	// Synchronized with the table publishing of CommonEmsPublisher: one JMS session, one thread.
	public synchronized void publishMsg(String txt) throws DataAPIException {

		// Before start the text is dropped silently, and with no publisher it is dropped with a
		// warning; only JMS failures reach the caller, as JMS_ERROR.
		if (!isStarted.get())
			return;
		try {
			TextMessage msg = session.createTextMessage();
			msg.setText(txt);
			if (publisher != null) {
				publisher.publish(msg);
			} else {
				if (logger.isWarnEnabled()) {
					logger.warn("Notification publisher is null, could not publish msg ");
				}
			}
		} catch (JMSException e) {

			StringBuffer sb = new StringBuffer("JMSException: " + e.getMessage()
					+ ", errorCode = " + e.getErrorCode());
			Exception linkedException = e.getLinkedException();
			if (linkedException != null) {
				sb.append(", linkedException: " + linkedException.getMessage());
			}
			logger.warn("JMS Exception while publish Msg " + sb.toString());
			throw new DataAPIException ("JMS Exception while publish Msg " + sb.toString(), e, 
					NetworkErrors.JMS_ERROR);
		}

	}

	@Override
	protected void createEMSObject() throws JMSException {

		// Uses non-persistent delivery, so the provider may lose messages when it fails, at the
		// JMS default priority of 4. Message IDs and timestamps are turned off, which JMS treats
		// as hints that the provider may skip generating them.
		publisher = session.createPublisher(topic);
		publisher.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
		publisher.setPriority(4);
		
		publisher.setDisableMessageID(true);

		publisher.setDisableMessageTimestamp(true);
		
	}

	@Override
	protected void stopEMSObject() throws JMSException {
		// Clearing the field makes publishMsg warn instead of using a closed publisher, and makes
		// a repeated stop do nothing.
		if (publisher != null) {
			publisher.close();
			publisher = null;
		}
	}

	
}

/*
 * Subscribes to the topic on the session held by BaseEMSObject and registers itself as the message
 * listener, so JMS delivers each message to onMessage asynchronously. stopEMSObject closes the
 * subscriber and clears the field, so a repeated stop does nothing.
 */
package com.renvetro.get.common.data.notification;

import com.renvetro.get.common.data.updates.ems.EmsConnectionState;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TopicSubscriber;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmsSubscriber extends BaseEMSObject implements MessageListener {

	protected static final Logger logger = LoggerFactory.getLogger(EmsSubscriber.class);
	
	private TopicSubscriber subscriber;

	public EmsSubscriber(EmsConnectionState connState) {
		super(connState);
	}

	@Override
	protected void createEMSObject() throws JMSException {
		subscriber = session.createSubscriber(topic);
		subscriber.setMessageListener(this);
		if (logger.isInfoEnabled()) {
			logger.info(" Created subscriber for topic: " + topic);
		}
	}
	
	@Override
	protected void stopEMSObject() throws JMSException {
		if (subscriber != null) {
			subscriber.close();
			subscriber = null;
		}
	}

	@Override
	public void onMessage(Message message) {

	}

}

/*
 * Checks the lifecycle of EmsPublisher over the in-process broker. Text must reach a subscriber
 * only between start and stop, and every topic connection the publisher opens must be closed once
 * stop returns, including the one from a failed setup and the one from an earlier start.
 */
package com.renvetro.get.common.data.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.renvetro.get.common.data.notification.EmsTestSupport.Inbox;
import com.renvetro.get.common.data.updates.ems.EmsConnectionState;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TopicConnection;

import org.junit.Test;

public class EmsPublisherTest {

	@Test
	public void publishesTextOnlyWhileStarted() throws Exception {
		EmsConnectionState connState = EmsTestSupport.<EmsPublisherState>state(EmsTestSupport.DEFAULT_ATTRIBUTES).getEmsConnState();
		Inbox inbox = new Inbox(connState);
		EmsPublisher publisher = new EmsPublisher(connState);
		// Dropped, because the publisher is not started yet.
		publisher.publishMsg("before start");
		publisher.start();
		publisher.publishMsg("hello");
		assertEquals("hello", inbox.next(5000).getText());
		publisher.stop();
		publisher.publishMsg("after stop");
		// Neither the message sent before start nor the one sent after stop may arrive within 500
		// ms.
		assertNull(inbox.next(500));
		inbox.stop();
	}

	@Test
	public void closesTheConnectionOfAFailedTryAndOfASecondStart() throws Exception {
		List<TopicConnection> opened = new ArrayList<TopicConnection>();
		// The anonymous subclass records the connection that createEMSObject sees on each try; the
		// connection already exists by the time the override runs.
		EmsPublisher publisher = new EmsPublisher(EmsTestSupport.<EmsPublisherState>state(EmsTestSupport.DEFAULT_ATTRIBUTES).getEmsConnState()) {
			{
				// A short reconnect interval makes the retry after the failed first try come
				// quickly.
				jmsReconnectInitialInterval = 10;
			}

			@Override
			protected void createEMSObject() throws JMSException {
				opened.add(connection);
				if (opened.size() == 1)
					throw new JMSException("the first try fails after its connection was made");
				super.createEMSObject();
			}
		};
		publisher.start();
		publisher.start();
		publisher.stop();
		for (TopicConnection connection : opened) {
			try {
				// Creating a session on a closed connection throws
				// javax.jms.IllegalStateException, so any connection that still accepts a session
				// fails the test.
				connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
				fail("a connection was left open");
			} catch (javax.jms.IllegalStateException closed) {
			}
		}
	}
}

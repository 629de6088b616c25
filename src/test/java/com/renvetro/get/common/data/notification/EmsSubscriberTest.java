/*
 * Stops an Inbox, publishes while it is stopped, starts it again and checks that the next message
 * it receives is the one sent after the restart.
 */
package com.renvetro.get.common.data.notification;

import static org.junit.Assert.assertEquals;

import com.renvetro.get.common.data.notification.EmsTestSupport.Inbox;
import com.renvetro.get.common.data.updates.ems.EmsConnectionState;

import org.junit.Test;

public class EmsSubscriberTest {

	@Test
	public void receivesAgainAfterStopAndStart() throws Exception {
		EmsConnectionState connState = EmsTestSupport.<EmsPublisherState>state(EmsTestSupport.DEFAULT_ATTRIBUTES).getEmsConnState();
		EmsPublisher publisher = new EmsPublisher(connState);
		publisher.start();
		Inbox inbox = new Inbox(connState);
		inbox.stop();
		publisher.publishMsg("while stopped");
		inbox.start();
		publisher.publishMsg("after restart");
		assertEquals("after restart", inbox.next(5000).getText());
		inbox.stop();
		publisher.stop();
	}
}

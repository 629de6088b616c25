package com.renvetro.get.common.data.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renvetro.get.common.data.notification.EmsTestSupport.Inbox;
import com.renvetro.get.common.data.updates.ems.EmsConnectionState;

import org.junit.Test;

public class EmsPublisherTest {

	@Test
	public void publishesTextOnlyWhileStarted() throws Exception {
		EmsConnectionState connState = EmsTestSupport.<EmsPublisherState>state(EmsTestSupport.DEFAULT_ATTRIBUTES).getEmsConnState();
		Inbox inbox = new Inbox(connState);
		EmsPublisher publisher = new EmsPublisher(connState);
		publisher.publishMsg("before start");
		publisher.start();
		publisher.publishMsg("hello");
		assertEquals("hello", inbox.next(5000).getText());
		publisher.stop();
		publisher.publishMsg("after stop");
		assertNull(inbox.next(500));
		inbox.stop();
	}
}

package com.renvetro.get.common.data.notification;

import com.renvetro.get.common.data.exception.DataAPIException;
import com.renvetro.get.common.data.updates.ems.EmsConnectionState;
import com.renvetro.get.no.services.SerializePojo;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.TextMessage;

/**
 * The EMS states of the tests, read from ems-states.xml as the program reads its config, on an
 * in-process broker (vm:// provider), and a subscriber keeping what its topic receives.
 */
class EmsTestSupport {

	/**
	 * These are indices into the list in ems-states.xml, so they must follow the order of its
	 * entries.
	 */
	static final int DEFAULT_ATTRIBUTES = 0, PUBLISH_ATTRIBUTES = 1, EXCLUSIVE = 2, EXCLUSIVE_WITHOUT_USER = 3;

	@SuppressWarnings("unchecked")
	static <T> T state(int index) throws Exception {
		File xml = new File(EmsTestSupport.class.getResource("ems-states.xml").toURI());
		// The file is read again on each call. Because the cast is unchecked, a wrong index shows
		// up as a ClassCastException at the caller's assignment.
		return (T) ((List<?>) SerializePojo.deserialize(List.class, xml, false)).get(index);
	}

	static class Inbox extends EmsSubscriber {

		/**
		 * The queue is unbounded, so onMessage never blocks the thread that delivers messages.
		 */
		final BlockingQueue<TextMessage> messages = new LinkedBlockingQueue<TextMessage>();

		Inbox(EmsConnectionState connState) throws DataAPIException {
			super(connState);
			// Subscribing in the constructor means a message published right after the Inbox is
			// built is already received.
			start();
		}

		@Override
		public void onMessage(Message message) {
			// Only text messages are expected. Any other kind throws ClassCastException here.
			messages.add((TextMessage) message);
		}

		TextMessage next(long millis) throws InterruptedException {
			// Returns null on timeout, which the tests use to show that nothing more arrived.
			return messages.poll(millis, TimeUnit.MILLISECONDS);
		}
	}
}

/*
 * Drives CommonEmsPublisher over the in-process broker of EmsTestSupport, with an Inbox on the
 * same connection state collecting what arrives. The tests check which rows and which columns
 * become message properties under the configured and the default attribute sets. A row holding a
 * value that no JMS property can carry must be skipped while the other rows still go out. The
 * direct, async and queue paths must never use the topic publisher from two threads at once, and
 * stop must end the publish thread left by every start.
 */
package com.renvetro.get.common.data.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.renvetro.dna.data.BaseTable;
import com.renvetro.get.common.data.notification.EmsTestSupport.Inbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.TopicPublisher;

import org.junit.Test;

public class CommonEmsPublisherTest {

	@Test
	public void publishesOneMessagePerRowWithItsAttributes() throws Exception {
		BaseTable table = new BaseTable();
		table.addColumn("SMCP", new String[] {"S0", "S1", "S2"});
		table.addColumn("Country", new String[] {"US", "GB", "FR"});
		table.addColumn("Price", new int[] {10, 11, 12});
		CommonEmsPublisher<EmsPublisherState> configured = new CommonEmsPublisher<EmsPublisherState>(
				EmsTestSupport.<EmsPublisherState>state(EmsTestSupport.PUBLISH_ATTRIBUTES));
		CommonEmsPublisher<EmsPublisherState> defaults = new CommonEmsPublisher<EmsPublisherState>(
				EmsTestSupport.<EmsPublisherState>state(EmsTestSupport.DEFAULT_ATTRIBUTES));
		Inbox inbox = new Inbox(defaults.getConfigState().getEmsConnState());
		// Sent before start, so it must reach no one: the nine messages counted below all come
		// from calls made after start.
		configured.publishMsg(table);
		configured.start();
		defaults.start();
		configured.publishMsg(table);
		// The int array selects row indexes, so {2} publishes only the S2 row and {1} below only
		// the S1 row.
		configured.publishMsg(table, new int[] {2});
		configured.asyncPublishMsg(table, new int[] {1});
		configured.publishMsgToQueue(table);
		// The default attributes carry Country but not Price, the reverse of the configured set,
		// so this row arrives as S0/null/US; every message carries Source L2Update either way.
		defaults.publishMsg(table, new int[] {0});
		List<String> received = new ArrayList<String>();
		// Nine messages: 3 rows from publishMsg, plus row 2, plus row 1, plus 3 rows through the
		// queue, plus row 0 from the defaults publisher.
		for (int i = 0; i < 9; i++) {
			javax.jms.TextMessage m = inbox.next(5000);
			received.add(m.getObjectProperty("SMCP") + "/" + m.getObjectProperty("Price") + "/"
					+ m.getObjectProperty("Country") + "/" + m.getObjectProperty("Source"));
		}
		// Nothing more may arrive within half a second, which also shows that the publish made
		// before start sent nothing.
		assertNull(inbox.next(500));
		// Sorted because the async and queue paths deliver in no fixed order.
		Collections.sort(received);
		assertEquals("[S0/10/null/L2Update, S0/10/null/L2Update, S0/null/US/L2Update, S1/11/null/L2Update, "
				+ "S1/11/null/L2Update, S1/11/null/L2Update, S2/12/null/L2Update, S2/12/null/L2Update, S2/12/null/L2Update]",
				received.toString());
		configured.stop();
		defaults.stop();
		inbox.stop();
	}

	@Test
	public void skipsARowThatCannotBePublished() throws Exception {
		BaseTable table = new BaseTable();
		table.addColumn("SMCP", new String[] {"S0", "S1", "S2"});
		table.addColumn("Price", new Object[] {10, new java.util.Date(), 12}); // a Date is no message property type
		CommonEmsPublisher<EmsPublisherState> publisher = new CommonEmsPublisher<EmsPublisherState>(
				EmsTestSupport.<EmsPublisherState>state(EmsTestSupport.PUBLISH_ATTRIBUTES));
		Inbox inbox = new Inbox(publisher.getConfigState().getEmsConnState());
		publisher.start();
		publisher.publishMsg(table);
		// S1, whose Price is a Date, never arrives: the message after S0 is S2.
		assertEquals("S0", inbox.next(5000).getStringProperty("SMCP"));
		assertEquals("S2", inbox.next(5000).getStringProperty("SMCP"));
		publisher.stop();
		inbox.stop();
	}

	@Test
	public void publishesFromOneThreadAtATime() throws Exception {
		BaseTable table = new BaseTable();
		table.addColumn("SMCP", new String[] {"S0", "S1"});
		CommonEmsPublisher<EmsPublisherState> publisher = new CommonEmsPublisher<EmsPublisherState>(
				EmsTestSupport.<EmsPublisherState>state(EmsTestSupport.PUBLISH_ATTRIBUTES));
		Inbox inbox = new Inbox(publisher.getConfigState().getEmsConnState());
		publisher.start();
		// The publisher field is swapped for a proxy around the real one. Each call counts how
		// many threads are inside, sleeps 20 ms to widen any overlap, then delegates.
		TopicPublisher real = publisher.publisher;
		AtomicInteger inside = new AtomicInteger(), most = new AtomicInteger();
		publisher.publisher = (TopicPublisher) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {TopicPublisher.class}, (proxy, method, args) -> { // counts the threads using the session at once
					// most keeps the peak value of inside seen so far.
					most.accumulateAndGet(inside.incrementAndGet(), Math::max);
					try {
						Thread.sleep(20);
						return method.invoke(real, args);
					} finally {
						inside.decrementAndGet();
					}
				});
		// Two async table publishes, one queue publish of two rows and one async text give 2 + 2 +
		// 2 + 1 = 7 messages, all awaited below before the peak is read.
		publisher.asyncPublishMsg(table);
		publisher.asyncPublishMsg(table);
		publisher.publishMsgToQueue(table);
		publisher.asyncPublishMsg("text");
		for (int i = 0; i < 7; i++)
			inbox.next(5000);
		// A peak of one means no two publish calls overlapped.
		assertEquals(1, most.get());
		publisher.stop();
		inbox.stop();
	}

	@Test
	public void stopEndsThePublishThreadAfterASecondStart() throws Exception {
		CommonEmsPublisher<EmsPublisherState> publisher = new CommonEmsPublisher<EmsPublisherState>(
				EmsTestSupport.<EmsPublisherState>state(EmsTestSupport.DEFAULT_ATTRIBUTES));
		publisher.start();
		// The second start replaces publishThread, so the first thread must be held here; stop has
		// to end both, not only the one the field now names.
		Thread first = publisher.publishThread;
		publisher.start();
		Thread second = publisher.publishThread;
		publisher.stop();
		first.join(5000);
		second.join(5000);
		assertFalse(first.isAlive() || second.isAlive());
	}
}

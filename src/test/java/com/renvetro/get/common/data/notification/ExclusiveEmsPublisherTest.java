/*
 * Runs ExclusiveEmsPublisher instances on the exclusive states from ems-states.xml, recording each
 * state-change event as "name TYPE" in a shared queue. A second publisher must wait in STANDBY and
 * take over when the running one stops. A publisher that cannot connect to publish must give up
 * RUNNING and the lock. A state change requested while listeners are hearing of another change
 * must wait for that change to finish.
 */
package com.renvetro.get.common.data.notification;

import static org.junit.Assert.assertEquals;

import com.renvetro.get.common.data.notification.ha.MessagingExclusiveResource;
import com.renvetro.get.common.data.notification.ha.State;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ExclusiveEmsPublisherTest {

	/**
	 * Events are kept in arrival order, which is the order the tests assert.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	private ExclusiveEmsPublisher publisher(String name, int state) throws Exception {
		ExclusiveEmsPublisher publisher = new ExclusiveEmsPublisher(EmsTestSupport.<ExclusivePublisherState>state(state));
		publisher.addedListener(event -> events.add(name + " " + event.getType()));
		return publisher;
	}

	@Test(timeout = 20000)
	public void standbyTakesOverWhenTheRunningOneStops() throws Exception {
		ExclusiveEmsPublisher first = publisher("first", EmsTestSupport.EXCLUSIVE);
		ExclusiveEmsPublisher second = publisher("second", EmsTestSupport.EXCLUSIVE);
		first.start();
		second.start();
		// The second publisher stays in STANDBY because the first one already runs.
		assertEquals(State.STANDBY, second.getState().get());
		assertEquals("first RUNNING_EVENT", events.poll());
		Thread.sleep(2000); // the standby's monitor listens to the running one's heartbeats
		first.stop();
		assertEquals(State.STANDBY, first.getState().get());
		assertEquals("first STANDBY_EVENT", events.poll());
		assertEquals("second RUNNING_EVENT", events.poll(10, TimeUnit.SECONDS));
		while (!second.isStarted()) {
			Thread.sleep(50);
		}
		second.stop();
	}

	@Test(timeout = 20000)
	public void givesTheLockBackWhenItCannotConnectToPublish() throws Exception {
		ExclusiveEmsPublisher publisher = publisher("publisher", EmsTestSupport.EXCLUSIVE_WITHOUT_USER);
		publisher.start();
		// With the EXCLUSIVE_WITHOUT_USER state, RUNNING is followed at once by STANDBY before
		// start returns.
		assertEquals("[publisher RUNNING_EVENT, publisher STANDBY_EVENT]", events.toString());
		MessagingExclusiveResource lock = new MessagingExclusiveResource(publisher.getConfigState().getExclusiveResourceState());
		// A new resource on the same exclusive state takes and releases the lock, which the
		// publisher must therefore have given up.
		lock.acquireLock();
		lock.releaseResource();
		publisher.stop();
	}

	@Test(timeout = 20000)
	public void aStateChangeWaitsForTheOneInProgress() throws Exception {
		ExclusiveEmsPublisher publisher = publisher("publisher", EmsTestSupport.EXCLUSIVE);
		Thread toStandby = new Thread(() -> publisher.setState(State.STANDBY));
		// On the first event, still inside the RUNNING notification, the listener starts the
		// STANDBY change on another thread and waits up to 500 ms for it.
		publisher.addedListener(event -> { // the change to STANDBY comes while RUNNING is being told
			if (toStandby.getState() == Thread.State.NEW) {
				toStandby.start();
				try {
					toStandby.join(500);
				} catch (InterruptedException e) {
				}
			}
		});
		publisher.setState(State.RUNNING);
		toStandby.join();
		// STANDBY is the final state, and the events arrive in the order RUNNING then STANDBY, so
		// the second change did not overtake the first.
		assertEquals(State.STANDBY, publisher.getState().get());
		assertEquals("[publisher RUNNING_EVENT, publisher STANDBY_EVENT]", events.toString());
	}
}

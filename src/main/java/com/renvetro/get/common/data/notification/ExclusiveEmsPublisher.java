/*
 * Runs a CommonEmsPublisher that publishes only while it holds an exclusive lock from
 * MessagingExclusiveResource, and otherwise waits in STANDBY. start() tries the lock: on success
 * onRunning sets RUNNING and opens the connection and the publish thread, and on failure the state
 * becomes STANDBY; either way a heartbeat delegate thread is started. A heartbeat exception starts
 * a thread that calls resume() every two seconds until it succeeds. Listeners receive events only
 * when the state enters or leaves RUNNING.
 */
package com.renvetro.get.common.data.notification;

import com.renvetro.get.common.data.exception.DataAPIException;
import com.renvetro.get.common.data.exception.DataAPIExceptionHandler;
import com.renvetro.get.common.data.notification.ha.ExclusiveLockNotAcquiredException;
import com.renvetro.get.common.data.notification.ha.HearbeaterExceptionListenter;
import com.renvetro.get.common.data.notification.ha.HeartbeatMonitorDelegate;
import com.renvetro.get.common.data.notification.ha.HeartbeaterListenerException;
import com.renvetro.get.common.data.notification.ha.MessagingExclusiveResource;
import com.renvetro.get.common.data.notification.ha.MessagingHeartbeatMonitor;
import com.renvetro.get.common.data.notification.ha.State;
import com.renvetro.get.common.data.notification.ha.StateChangeEvent;
import com.renvetro.get.common.data.notification.ha.StateChangeEvent.EventType;
import com.renvetro.get.common.data.notification.ha.StateChangeListener;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExclusiveEmsPublisher extends
		CommonEmsPublisher<ExclusivePublisherState> implements
		HearbeaterExceptionListenter {

	protected static final Logger logger = LoggerFactory
			.getLogger(ExclusiveEmsPublisher.class);

	private AtomicReference<State> state;
	private MessagingExclusiveResource exclusiveResource;
	private HeartbeatMonitorDelegate haDelegate;
	private MessagingHeartbeatMonitor haMonitor;
	private CopyOnWriteArraySet<StateChangeListener<IPublisher>> listeners;

	public ExclusiveEmsPublisher(ExclusivePublisherState configState) {
		super(configState);
		haMonitor = new MessagingHeartbeatMonitor(configState
				.getHaMontiorState());
		exclusiveResource = new MessagingExclusiveResource(configState
				.getExclusiveResourceState());
		haMonitor.setHbKey(exclusiveResource.getClientId());
		state = new AtomicReference<State>(State.INITIALIZING);
	}

	// releases the lock if running, restarts the heartbeat monitor and starts again
	public void resume() throws DataAPIException{
		
		if (state.get() == State.RUNNING){
			exclusiveResource.releaseResource();
			// This is CommonEmsPublisher's stop, which closes the connection and the publish
			// thread but, unlike this class's stop(), leaves the heartbeat monitor running.
			super.stop();
			onStandby();
		}
		
		if (!haMonitor.isShuttingDown() )
			haMonitor.restart();
		
		// This class's start(), so the lock is tried again and a new heartbeat delegate thread
		// starts.
		start();
	}
	
	public AtomicReference<State> getState() {
		return state;
	}

	/**
	 * The set is created lazily; as a copy-on-write set it ignores duplicates and lets
	 * fireStateChangeEvent iterate while listeners are added or removed.
	 */
	public void addedListener(StateChangeListener<IPublisher> listener) {
		if (listeners == null) {
			listeners = new CopyOnWriteArraySet<StateChangeListener<IPublisher>>();
		}
		listeners.add(listener);
	}

	public void removeListener(StateChangeListener<IPublisher> listener) {
		if (listeners == null) {
			return;
		}
		listeners.remove(listener);
	}

	/**
	 * Runs each listener on the caller's thread while setState holds its lock, so a slow listener
	 * delays every state change.
	 */
	private void fireStateChangeEvent(EventType type) {
		if (listeners == null || listeners.size() <= 0) {
			return;
		}
		StateChangeEvent<IPublisher> changeEvent = new StateChangeEvent<IPublisher>(
				this, type, this);
		for (StateChangeListener<IPublisher> listener : listeners) {
			listener.handleEvent(changeEvent);
		}
	}

	public void setState(State state) {

		// Synchronizes on this publisher's state reference, so changes to either state wait for
		// each other.
		synchronized (this.state) {
			State currentState = this.state.get();
			// INITIALIZING or STANDBY to RUNNING fires RUNNING_EVENT, and RUNNING to STANDBY fires
			// STANDBY_EVENT; STANDBY to STANDBY or INITIALIZING to STANDBY fires nothing.
			// Listeners run before the new value is stored, so getState still shows them the old
			// state.
			if ((currentState == State.STANDBY || currentState == State.INITIALIZING)
					&& state == State.RUNNING) {
				if (logger.isInfoEnabled()) {
					logger.info("ExclusiveEmsPublisher State change to Running and fire the event to lisnter");
				}
				// call back for running event
				fireStateChangeEvent(EventType.RUNNING_EVENT);
			}
			if (currentState == State.RUNNING && state == State.STANDBY) {
				if (logger.isInfoEnabled()) {
					logger.info("ExclusiveEmsPublisher State change to Standy and fire the event to lisnter");
				}
				// call back for standby event
				fireStateChangeEvent(EventType.STANDBY_EVENT);
			}
			this.state.set(state);
		}
	}

	@Override
	public void onHeartbeaterException(HeartbeaterListenerException e) {

		// start a thread to resume the server
		new Thread() {
			public void run() {

				boolean isTry = false;

				// Interrupts during the pause are ignored, so this thread ends only when resume
				// succeeds.
				while (!isTry) {

					try {
						// restart the server
						ExclusiveEmsPublisher.this.resume();
						isTry = true;
					} catch (DataAPIException e1) {
						logger.warn("Try to restart the server , but get exception : "
								+ e1.getMessage());
						logger.warn(DataAPIExceptionHandler
								.getExceptionDetails(e1));
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e2) {
						}
					}
				}
			}
		}.start();
	}
	
	@Override
	public void start() throws DataAPIException {
		// A failed acquireLock leads to STANDBY rather than an error, and the heartbeat thread
		// starts in both outcomes.
		if (exclusiveResource != null) {
			try {
				exclusiveResource.acquireLock();
				onRunning();
			} catch (ExclusiveLockNotAcquiredException e) {
				onStandby();
			}
		}
		startHeartbeater();
	}

	@Override
	public void stop() throws DataAPIException {

		if (!haMonitor.isShuttingDown())
			haMonitor.shutdown();
		// Releases the lock so a standby instance can take over.
		exclusiveResource.releaseResource();
		super.stop();
		onStandby();
	}

	private void startHeartbeater() {
		// Each call creates a new delegate and thread. The delegate is seeded with the state after
		// the lock attempt, RUNNING or STANDBY, and as a daemon the thread does not keep the JVM
		// alive.
		haDelegate = new HeartbeatMonitorDelegate(haMonitor);
		haDelegate.setState(state.get());
		haDelegate.addHaExceptionListener(this);
		Thread hbThread = new Thread(haDelegate);
		hbThread.setDaemon(true);
		hbThread.start();
	}

	protected void onRunning() {
		try {
			// RUNNING is set, firing RUNNING_EVENT, before the connection opens. On failure the
			// lock is released, the state drops to STANDBY and the thread pauses two seconds. The
			// exception is not rethrown, so start() returns normally.
			setState(State.RUNNING);
			super.start();
		} catch (DataAPIException e) {
			logger.warn("Primary Serice cannot start, change to Standby and release resource,"
					+ e.getMessage());
			logger.warn(DataAPIExceptionHandler.getExceptionDetails(e));
			exclusiveResource.releaseResource();
			onStandby();
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
			}
		}
	}

	protected void onStandby() {
		setState(State.STANDBY);
	}
}

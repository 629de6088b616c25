package com.renvetro.get.common.data.notification.ha;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a delegate for MessagingHeartbeatMonitor to Simplify the task of
 * monitoring the heartBeat and notifying the HeartBeat Exception Listeners of a
 * HeartBeat Exception.
 */
public class HeartbeatMonitorDelegate implements Runnable {

	private MessagingHeartbeatMonitor heartbeatMonitor;
	protected static final Logger logger = LoggerFactory.getLogger(HeartbeatMonitorDelegate.class);

	/**
	 * The converted HA exception for the given provider. Also serves as a
	 * signal that an exception needs to be delivered.
	 */
	private volatile HeartbeaterListenerException haException;

	/** Currently listening notifiers */
	private ArrayList<HearbeaterExceptionListenter> haListeners = new ArrayList<HearbeaterExceptionListenter>();

	private State state;
	/**
	 * Constructor
	 * 
	 * @param heartbeatMonitor
	 */
	public HeartbeatMonitorDelegate(MessagingHeartbeatMonitor heartbeatMonitor) {
		// Only checked when assertions are enabled; with them off, a null monitor fails later in
		// heartbeat.
		assert heartbeatMonitor != null;
		this.heartbeatMonitor = heartbeatMonitor;
	}

	/**
	 * Adds the HaExceptionListener to the ExceptionListeners List. If ha
	 * Exception has happened, to switch over all the available listeners it
	 * will fire a new thread for the Listener.
	 * 
	 * @param haListener
	 *            The HearbeaterExceptionListeter to add to the List.
	 */
	public synchronized void addHaExceptionListener(HearbeaterExceptionListenter haListener) {
		haListeners.add(haListener);
		// A listener added after a failure is still told about it, on its own thread, so this call
		// does not block on the callback.
		if (haException != null) {
			new Thread(new HaListenerThread(haListener)).start();
		}
	}

	/**
	 * Removes the listener from the ExceptionListener List.
	 * 
	 * @param listener
	 *            The HearbeaterExceptionListeter to remove from the List.
	 */
	public synchronized void removeHaExceptionListener(HearbeaterExceptionListenter listener) {
		haListeners.remove(listener);
	}
	
	public void setState(State state) {
		this.state = state;
	}

	@Override
	public void run() {
		heartbeat();
	}

	/**
	 * Runs the heartbeat of the monitor for the current state and notifies the
	 * listeners if it fails.
	 */
	public void heartbeat() {
		try {
			// Blocks for as long as the monitor loops in RUNNING or STANDBY; it returns or throws
			// only on shutdown or failure.
			heartbeatMonitor.heartbeat(state);
		} catch (HeartbeaterListenerException e) {
			// notify the registered listeners
			synchronized (this) {
				// Set before any listener is called, so a listener added during notification also
				// gets the failure through its own thread.
				haException = e;
				for (int i = 0; i < haListeners.size(); i++) {
					haListeners.get(i).onHeartbeaterException(e);
				}
			}
		}
	}

	/**
	 * Private utility class to handle new Listener notification.
	 */
	private class HaListenerThread implements Runnable {

		HearbeaterExceptionListenter haListener;

		public HaListenerThread(HearbeaterExceptionListenter haListener) {
			this.haListener = haListener;
		}

		public void run() {
			// Reads the field when the thread runs, so it delivers the most recent failure.
			haListener.onHeartbeaterException(haException);
		}
	}
}

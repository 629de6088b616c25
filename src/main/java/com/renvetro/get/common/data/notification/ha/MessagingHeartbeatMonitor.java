package com.renvetro.get.common.data.notification.ha;

import com.renvetro.get.common.data.exception.DataAPIException;
import com.renvetro.get.common.data.exception.DataAPIExceptionHandler;
import com.renvetro.get.common.data.exception.HearBeaterErrors;
import com.renvetro.get.common.data.notification.EmsHeartbeaterState;
import com.renvetro.get.common.data.notification.EmsPublisher;
import com.renvetro.get.common.data.notification.EmsSubscriber;
import com.renvetro.get.common.data.updates.ems.EmsConnectionState;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagingHeartbeatMonitor {

	private String pingMsg;
	private EmsPublisher sender;
	private EmsSubscriber acceptor;
	private long sleepTime;
	
	public boolean isShuttingDown() {
		return shuttingDown;
	}

	// Subtracting (Send_sleep_Time_delta) milli seconds from the sleep time in
	// heartbeat. This will ensure that the slaves heartbeat monitors are
	// checking
	// and seeing
	// this as a missed heartbeat and not simultaneously grab the next heartbeat
	// and clear it.
	private static long SEND_SLEEP_TIME_DELTA = 200;
	/**
	 * Floor for sleepTime; a smaller configured value is raised to 1000 ms, which also keeps
	 * sleepTime minus the delta positive.
	 */
	private static long MINIMUM_SLEEP_TIME = 1000;

	private int maxMissedHeartbeats;

	private String hbKey;
	private boolean isKeySet = false;

	private static final String PING_MSG = " HB Ping Msg";
	
	protected static final Logger logger = LoggerFactory.getLogger(MessagingHeartbeatMonitor.class);
	

	private boolean shuttingDown = false;
	/** AtomicBoolean to track whether the messageListener has received a message  */
	private AtomicBoolean messageReceived = new AtomicBoolean(false);

	public MessagingHeartbeatMonitor() {
		
	}
	
	public MessagingHeartbeatMonitor(EmsHeartbeaterState state) {
		this(state.getEmsConnState(), 
			 state.getSleepTime(), 
			 state.getMaxMissedHeartbeats());
	}
	
	public MessagingHeartbeatMonitor(EmsConnectionState connState, 
									 long sleepTime, 
									 int maxMissedHeartbeats) {
		
		// Example: a configured 500 ms becomes 1000, so the primary sends every 800 ms while
		// standby checks every 1000 ms.
		this.sleepTime = (sleepTime >= MINIMUM_SLEEP_TIME ? sleepTime : MINIMUM_SLEEP_TIME);
		this.maxMissedHeartbeats = maxMissedHeartbeats;
		init(connState);
	}
	
	public String getHbKey() {
		return hbKey;
	}

	/**
	 * Sets a data key that is to be used in ping messages and pings will be 
	 * ignored if the landscape key does not match this key.
	 * 
	 * @param hbKey
	 */
	public void setHbKey(String hbKey) {
		this.hbKey = hbKey;
		// Both sides must use the same key; the acceptor compares the whole text, ignoring case.
		this.pingMsg = this.hbKey + PING_MSG;
		isKeySet = true;
	}

	/**
	 * Stops sender and acceptor, then clears the flags so heartbeat can run its loop again.
	 */
	public void restart() {
		shutdown();
		initVariable();
	}

	private boolean initVariable() {
		shuttingDown = false;
		messageReceived.set(false);
		return true;
	}

	/**
	 * Uses the sender and acceptor created for the connection state given at
	 * construction. In addition to sending pings, the sender will also send
	 * along the key established by the setHbKey method. The acceptor only
	 * accepts pings that match this key.
	 * 
	 * The sender will only start sending pings if the state is RUNNING and the
	 * acceptor will stop accepting pings. The acceptor will only accept pings if
	 * the current state is STANDBY and the sender will not send any pings.
	 */
	public void heartbeat(State state) throws HeartbeaterListenerException {
		if (logger.isInfoEnabled())
			logger.info(Thread.currentThread() + " is invoking heartbeat with a state of " + state);

		// Keeping track of how many ping messages we send or receive, so we can
		// determine if the other side is alive.
		int currentMissedHeartbeats = 0;
		switch (state) {
			
	
	
			case STANDBY:
				try {
					// Only one side publishes at a time; standby stops its sender before
					// listening.
					sender.stop();
					// Waiting one interval before listening leaves time for a primary to start
					// sending.
					Thread.sleep(sleepTime);
					if (acceptor.isStarted())
						acceptor.stop();
					acceptor.start();
				} catch (InterruptedException ie) {
					/* Ignore Interrupted Exception. Shutdown will interrupt this thread
					 * if the app is shutting down, so we don't want to escalate the exception
					 * back to the provider in this case since it's handled above.
					 */
				} catch (DataAPIException e) {
					logger.warn("Could not start heartbeater Acceptor , with msg : " + e.getMessage());
					logger.warn(DataAPIExceptionHandler.getExceptionDetails(e));
					// If the acceptor cannot start, the method returns without failing and the
					// listeners are not told.
					break;
				}
				while (!shuttingDown) {
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						if (shuttingDown) {
							break;
						}
					}
					// Clears the flag in the same step as reading it, so each received ping counts
					// for one interval only.
					if (messageReceived.compareAndSet(true, false)) {
						currentMissedHeartbeats = 0;
					} else {
						currentMissedHeartbeats++;
						logger.warn("HeartbeatMonitor : Missed Ping Message " + currentMissedHeartbeats);
					}
					// With maxMissedHeartbeats 3 and sleepTime 1000, about 3 s of silence ends
					// standby with an exception.
					if (currentMissedHeartbeats >= maxMissedHeartbeats) {
						logger.warn("No Heartbeat Received In " + maxMissedHeartbeats + " attempts.");
						throw new HeartbeaterListenerException("No Heartbeat Received In " + maxMissedHeartbeats
								+ " attempts.", HearBeaterErrors.HEARTBEAT_NOT_RECEIVED_ON_TIME);
					}
				}
				break;
			case RUNNING:
				try {
					// The primary stops listening, so it does not count its own pings.
					acceptor.stop();
					sender.start();
				} catch (DataAPIException e) {
					logger.warn("Primary will not ping because sender was not able to start : " + e.getMessage());
					//Just throw the exception if the startup fails. That way, we won't attempt to send the initial ping when
					//the provider is down.
					throw new HeartbeaterListenerException("Could not start heartbeater sender , Throw hb exception",
							HearBeaterErrors.HEARTBEAT_START_ERROR);
				}
				while (!shuttingDown) {
					try {
						sender.publishMsg(pingMsg);
						// One sent ping resets the count, so only failures in a row reach the
						// limit.
						currentMissedHeartbeats = 0;
						if(logger.isDebugEnabled())
						{
							logger.debug("Heartbeat Ping message sent");
						}
						// sleep - SEND_SLEEP_TIME_DELTA milli seconds
						Thread.sleep(sleepTime - SEND_SLEEP_TIME_DELTA);
					} catch (DataAPIException e) {
						logger.warn("Messaging Exception while pinging secondary from primary");
						logger.warn(DataAPIExceptionHandler.getExceptionDetails(e));
						currentMissedHeartbeats++;
					} catch (InterruptedException e) {
						logger.warn("Interrupted Exception from Thread.sleep in primary, between heartbeats");
						logger.warn(DataAPIExceptionHandler.getExceptionDetails(e));
					}
					if (currentMissedHeartbeats >= maxMissedHeartbeats) {
						logger.warn("No Heartbeat Send In " + maxMissedHeartbeats + " attempts.");
						throw new HeartbeaterListenerException("No Heartbeat Send In " + maxMissedHeartbeats
								+ " attempts.", HearBeaterErrors.HEARTBEAT_NOT_SEND_IN_TIME);
					}
				}
				break;
			// These states return at once without pinging or listening.
			case INITIALIZING:
				break;
			case SHUTDOWN:
				break;
			case SHUTTINGDOWN:
				break;
		}
	}

	/**
	 * @return the duration in milliseconds between heartbeats.
	 */
	public long getHeartbeatInterval() {
		return sleepTime;
	}

	/**
	 * @return the maximum number of missed heartbeats before the backup assumes
	 *         the primary has died.
	 */
	public int getMaxMissedHeartbeats() {
		return maxMissedHeartbeats;
	}

	/**
	 * Shuts down the monitor. More specifically, the sender and receiver are
	 * stopped and the state variable is finalized.
	 */
	public void shutdown() {
		// Set before stopping sender and acceptor, so loops in heartbeat end after their current
		// sleep.
		shuttingDown = true;
		try {
			sender.stop();
		} catch (DataAPIException e) {
			logger.warn("An exception was encountered while trying to shutdown the SocketHeartbeatMonitors Initiator : " + e.getMessage());
			logger.warn(DataAPIExceptionHandler.getExceptionDetails(e));
		}
		try {
			acceptor.stop();
		} catch (DataAPIException e) {
			logger.warn("An exception was encountered while trying to shutdown the SocketHeartbeatMonitors Acceptor : " + e.getMessage());
			logger.warn(DataAPIExceptionHandler.getExceptionDetails(e));
		}
	}

	private void init(EmsConnectionState connState) {
		sender = new EmsPublisher(connState);
		acceptor = new EmsSubscriber(connState) {
			public void onMessage(Message message) {
				if (!(message instanceof TextMessage))
					return;
				String text = "";
				try {
					text = ((TextMessage) message).getText();
					// With no key set, any text message counts as a ping.
					if (!isKeySet || (text.equalsIgnoreCase(pingMsg))) {
						messageReceived.set(true);
						if(logger.isDebugEnabled())
						{
							logger.debug("Heartbeat received");
						}
					}
				}catch (JMSException e) {
					StringBuffer sb = new StringBuffer("JMSException: " + e.getMessage() + ", errorCode = " + e.getErrorCode());
					Exception linkedException = e.getLinkedException();
					if (linkedException != null)
						sb.append(", linkedException: " + linkedException.getMessage());
					logger.warn("JMS Exception while receiving heartbeat " + sb.toString());
					logger.warn(DataAPIExceptionHandler.getExceptionDetails(e));
				}
			}
		};

	}
}

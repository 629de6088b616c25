package com.renvetro.get.common.data.notification.ha;

/**
 * Node roles in failover; only RUNNING and STANDBY make heartbeat loop.
 */
public enum State
{
	/**  State is not fixed yet. */
	INITIALIZING,
	
	/**  Running state. */
	RUNNING,
			
	/**  Ready to takeover. */
	STANDBY,
	
	/**  Shutting down state. */
	SHUTTINGDOWN,
	
	/**  Shutdown state. */
	SHUTDOWN
}

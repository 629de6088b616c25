/*
 * Settings for the heartbeat monitor, a sleep time and a limit on missed heartbeats, kept on top
 * of BaseEMSState's connection state. ExclusiveEmsPublisher hands one of these to
 * MessagingHeartbeatMonitor. The no-arg constructor leaves both values at zero until the setters
 * are called.
 */
package com.renvetro.get.common.data.notification;

import com.renvetro.get.common.data.updates.ems.EmsConnectionState;

public class EmsHeartbeaterState extends BaseEMSState {

	private long sleepTime;
	private int maxMissedHeartbeats;
	
	public EmsHeartbeaterState(){
		
	}
	
	public EmsHeartbeaterState(EmsConnectionState connState, long sleepTime,
			int maxMissedHeartbeats) {
		super(connState);
		this.sleepTime = sleepTime;
		this.maxMissedHeartbeats = maxMissedHeartbeats;
	}

	public long getSleepTime() {
		return sleepTime;
	}

	public void setSleepTime(long sleepTime) {
		this.sleepTime = sleepTime;
	}

	public int getMaxMissedHeartbeats() {
		return maxMissedHeartbeats;
	}

	public void setMaxMissedHeartbeats(int maxMissedHeartbeats) {
		this.maxMissedHeartbeats = maxMissedHeartbeats;
	}

}

/*
 * Configuration for ExclusiveEmsPublisher. It adds the heartbeat monitor settings and the
 * exclusive resource settings, which that class's constructor passes to MessagingHeartbeatMonitor
 * and MessagingExclusiveResource, and it reports isExclusive as true. The no-arg constructor
 * leaves both null until the setters are called.
 */
package com.renvetro.get.common.data.notification;

import com.renvetro.get.common.data.updates.ems.EmsConnectionState;

public class ExclusivePublisherState extends EmsPublisherState {

	private EmsHeartbeaterState haMontiorState;
	private EMSExclusiveState exclusiveResourceState;
	
	public ExclusivePublisherState(){}
	
	public ExclusivePublisherState(EmsConnectionState state,
			EmsHeartbeaterState haMontiorState,
			EMSExclusiveState exclusiveResourceState) {
		super(state);
		this.haMontiorState = haMontiorState;
		this.exclusiveResourceState = exclusiveResourceState;
	}

	public EmsHeartbeaterState getHaMontiorState() {
		return haMontiorState;
	}

	public void setHaMontiorState(EmsHeartbeaterState haMontiorState) {
		this.haMontiorState = haMontiorState;
	}

	public EMSExclusiveState getExclusiveResourceState() {
		return exclusiveResourceState;
	}

	public void setExclusiveResourceState(
			EMSExclusiveState exclusiveResourceState) {
		this.exclusiveResourceState = exclusiveResourceState;
	}

	@Override
	public boolean isExclusive() {
		return true;
	}
}

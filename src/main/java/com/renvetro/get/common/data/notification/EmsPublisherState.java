/*
 * Publisher configuration: BaseEMSState's connection state plus an optional comma-separated
 * attribute list that CommonEmsPublisher parses into message header attributes. isExclusive is
 * false here and true in ExclusivePublisherState.
 */
package com.renvetro.get.common.data.notification;

import com.renvetro.get.common.data.updates.ems.EmsConnectionState;

import org.nakedobjects.applib.annotation.Optional;

public class EmsPublisherState extends BaseEMSState {

	@Optional
	public String getPublishAttributes() {
		return publishAttributes;
	}
	@Optional	
	public void setPublishAttributes(String publishAttributes) {
		this.publishAttributes = publishAttributes;
	}

	private String publishAttributes;
	
	public EmsPublisherState(){
		
	}
	
	public EmsPublisherState(EmsConnectionState state) {
		super(state);
	}

	public boolean isExclusive() {
		return false;
	}

}

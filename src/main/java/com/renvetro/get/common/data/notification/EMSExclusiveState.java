package com.renvetro.get.common.data.notification;

/**
 * Settings of the exclusive lock: the EMS connection and the client id that only one
 * connection at a time may hold.
 */
public class EMSExclusiveState extends BaseEMSState {

	/**
	 * Only one connection at a time may hold this id.
	 */
	private String clientId;

	public String getClientId() {
		return clientId;
	}
}

/*
 * Heartbeat error codes numbered 401 to 404. Each constant stores its number and returns it from
 * getNumber.
 */
package com.renvetro.get.common.data.exception;

/**
 * 
 * 400 series of error codes pertain to hear beater
 *
 */
public enum HearBeaterErrors implements ErrorCode {
	HEARTBEATER_GENERIC_ERROR(401)
	,HEARTBEAT_NOT_RECEIVED_ON_TIME(402)
	,HEARTBEAT_NOT_SEND_IN_TIME(403)
	,HEARTBEAT_START_ERROR(404)
	
	;


	private final int number;

	HearBeaterErrors(int number) {
		this.number = number;
	}

	@Override
	public int getNumber() {
		return number;
	}

}

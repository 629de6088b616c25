/*
 * Checked exception for heartbeat failures; MessagingHeartbeatMonitor throws it with a specific
 * HearBeaterErrors code when pings are missed or the sender cannot start.
 */
package com.renvetro.get.common.data.notification.ha;

import com.renvetro.get.common.data.exception.DataAPICheckedException;
import com.renvetro.get.common.data.exception.ErrorCode;
import com.renvetro.get.common.data.exception.HearBeaterErrors;

public final class HeartbeaterListenerException extends DataAPICheckedException {

	private static final long serialVersionUID = 1L;

	/**
	 * Wraps any other exception under the generic heartbeater error code.
	 */
	public HeartbeaterListenerException(Exception e) {
		super(e, HearBeaterErrors.HEARTBEATER_GENERIC_ERROR);
	}

	public HeartbeaterListenerException(String message, ErrorCode errorCode) {
		super(message, errorCode);
	}
}

/*
 * Callback that HeartbeatMonitorDelegate invokes when a heartbeat run fails.
 */
package com.renvetro.get.common.data.notification.ha;

public interface HearbeaterExceptionListenter {
	
	public void onHeartbeaterException(HeartbeaterListenerException exception);
}

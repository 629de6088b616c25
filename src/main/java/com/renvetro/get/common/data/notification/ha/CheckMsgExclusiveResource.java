/*
 * Sleeps for the resource's check interval, then reads its shared connectionValid flag and calls
 * acquireLock whenever the flag is false, repeating forever so a lost lock keeps being retried.
 */
package com.renvetro.get.common.data.notification.ha;

/** This runnable is used by background task to ensure the lock is always hold.
 */
class CheckMsgExclusiveResource implements Runnable{
	MessagingExclusiveResource MsgExResource;
	
	public CheckMsgExclusiveResource(MessagingExclusiveResource msgExResource) {
		this.MsgExResource = msgExResource;
		// Field initializers run before this body, so the resource's interval replaces the 15000
		// default.
		checkInterval = msgExResource.getCheckInterval();
	}
	
	private int checkInterval = 15000;
	
	public void run() {
		while (true) {
			try {
				Thread.sleep(checkInterval);
				if (!isValidConnection()) {
					MsgExResource.acquireLock();
				}
			} catch (Exception e) {
				if (MessagingExclusiveResource.logger.isInfoEnabled())
					MessagingExclusiveResource.logger.info("Try to get");
			}
		}
	}

	private boolean isValidConnection() {
		return MsgExResource.connectionValid.get();
	}
}

/*
 * Unchecked exception that tags each failure to take the exclusive messaging lock with the
 * EXCLUSIVE_LOCK_NOT_ACQUIRED error code, optionally wrapping the cause.
 */
package com.renvetro.get.common.data.notification.ha;

import com.renvetro.get.common.data.exception.DataAPIUncheckedException;
import com.renvetro.get.common.data.exception.LockingErrors;

/**
 * Unchecked exception thrown when the exclusive lock could not be acquired.
 */
public class ExclusiveLockNotAcquiredException extends DataAPIUncheckedException {

 	private static final long serialVersionUID = 1L;

   public ExclusiveLockNotAcquiredException(Throwable e) {
         // Reuses the cause's own message, as acquireLock does when wrapping a JMSException.
         super(e.getMessage(), e, LockingErrors.EXCLUSIVE_LOCK_NOT_ACQUIRED);
    }

   public ExclusiveLockNotAcquiredException(String cause) {
        super(LockingErrors.EXCLUSIVE_LOCK_NOT_ACQUIRED);                
   }
   
   public ExclusiveLockNotAcquiredException(String cause, Throwable th) {
        // Keeps the given text as the message, separate from the wrapped cause.
        super(cause, th, LockingErrors.EXCLUSIVE_LOCK_NOT_ACQUIRED);                
   }
}

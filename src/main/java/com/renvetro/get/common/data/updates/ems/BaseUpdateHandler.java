package com.renvetro.get.common.data.updates.ems;

import com.renvetro.get.common.data.ICustom;
import com.renvetro.get.common.data.IDataListener;
import com.renvetro.get.common.data.IDisposable;
import com.renvetro.get.common.data.cache.CacheState;
import com.renvetro.get.common.data.cache.ICache;
import com.renvetro.get.common.data.constants.DataAPIConstants;
import com.renvetro.get.common.data.dm.DataManagerState;
import com.renvetro.get.common.data.evt.DataListenerSupport;
import com.renvetro.get.common.data.exception.DataAPIException;
import com.renvetro.get.common.data.exception.DataAPIExceptionHandler;
import com.renvetro.get.common.data.exception.NetworkErrors;
import com.renvetro.get.common.data.notification.CommonEmsPublisher;
import com.renvetro.get.common.data.notification.IPublisher;
import com.renvetro.get.common.data.notification.ha.StateChangeListener;
import com.renvetro.get.common.data.parser.IParser;
import com.renvetro.get.common.data.state.IState;
import com.renvetro.get.common.data.updates.IUpdateHandler;
import com.renvetro.get.common.data.updates.UpdateHandlerState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BaseUpdateHandler implements the basic EMS publish-subscribe behaviour and allows subclasses to
 * customise it based on their needs.
 *
 *
 */
public abstract class BaseUpdateHandler implements IUpdateHandler,
        ExceptionListener, MessageListener,
        IDisposable,
        DataAPIConstants,
        StateChangeListener<IPublisher> {

    /**
     * Store state configuration. The state for the cache is stored separately
     * from the state of this class, and can be retrieved from the
     * {@link UpdateHandlerState}.
     */
    protected UpdateHandlerState state;

    /**
     * cacheList, state and dmState are reused by onException, which passes them back into
     * processUpdate to reconnect, so subclasses must keep them set from the first processUpdate
     * call.
     */
    protected List<ICache<? extends CacheState>> cacheList;

    protected DataManagerState dmState;

    protected Map<String, ICache<? extends CacheState>> cachesSoFar = new HashMap<String, ICache<? extends CacheState>>(5);

    /**
     * The parser itself
     */
    protected IParser eps = null;

    /** The EMS Session to which we subscribe to messages */
    protected TopicSession session = null;

    /** 
     * the EMS connection that we subscribe to
     * Once created, this member is never set to null,
     * and it's to be used in dispose() method. 
     */
    protected TopicConnection connection = null;

    /** The EMS topic we subscribe to */
    protected String topicName = null;

    /**
     * following parameters are used to reconnect to the EMS server in case the connection goes down
     * for any reason. all the time intervals are in milliseconds.
     */
    protected int jmsReconnectInitialInterval = Integer.parseInt((System.getProperty("com.renvetro.get.dataapi.jmsReconnectInitialInterval", "2000")));
    /**
     * System property values are parsed with Integer.parseInt, so a non-numeric value makes
     * construction throw NumberFormatException.
     */
    protected int jmsReconnectMaxInterval = Integer.parseInt((System.getProperty("com.renvetro.get.dataapi.jmsReconnectMaxInterval", "300000")));
    protected int jmsReconnectMaxCount = Integer.parseInt((System.getProperty("com.renvetro.get.dataapi.jmsReconnectMaxCount", "3")));
    String cacheOnly = System.getProperty("com.renvetro.get.dataapi.cacheOnlyUpdate", "true");

    /** The subscriber we use */
    protected TopicSubscriber sub = null;

    /**
     * A copy-on-write set lets publishers be added or removed while another thread iterates over
     * them, without locking.
     */
    protected CopyOnWriteArraySet<IPublisher> publishers;
    
    private final DataListenerSupport dls = new DataListenerSupport();
    
    protected static final Logger logger = LoggerFactory
            .getLogger(BaseUpdateHandler.class);

    public BaseUpdateHandler() {
    	this.publishers = new CopyOnWriteArraySet<IPublisher>();
    }

    /**
     * Method to stop subscription to Ems queue.
     * @throws DataAPIException
     */
    public void stopSubscriber() throws DataAPIException {
        // Both locals are fixed here, so the durable unsubscribe branch below never runs in this
        // method.
        String durableSubscriberName = null;
        boolean unsubscribeOnClose = false;
        logger.debug("Stopping subscription to topic: {}", topicName); //$NON-NLS-1$

        // The subscriber is closed first, then the session, and the connection last, in the
        // finally block, so it is closed even when closing the subscriber or session fails.
        try {
            // Close the subscriber
            if (sub != null) {
                sub.close();
            }

            // Close session
            if (session != null) {
                // If the subscriber is durable, we need to unsubscribe it as
                // well
                if (unsubscribeOnClose && (durableSubscriberName != null)) {
                    session.unsubscribe(durableSubscriberName);
                    logger.info("Unsubscribed durable subscriber|{}", durableSubscriberName); //$NON-NLS-1$
                }

                session.close();
            }
        } catch (JMSException e) {
            // Just log this exception.
            StringBuffer sb = new StringBuffer("JMSException: " + e.getMessage() + ", errorCode = " + e.getErrorCode()); //$NON-NLS-1$ //$NON-NLS-2$
            Exception linkedException = e.getLinkedException();

            if (linkedException != null) {
                sb.append(", linkedException: " + linkedException.getMessage()); //$NON-NLS-1$
            }

            logger.warn(sb.toString());
            logger.warn(
                    DataAPIExceptionHandler.getExceptionDetails(e));
        } finally {
            if (connection != null) {
                try {
                    logger.info("Closing JMS connection for topic|{}", topicName); //$NON-NLS-1$
                    connection.close();
                } catch (JMSException e) {
                    logger.warn("Could not close JMS connection|{}", e.getMessage()); //$NON-NLS-1$

                    throw new DataAPIException("Could not close JMS connection|" + e.getMessage(), e, NetworkErrors.JMS_ERROR); //$NON-NLS-1$
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see javax.jms.ExceptionListener#onException(javax.jms.JMSException)
     */
    public void onException(JMSException e) {
        StringBuilder sb = new StringBuilder(
                "Got JMSException in onException: " + e.getMessage() + ", errorCode = " + e.getErrorCode()); //$NON-NLS-1$ //$NON-NLS-2$
        Exception linkedException = e.getLinkedException();
        if (linkedException != null) {
            sb.append(", linkedException: " + linkedException.getMessage()); //$NON-NLS-1$
        }
        logger.warn(sb.toString());
        
        // Check the error code to see if it is fault tolerant switch, then we will ignore the message.
        if((e.getErrorCode() != null) && e.getErrorCode().startsWith("FT-SWITCH")) { //$NON-NLS-1$
            logger.warn("Fault tolerant switch event. Ignoring this Exception. " + e.getErrorCode());
            return;
        }

        logger.info("Trying to re-connect to JMS server in onException"); //$NON-NLS-1$

        // The old subscription is torn down first so the retry below does not leave the previous
        // connection open; a failure here is logged and reconnection goes ahead anyway.
        try {
            // Clean up first
            logger.info("Stopping subscriber in onException..."); //$NON-NLS-1$
            stopSubscriber();
        } catch (DataAPIException rdae) {
            logger.warn("Exception when trying to stop subscriber in onException: {}", rdae.getMessage()); //$NON-NLS-1$
            logger.warn(
                    DataAPIExceptionHandler.getExceptionDetails(rdae));
        }

        logger.info("Kicking in reconnection in onException..."); //$NON-NLS-1$
        // The loop retries until processUpdate succeeds; jmsReconnectMaxCount is not checked, so
        // there is no upper bound on attempts.
        int globalCount = 1;
        boolean connected = false;
        int reconnectInterval = 0;
        // Keep trying to re-connect forever.
        while (!connected) {
            try {
                // Call recreate connection
                processUpdate(state, cacheList, dmState);
                connected = true;
                logger.info("Reconnect successful in onException..."); //$NON-NLS-1$
            } catch (DataAPIException rdae) {
                logger.warn("Failed to re-create JMS connection in onException: " + rdae.getMessage() + ". Attemt ## " + globalCount++); //$NON-NLS-1$ //$NON-NLS-2$
                logger.warn(DataAPIExceptionHandler.getExceptionDetails(rdae));
                connected = false;
            }

            // Back off between attempts, growing up to the configured maximum
            reconnectInterval = getReconnectInterval(reconnectInterval);
            try {
                Thread.sleep(reconnectInterval);
            } catch (InterruptedException ie) {
            }
        }
    }

    /**
     * @param updateHandlerState
     * @param cacheList
     * @param dmState
     * @throws DataAPIException
     */
    @Override
    public abstract void processUpdate(IState updateHandlerState,
            List<ICache<? extends CacheState>> cacheList,
            DataManagerState dmState)
            throws DataAPIException;

    /**
     * @param message
     */
    public abstract void onMessage(Message message);

    /*
     * (non-Javadoc)
     * @see com.renvetro.get.common.data.IDisposable#dispose()
     */
    @Override
    public void dispose() {
        try {
            // Errors are only logged, so dispose never throws.
            stopSubscriber();
        } catch (DataAPIException e) {
            logger.warn("Could not stop JMS Subscription for JMS connection|" + e.getMessage()); //$NON-NLS-1$

        }
    }

    /**
     * Gets the reconnectInterval.
     *
     * @param currentInterval
     *            the current interval
     * @return the reconnectInterval
     */
    protected int getReconnectInterval(int currentInterval) {
        int newInterval;
        if (0 == currentInterval) {
            newInterval = jmsReconnectInitialInterval;
        } else {
            newInterval = currentInterval * 2;
            if (newInterval > jmsReconnectMaxInterval) {
                newInterval = jmsReconnectMaxInterval;
            }
        }

        return newInterval;
    }

    public void removePublisher(IPublisher publisher) {
    	if (logger.isInfoEnabled()) {
    		// The cast assumes every publisher passed in is a CommonEmsPublisher; any other type
    		// throws ClassCastException here, before removal, but only when info logging is
    		// enabled.
    		logger.info("Update Handler removed try to remove Publisher from publisher list : " + ((CommonEmsPublisher)publisher).getConfigState().getName());		   //$NON-NLS-1$
    	}
		this.publishers.remove(publisher);		
	}

	public void addPublisher(IPublisher publisher) {
    	if (logger.isInfoEnabled()) {
    		logger.info("Update Handler added one more Publisher into publish list : " + publisher.toString()); //$NON-NLS-1$
    	}
		this.publishers.add(publisher);
	}

    public final <T> void addDataListener(Class<T> expectedType, IDataListener<T> listener) {
        // The listener is registered only when expectedType is ICustom or one of its supertypes;
        // any other type is ignored without an error.
        if (expectedType.isAssignableFrom(ICustom.class)) {
            dls.addDataListener(listener);
        }
    }

    public final void removeDataListener(IDataListener<? extends Object> listener) {
        dls.removeDataListener(listener);
    }
    
    public DataListenerSupport getDataListenerSupport() {
    	return this.dls;
    }	
	
	
}

/*
 * Manages one TIBCO EMS topic connection and session on behalf of subclasses. start reads
 * credentials from the connection state and looks up the factory and topic through JNDI, retrying
 * with a growing pause. Subclasses create their own objects in createEMSObject before the
 * connection starts, and release them in stopEMSObject before the session closes. The isStarted
 * flag guards both start and stop, so repeated calls do nothing. When the connection reports an
 * error, onException runs stop and then start.
 */
package com.renvetro.get.common.data.notification;

import com.renvetro.get.common.data.constants.DataAPIConstants;
import com.renvetro.get.common.data.exception.DataAPIException;
import com.renvetro.get.common.data.exception.DataAPIExceptionHandler;
import com.renvetro.get.common.data.updates.ems.EmsConnectionState;
import com.renvetro.get.common.util.SmartCryption;
import com.tibco.tibjms.TibjmsTopicConnectionFactory;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.nakedobjects.metamodel.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for TIBCO EMS topic objects. Manages the connection and
 * session to the configured topic.
 * 
 * 
 */
public abstract class BaseEMSObject implements DataAPIConstants, ExceptionListener {

  protected static final Logger logger = LoggerFactory.getLogger(BaseEMSObject.class);

  /**
   * When null, start logs a warning and returns without connecting.
   */
  protected EmsConnectionState  connState;

  protected TopicConnection     connection;

  protected TopicSession    session;

  protected Topic               topic;

  /**
   * Set true only after a full successful start; stop clears it with compareAndSet before tearing
   * down.
   */
  protected AtomicBoolean       isStarted     = new AtomicBoolean(false);

  public boolean isStarted() {
    return this.isStarted.get();
  }
  
  /**
   * JMS reconnection parameters.
   */
  // The initial interval.
  protected int     jmsReconnectInitialInterval   = Integer.parseInt(System.getProperty("com.renvetro.get.dataapi.jmsReconnectInitialInterval", "2000"));
  // The maximum interval.
  protected int     jmsReconnectMaxInterval       = Integer.parseInt(System.getProperty("com.renvetro.get.dataapi.jmsReconnectMaxInterval", "300000"));
  // The maximum number of tries to reconnect. When reach this max times, we *MUST* give up.
  protected int     jmsReconnectMaxCount          = Integer.parseInt(System.getProperty("com.renvetro.get.dataapi.jmsReconnectMaxCount", "60"));
    
  /**
   * Leaves connState null, so start does nothing unless a subclass assigns it.
   */
  public BaseEMSObject() {
  }

  public BaseEMSObject(EmsConnectionState connState) {
    this.connState = connState;
  }

  /**
   * Stops the current connection and creates a new one.
   * 
   */
  public void restart() throws DataAPIException {
    // stop must run first, because start returns at once while isStarted is still true.
    stop();
    start();
  }

  protected String getEMSPassword() {
    // The stored password is used as is when the state marks it plain; otherwise it is passed
    // through SmartCryption.decryptText.
    return connState.isPlainPwd() ? connState.getPwd() : SmartCryption.decryptText(connState.getPwd());
  }

  /**
   * Creates a TIBCO EMS Connection on a pre-defined/configured topic,
   * retrying up to the configured maximum number of times. Does nothing when already started.
   * 
   */
  public void start() throws DataAPIException {
    String userName;
    String password;
    String providerUrl;
    String topicName;

    if (isStarted.get())
      return;

    if (connState == null) {
      logger.warn("No Connection State Defined, return ! ");
      return;
    }

    userName = connState.getUser();
    password = getEMSPassword();
    providerUrl = connState.getProvider();
    topicName = connState.getTopic();

    // Missing settings fail at once with no retries.
    if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(password) || StringUtils.isEmpty(topicName) || StringUtils.isEmpty(providerUrl))
      throw new DataAPIException("Tibco EMS property userName or password or topicName or providerUrl is empty");

    if (logger.isInfoEnabled()) {
      logger.info("Start one Tibco EMS connection, provider url :  " + providerUrl + " , topic : " + topicName);
    }

    // The same JNDI environment is used on every try, for both the factory lookup and the topic
    // lookup.
    Hashtable<String, String> jndiConfig = new Hashtable<String, String>();
    jndiConfig.put(Context.INITIAL_CONTEXT_FACTORY, "com.tibco.tibjms.naming.TibjmsInitialContextFactory");
    jndiConfig.put(Context.PROVIDER_URL, providerUrl);
    jndiConfig.put(Context.SECURITY_PRINCIPAL, userName);
    jndiConfig.put(Context.SECURITY_CREDENTIALS, password);
    
    for (int count = 1; count <= jmsReconnectMaxCount; count++) {
      // The pause grows linearly and is capped. With the defaults of 2000 and 300000 ms, try 1
      // waits 2000 ms, try 2 waits 4000 ms and try 60 waits 120000 ms, so the cap is not reached
      // within 60 tries. The worst case sleeps 2000 × 1830 ms, about 61 minutes, including a pause
      // after the last try.
      int retryInterval = (jmsReconnectInitialInterval * count > jmsReconnectMaxInterval) ? jmsReconnectMaxInterval : jmsReconnectInitialInterval
          * count;
      Context jndiContext = null;
      try {
        jndiContext = new InitialContext(jndiConfig);
        TopicConnectionFactory factory = null;
        String emsFactory = this.connState.getConnectionFactory();
        // Without a configured factory name, connect directly to the provider url
        if (StringUtils.isEmpty(emsFactory)) {
          factory = new TibjmsTopicConnectionFactory(providerUrl);
        } else {
          // The factory name must be bound in the EMS JNDI naming and resolve to a
          // TopicConnectionFactory.
          factory = (TopicConnectionFactory) jndiContext.lookup(emsFactory);
        }
        this.connection = factory.createTopicConnection(userName, password);
        connection.setExceptionListener(this);
        topic = (Topic) jndiContext.lookup(topicName);
        this.session = this.connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        // The subclass creates its objects on the new session before connection.start, so they
        // exist before delivery begins.
        createEMSObject();
        connection.start();
        // Set only after every step succeeds, so the finally block can tell a failed try from a
        // successful one.
        isStarted.set(true);
        break;
      } catch (NamingException ne) {
        logger.warn("Creating JMS connection - Try #" + count + " failed. NamingException: " + ne.getMessage());
        logger.warn(DataAPIExceptionHandler.getExceptionDetails(ne));
        try {
          // Only NamingException and JMSException lead to a retry; any other exception leaves the
          // loop after the finally block runs.
          Thread.sleep(retryInterval);
        } catch (InterruptedException ie) {
        }
      } catch (JMSException e) {
        StringBuffer sb = new StringBuffer("JMSException: " + e.getMessage() + ", errorCode = " + e.getErrorCode());
        Exception linkedException = e.getLinkedException();
        if (linkedException != null) {
          sb.append(", linkedException: " + linkedException.getMessage());
        }
        logger.warn("Creating JMS connection - Try #" + count + " failed. JMSException: " + sb.toString());
        logger.warn(DataAPIExceptionHandler.getExceptionDetails(e));
        try {
          Thread.sleep(retryInterval);
        } catch (InterruptedException ie) {
        }
      } finally {
        // A failed try closes the connection it made, as stop skips an object not started; the
        // naming context is needed only for the lookups of this try.
        if (!isStarted.get() && connection != null) {
          try {
            connection.close();
          } catch (JMSException ce) {
          }
          connection = null;
        }
        try {
          if (jndiContext != null)
            jndiContext.close();
        } catch (NamingException ce) {
        }
      }
    }
    // Reached after the loop ends, either through the break on success or after the last failed
    // try.
    if (!this.isStarted.get()) { // check if we successfully created the JMS connection
      throw new DataAPIException("Failed to create JMS connection after trying the specified max times: "+jmsReconnectMaxCount);
    }
  }

  /**
   * Called by start with session and topic already set, before the connection starts.
   */
  protected abstract void createEMSObject() throws JMSException;
  
  /**
   * Called by stop before the session and connection are closed.
   */
  protected abstract void stopEMSObject() throws JMSException;

  /**
   * Removes subscription and closes the subscribers connection to TIBCO EMS.
   * 
   */
  public void stop() throws DataAPIException {
    
    // Only the caller that moves the flag from true to false goes on, so a second stop, or a stop
    // on an object never started, returns without closing anything.
    if(!this.isStarted.compareAndSet(true, false)) {
      this.isStarted.set(false);
      return;
    }
    
    if (logger.isInfoEnabled()) {
      logger.info("Stopping subscription to topic: {}", this.connState.getTopic());
    }
    try {
      // Subclass objects close first, then the session; the connection closes in the finally block
      // even when either of these throws.
      stopEMSObject();
      if (this.session != null) {
        this.session.close();
        this.session = null;
      }
    } catch (JMSException e) {
      StringBuffer sb = new StringBuffer("JMSException: " + e.getMessage() + ", errorCode = " + e.getErrorCode());
      Exception linkedException = e.getLinkedException();
      if (linkedException != null) {
        sb.append(", linkedException: " + linkedException.getMessage());
      }
      logger.warn(sb.toString());
      logger.warn(DataAPIExceptionHandler.getExceptionDetails(e));
   } finally {
      if (this.connection != null) {
        try {
            logger.info("Closing JMS connection for topic|{}", connState.getTopic());
            this.connection.stop();
            this.connection.close();
            this.connection = null;
        } catch (JMSException e) {
          logger.warn("Could not close JMS connection|{}", e.getMessage());
          // Only a failure to close the connection is rethrown; the connection field then stays
          // set.
          throw new DataAPIException("Could not close JMS connection|" + e.getMessage());
        }
      }
    }
  }
  
  /**
   * Implements the ExceptionListener interface.
   * This method is called whenever the connection to JMS provider is broken.
   * In that case, we will stop and then restart the publisher to recreate the connection.
   * 
   */
  public void onException(JMSException jmsexception) {
    // Runs on the thread that reports the exception and may block there for the whole retry
    // schedule inside start.
    StringBuffer sb = new StringBuffer("Got JMSException in onException for publisher: " + jmsexception.getMessage() + ", errorCode = " +
        jmsexception.getErrorCode());
    Exception linkedException = jmsexception.getLinkedException();
    if (linkedException != null) {
      sb.append(", linkedException: " + linkedException.getMessage());
    }
    logger.error(sb.toString());
    logger.error(DataAPIExceptionHandler.getExceptionDetails(jmsexception));
    try {
      if (logger.isInfoEnabled()) {
        logger.info("Stopping publisher ...");
      }
      // stop clears isStarted, which lets the following start build a new connection instead of
      // returning early.
      stop(); // This call will close the connection first.
    } catch (DataAPIException rdae) {
      logger.error("Exception when trying to stop publisher in onException: " + rdae.getMessage());
      logger.error(DataAPIExceptionHandler.getExceptionDetails(rdae));
    }
    if (logger.isInfoEnabled()) {
      logger.info("Starting publisher in onException...");
    }
    try {
      // If every try fails, the error is logged and the object stays stopped with isStarted false.
      start(); // This call will create a new connection.
    } catch (DataAPIException rdae) {
      logger.error("Failed to re-create JMS connection in onException for publisher: " + rdae.getMessage());
      logger.error(DataAPIExceptionHandler.getExceptionDetails(rdae));
    }
  }

}

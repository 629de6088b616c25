/*
 * Holds an exclusive lock by keeping one broker connection open under a fixed JMS client ID:
 * acquireLock opens and starts the connection, and the broker's refusal of a second connection
 * with the same ID means another node holds the lock. The class listens for exceptions on that
 * connection, and a termination message clears connectionValid, which CheckMsgExclusiveResource
 * polls in order to call acquireLock again. releaseResource closes the connection and so frees the
 * client ID. URL, login, password and client ID must be set, through setters or a constructor,
 * before acquireLock is called.
 */
package com.renvetro.get.common.data.notification.ha;

import com.renvetro.get.common.data.notification.EMSExclusiveState;
import com.renvetro.get.common.data.notification.IPublisher;
import com.renvetro.get.common.data.updates.ems.EmsConnectionState;
import com.renvetro.get.common.util.SmartCryption;
import com.tibco.tibjms.TibjmsConnectionFactory;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to acquire lock. Once the lock is granted, this application
 * is promoted as Primary. Otherwise, it's a secondary node.
 * 
 */
public class MessagingExclusiveResource implements ExceptionListener{

	protected static final Logger logger = LoggerFactory.getLogger(MessagingExclusiveResource.class);
	private Connection connection;
	private String url;
	private String login;
	private String password;
	private String clientId;
		
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	public MessagingExclusiveResource() {
		
	}

	public MessagingExclusiveResource(
			String url, 
			String login, 
			String password, 
			String clientId) {
		this.url = url;
		this.login = login;
		this.password = password;
		this.clientId = clientId;
	}	
	
	/**
	 * Takes the URL and user from the connection state; the stored password goes through
	 * SmartCryption.decryptText unless isPlainPwd reports it as plain text.
	 */
	public MessagingExclusiveResource(EmsConnectionState connState, 
									  String clientId) {
		this(connState.getProvider(), 
			 connState.getUser(), 
			 connState.isPlainPwd() ? connState.getPwd() : SmartCryption.decryptText(connState.getPwd()),
			 clientId);
	}	
	
	public MessagingExclusiveResource(EMSExclusiveState state) {
		this(state.getEmsConnState(), 
			 state.getClientId());
	}	
	
	/**
	 * Does nothing.
	 * 
	 * @param publisher
	 *            Server configuration.
	 */
	public void registerServerConfig(IPublisher publisher) {
	}

	/**
	 * @return always null.
	 */
	public Iterator<IPublisher> iterateReferencingServers() {
		return null;
	}

	/**
	 * Acquires the EMS lock by trying to create a connection with the client id.
	 * 
	 * @throws ExclusiveLockNotAcquiredException
	 *             Lock is either already acquired by same server but using
	 *             different client id or held by another supervisor.
	 */
	public void acquireLock() throws ExclusiveLockNotAcquiredException {
		// A new factory is built on every attempt, so a changed url takes effect on the next
		// acquireLock.
		ConnectionFactory factory = new TibjmsConnectionFactory(this.url);
		
		try {
			connection = factory.createConnection(this.login, this.password);
			// JMS requires the client ID to be set before any other use of the connection; this is
			// the step that fails with a JMSException when the ID is already in use, which makes
			// the lock exclusive.
			connection.setClientID(this.clientId);
			// Registers this object so that loss of the connection on the broker side reaches
			// onException.
			connection.setExceptionListener(this);
			connection.start();
			// Set only after start succeeds, so the checker keeps retrying until a complete
			// acquisition.
			connectionValid.set(true);
			if (logger.isInfoEnabled())
				logger.info("Messaging Lock acquired using clientId " + clientId);
		} catch (JMSException e) {
			// Closes the partly built connection so it does not keep holding broker resources; a
			// failure to close is ignored so that the lock failure is the one reported.
			try {
				if (connection != null) {
					connection.close();
					connection = null;
				}
			} catch (JMSException e1) {
				//suppressed
			}
			throw new ExclusiveLockNotAcquiredException(e);
		}	
	}

	/**
	 * Releases the EMS lock by closing the connection.
	 */
	public void releaseResource() {
		try {
			if (connection != null) {
				connection.close();
				// Nulling makes a second release call do nothing.
				connection = null;
			}
		} catch (JMSException e) {
			
		}
	}
	
	/**
	 * Milliseconds; CheckMsgExclusiveResource reads it once in its constructor, so changes after
	 * that do not reach a checker that already exists.
	 */
	private int checkInterval = 15000;

	public int getCheckInterval() {
		return checkInterval;
	}

	public void setCheckInterval(int checkInterval) {
		this.checkInterval = checkInterval;
	}


	private static final String exceptionString = "Connection has been terminated";

	@Override
	public void onException(JMSException e) {
		logger.error("Got JMSException.", e);
		// Only this exact termination text invalidates the lock; other JMS errors are logged and
		// leave connectionValid unchanged.
		if (exceptionString.equals(e.getMessage())) {
			if (logger.isInfoEnabled())
				logger.info("Invalidated the connection to try and reacquire the lock");
			connectionValid.set(false);
		}
	}
	
	/**
	 * Written by the connection's exception callback and read by the checker thread, hence atomic;
	 * false until the first successful acquireLock.
	 */
	AtomicBoolean connectionValid = new AtomicBoolean(false);
}

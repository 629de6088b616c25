package com.renvetro.get.common.data.discovery;

import com.renvetro.dna.client.Service;
import com.renvetro.dna.comm.Message;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.util.DnaProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoveryClient extends com.renvetro.dna.discovery.DiscoveryClient {
	/** Used for all system logging. */
	private static final Logger logger = LoggerFactory.getLogger(DiscoveryClient.class);

	public DiscoveryClient(String transportId) {
		super(transportId);
	}

	/**
	 * Resolves a service from a heartbeat message and sets how it reconnects: with no instance it
	 * first retries the same instance, then accepts any; with a named instance it only ever
	 * reconnects to that instance.
	 */
	public Service getService(Message hbMessage) throws Exception {

		Service service = serviceFactory.getService(hbMessage, "", "", false);
		if (null != service) {
			String instance = service.getInstance();
			if (instance == null || instance.length() == 0) {
				service.setReconnectStrategy(Service.ReconnectStrategy.SameInstanceThenAnyInstance);
			} else {
				service.setReconnectStrategy(Service.ReconnectStrategy.SameInstanceAlways);
			}
		}

		return service;

	}

	/**
	 * Clears the inherited service cache on every lookup, so each call resolves the service anew.
	 */
	@Override
	public Service getService(String name, String instance, boolean deferredServiceProxy) throws Exception {
		serviceCache.clear();
		return super.getService(name, instance, deferredServiceProxy);
	}

	/**
	 * Gets the list of all instances of a specific service.
	 *
	 * @param name the name of the service to discover.
	 * @return the list of discovered services.
	 */
	public Message discoverServiceList(String name) {
		// Falls back to the default transport lazily and keeps it in the field for later calls.
		if (null == transport) {
			transport = TransportFactory.getInstance().getDefaultTransport();
		}
		if (null == transport) {
			throw new RuntimeException("No transport is avaialable for Discovery!");
		}
		Message message = transport.newMessage();
		message.add("Service", name);

		message.add("Host", hostname);
		message.add("User", System.getProperty("user.name"));

		String env = transport.getProperty("ENV", null);

		// Discover the service on the "gl" topic
		String glTopic = getTopicName(env, "gl");
		Message response = transport.sendRequest(glTopic, message, DnaProperties.DISCOVERY_TIMEOUT_VALUE);

		// If no service found, report a discovery failure
		if (null == response || response.getNumMessages() == 0) {
			// An empty response is normalized to null, so callers need only check for null.
			response = null;
			logger.warn("Could not get service list : " + name);
		} else {

			if (logger.isInfoEnabled()) {
				for (int i = 0; i < response.getNumMessages(); i++) {
					logger.info("Discovered service " + response.getMessage(i));
				}
			}
		}
		return response;
	}

}

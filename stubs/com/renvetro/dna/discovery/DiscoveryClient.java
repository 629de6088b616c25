/*
 * Stand-in for the DNA middleware's discovery client (written from its callers): asks the
 * in-process bus of its transport who serves a name, and builds connected client services from
 * the answers, with the credentials registered for that name.
 */
package com.renvetro.dna.discovery;

import com.renvetro.dna.client.Service;
import com.renvetro.dna.comm.Message;
import com.renvetro.dna.comm.Transport;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.util.DnaProperties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoveryClient {

	private static final Logger logger = LoggerFactory.getLogger(DiscoveryClient.class);

	private final AuthenticationManager authenticationManager = new AuthenticationManager();
	protected ServiceFactory serviceFactory = new ServiceFactory();
	protected Map<String, Service> serviceCache = new ConcurrentHashMap<String, Service>();
	protected Transport transport;
	protected String hostname = "localhost";

	public DiscoveryClient() {
		this(null);
	}

	public DiscoveryClient(String transportId) {
		transport = TransportFactory.getInstance().getTransport(transportId);
	}

	public String getTopicName(String env, String suffix) {
		return Transport.topicName(env, suffix);
	}

	public AuthenticationManager getAuthenticationManager() {
		return authenticationManager;
	}

	public Service getService(String name) {
		return getService(name, null);
	}

	/** @return a connected service of that name (and instance, unless it is empty), or null */
	public Service getService(String name, String instance) {
		try {
			return getService(name, instance, false);
		} catch (Exception e) {
			logger.warn("Can't get service " + name, e);
			return null;
		}
	}

	public Service getService(String name, String instance, boolean deferredServiceProxy) throws Exception {
		String key = name + "/" + StringUtils.defaultString(instance);
		Service service = serviceCache.get(key);
		if (service != null && service.isConnected()) {
			return service;
		}
		Transport t = transport != null ? transport : TransportFactory.getInstance().getDefaultTransport();
		if (t == null) {
			return null;
		}
		Message request = t.newMessage();
		request.add("Service", name);
		request.add("Host", hostname);
		Message answers = t.sendRequest(getTopicName(t.getProperty("ENV", null), "gl"), request, DnaProperties.DISCOVERY_TIMEOUT_VALUE);
		for (int i = 0; i < answers.getNumMessages(); i++) {
			Message answer = answers.getMessage(i);
			if (StringUtils.isEmpty(instance) || instance.equals(answer.get("Instance"))) {
				service = serviceFactory.getService(answer, "", "", deferredServiceProxy);
				service.connect();
				if (service.isConnected()) {
					serviceCache.put(key, service);
					return service;
				}
			}
		}
		return null;
	}

	/** Credentials per service name, used by the services this client builds. */
	public static class AuthenticationManager {

		private final Map<String, String[]> credentials = new ConcurrentHashMap<String, String[]>();

		public void registerCredentials(String service, String user, String password) {
			credentials.put(service, new String[] { user, password });
		}
	}

	/** Builds an unconnected client service from one discovery answer. */
	public class ServiceFactory {

		/**
		 * @param user the user to connect with; empty for the one registered for the service
		 * @param password its password
		 */
		public Service getService(Message answer, String user, String password, boolean deferredServiceProxy) {
			if (answer == null) {
				return null;
			}
			String[] registered = authenticationManager.credentials.get(answer.get("Service"));
			if (StringUtils.isEmpty(user) && registered != null) {
				user = registered[0];
				password = registered[1];
			}
			return new Service(answer, user, password);
		}
	}
}

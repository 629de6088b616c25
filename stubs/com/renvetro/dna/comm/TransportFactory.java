/*
 * Stand-in for the DNA middleware's transport factory (written from its callers): keeps the
 * transports made from the transport file's properties by id; the first made is the default.
 */
package com.renvetro.dna.comm;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class TransportFactory {

	private static final TransportFactory INSTANCE = new TransportFactory();

	private final Map<String, Transport> transports = new ConcurrentHashMap<String, Transport>();
	private volatile Transport defaultTransport;

	public static TransportFactory getInstance() {
		return INSTANCE;
	}

	public synchronized Transport getTransport(Properties properties) {
		String id = properties.getProperty("id");
		Transport transport = transports.get(id);
		if (transport == null) {
			transport = new Transport(properties);
			transports.put(id, transport);
			if (defaultTransport == null) {
				defaultTransport = transport;
			}
		}
		return transport;
	}

	/** @return the transport of that id, or null */
	public Transport getTransport(String id) {
		return id == null ? null : transports.get(id);
	}

	public Transport getDefaultTransport() {
		return defaultTransport;
	}
}

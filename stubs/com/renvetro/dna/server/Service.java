/*
 * Stand-in for the DNA middleware's server service (written from its callers): started, it is
 * on the in-process bus of each of its transports and answers a discovery request for its name
 * (Type JAVA); client services of this JVM call its registered function handlers.
 */
package com.renvetro.dna.server;

import com.renvetro.dna.comm.Message;
import com.renvetro.dna.comm.Transport;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.server.func.BaseFunctionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;

public class Service {

	private static final Map<String, Service> RUNNING = new ConcurrentHashMap<String, Service>();

	private final String name;
	private final String instance;
	private final String[] transportIds;
	private final Map<String, BaseFunctionHandler> functions = new ConcurrentHashMap<String, BaseFunctionHandler>();
	private final Map<String, Object> context = Collections.synchronizedMap(new HashMap<String, Object>());
	private final ReadWriteLock lock = new ReentrantReadWriteLock();
	private final Function<Message, Message> responder = this::answer;

	/**
	 * @param port and the two arguments after it are not used in-process
	 */
	public Service(String name, String instance, int port, boolean secure, String description, String[] transportIds) {
		this.name = name;
		this.instance = instance;
		this.transportIds = transportIds;
	}

	/** @return the running service of that name and instance, or null */
	public static Service find(String name, String instance) {
		return RUNNING.get(name + "/" + instance);
	}

	public void registerFunction(BaseFunctionHandler handler) {
		functions.put(handler.getName(), handler);
	}

	public Map<String, Object> getContext() {
		return context;
	}

	public ReadWriteLock getLock() {
		return lock;
	}

	public void start() {
		RUNNING.put(name + "/" + instance, this);
		for (Transport t : getTransports()) {
			t.respond(Transport.topicName(t.getProperty("ENV", null), "gl"), responder);
		}
	}

	public void stop() {
		RUNNING.remove(name + "/" + instance, this);
		for (Transport t : getTransports()) {
			t.stopResponding(Transport.topicName(t.getProperty("ENV", null), "gl"), responder);
		}
	}

	public void setActive(boolean active) {
		if (active) {
			start();
		} else {
			stop();
		}
	}

	/** The transports of its ids (the default one for an unknown id). */
	public List<Transport> getTransports() {
		List<Transport> transports = new ArrayList<Transport>();
		for (String id : transportIds) {
			Transport t = TransportFactory.getInstance().getTransport(id);
			t = t != null ? t : TransportFactory.getInstance().getDefaultTransport();
			if (t != null && !transports.contains(t)) {
				transports.add(t);
			}
		}
		return transports;
	}

	/**
	 * Runs the handler registered under the function's name; without one, tables[] answers the
	 * names of the tables in its context, and any other function throws.
	 */
	public Object call(String function, Object[] args) {
		BaseFunctionHandler handler = functions.get(function);
		if (handler == null && "tables[]".equals(function)) {
			List<String> tables = new ArrayList<String>();
			synchronized (context) {
				context.forEach((name, value) -> {
					if (value instanceof Table) {
						tables.add(name);
					}
				});
			}
			return tables.toArray(new String[0]);
		}
		if (handler == null) {
			throw new IllegalArgumentException("Unknown function " + function + " of service " + name);
		}
		return handler.function(this, function, args, true);
	}

	private Message answer(Message request) {
		if (!name.equals(request.get("Service"))) {
			return null;
		}
		Message answer = new Message();
		answer.add("Service", name);
		answer.add("Instance", instance);
		answer.add("Host", "localhost");
		answer.add("Type", "JAVA");
		return answer;
	}
}

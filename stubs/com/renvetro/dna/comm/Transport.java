/*
 * Stand-in for the DNA middleware's transport (written from its callers). The real one is a
 * service bus between machines; here every transport of a JVM shares one in-process bus, and
 * its topics are named per ENV. The className, provider and credentials of the transport file
 * are kept as properties only.
 */
package com.renvetro.dna.comm;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

public class Transport {

	private static final Map<String, List<Function<Message, Message>>> RESPONDERS = new ConcurrentHashMap<String, List<Function<Message, Message>>>();
	private static final Map<String, List<Consumer<Object>>> SUBSCRIBERS = new ConcurrentHashMap<String, List<Consumer<Object>>>();

	private final Properties properties;

	Transport(Properties properties) {
		this.properties = properties;
	}

	public static String topicName(String env, String suffix) {
		return env + "." + suffix;
	}

	public Message newMessage() {
		return new Message();
	}

	public String getProperty(String key, String def) {
		return properties.getProperty(key, def);
	}

	/**
	 * Asks every responder of the topic; their answers come back as the sub-messages of one
	 * message, none when nobody answers. A database service declared by the system property
	 * dna.jdbc.&lt;service name&gt; answers a request for its name.
	 */
	public Message sendRequest(String topic, Message request, long timeout) {
		Message response = new Message();
		for (Function<Message, Message> responder : RESPONDERS.getOrDefault(topic, List.of())) {
			Message answer = responder.apply(request);
			if (answer != null) {
				response.addMessage(answer);
			}
		}
		Object service = request.get("Service");
		if (service != null && System.getProperty("dna.jdbc." + service) != null) {
			Message answer = new Message();
			answer.add("Service", (String) service);
			answer.add("Instance", "jdbc");
			answer.add("Host", "localhost");
			answer.add("Type", "SQL");
			response.addMessage(answer);
		}
		return response;
	}

	public void respond(String topic, Function<Message, Message> responder) {
		RESPONDERS.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<Function<Message, Message>>()).add(responder);
	}

	public void stopResponding(String topic, Function<Message, Message> responder) {
		RESPONDERS.getOrDefault(topic, List.of()).remove(responder);
	}

	/** Delivers the data to the subscribers of the subject, in this transport's ENV. */
	public void publish(String subject, Object data) {
		for (Consumer<Object> subscriber : SUBSCRIBERS.getOrDefault(topicName(getProperty("ENV", null), subject), List.of())) {
			subscriber.accept(data);
		}
	}

	public void subscribe(String subject, Consumer<Object> subscriber) {
		SUBSCRIBERS.computeIfAbsent(topicName(getProperty("ENV", null), subject), t -> new CopyOnWriteArrayList<Consumer<Object>>()).add(subscriber);
	}

	@Override
	public String toString() {
		return "Transport[" + getProperty("id", null) + ", ENV=" + getProperty("ENV", null) + "]";
	}
}

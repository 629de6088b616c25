/*
 * Stand-in for the DNA middleware's message (written from its callers): named fields, and the
 * sub-messages a request gathers, one per answer.
 */
package com.renvetro.dna.comm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Message {

	private final Map<String, Object> fields = new LinkedHashMap<String, Object>();
	private final List<Message> messages = new ArrayList<Message>();

	public void add(String key, String value) {
		fields.put(key, value);
	}

	public Object get(String key) {
		return fields.get(key);
	}

	void addMessage(Message message) {
		messages.add(message);
	}

	public int getNumMessages() {
		return messages.size();
	}

	public Message getMessage(int i) {
		return messages.get(i);
	}

	@Override
	public String toString() {
		return messages.isEmpty() ? fields.toString() : fields + " " + messages;
	}
}

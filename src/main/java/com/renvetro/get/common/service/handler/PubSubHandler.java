package com.renvetro.get.common.service.handler;

import com.renvetro.dna.data.Table;
import com.renvetro.dna.server.Service;
import com.renvetro.dna.server.func.PubSub;

public class PubSubHandler {
	public static String		PUBLISH_Function		= ".dna.publish";
	/**
	 * Function publishes result of lookup execution to a topic for external interested systems <br>This operation acts as a federate
	 * @param service
	 * @param topic
	 * @param result output of a lookup execution
	 */
	public static void publish (Service service,String topic, Table[] result) {
		// Calls PubSub.dna_publish directly with the same service, topic and result.
		PubSub.dna_publish(service, topic, result);
	}
	
	public static void registerHandlersWithService (Service service) {
	}

}

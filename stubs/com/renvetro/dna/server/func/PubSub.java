/*
 * Stand-in for the DNA middleware's pub/sub (written from its callers): delivers tables to the
 * subscribers of a topic on the bus of the service's transports.
 */
package com.renvetro.dna.server.func;

import com.renvetro.dna.comm.Transport;
import com.renvetro.dna.data.Table;
import com.renvetro.dna.server.Service;

public class PubSub {

	public static void dna_publish(Service service, String topic, Table[] result) {
		for (Transport t : service.getTransports()) {
			t.publish(topic, result);
		}
	}
}

// Stand-in for the TIBCO EMS server, handing on to ActiveMQ: a non-persistent broker without JMX on
// tcp://localhost:<port>, running until killed. Usage: EmsServerStandIn <port>
package com.tibco.tibjms;

import org.apache.activemq.broker.BrokerService;

public class EmsServerStandIn {

	public static void main(String[] args) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://localhost:" + Integer.parseInt(args[0]));
		broker.start();
		broker.waitUntilStopped();
	}
}

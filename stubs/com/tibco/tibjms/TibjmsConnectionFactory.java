// Stand-in for the TIBCO EMS client, handing on to ActiveMQ: a connection factory for a provider URL.
package com.tibco.tibjms;

import org.apache.activemq.ActiveMQConnectionFactory;

public class TibjmsConnectionFactory extends ActiveMQConnectionFactory {

	public TibjmsConnectionFactory(String url) {
		super(url);
	}
}

// Stand-in for the TIBCO EMS client, handing on to ActiveMQ: a topic connection factory for a provider URL.
package com.tibco.tibjms;

import org.apache.activemq.ActiveMQConnectionFactory;

public class TibjmsTopicConnectionFactory extends ActiveMQConnectionFactory {

	public TibjmsTopicConnectionFactory(String url) {
		super(url);
	}
}

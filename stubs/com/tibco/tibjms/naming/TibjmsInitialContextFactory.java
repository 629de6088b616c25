// Stand-in for the TIBCO EMS client, handing on to ActiveMQ: JNDI names are resolved without a
// naming server. A name ending in "ConnectionFactory" gives a topic connection factory for the
// environment's PROVIDER_URL; any other name gives the topic of that name.
package com.tibco.tibjms.naming;

import com.tibco.tibjms.TibjmsTopicConnectionFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.apache.activemq.command.ActiveMQTopic;
import org.apache.activemq.jndi.ReadOnlyContext;

public class TibjmsInitialContextFactory implements InitialContextFactory {

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) {
		String url = (String) environment.get(Context.PROVIDER_URL);
		return new ReadOnlyContext(environment) {
			@Override
			public Object lookup(String name) {
				// Unknown names become topics here; TIBCO's client throws NameNotFoundException.
				return name.endsWith("ConnectionFactory") ? new TibjmsTopicConnectionFactory(url) : new ActiveMQTopic(name);
			}
		};
	}
}

/*
 * Reads a whole file into one string and publishes it as a single text message to a JMS topic
 * found through JNDI. connectToServer must run first: it builds the naming context, looks up the
 * factory and topic, and opens the connection, session, publisher and one reusable message.
 * sendMsgToTopic then publishes once and closes publisher, session and connection, so each
 * connection carries one message. Credentials, factory name, provider URL and topic name come from
 * system properties with defaults.
 */
package com.renvetro.get.client.test.nopojo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestTibcoPublisher_UAT {

	private static final Logger LOGGER   = LoggerFactory.getLogger( TestTibcoPublisher_UAT.class );
	
	private TopicConnection connection = null;
	private TopicSession session = null;
	/**
	 * Static, so it is shared by all instances and replaced by each connectToServer.
	 */
	private static TopicPublisher publisher = null;
	private Topic topic = null;
	private String topicName = null;
	private TextMessage textMessage = null;
	private String userName = System.getProperty("userName","SMDBUser");
	private String password = System.getProperty("password","PASSWORD_PLACEHOLDER");
	private String topicConnectionFactory = System.getProperty("topicConnectionFactory", "FTTopicConnectionFactory");
	private String providerUrl  = System.getProperty("providerUrl","tibjmsnaming://ems-uat.example:7031");
	private InitialContext context = null;

	public void connectToServer() throws Exception
	{
		initializeContext();
		try
		{
			TopicConnectionFactory factory = (TopicConnectionFactory) context.lookup(topicConnectionFactory);
			connection = factory.createTopicConnection(userName,password);
			// Non-transacted session with AUTO_ACKNOWLEDGE, so no commit is needed after a
			// publish.
			session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			// The topic name is read at connect time, so setting the property later has no effect
			// on this connection.
			topicName=System.getProperty("topicName","citi.smc.qsmc.product.xml");
			topic = (Topic)context.lookup(topicName);
			publisher = session.createPublisher(topic);
			textMessage = session.createTextMessage();
			connection.start();
		}
		catch (Exception e)
		{
			// Closing the connection also closes its session.
			if (connection != null)
				connection.close();
			// Rethrows the original failure once the partly built connection is closed.
			throw e;
		}
		finally
		{
			context.close();
		}
	}

	/**
	 * Replaces the context field, using the TIBCO EMS naming factory with simple authentication
	 * from the user name and password fields.
	 */
	public void initializeContext() throws Exception
	{
		Properties props= new Properties();
		props.put(Context.INITIAL_CONTEXT_FACTORY, "com.tibco.tibjms.naming.TibjmsInitialContextFactory");
		props.put(Context.PROVIDER_URL, providerUrl);
		props.put(Context.SECURITY_PRINCIPAL, userName);
		props.put(Context.SECURITY_CREDENTIALS, password);
		props.put(Context.SECURITY_AUTHENTICATION, "Simple");
		context = new InitialContext(props);
	}

	/**
	 * Needs a successful connectToServer first, since the fields it uses are null before; publish
	 * errors are logged, not thrown, so the caller cannot tell whether the message went out.
	 */
	public void sendMsgToTopic(String str)
	{
		try
		{
			textMessage.setText(str);
			publisher.publish(textMessage);
		}
		catch(Exception e)
		{
			LOGGER.error("Error in publishing the message."+str,e);
		}
		finally
		{
			// Each close has its own try, so a failure closing one resource still lets the later
			// ones close.
			try
			{
				publisher.close();
			}
			catch (JMSException e)
			{
				LOGGER.error("Unable to close publisher.",e);
			}
			try
			{
				session.close();
			}
			catch (JMSException e)
			{
				LOGGER.error("Unable to close session.",e);
			}
			try
			{
				connection.close();
			}
			catch (JMSException e)
			{
				LOGGER.error("Unable to close connection.",e);
			}
		}

	}


	public static void main(String[] args) throws Exception
	{
		TestTibcoPublisher_UAT publisher = new TestTibcoPublisher_UAT();
		publisher.connectToServer();
		// Lines are appended without separators, so a file with lines "<a>" and "</a>" is sent as
		// "<a></a>".
		StringBuilder sb = new StringBuilder();
		String str = "";
		String fileName = "I:\\SMC Work\\SMC API config\\RT XMLS\\SMC RealTime_SEC_SECURITY.xml";
		try
		{
			// The reader is closed when reading ends, also on a read error.
			BufferedReader bf =  new BufferedReader(new FileReader(new File(fileName)));
			try (bf)
			{
				while((str=bf.readLine())!= null)
				{
					sb.append(str);
				}
			}
			catch (IOException  e)
			{
				LOGGER.error("Error in reading file["+fileName+"].",e);
			}
		}
		catch (FileNotFoundException e)
		{
			// A missing file is logged, and the empty builder is still published below.
			LOGGER.error("File not found.",e);
		}
		String smcXml = sb.toString();
		publisher.sendMsgToTopic(smcXml);

	}
}

/*
 * Loads the UpdatesTest config through CompositeCacheTest.create; the config's handler,
 * ProductFeed, subscribes to the EMS topic of its state, and its startup class, Warmup, records
 * the state it was given. A message from a test EmsPublisher is split into a one-row product
 * table, upserted into the cache that belongs to the handler's cache state, and handed to each of
 * the handler's publishers, which put it on the DNA_NA subject. The tests watch both ends, through
 * a data listener on one side and a transport subscription on the other. An exception reported to
 * the handler must not stop the flow, nothing may reach either end after dispose, and a handler
 * made again by refreshCache must still publish.
 */
package com.renvetro.get.common.data.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.data.BaseTable;
import com.renvetro.dna.data.Table;
import com.renvetro.get.client.example.DataManagerExample;
import com.renvetro.get.client.example.ExampleProduct;
import com.renvetro.get.common.data.cache.table.CompositeCacheTest;
import com.renvetro.get.common.data.IDataListener;
import com.renvetro.get.common.data.IDataManager;
import com.renvetro.get.common.data.cache.CacheState;
import com.renvetro.get.common.data.cache.ICache;
import com.renvetro.get.common.data.dm.DataManagerState;
import com.renvetro.get.common.data.exception.DataAPIException;
import com.renvetro.get.common.data.notification.ha.StateChangeEvent;
import com.renvetro.get.common.data.startup.BaseStartup;
import com.renvetro.get.common.data.startup.StartupState;
import com.renvetro.get.common.data.state.IState;
import com.renvetro.get.common.data.updates.UpdateHandlerState;
import com.renvetro.get.common.data.updates.ems.BaseEMSUpdateHandlerState;
import com.renvetro.get.common.data.updates.ems.BaseUpdateHandler;
import com.renvetro.get.common.data.updates.ems.EmsConnectionState;
import com.renvetro.get.common.service.handler.ClientThroughL2Test;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.junit.Test;

/**
 * The update handler and startup class named in an L2 config (UpdatesTest): the handler applies
 * the EMS messages to its cache, which tells the data listeners, and hands them to the config's Q
 * publisher, which publishes them on its subject; all until the DataManager is disposed.
 */
public class L2UpdateHandlerTest {

	/** The caller's handler: a message "SMCP,Description,MarketSectorDescription,Market" is a product. */
	public static class ProductFeed extends BaseUpdateHandler {
		/**
		 * Holds the most recently constructed instance so the test can reach the handler the
		 * config created; volatile so the test thread sees the assignment whichever thread
		 * constructs it.
		 */
		static volatile ProductFeed last;

		public ProductFeed() {
			last = this;
		}

		@Override
		public void processUpdate(IState s, List<ICache<? extends CacheState>> caches, DataManagerState dm) throws DataAPIException {
			// The base fields are set before subscribing, because onMessage reads cacheList and
			// state.
			state = (UpdateHandlerState) s;
			cacheList = caches;
			dmState = dm;
			EmsConnectionState ems = ((BaseEMSUpdateHandlerState) s).getEmsConnState();
			Hashtable<String, String> env = new Hashtable<String, String>();
			// JNDI uses the TIBCO EMS initial context factory, with the provider URL taken from
			// the handler's EMS connection state.
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.tibco.tibjms.naming.TibjmsInitialContextFactory");
			env.put(Context.PROVIDER_URL, ems.getProvider());
			try {
				Context jndi = new InitialContext(env);
				connection = ((TopicConnectionFactory) jndi.lookup(ems.getConnectionFactory())).createTopicConnection();
				// Registering this instance as exception listener routes connection failures, such
				// as the one simulated in the test, to the base handler's onException.
				connection.setExceptionListener(this);
				session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
				sub = session.createSubscriber((Topic) jndi.lookup(topicName = ems.getTopic()));
				sub.setMessageListener(this);
				// The connection is started last, so messages begin to flow only after the
				// listener is in place.
				connection.start();
			} catch (NamingException | JMSException e) {
				throw new DataAPIException(e);
			}
		}

		@Override
		public void onMessage(Message message) {
			try {
				// Values are split on commas with no quoting, so a comma inside a value shifts the
				// columns, and fewer than four values throws ArrayIndexOutOfBoundsException. For
				// example, "ORCL.N,Oracle,Equity,NYSE" gives SMCP ORCL.N, Description Oracle,
				// MarketSectorDescription Equity and Market NYSE.
				String[] values = ((TextMessage) message).getText().split(",");
				String[] columns = { "SMCP", "Description", "MarketSectorDescription", "Market" };
				BaseTable t = new BaseTable();
				for (int i = 0; i < columns.length; i++)
					t.addColumn(columns[i], new String[] { values[i] });
				for (ICache<? extends CacheState> c : cacheList)
					if (c.getState() == state.getCacheState())
						c.upsertRecords(t);
				// The table is published only after the upsert, so a subscriber to the subject
				// never sees a row the cache lacks.
				publish(new Table[] { t });
			} catch (JMSException | DataAPIException e) {
				// onMessage cannot throw checked exceptions, so failures are rethrown unchecked.
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void handleEvent(StateChangeEvent<IPublisher> event) {
		}

		void publish(Table[] t) throws DataAPIException {
			for (IPublisher p : publishers)
				p.publishMsg(t);
		}
	}

	public static class Warmup extends BaseStartup<StartupState> {
		static volatile StartupState ran;

		@Override
		public void startup(StartupState startupState) {
			// Records the state it was given so the test can check that the startup ran.
			ran = startupState;
		}
	}

	@Test
	public void handlerAppliesMessagesAndPublishesThemUntilDisposed() throws Exception {
		// Shortens the JMS reconnect interval to 10 for this test, so reconnecting after the
		// simulated loss below is quick.
		System.setProperty("com.renvetro.get.dataapi.jmsReconnectInitialInterval", "10");
		try (Connection db = DataManagerExample.createDatabase("updates")) {
			IDataManager dm = CompositeCacheTest.create("UpdatesTest"); // the classes that don't exist are skipped
			// The startup ran during create and was given the state named "Warmup".
			assertEquals("Warmup", Warmup.ran.getName());
			BlockingQueue<Object> seen = new LinkedBlockingQueue<Object>(), bus = new LinkedBlockingQueue<Object>();
			dm.addDataListener(ExampleProduct.class, new IDataListener<ExampleProduct>() {
				public void changed(ExampleProduct obj) {
					seen.add(obj);
				}

				public void changed(List<ExampleProduct> objs) {
					seen.addAll(objs);
				}
			});
			// The subscription is made before the feed starts, so no published table can be
			// missed.
			TransportFactory.getInstance().getTransport("DNA_NA").subscribe("test.products.updates", bus::add);
			EmsPublisher feed = new EmsPublisher(EmsTestSupport.<EmsPublisherState>state(EmsTestSupport.DEFAULT_ATTRIBUTES).getEmsConnState());
			feed.start();

			feed.publishMsg("ORCL.N,Oracle,Equity,NYSE");
			assertEquals("Oracle", ((ExampleProduct) seen.poll(5, TimeUnit.SECONDS)).getDESC());
			assertEquals("ORCL.N", ((Table[]) bus.poll(5, TimeUnit.SECONDS))[0].get("SMCP", 0));
			// The product is now served from the cache as well as seen by the listener and on the
			// subject.
			assertEquals("Oracle", dm.lookup(ExampleProduct.class, "productBySmcp", ClientThroughL2Test.smcp("ORCL.N")).getDESC());

			// Simulates a lost connection; the handler has to recover, because the SAP message
			// sent next must still reach both ends.
			ProductFeed.last.onException(new JMSException("connection lost"));
			feed.publishMsg("SAP.DE,SAP,Equity,XETRA");
			assertEquals("SAP", ((ExampleProduct) seen.poll(5, TimeUnit.SECONDS)).getDESC());
			Table[] sap = (Table[]) bus.poll(5, TimeUnit.SECONDS);
			assertEquals("SAP.DE", sap[0].get("SMCP", 0));

			dm.dispose(); // closes the subscription and stops the publisher
			feed.publishMsg("BMW.DE,BMW,Equity,XETRA");
			// A direct publish after dispose: the stopped publishers must put nothing on the
			// subject.
			ProductFeed.last.publish(sap);
			// Half a second for the listener to stay silent, then 100 ms for the subject.
			assertNull(seen.poll(500, TimeUnit.MILLISECONDS));
			assertNull(bus.poll(100, TimeUnit.MILLISECONDS));
			feed.stop();
		}
	}

	@Test
	public void handlerMadeAgainByARefreshPublishesOnTheSubject() throws Exception {
		try (Connection db = DataManagerExample.createDatabase("refreshedUpdates")) {
			IDataManager dm = CompositeCacheTest.create("UpdatesTest");
			BlockingQueue<Object> bus = new LinkedBlockingQueue<Object>();
			TransportFactory.getInstance().getTransport("DNA_NA").subscribe("test.products.updates", bus::add);
			EmsPublisher feed = new EmsPublisher(EmsTestSupport.<EmsPublisherState>state(EmsTestSupport.DEFAULT_ATTRIBUTES).getEmsConnState());
			feed.start();
			// The refresh makes the handler again, and the new handler must still receive the feed
			// and publish on the subject.
			dm.refreshCache();
			feed.publishMsg("ORCL.N,Oracle,Equity,NYSE");
			assertEquals("ORCL.N", ((Table[]) bus.poll(5, TimeUnit.SECONDS))[0].get("SMCP", 0));
			dm.dispose();
			feed.stop();
		}
	}
}

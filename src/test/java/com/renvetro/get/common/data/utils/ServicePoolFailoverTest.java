package com.renvetro.get.common.data.utils;

import static com.renvetro.get.common.data.cache.table.CompositeCacheTest.create;
import static com.renvetro.get.common.data.cache.table.CompositeCacheTest.params;

import com.renvetro.dna.client.Service;
import com.renvetro.dna.comm.Message;
import com.renvetro.dna.comm.Transport;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.get.client.example.DataManagerExample;
import com.renvetro.get.client.example.ExampleProduct;
import com.renvetro.get.common.data.IDataManager;
import com.renvetro.get.common.data.dm.ClientConfigState;
import com.renvetro.get.common.data.dm.DataManager;

import java.sql.Connection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.junit.Assert;
import org.junit.Test;

/** The pool of the service list A,B of the test config /config/Failover/NA. */
public class ServicePoolFailoverTest {

	@Test(timeout = 60000)
	public void servedByTheAnsweringServiceRebuiltAfterInvalidationAndRotated() throws Exception {
		try (Connection db = DataManagerExample.createDatabase("failover")) {
			System.setProperty("dna.jdbc.B", System.clearProperty("dna.jdbc.PRODUCTDB"));
			IDataManager dm = create("Failover");
			ClientConfigState config = ((DataManager) dm).getState().getClntCfgState();
			Assert.assertEquals("B", config.getService());
			Assert.assertEquals(3, dm.lookupAllCache(ExampleProduct.class).size());

			// after a rotation back to A, an invalidated service is rebuilt from B again
			DataAPIUtil.moveToNextService(config);
			Assert.assertEquals("A", config.getService());
			Service s = DataAPIUtil.borrowServiceFromPool(config);
			DataAPIUtil.invalidateService(config, s);
			db.createStatement().execute("insert into product values ('ORCL.N', 'Oracle', 'Equity', 'NYSE')");
			Assert.assertEquals("Oracle", dm.lookup(ExampleProduct.class, "productBySmcp", params("SMCP", "ORCL.N")).getDESC());
			Assert.assertEquals("B", config.getService());
			Service rebuilt = DataAPIUtil.borrowServiceFromPool(config);
			Assert.assertNotSame(s, rebuilt);
			Assert.assertEquals("B", rebuilt.getName());
			dm.dispose();
		}
	}

	@Test(timeout = 60000)
	public void databaseGoneWhileRunningIsReplacedByTheNextOfTheList() throws Exception {
		try (Connection b = DataManagerExample.createDatabase("runningB")) {
			System.setProperty("dna.jdbc.B", System.clearProperty("dna.jdbc.PRODUCTDB"));
			Connection a = DataManagerExample.createDatabase("runningA");
			System.setProperty("dna.jdbc.A", System.clearProperty("dna.jdbc.PRODUCTDB"));
			IDataManager dm = create("Failover");
			ClientConfigState config = ((DataManager) dm).getState().getClntCfgState();
			Assert.assertEquals("A", config.getService());

			// A shuts down and is no longer announced
			a.createStatement().execute("shutdown");
			System.clearProperty("dna.jdbc.A");
			b.createStatement().execute("insert into product values ('ORCL.N', 'Oracle', 'Equity', 'NYSE')");
			Assert.assertEquals("Oracle", dm.lookup(ExampleProduct.class, "productBySmcp", params("SMCP", "ORCL.N")).getDESC());
			Assert.assertEquals("B", config.getService());
			Assert.assertEquals(0, DataAPIUtil.getSvcPool(config).getNumActive()); // A's service invalidated, not also returned
			dm.dispose();
		}
	}

	@Test(timeout = 60000)
	public void invalidatedCurrentServiceIsClosedAndNoLongerActive() throws Exception {
		try (Connection db = DataManagerExample.createDatabase("invalidate")) {
			System.setProperty("dna.jdbc.B", System.clearProperty("dna.jdbc.PRODUCTDB"));
			IDataManager dm = create("Failover");
			ClientConfigState config = ((DataManager) dm).getState().getClntCfgState();
			Service s = DataAPIUtil.borrowServiceFromPool(config);
			DataAPIUtil.invalidateService(config, s);
			Assert.assertFalse(s.isConnected());
			Assert.assertEquals(0, DataAPIUtil.getSvcPool(config).getNumActive());
			dm.dispose();
		}
	}

	@Test(timeout = 60000)
	public void servicesInvalidatedByNameAndInstance() throws Exception {
		try (Connection db = DataManagerExample.createDatabase("byName")) {
			System.setProperty("dna.jdbc.B", System.clearProperty("dna.jdbc.PRODUCTDB"));
			IDataManager dm = create("Failover");
			ClientConfigState config = ((DataManager) dm).getState().getClntCfgState();
			Service s = DataAPIUtil.borrowServiceFromPool(config);
			DataAPIUtil.returnServiceToPool(config, s);
			DataAPIUtil.getSvcPool(config).invalidateServices(s.getName(), s.getInstance());
			Assert.assertFalse(s.isConnected());
			dm.dispose();
		}
	}

	@Test(timeout = 60000)
	public void serviceFoundAgainAfterItsRediscoveryFailedOnce() throws Exception {
		try (Connection db = DataManagerExample.createDatabase("discovery")) {
			System.setProperty("dna.jdbc.B", System.clearProperty("dna.jdbc.PRODUCTDB"));
			IDataManager dm = create("Failover");
			ClientConfigState config = ((DataManager) dm).getState().getClntCfgState();
			Transport bus = TransportFactory.getInstance().getTransport(config.getTransportId());
			String discovery = Transport.topicName(bus.getProperty("ENV", null), "gl");
			AtomicBoolean down = new AtomicBoolean(true); // the next discovery request fails
			Function<Message, Message> failing = request -> {
				if (down.getAndSet(false))
					throw new IllegalStateException("discovery request lost");
				return null;
			};
			bus.respond(discovery, failing);
			DataAPIUtil.invalidateService(config, DataAPIUtil.borrowServiceFromPool(config)); // rebuilt in the background
			while (down.get())
				Thread.sleep(10);
			Assert.assertTrue(DataAPIUtil.borrowServiceFromPool(config).isConnected());
			bus.stopResponding(discovery, failing);
			dm.dispose();
		}
	}
}

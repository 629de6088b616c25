/*
 * Exercises the service pool of the Failover config, whose list is A then B; the example database
 * is reached through whichever service name a dna.jdbc.<name> system property binds. Each test
 * moves the property that createDatabase leaves in dna.jdbc.PRODUCTDB to a service name and builds
 * the DataManager. It then rotates, invalidates or shuts down services and databases to see which
 * service serves a lookup, what ClientConfigState names as current, and how many services the pool
 * holds borrowed.
 */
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
import com.renvetro.get.common.data.lookup.ILookup;
import com.renvetro.get.common.data.lookup.LookupState;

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
			// clearProperty returns the old value, so the database URL moves from PRODUCTDB to B;
			// only B is bound, and A has no database.
			System.setProperty("dna.jdbc.B", System.clearProperty("dna.jdbc.PRODUCTDB"));
			IDataManager dm = create("Failover");
			ClientConfigState config = ((DataManager) dm).getState().getClntCfgState();
			// With only B bound, B is the current service after the build.
			Assert.assertEquals("B", config.getService());
			Assert.assertEquals(3, dm.lookupAllCache(ExampleProduct.class).size());

			// after a rotation back to A, an invalidated service is rebuilt from B again
			DataAPIUtil.moveToNextService(config);
			// Rotating from B wraps to the head of the list, A.
			Assert.assertEquals("A", config.getService());
			Service s = DataAPIUtil.borrowServiceFromPool(config);
			// Invalidating the borrowed A service makes the next lookup fail over to B.
			DataAPIUtil.invalidateService(config, s);
			db.createStatement().execute("insert into product values ('ORCL.N', 'Oracle', 'Equity', 'NYSE')");
			// The row is inserted after the build, so it must come from the database through B and
			// not from the cache.
			Assert.assertEquals("Oracle", dm.lookup(ExampleProduct.class, "productBySmcp", params("SMCP", "ORCL.N")).getDESC());
			Assert.assertEquals("B", config.getService());
			Service rebuilt = DataAPIUtil.borrowServiceFromPool(config);
			// A new service object is built for B instead of the invalidated one being reused.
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
			// A second database is bound to A, so both services work, and A, the first in the
			// list, becomes current.
			System.setProperty("dna.jdbc.A", System.clearProperty("dna.jdbc.PRODUCTDB"));
			IDataManager dm = create("Failover");
			ClientConfigState config = ((DataManager) dm).getState().getClntCfgState();
			Assert.assertEquals("A", config.getService());

			// A shuts down and is no longer announced
			a.createStatement().execute("shutdown");
			System.clearProperty("dna.jdbc.A");
			b.createStatement().execute("insert into product values ('ORCL.N', 'Oracle', 'Equity', 'NYSE')");
			// Inserted into B after A went down, so only a lookup served by B can return Oracle.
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
			// Invalidation disconnects the service it is given and drops it from the active count.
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
			// Invalidating by name and instance closes the service even though it was returned to
			// the pool and is idle.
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
			// The discovery topic is built from the transport's ENV property and "gl".
			String discovery = Transport.topicName(bus.getProperty("ENV", null), "gl");
			AtomicBoolean down = new AtomicBoolean(true); // the next discovery request fails
			// The responder throws on the first request only and answers null after that.
			Function<Message, Message> failing = request -> {
				if (down.getAndSet(false))
					throw new IllegalStateException("discovery request lost");
				return null;
			};
			bus.respond(discovery, failing);
			DataAPIUtil.invalidateService(config, DataAPIUtil.borrowServiceFromPool(config)); // rebuilt in the background
			// Waits until the failing responder has been hit, meaning one rediscovery attempt has
			// failed.
			while (down.get())
				Thread.sleep(10);
			// A connected service despite the failed attempt shows that rediscovery was tried
			// again.
			Assert.assertTrue(DataAPIUtil.borrowServiceFromPool(config).isConnected());
			// Removes the responder so it cannot affect discovery after this test.
			bus.stopResponding(discovery, failing);
			dm.dispose();
		}
	}

	@Test(timeout = 120000)
	public void serviceOfAFailedPassIsReturnedOnlyOnceWhenNoOtherCanBeBorrowed() throws Exception {
		// Covers both the single and the many lookup paths, each on its own pair of databases.
		Assert.assertEquals(0, activeAfterBothDatabasesGone("goneOne", false));
		Assert.assertEquals(0, activeAfterBothDatabasesGone("goneMany", true));
	}

	/** The pool's active count after a lookup of a DataManager on A, B of which both databases shut down. */
	private static int activeAfterBothDatabasesGone(String name, boolean many) throws Exception {
		// Two databases, bound to B and then A, so A is current when the build completes.
		Connection b = DataManagerExample.createDatabase(name + "B");
		System.setProperty("dna.jdbc.B", System.clearProperty("dna.jdbc.PRODUCTDB"));
		Connection a = DataManagerExample.createDatabase(name + "A");
		System.setProperty("dna.jdbc.A", System.clearProperty("dna.jdbc.PRODUCTDB"));
		IDataManager dm = create("Failover");
		ClientConfigState config = ((DataManager) dm).getState().getClntCfgState();
		a.createStatement().execute("shutdown");
		b.createStatement().execute("shutdown");
		System.clearProperty("dna.jdbc.A");
		// With both properties cleared, neither service can be built again.
		System.clearProperty("dna.jdbc.B");
		// the pass on A fails, then borrowing a service for B fails
		ILookup<? extends LookupState> lookup = LookupState.getLookupMap().get("productBySmcp");
		// Both paths return null instead of throwing when every service fails.
		Assert.assertNull(many ? lookup.lookupMany(params("SMCP", "IBM.N")) : lookup.lookup(params("SMCP", "IBM.N")));
		// Zero means no service stays borrowed after the failed passes.
		int active = DataAPIUtil.getSvcPool(config).getNumActive();
		dm.dispose();
		return active;
	}
}

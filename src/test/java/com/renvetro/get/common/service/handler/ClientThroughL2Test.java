/*
 * Tests the example L1 client looking up through the example L2 cache and its server service
 * example1, with a database of its own for each test. Each test starts the L2 and the L1 in start
 * and disposes them in stop. The tests cover what each side caches, failover to a second L2
 * instance, the ad-hoc lookup timeout, the health check of cached services and how services are
 * returned to their pools. Service pools are kept by DataAPIUtil across the tests. The server
 * services are found by name and instance through Service.find, and the tests replace their
 * function handlers.
 */
package com.renvetro.get.common.service.handler;

import static com.renvetro.get.common.data.cache.table.CompositeCacheTest.create;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvetro.dna.server.Service;
import com.renvetro.dna.server.func.BaseFunctionHandler;
import com.renvetro.get.client.example.DataManagerExample;
import com.renvetro.get.client.example.ExampleProduct;
import com.renvetro.get.common.data.IDataManager;
import com.renvetro.get.common.data.dm.ClientConfigState;
import com.renvetro.get.common.data.dm.DataManager;
import com.renvetro.get.common.data.exception.LookupException;
import com.renvetro.get.common.data.factory.DataManagerFactory;
import com.renvetro.get.common.data.utils.DataAPIUtil;
import com.renvetro.get.common.data.utils.ServicePool;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The example L1 client (ExampleClient config) looking up through the example L2 cache (Example config, instance example1). */
public class ClientThroughL2Test {

	/**
	 * Static, because JUnit makes a new test object for each test; it gives each test a fresh
	 * database name: client0, client1 and so on.
	 */
	private static int databases;
	private Connection db;
	private IDataManager l2, l1;

	/**
	 * Builds the parameter map of a single-key lookup by SMCP; L2FunctionsTest uses it too.
	 */
	public static Map<String, Object> smcp(String smcp) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("SMCP", smcp);
		return params;
	}

	private ExampleProduct bySmcp(IDataManager dm, String smcp) throws Exception {
		return dm.lookup(ExampleProduct.class, "productBySmcp", smcp(smcp));
	}

	@Before
	public void start() throws Exception {
		// The database is made first, and the L2 (Example config) is created before the L1 client
		// (ExampleClient config) that looks up through it.
		db = DataManagerExample.createDatabase("client" + databases++);
		l2 = create("Example");
		l1 = create("ExampleClient");
	}

	@After
	public void stop() throws Exception {
		// Disposal runs in the reverse order of creation: client, then L2, then the database.
		l1.dispose();
		l2.dispose();
		db.close();
	}

	@Test
	public void clientGetsTheViewOfItsContextAndTheL2CachesWhatItLoads() throws Exception {
		// The client already holds three products before this test inserts any row.
		assertEquals(3, l1.lookupAllCache(ExampleProduct.class).size());
		Statement sql = db.createStatement();
		sql.execute("insert into product values ('ORCL.N', 'Oracle', 'Equity', 'NYSE'), ('SAP.DE', 'SAP', 'Equity', 'XETRA'),"
				+ " ('T.BOND', 'Treasury', 'Govt', 'OTC')");
		assertNull(bySmcp(l1, "T.BOND")); // found by the L2, but the client registered no Govt cache
		assertEquals("Oracle", bySmcp(l2, "ORCL.N").getDESC());
		Map<String, Object> both = new HashMap<String, Object>();
		both.put("SMCP", new Object[] { "ORCL.N", "SAP.DE" }); // one in the L2 cache, one not
		// An array as the SMCP value asks for several keys in one call; the results come back in
		// the order of the keys.
		assertEquals(List.of("ORCL.N", "SAP.DE"), l1.lookupMany(ExampleProduct.class, "productBySmcp", both).stream()
				.map(ExampleProduct::getSMCID).collect(Collectors.toList()));
		// With the rows gone from the database, the next two lookups can only be answered from
		// what the L2 and the client cached earlier in this test.
		sql.execute("delete from product");
		assertEquals("Govt", bySmcp(l2, "T.BOND").getMKTSecDesc());
		assertEquals("SAP", bySmcp(l1, "SAP.DE").getDESC());
	}

	@Test(timeout = 60000)
	public void clientFailingOverToAnotherInstanceRegistersItsContextThere() throws Exception {
		// A copy of the Example config with every example1 replaced by example2, so that the
		// second L2 made from it runs as instance example2.
		Path config = Files.createTempFile("example2", ".xml");
		try (InputStream in = getClass().getResourceAsStream("/config/Example/NA/DataAPIConfig_DEV.xml")) {
			Files.writeString(config, new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("example1", "example2"));
		}
		Map<String, String> client = new HashMap<String, String>();
		client.put("ClientName", "Example");
		client.put("Region", "NA");
		client.put("ENV", "DEV");
		client.put("ConfigPath", config.toString());
		IDataManager l2b = DataManagerFactory.createDataManager(client);
		try {
			CountDownLatch moved = new CountDownLatch(1);
			// The pool that the client borrows L2 services from. Its listener checks that the
			// event carries the pool itself, then releases the latch when the pool is rebuilt.
			ServicePool pool = DataAPIUtil.getSvcPool(((DataManager) l1).getState().getClntCfgState());
			pool.registerEventListener(event -> {
				assertEquals(pool, event.getEventData());
				moved.countDown();
			});
			db.createStatement().execute("insert into product values ('ORCL.N', 'Oracle', 'Equity', 'NYSE'), ('T.BOND', 'Treasury', 'Govt', 'OTC')");
			// Stopping example1's server service makes the client's next call fail.
			Service.find("EXAMPLE.PRODUCTS", "example1").stop();
			bySmcp(l1, "ORCL.N"); // fails on example1, whose pool is then rebuilt on example2
			// Waits up to ten seconds for the pool to move to example2 before looking up again.
			assertTrue(moved.await(10, TimeUnit.SECONDS));
			assertEquals("Oracle", bySmcp(l1, "ORCL.N").getDESC());
			assertNull(bySmcp(l1, "T.BOND")); // filtered out by the context the client registered with example2
		} finally {
			// The second L2 and its temporary config are removed even when an assertion above
			// fails.
			l2b.dispose();
			Files.delete(config);
		}
	}

	@Test
	public void sourceAnsweringAfterTheAdhocTimeoutFailsAndStartsTheHealthCheck() throws Exception {
		CountDownLatch checked = new CountDownLatch(1);
		Service service = Service.find("EXAMPLE.PRODUCTS", "example1");
		// Replaces example1's lookupCacheService with a handler that answers only after two
		// seconds, well past the 200 ms ad-hoc timeout set below.
		service.registerFunction(new BaseFunctionHandler("lookupCacheService", "slow", "") {
			public Object function(Service s, String f, Object[] args, boolean resultExpected) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
				return null;
			}
		});
		// The health check calls "tables[]"; this handler records that the call came.
		service.registerFunction(new BaseFunctionHandler("tables[]", "health check", "") {
			public Object function(Service s, String f, Object[] args, boolean resultExpected) {
				checked.countDown();
				return null;
			}
		});
		((DataManager) l1).getState().getClntCfgState().setAdhocTimeOut(200);
		// The lookup is expected to time out with a LookupException, and the health check must
		// then reach the service within five seconds.
		try {
			bySmcp(l1, "ORCL.N");
		} catch (LookupException timedOut) {
			assertTrue(checked.await(5, TimeUnit.SECONDS));
			return;
		}
		// Reached only when the lookup returned instead of timing out.
		throw new AssertionError("no LookupException");
	}

	@Test
	public void serviceTimingOutInTheHealthCheckIsInvalidatedAndNotReturned() throws Exception {
		CountDownLatch answer = new CountDownLatch(1);
		// This health-check handler blocks until the latch is released, so the check outlasts the
		// 200 ms L2 cache timeout set next.
		Service.find("EXAMPLE.PRODUCTS", "example1").registerFunction(new BaseFunctionHandler("tables[]", "health check", "") {
			public Object function(Service s, String f, Object[] args, boolean resultExpected) {
				try {
					answer.await();
				} catch (InterruptedException e) {
				}
				return null;
			}
		});
		ClientConfigState config = ((DataManager) l1).getState().getClntCfgState();
		config.setL2CacheTimeOut(200);
		// Runs while the handler is still blocked; the next line frees the blocked handler thread.
		DataAPIUtil.healthCheckCachedServices();
		answer.countDown();
		// The service that timed out is invalidated, so none is left active in the pool.
		assertEquals(0, DataAPIUtil.getSvcPool(config).getNumActive());
	}

	@Test
	public void contextRegistrationReturnsEachServiceToItsOwnPool() throws Exception {
		// the pools in the order they were made, so that the pool of a client made now comes after l1's
		Field pools = DataAPIUtil.class.getDeclaredField("SERVICE_POOL_MAP");
		// Reflection swaps the static pool map for an insertion-ordered copy that still holds the
		// existing pools.
		pools.setAccessible(true);
		pools.set(null, new LinkedHashMap<Object, Object>((Map<?, ?>) pools.get(null)));
		IDataManager other = create("ExampleClient");
		ServicePool closed = DataAPIUtil.getSvcPool(((DataManager) other).getState().getClntCfgState());
		// Closing this client's pool makes borrowing from it fail.
		closed.close();
		create("ExampleClient"); // borrows from l1's pool, fails on the closed one, then borrows from its own
		// No service is left counted as active in the closed pool.
		assertEquals(0, closed.getNumActive());
	}
}

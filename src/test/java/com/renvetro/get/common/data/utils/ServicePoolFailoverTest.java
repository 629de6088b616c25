package com.renvetro.get.common.data.utils;

import static com.renvetro.get.common.data.cache.table.CompositeCacheTest.create;
import static com.renvetro.get.common.data.cache.table.CompositeCacheTest.params;

import com.renvetro.dna.client.Service;
import com.renvetro.get.client.example.DataManagerExample;
import com.renvetro.get.client.example.ExampleProduct;
import com.renvetro.get.common.data.IDataManager;
import com.renvetro.get.common.data.dm.ClientConfigState;
import com.renvetro.get.common.data.dm.DataManager;
import com.renvetro.get.common.data.lookup.ILookup;
import com.renvetro.get.common.data.lookup.LookupState;

import java.sql.Connection;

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
			dm.dispose();
		}
	}

	@Test(timeout = 120000)
	public void serviceOfAFailedPassIsReturnedOnlyOnceWhenNoOtherCanBeBorrowed() throws Exception {
		Assert.assertEquals(0, activeAfterBothDatabasesGone("goneOne", false));
		Assert.assertEquals(0, activeAfterBothDatabasesGone("goneMany", true));
	}

	/** The pool's active count after a lookup of a DataManager on A, B of which both databases shut down. */
	private static int activeAfterBothDatabasesGone(String name, boolean many) throws Exception {
		Connection b = DataManagerExample.createDatabase(name + "B");
		System.setProperty("dna.jdbc.B", System.clearProperty("dna.jdbc.PRODUCTDB"));
		Connection a = DataManagerExample.createDatabase(name + "A");
		System.setProperty("dna.jdbc.A", System.clearProperty("dna.jdbc.PRODUCTDB"));
		IDataManager dm = create("Failover");
		ClientConfigState config = ((DataManager) dm).getState().getClntCfgState();
		a.createStatement().execute("shutdown");
		b.createStatement().execute("shutdown");
		System.clearProperty("dna.jdbc.A");
		System.clearProperty("dna.jdbc.B");
		// the pass on A fails, then borrowing a service for B fails
		ILookup<? extends LookupState> lookup = LookupState.getLookupMap().get("productBySmcp");
		Assert.assertNull(many ? lookup.lookupMany(params("SMCP", "IBM.N")) : lookup.lookup(params("SMCP", "IBM.N")));
		int active = DataAPIUtil.getSvcPool(config).getNumActive();
		dm.dispose();
		return active;
	}
}

package com.renvetro.get.common.data.utils;

import static com.renvetro.get.common.data.cache.table.CompositeCacheTest.create;
import static com.renvetro.get.common.data.cache.table.CompositeCacheTest.params;

import com.renvetro.dna.client.Service;
import com.renvetro.get.client.example.DataManagerExample;
import com.renvetro.get.client.example.ExampleProduct;
import com.renvetro.get.common.data.IDataManager;
import com.renvetro.get.common.data.dm.ClientConfigState;
import com.renvetro.get.common.data.dm.DataManager;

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
}

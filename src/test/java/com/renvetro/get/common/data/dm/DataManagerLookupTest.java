/*
 * Each test builds its own H2 database through DataManagerExample, then creates the Example
 * DataManager over it. Edits made to the database after that show which rows are served from the
 * cache and which are fetched again from the source. A test and the After method share the fields:
 * After disposes the DataManager unless a test has cleared it, and always closes the connection.
 */
package com.renvetro.get.common.data.dm;

import com.renvetro.get.client.example.DataManagerExample;
import com.renvetro.get.client.example.ExampleProduct;
import com.renvetro.get.common.data.IDataListener;
import com.renvetro.get.common.data.IDataManager;
import com.renvetro.get.common.data.cache.CacheState;
import com.renvetro.get.common.data.cache.ICache;
import com.renvetro.get.common.data.discovery.DiscoveryClient;
import com.renvetro.get.common.data.factory.DataManagerFactory;
import com.renvetro.get.common.data.utils.DataAPIUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/** Lookups, refresh, listeners, credentials and dispose of the DataManager of the shipped config. */
public class DataManagerLookupTest {

	private Connection db;
	private Statement sql;
	private IDataManager dm;

	/**
	 * The database must exist first, because createDatabase sets the JDBC URL property that the
	 * DataManager's PRODUCTDB service uses.
	 */
	private IDataManager start(String database) throws Exception {
		db = DataManagerExample.createDatabase(database);
		sql = db.createStatement();
		return create();
	}

	private IDataManager create() throws Exception {
		Map<String, String> client = new HashMap<String, String>();
		client.put("ClientName", "Example");
		client.put("Region", "NA");
		client.put("ENV", "DEV");
		return dm = DataManagerFactory.createDataManager(client);
	}

	@After
	public void close() throws Exception {
		if (dm != null)
			dm.dispose();
		db.close();
	}

	private static Map<String, Object> smcp(Object value) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("SMCP", value);
		return params;
	}

	private ExampleProduct bySmcp(String smcp) throws Exception {
		return dm.lookup(ExampleProduct.class, "productBySmcp", smcp(smcp));
	}

	private static List<String> smcids(List<ExampleProduct> products) {
		List<String> l = new ArrayList<String>();
		for (ExampleProduct p : products)
			l.add(p.getSMCID());
		return l;
	}

	@Test
	public void lookupFromIndexElseFromSourceThenCached() throws Exception {
		start("lookup");
		// IBM.N was cached at start, so deleting its row does not hide it; ORCL.N then misses both
		// the cache and the source and gives null.
		sql.execute("delete from product where SMCP = 'IBM.N'");
		Assert.assertEquals("International Business Machines", bySmcp("IBM.N").getDESC());
		Assert.assertNull(bySmcp("ORCL.N"));
		sql.execute("insert into product values ('ORCL.N', 'Oracle', 'Equity', 'NYSE')");
		Assert.assertEquals("Oracle", bySmcp("ORCL.N").getDESC());
		// Once fetched, ORCL.N stays cached after its row is deleted.
		sql.execute("delete from product where SMCP = 'ORCL.N'");
		Assert.assertEquals("NYSE", bySmcp("ORCL.N").getMarket());
	}

	@Test
	public void lookupWithUpsertsDisabledGivesNullForACodeTheSourceLacks() throws Exception {
		start("noUpsert");
		((DataManager) dm).getState().getCacheStates().get(0).getLookupStateList().get(0).setUpsertDisable(true);
		Assert.assertNull(bySmcp("ORCL.N"));
	}

	@Test
	public void lookupManyTakesCachedRowsPlusMissingFromSource() throws Exception {
		start("lookupMany");
		sql.execute("insert into product values ('ORCL.N', 'Oracle', 'Equity', 'NYSE'), ('SAP.DE', 'SAP', 'Equity', 'XETRA')");
		sql.execute("delete from product where SMCP = 'MSFT.O'");
		// MSFT.O, whose row is gone, comes from the cache; ORCL.N and SAP.DE come from the source.
		List<ExampleProduct> l = dm.lookupMany(ExampleProduct.class, "productBySmcp", smcp(new Object[] { "MSFT.O", "ORCL.N", "SAP.DE" }));
		Assert.assertEquals(List.of("MSFT.O", "ORCL.N", "SAP.DE"), smcids(l));
		// The five rows are the three loaded at start plus the two fetched, which the lookup also
		// cached.
		Assert.assertEquals(5, dm.lookupAllCache(ExampleProduct.class).size());
	}

	@Test
	public void lookupManyWithNullParamsIsAFullLoadLikeEmptyParams() throws Exception {
		start("fullLoad");
		// the source's answer to a full load of productBySmcp, which needs its SMCP: none
		Assert.assertEquals(dm.lookupMany(ExampleProduct.class, "productBySmcp", new HashMap<String, Object>()),
				dm.lookupMany(ExampleProduct.class, "productBySmcp", null));
	}

	@Test
	public void lookupManyWithAnotherParamFetchesTheMissingCodesUnderTheVectorParam() throws Exception {
		start("lookupManyParams");
		// A second cache is built from the same state, so the last call exercises the cache's own
		// lookupMany apart from the DataManager.
		ICache<? extends CacheState> products = DataManagerFactory.createCache(((DataManager) dm).getState()).get(0);
		sql.execute("insert into product values ('ORCL.N', 'Oracle', 'Equity', 'NYSE'), ('SAP.DE', 'SAP', 'Equity', 'XETRA')");
		Map<String, Object> params = smcp(new Object[] { "MSFT.O", "ORCL.N" });
		params.put("Market", "NYSE");
		// MSFT.O comes from the cache; ORCL.N, the missing code, is fetched with Market kept
		// beside the vector SMCP.
		Assert.assertEquals(List.of("MSFT.O", "ORCL.N"), smcids(dm.lookupMany(ExampleProduct.class, "productBySmcp", params)));
		params.put("SMCP", new Object[] { "IBM.N", "SAP.DE" });
		Assert.assertEquals(List.of("IBM.N", "SAP.DE"), smcids(products.lookupMany(ExampleProduct.class, "productBySmcp", params)));
	}

	@Test
	public void refreshShowsDatabaseChangesToLookupsAndToTheService() throws Exception {
		start("refresh");
		// The expected order is by SMCP, not the order in which the rows were inserted.
		Assert.assertEquals(List.of("AAPL.O", "IBM.N", "MSFT.O"), smcids(dm.lookupAllCache(ExampleProduct.class)));
		// a listener added before the refresh is told of what the refreshed cache takes in through the service
		List<Object> seen = new ArrayList<Object>();
		IDataListener<ExampleProduct> listener = new IDataListener<ExampleProduct>() {
			public void changed(ExampleProduct obj) {
				seen.add(obj);
			}

			public void changed(List<ExampleProduct> objs) {
				seen.addAll(objs);
			}
		};
		dm.addDataListener(ExampleProduct.class, listener);
		sql.execute("update product set Description = 'IBM' where SMCP = 'IBM.N'");
		sql.execute("delete from product where SMCP = 'AAPL.O'");
		// The refresh reloads from the database, which drops AAPL.O and picks up IBM.N's new
		// description.
		dm.refreshCache();
		Assert.assertEquals(List.of("IBM.N", "MSFT.O"), smcids(dm.lookupAllCache(ExampleProduct.class)));
		Assert.assertEquals("IBM", bySmcp("IBM.N").getDESC());

		sql.execute("insert into product values ('ORCL.N', 'Oracle', 'Equity', 'NYSE')");
		// Finds the cache's service through discovery on the DNA_NA transport and has it fetch
		// ORCL.N from the database; the listener then holds one product equal to the DataManager's
		// own lookup.
		com.renvetro.dna.client.Service l2 = new DiscoveryClient("DNA_NA").getService("EXAMPLE.PRODUCTS", "");
		Assert.assertEquals(true, l2.exec("lookupDBService", "productBySmcp", "SMCP", "ORCL.N"));
		Assert.assertEquals(List.of(bySmcp("ORCL.N")), seen);
		dm.removeDataListener(listener);
		// After the listener is removed it hears nothing more, so seen keeps its one entry.
		Assert.assertEquals(true, l2.exec("lookupDBService", "productBySmcp", "SMCP", "MSFT.O"));
		Assert.assertEquals(1, seen.size());
	}

	@Test
	public void aCacheEmptiedOfAllRowsTakesRecordsAgain() throws Exception {
		start("removeAll");
		ICache<? extends CacheState> products = DataManagerFactory.createCache(((DataManager) dm).getState()).get(0);
		// After every row is removed, upserting one lookup result must leave exactly that row.
		products.removeAllRows();
		products.upsertRecords(products.getLookupResult("productBySmcp", smcp("IBM.N")));
		Assert.assertEquals(List.of("IBM.N"), smcids(products.lookupAllCache(ExampleProduct.class)));
	}

	@Test
	public void disposeClosesPoolsAndWithdrawsTheService() throws Exception {
		start("dispose");
		ClientConfigState config = ((DataManager) dm).getState().getClntCfgState();
		DiscoveryClient disco = new DiscoveryClient(config.getTransportId());
		Assert.assertNotNull(disco.getService("EXAMPLE.PRODUCTS", ""));
		dm.dispose();
		// Cleared so that the After method does not dispose it a second time.
		dm = null;
		Assert.assertNull(disco.getService("EXAMPLE.PRODUCTS", ""));
		try {
			// dispose has closed this config's service pool, so borrowing from it throws
			// IllegalStateException.
			DataAPIUtil.borrowServiceFromPool(config);
			Assert.fail();
		} catch (IllegalStateException closed) {
		}
	}

	@Test
	public void credentialsAddedForTheServiceAreTheOnesItsConnectionUses() throws Exception {
		// Sets db directly instead of calling start, so the DataManager is created only after the
		// new credentials are registered.
		db = DataManagerExample.createDatabase("credentials");
		db.createStatement().execute("alter user app set password 'rotated'");
		DataManagerFactory.addCredentials("PRODUCTDB", "app", "rotated");
		try {
			Assert.assertArrayEquals(new String[] { "app", "rotated" }, DataManagerFactory.getCredentials("PRODUCTDB"));
			create();
			Assert.assertEquals(3, dm.lookupAllCache(ExampleProduct.class).size());
		} finally {
			// Puts back the credentials that createDatabase sets, so DataManagers built by later
			// tests connect with them.
			DataManagerFactory.addCredentials("PRODUCTDB", "app", "secret");
		}
	}
}

package com.renvetro.get.common.data.cache.table;

import com.renvetro.get.client.example.DataManagerExample;
import com.renvetro.get.client.example.ExampleProduct;
import com.renvetro.get.common.data.IDataManager;
import com.renvetro.get.common.data.factory.DataManagerFactory;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/** A composite cache of two value caches looked up through the DataManager by its three composite indexes. */
public class CompositeCacheTest {

	public static IDataManager create(String clientName) throws Exception {
		Map<String, String> client = new HashMap<String, String>();
		client.put("ClientName", clientName);
		client.put("Region", "NA");
		client.put("ENV", "DEV");
		return DataManagerFactory.createDataManager(client);
	}

	/**
	 * Takes name/value pairs: an odd count throws ArrayIndexOutOfBoundsException, and a repeated
	 * name keeps the last value.
	 */
	public static Map<String, Object> params(Object... nameValue) {
		Map<String, Object> p = new HashMap<String, Object>();
		for (int i = 0; i < nameValue.length; i += 2)
			p.put((String) nameValue[i], nameValue[i + 1]);
		return p;
	}

	public static List<String> smcids(List<ExampleProduct> products) {
		List<String> l = new ArrayList<String>();
		for (ExampleProduct p : products)
			l.add(p.getSMCID());
		return l;
	}

	@Test
	public void compositeIndexesServeBothValueCachesWithDefaults() throws Exception {
		try (Connection db = DataManagerExample.createDatabase("composite"); Statement sql = db.createStatement()) {
			// Copies product's columns but no rows, since 1 = 0 matches nothing.
			sql.execute("create table bond as select * from product where 1 = 0");
			sql.execute("insert into bond values ('T.10Y', 'Treasury 10Y', 'Corp', 'OTC')");
			IDataManager dm = create("CompositeTest");
			try {
				Assert.assertEquals("Treasury 10Y", dm.lookup(ExampleProduct.class, "productBySmcp", params("SMCP", "T.10Y")).getDESC());
				// Both value caches answer one lookup: two NASDAQ equities from one, the OTC bond
				// from the other.
				Assert.assertEquals(List.of("AAPL.O", "MSFT.O", "T.10Y"), smcids(dm.lookupMany(ExampleProduct.class, "productsByMarket",
						params("Market", new Object[] { "NASDAQ", "OTC" }))));
				// With no Market param the index's default value applies, and it selects only
				// IBM.N.
				Assert.assertEquals(List.of("IBM.N"), smcids(dm.lookupMany(ExampleProduct.class, "productsByMarket", params())));
				Assert.assertEquals(List.of("AAPL.O", "MSFT.O"), smcids(dm.lookupMany(ExampleProduct.class, "productsBySectorMarket",
						params("MarketSectorDescription", "Equity"))));

				// a product new to the database (market Nyse) comes from the source into its value cache, then every index has it
				sql.execute("insert into product values ('ORCL.N', 'Oracle', 'Equity', 'Nyse')");
				// The result follows the order of the codes asked for, not the order of the
				// caches.
				Assert.assertEquals(List.of("T.10Y", "ORCL.N"), smcids(dm.lookupMany(ExampleProduct.class, "productBySmcp",
						params("SMCP", new Object[] { "T.10Y", "ORCL.N" }))));
				// The match ignores case: "nyse" finds both NYSE and Nyse.
				Assert.assertEquals(List.of("IBM.N", "ORCL.N"), smcids(dm.lookupMany(ExampleProduct.class, "productsBySectorMarket",
						params("MarketSectorDescription", "Equity", "Market", "nyse"))));
				// the market the cache lacks comes from the source, under its own param beside the sector
				sql.execute("insert into product values ('SAP.DE', 'SAP', 'Equity', 'XETRA')");
				Assert.assertEquals(List.of("IBM.N", "ORCL.N", "SAP.DE"), smcids(dm.lookupMany(ExampleProduct.class, "productsBySectorMarket",
						params("MarketSectorDescription", "Equity", "Market", new Object[] { "NYSE", "XETRA" }))));

				// a product of the sector configured for the Corp cache (Govt) goes there
				sql.execute("insert into product values ('T.2Y', 'Treasury 2Y', 'Govt', 'OTC')");
				Assert.assertEquals(List.of("T.2Y"), smcids(dm.lookupMany(ExampleProduct.class, "productBySmcp",
						params("SMCP", new Object[] { "T.2Y" }))));
			} finally {
				dm.dispose();
			}
		}
	}
}

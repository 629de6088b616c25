package com.renvetro.get.common.data.lookup;

import static com.renvetro.get.common.data.cache.table.CompositeCacheTest.params;

import com.renvetro.get.client.example.DataManagerExample;
import com.renvetro.get.client.example.ExampleProduct;
import com.renvetro.get.common.data.IDataManager;
import com.renvetro.get.common.data.cache.table.CompositeCacheTest;
import com.renvetro.get.common.data.factory.DataManagerFactory;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * Lookups of each kind behind one composite cache: pre-cache files, the six composite lookup types,
 * a cache lookup and a fallback lookup, all through the DataManager.
 */
public class LookupKindsTest {

	/**
	 * Set by the test and read by desc and smcids.
	 */
	private IDataManager dm;

	private static String file(String name) throws Exception {
		return new File(LookupKindsTest.class.getResource(name).toURI()).getPath();
	}

	/**
	 * nameValue alternates parameter names and values, as in ("SMCP", "MSFT.O").
	 */
	private String desc(String key, Object... nameValue) throws Exception {
		return dm.lookup(ExampleProduct.class, key, params(nameValue)).getDESC();
	}

	private List<String> smcids(String key, Object... nameValue) throws Exception {
		return CompositeCacheTest.smcids(dm.lookupMany(ExampleProduct.class, key, params(nameValue)));
	}

	@Test
	public void eachLookupKindServesTheComposite() throws Exception {
		try (Connection db = DataManagerExample.createDatabase("lookups"); Statement sql = db.createStatement()) {
			sql.execute("insert into product values ('ORCL.N', 'Oracle', 'Equity', 'NYSE'), ('SAP.DE', 'SAP', 'Equity', 'XETRA'),"
					+ " ('SIE.DE', 'Siemens', 'Equity', 'XETRA'), ('NVDA.O', 'Nvidia', 'Equity', 'NASDAQ')");
			// "where 1 = 0" copies the column layout of product with no rows.
			sql.execute("create table bond as select * from product where 1 = 0");
			sql.execute("insert into bond values ('T.10Y', 'Treasury 10Y', 'Corp', 'OTC'), ('T.30Y', 'Treasury 30Y', 'Corp', 'OTC')");
			// Maps tickers to SMCP codes. AAPL.O gets no product row, so it can come only from the
			// pre-cache file.
			sql.execute("create table listing (Ticker varchar(10), SMCP varchar(20))");
			// In SQL a quote inside a literal is doubled, so the ticker stored is L'OREAL.
			sql.execute("insert into listing values ('ORCL', 'ORCL.N'), ('AAPL', 'AAPL.O'), ('L''OREAL', 'OR.PA')");
			sql.execute("insert into product values ('OR.PA', 'L''Oreal', 'Equity', 'EURONEXT')");
			Map<String, String> client = new HashMap<String, String>();
			client.put("ClientName", "LookupTest");
			client.put("Region", "NA");
			client.put("ENV", "DEV");
			// The pre-cache files are found on the test classpath beside this class.
			client.put("QPSPLUS_SMCP_PRECACHE_FILE", file("smcp-precache.txt"));
			client.put("QPSPLUS_TYPE_ID_PRECACHE_FILE", file("typeid-precache.txt"));
			dm = DataManagerFactory.createDataManager(client);
			// The DataManager is disposed even when an assertion fails.
			try {
				// pre-cached from the two files (BATCH_SEPERATE_RESULT and MULTIPLE_THREAD_RESULT), so gone from the database
				sql.execute("delete from product where SMCP in ('MSFT.O', 'AAPL.O')");
				Assert.assertEquals("Microsoft", desc("productBySmcp", "SMCP", "MSFT.O"));
				Assert.assertEquals("Apple", desc("productBySmcp", "SMCP", "AAPL.O"));

				Assert.assertEquals("Oracle", desc("productByTicker", "Ticker", "ORCL"));
				// a quote in a statement's value is written twice, so it stays data inside the literal
				Assert.assertEquals("L'Oreal", desc("productByTicker", "Ticker", "L'OREAL"));
				// the scalar SMCP, then the ticker (the fallback param), both within the market
				Assert.assertEquals(List.of("IBM.N", "ORCL.N"), smcids("marketBySmcpOrTicker", "Market", "NYSE", "SMCP", "IBM.N", "Ticker", "ORCL"));
				// the ticker's SMCP fills the param of the cache lookup after the lookup with the fallback param
				Assert.assertEquals("Apple", desc("cachedByTicker", "Ticker", "AAPL", "Market", "NASDAQ"));
				// AAPL.O was deleted from the database above, so this value can only come from the
				// cache.
				Assert.assertEquals("Apple", desc("cachedOrSource", "SMCP", "AAPL.O"));
				Assert.assertEquals("SAP", desc("cachedOrSource", "SMCP", "SAP.DE"));
				// after a cache hit, a code from the database and, through the fallback, the code the cache lacks
				// come as objects and are kept
				Assert.assertEquals(List.of("SIE.DE"), smcids("cachedOrSource", "SMCP", new Object[] { "SIE.DE" }));
				// NVDA.O is not in the pre-cache files, so it has to come from the database.
				Assert.assertEquals(List.of("AAPL.O", "NVDA.O"), smcids("cachedElseSource", "SMCP", new Object[] { "AAPL.O", "NVDA.O" }));
				// These rows are removed, so the next lookup finds the two codes only where the
				// lookups above kept them.
				sql.execute("delete from product where SMCP in ('SIE.DE', 'NVDA.O')");
				Assert.assertEquals(List.of("NVDA.O", "SIE.DE"), smcids("productBySmcp", "SMCP", new Object[] { "NVDA.O", "SIE.DE" }));
				// T.10Y exists only in the bond table and IBM.N only in product, so both tables
				// must be read.
				Assert.assertEquals(List.of("IBM.N", "T.10Y"), smcids("productAndBond", "SMCP", new Object[] { "T.10Y", "IBM.N" }));
				// SIE.DE is also on XETRA but is not expected, because its row was deleted above.
				Assert.assertEquals(List.of("IBM.N", "SAP.DE"), smcids("combined", "SMCP", "IBM.N", "Market", "XETRA"));
				Assert.assertEquals(List.of("IBM.N", "T.30Y"), smcids("productsBySmcp", "SMCP", new Object[] { "IBM.N", "T.30Y" }));
			} finally {
				dm.dispose();
			}
		}
	}
}

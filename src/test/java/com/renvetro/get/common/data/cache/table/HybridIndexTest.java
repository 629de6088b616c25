/*
 * Drives the hybrid indexes of the HybridTest client against a fresh H2 database per test, with an
 * Example DataManager running beside it. The first test goes through DataManager and sequence
 * lookups. The second builds a multi-child HybridIndex by hand and checks getRow and getRows on a
 * hit and a miss.
 */
package com.renvetro.get.common.data.cache.table;

import static com.renvetro.get.common.data.cache.table.CompositeCacheTest.create;
import static com.renvetro.get.common.data.cache.table.CompositeCacheTest.params;
import static com.renvetro.get.common.data.cache.table.CompositeCacheTest.smcids;

import com.renvetro.get.client.example.DataManagerExample;
import com.renvetro.get.client.example.ExampleProduct;
import com.renvetro.get.common.data.IDataManager;
import com.renvetro.get.common.data.cache.CacheState;
import com.renvetro.get.common.data.cache.HybridIndexState.HybridIndexType;
import com.renvetro.get.common.data.cache.IndexState;
import com.renvetro.get.common.data.dm.DataManager;
import com.renvetro.get.common.data.exception.DataAPIUncheckedException;
import com.renvetro.get.common.data.factory.DataManagerFactory;
import com.renvetro.get.common.data.utils.LookupQuery;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Hybrid indexes of a composite holding only the NYSE products: multi-child, lazy from the database,
 * and the two sequence kinds whose misses a DNASequenceLookup fetches from the L2 cache service.
 */
public class HybridIndexTest {

	/**
	 * Passes the queries as one list under the param named sequence; the key names the kind of
	 * sequence lookup.
	 */
	private static List<ExampleProduct> sequence(IDataManager dm, String key, LookupQuery... queries) throws Exception {
		return dm.lookupMany(ExampleProduct.class, key, params("sequence", List.of(queries)));
	}

	@Test
	public void hybridIndexesServeFromChildIndexesLookupAndL2() throws Exception {
		try (Connection db = DataManagerExample.createDatabase("hybrid"); Statement sql = db.createStatement()) {
			// The Example DataManager runs beside dm for the whole test and is disposed after it,
			// in reverse order of creation.
			IDataManager l2 = create("Example");
			IDataManager dm = create("HybridTest");
			try {
				// productByAny finds the same row by its SMCP or by its description.
				Assert.assertEquals("IBM.N", dm.lookup(ExampleProduct.class, "productByAny", params("Key", "IBM.N")).getSMCID());
				Assert.assertEquals("IBM.N", dm.lookup(ExampleProduct.class, "productByAny", params("Key", "International Business Machines")).getSMCID());

				// both miss the cache, both are fetched, and the first query's result is the one given
				Assert.assertEquals(List.of("AAPL.O"), smcids(sequence(dm, "lookup_sequence_first",
						new LookupQuery("productBySmcp", params("SMCP", "AAPL.O")), new LookupQuery("productsByMarket", params("Market", "NASDAQ")))));
				// The NASDAQ query's rows, though left out of the sequence's result, are found
				// here.
				Assert.assertEquals(List.of("AAPL.O", "MSFT.O"), smcids(dm.lookupMany(ExampleProduct.class, "productsByMarket", params("Market", "NASDAQ"))));

				sql.execute("insert into product values ('ORCL.N', 'Oracle', 'Equity', 'NYSE'), ('SAP.DE', 'SAP', 'Equity', 'XETRA')");
				// ORCL.N was inserted after dm was created, so lazyBySmcp gets it from the
				// database on demand.
				Assert.assertEquals("Oracle", dm.lookup(ExampleProduct.class, "lazyBySmcp", params("SMCP", "ORCL.N")).getDESC());
				// lookup_sequence returns the rows of every query in query order: IBM.N from the
				// first query, and SAP.DE, which missed the cache, from the second.
				Assert.assertEquals(List.of("IBM.N", "SAP.DE"), smcids(sequence(dm, "lookup_sequence",
						new LookupQuery("productBySmcp", params("SMCP", "IBM.N")), new LookupQuery("productsByMarket", params("Market", "XETRA")))));
			} finally {
				dm.dispose();
				l2.dispose();
			}
		}
	}

	@Test
	public void multiChildIndexMatchingNoChildGivesNoRowsAndASingleRowError() throws Exception {
		try (Connection db = DataManagerExample.createDatabase("hybridMiss")) {
			IDataManager dm = create("Example");
			try {
				// A separate cache is built from dm's state, and its first index state is the one
				// child of the hand-made HybridIndex.
				TableCache<CacheState> products = (TableCache<CacheState>) DataManagerFactory.createCache(((DataManager) dm).getState()).get(0);
				HybridIndex any = new HybridIndex(HybridIndexType.HYBRDID_MULTI_CHILD, products,
						new IndexState[] { products.getState().getIndexStateList().get(0) }, "");
				Assert.assertEquals(1, any.getRow(params("Key", "IBM.N")).getSize());
				// ORCL.N is not among the three rows the database starts with, so no child
				// matches: getRows gives an empty result and getRow throws.
				Assert.assertEquals(0, any.getRows(params("Key", "ORCL.N")).getSize());
				Assert.assertThrows(DataAPIUncheckedException.class, () -> any.getRow(params("Key", "ORCL.N")));
			} finally {
				dm.dispose();
			}
		}
	}
}

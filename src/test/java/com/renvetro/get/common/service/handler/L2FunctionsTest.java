/*
 * Creates an L2 cache from the UpdatesTest config over a database named functions. It then reaches
 * the L2's TEST.UPDATES service through discovery on the DNA_NA transport and calls its functions
 * by name with exec, as another service would. The calls cover lookup and cache lists, a database
 * lookup whose result reaches both the data listeners and the bus, sequence lookups, and the
 * registration, filtering and removal of a context named C. The helpers row, rows and concat build
 * the arguments and count the results.
 */
package com.renvetro.get.common.service.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.renvetro.dna.client.Service;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.data.BaseTable;
import com.renvetro.dna.data.Table;
import com.renvetro.get.client.example.DataManagerExample;
import com.renvetro.get.client.example.ExampleProduct;
import com.renvetro.get.common.data.cache.table.CompositeCacheTest;
import com.renvetro.get.common.data.IDataListener;
import com.renvetro.get.common.data.IDataManager;
import com.renvetro.get.common.data.discovery.DiscoveryClient;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The function handlers of an L2 cache (UpdatesTest config) called as another service calls them. */
public class L2FunctionsTest {

	/** A one-row table of the given column names and values. */
	static Table row(Object... namesAndValues) {
		BaseTable t = new BaseTable();
		// Names and values come in pairs; an odd count fails with ArrayIndexOutOfBoundsException,
		// and a null value fails with NullPointerException at getClass.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			// Each value becomes a one-element array of its own class. For example, "Market",
			// "NYSE" gives a String[] {"NYSE"}, and "DataColumns", new String[] { "SMCP", "Market"
			// } gives a String[][] whose one element is that array.
			Object column = Array.newInstance(namesAndValues[i + 1].getClass(), 1);
			Array.set(column, 0, namesAndValues[i + 1]);
			t.addColumn((String) namesAndValues[i], column);
		}
		return t;
	}

	/**
	 * Total row count over every table of a Table[] result; a result of any other type fails the
	 * cast.
	 */
	static int rows(Object tables) {
		int n = 0;
		for (Table t : (Table[]) tables)
			n += t.getSize();
		return n;
	}

	@Test
	public void functionsAnswerAnotherService() throws Exception {
		try (Connection db = DataManagerExample.createDatabase("functions")) {
			IDataManager dm = CompositeCacheTest.create("UpdatesTest");
			Service l2 = new DiscoveryClient("DNA_NA").getService("TEST.UPDATES", "");
			assertEquals(2, ((Table) l2.exec("lookupList", "Products")).getSize());
			assertEquals(0, ((Table) l2.exec("lookupList", "Other")).getSize());
			assertEquals("Products", ((Table) l2.exec("cacheList")).get("Cache Name", 0));

			List<Object> seen = new ArrayList<Object>(), bus = new ArrayList<Object>();
			// Only list changes are recorded; single-object changes are ignored.
			dm.addDataListener(ExampleProduct.class, new IDataListener<ExampleProduct>() {
				public void changed(ExampleProduct obj) {
				}

				public void changed(List<ExampleProduct> objs) {
					seen.addAll(objs);
				}
			});
			// Collects everything published on the subject; the transport names the topic with its
			// ENV.
			TransportFactory.getInstance().getTransport("DNA_NA").subscribe("test.products.updates", bus::add);
			db.createStatement().execute("insert into product values ('ORCL.N', 'Oracle', 'Equity', 'NYSE')");
			// Loads ORCL.N from the database into the L2. The row is then deleted, so the client
			// lookup below can only be answered from what that call loaded.
			assertEquals(true, l2.exec("lookupDBService", "productBySmcp", "SMCP", "ORCL.N"));
			db.createStatement().execute("delete from product where SMCP = 'ORCL.N'");
			ExampleProduct oracle = dm.lookup(ExampleProduct.class, "productBySmcp", ClientThroughL2Test.smcp("ORCL.N"));
			assertEquals(List.of(oracle), seen);
			// The bus receives a Table[] whose first table holds the loaded row.
			assertEquals("ORCL.N", ((Table[]) bus.get(0))[0].get("SMCP", 0));

			Object[] sequence = { "productBySmcp", new Object[] { "SMCP", "NONE" }, "productsByMarket",
					new Object[] { "Market", "NASDAQ" }, "productBySmcp", new Object[] { "SMCP", "IBM.N" } };
			// The same sequence of three lookups is answered as two rows under FIRST_MATCH and
			// three under ALL.
			assertEquals(2, rows(l2.exec("sequenceLookupCacheService", concat("lookup_sequence", "C", "FIRST_MATCH", sequence))));
			assertEquals(3, rows(l2.exec("sequenceLookupCacheService", concat("lookup_sequence", "C", "ALL", sequence))));

			// Context C takes the Equity table with only the SMCP and Market columns, decides by
			// MarketSectorDescription, and lets through only Market NYSE on the Equity cache.
			l2.exec("RegisterContext", row("Context", "C", "Table", "Equity", "DataColumns", new String[] { "SMCP", "Market" }));
			l2.exec("RegisterDecisionColumn", row("Context", "C", "DecisionColumns", new String[] { "MarketSectorDescription" }));
			l2.exec("RegisterFilterParam", row("Context", "C", "CacheName", "Equity", "ParamName", "Market", "ParamValue", new String[] { "NYSE" }));
			Table ibm = row("SMCP", "IBM.N", "MarketSectorDescription", "Equity", "Market", "NYSE");
			Table msft = row("SMCP", "MSFT.O", "MarketSectorDescription", "Equity", "Market", "NASDAQ");
			Table[] view = (Table[]) l2.exec("ContextFilter", new Object[] { "C" }, new Table[] { ibm });
			assertArrayEquals(new String[] { "SMCP", "Market" }, view[0].getColumnNames());
			// Adding the NASDAQ row makes the whole result empty, not just one table short.
			assertEquals(0, ((Table[]) l2.exec("ContextFilter", new Object[] { "C" }, new Table[] { ibm, msft })).length);
			// a result with no rows is left out, not read
			BaseTable none = new BaseTable();
			none.addColumn("MarketSectorDescription", new String[0]);
			assertEquals(1, ((Table[]) l2.exec("ContextFilter", new Object[] { "C" }, new Table[] { ibm, none })).length);
			// After the context is removed, ContextFilter returns the table unchanged, with all
			// three of its columns.
			assertEquals(true, l2.exec("UnregisterContext", "C"));
			view = (Table[]) l2.exec("ContextFilter", new Object[] { "C" }, new Table[] { ibm });
			assertEquals(3, view[0].getColumnNames().length);
			dm.dispose();
		}
	}

	/**
	 * Puts the three leading values before the elements of rest: with the six-element sequence
	 * above, the result has nine elements.
	 */
	static Object[] concat(Object a, Object b, Object c, Object[] rest) {
		Object[] all = new Object[rest.length + 3];
		all[0] = a;
		all[1] = b;
		all[2] = c;
		System.arraycopy(rest, 0, all, 3, rest.length);
		return all;
	}
}

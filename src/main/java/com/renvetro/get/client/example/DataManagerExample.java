package com.renvetro.get.client.example;

import com.renvetro.get.common.data.IDataManager;
import com.renvetro.get.common.data.factory.DataManagerFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library in use: the host's part is a database with a few products behind the database
 * service PRODUCTDB of the shipped config (an H2 database, named by the system property
 * dna.jdbc.PRODUCTDB) and its SetClientActivity procedure. The DataManager is built from the
 * shipped config /config/Example/NA/DataAPIConfig_DEV.xml, an L2 cache, and an L1 client of it
 * from /config/ExampleClient/NA/DataAPIConfig_DEV.xml.
 */
public class DataManagerExample {

	private static final Logger logger = LoggerFactory.getLogger(DataManagerExample.class);

	public static void main(String[] args) throws Exception {
		// The connection opened here keeps the in-memory database open for the whole example; both
		// DataManagers are disposed before it closes.
		try (Connection db = createDatabase("products"); Statement s = db.createStatement()) {
			Map<String, String> client = new HashMap<String, String>();
			client.put("ClientName", "Example");
			client.put("Region", "NA");
			client.put("ENV", "DEV");
			IDataManager dm = DataManagerFactory.createDataManager(client);

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("SMCP", "IBM.N");
			// IBM.N is one of the three rows createDatabase loads, so this lookup is answered from
			// the cache.
			System.out.println("lookup: " + dm.lookup(ExampleProduct.class, "productBySmcp", params));

			// ORCL.N is added after the DataManager has loaded, so the cache lacks it and
			// lookupMany must fetch it from the database.
			s.execute("insert into product values ('ORCL.N', 'Oracle', 'Equity', 'NYSE')");
			// An array value asks for several codes in one lookupMany; the result keeps the order
			// the codes are given in.
			params.put("SMCP", new Object[] { "MSFT.O", "ORCL.N" });
			System.out.println("lookupMany: " + dm.lookupMany(ExampleProduct.class, "productBySmcp", params));

			System.out.println("lookupAllCache: " + dm.lookupAllCache(ExampleProduct.class));

			// an L1 client of this DataManager's cache service (/config/ExampleClient/NA/DataAPIConfig_DEV.xml)
			client.put("ClientName", "ExampleClient");
			IDataManager l1 = DataManagerFactory.createDataManager(client);
			// GOOG.O is inserted after both DataManagers exist, so neither cache holds it before
			// the L1 lookup.
			s.execute("insert into product values ('GOOG.O', 'Alphabet', 'Equity', 'NASDAQ')");
			params.put("SMCP", "GOOG.O");
			System.out.println("L1 lookup through the L2 cache: " + l1.lookup(ExampleProduct.class, "productBySmcp", params));
			// l1 is disposed first, while the L2 cache service it uses is still up.
			l1.dispose();
			dm.dispose();
		}
	}

	/**
	 * Creates the in-memory database of that name with three products and the SetClientActivity
	 * procedure, and makes it the database service PRODUCTDB.
	 *
	 * @return a connection that keeps the database open
	 */
	public static Connection createDatabase(String name) throws SQLException {
		// DATABASE_TO_UPPER=FALSE keeps mixed-case names such as MarketSectorDescription as
		// written. DB_CLOSE_DELAY=-1 keeps the database for the life of the JVM, so a second call
		// with the same name fails on create table; each caller uses its own name.
		String url = "jdbc:h2:mem:" + name + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;DB_CLOSE_DELAY=-1";
		// The credentials test restores this user and password through
		// DataManagerFactory.addCredentials once it is done.
		Connection db = DriverManager.getConnection(url, "app", "secret");
		try (Statement s = db.createStatement()) {
			s.execute("create table product (SMCP varchar(20) primary key, Description varchar(50),"
					+ " MarketSectorDescription varchar(20), Market varchar(10))");
			s.execute("insert into product values ('IBM.N', 'International Business Machines', 'Equity', 'NYSE'),"
					+ " ('MSFT.O', 'Microsoft', 'Equity', 'NASDAQ'), ('AAPL.O', 'Apple', 'Equity', 'NASDAQ')");
			// H2 calls the public static setClientActivity below; its seven parameters must match
			// the procedure's arguments.
			s.execute("create alias SetClientActivity for \"" + DataManagerExample.class.getName() + ".setClientActivity\"");
		}
		// The property is set only after the schema and rows exist. It points PRODUCTDB at the
		// latest database, so the DataManager must be created after this call.
		System.setProperty("dna.jdbc.PRODUCTDB", url);
		return db;
	}

	/** The database's SetClientActivity procedure: the DataManager records its client here. */
	public static void setClientActivity(String clientId, String context, String apiVersion, String host,
			String location, String processId, String config) {
		// Only four of the seven arguments are logged.
		logger.info("Client activity: {} {} {} {}", clientId, context, apiVersion, processId);
	}
}

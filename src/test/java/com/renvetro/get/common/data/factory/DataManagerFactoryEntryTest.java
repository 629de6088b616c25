/*
 * Builds a DataManager on a fresh example database through each entry point of the factory: a
 * client map, the config and transport files, streams of those files, and a deserialized state
 * paired with either the transport file or its text. Each one must serve three cached products and
 * is then disposed by assertServes before the next is built. Two inputs must be rejected with
 * MISSING_CONFIG: a client map without a region, and a transport list whose last entry has been
 * cut off.
 */
package com.renvetro.get.common.data.factory;

import com.renvetro.get.client.example.DataManagerExample;
import com.renvetro.get.client.example.ExampleProduct;
import com.renvetro.get.common.data.IDataManager;
import com.renvetro.get.common.data.dm.DataManagerState;
import com.renvetro.get.common.data.exception.DataAPIUncheckedException;
import com.renvetro.get.common.data.exception.IllegalStates;
import com.renvetro.get.common.data.state.IState;
import com.renvetro.get.no.services.SerializePojo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/** The DataManager built from the shipped config through each entry point of the factory. */
public class DataManagerFactoryEntryTest {

	/**
	 * Resolves a classpath path; the leading slash in the constants makes it absolute from the
	 * classpath root. A missing resource makes getResource return null, so toURI then throws
	 * NullPointerException.
	 */
	static File resource(String path) throws Exception {
		return new File(DataManagerFactory.class.getResource(path).toURI());
	}

	static final String CONFIG = "/config/Example/NA/DataAPIConfig_DEV.xml";
	static final String TRANSPORT = "/config/Transport_NA.xml";

	/** The DataManager serves the pre-loaded products, then is disposed for the next one. */
	static void assertServes(IDataManager dm) throws Exception {
		// Exactly three ExampleProduct records must be in the cache. Disposing afterwards lets the
		// next entry point build its own DataManager on the same database.
		Assert.assertEquals(3, dm.lookupAllCache(ExampleProduct.class).size());
		dm.dispose();
	}

	@Test
	public void createsFromClientMapAndFailsWithoutRegion() throws Exception {
		// The connection stays open while all the DataManagers are built and is closed only when
		// the try ends.
		try (Connection db = DataManagerExample.createDatabase("entryMap")) {
			Map<String, String> client = new HashMap<String, String>();
			client.put("ClientName", "Example");
			client.put("ENV", "DEV");
			try {
				// The map holds ClientName and ENV but no Region, so the factory must throw here;
				// Assert.fail catches the case where it builds anyway.
				DataManagerFactory.createDataManager(client);
				Assert.fail();
			} catch (DataAPIUncheckedException e) {
				Assert.assertEquals(IllegalStates.MISSING_CONFIG, e.getErrorCode());
				// The message must include the text of DataManagerFactory.clientInputFormat, in
				// addition to carrying the error code.
				Assert.assertTrue(e.getMessage(), e.getMessage().contains(DataManagerFactory.clientInputFormat));
			}
			// Adding Region completes the map, and the same map must now build a working
			// DataManager.
			client.put("Region", "NA");
			assertServes(DataManagerFactory.createDataManager(client));
		}
	}

	@Test
	public void createsFromFilesStreamsAndStates() throws Exception {
		try (Connection db = DataManagerExample.createDatabase("entryFiles")) {
			File config = resource(CONFIG), transport = resource(TRANSPORT);
			assertServes(DataManagerFactory.createDataManager(config, transport));
			// Both streams are opened on the same two resources, so this entry point must reach
			// the same three products.
			assertServes(DataManagerFactory.createDataManager(new FileInputStream(config), new FileInputStream(transport)));
			IState state = (IState) SerializePojo.deserialize(DataManagerState.class, config, false);
			assertServes(DataManagerFactory.createDataManager(state, transport));
			// A freshly deserialized state is used for this call instead of the one passed above,
			// so it starts from an unused state object.
			state = (IState) SerializePojo.deserialize(DataManagerState.class, config, false);
			// The transport is passed here as its XML text, not as a file.
			assertServes(DataManagerFactory.createDataManager(state, new String(Files.readAllBytes(transport.toPath()))));
		}
	}

	@Test
	public void transportListOfOneEntryIsMissingConfig() throws Exception {
		String transport = new String(Files.readAllBytes(resource(TRANSPORT).toPath()));
		// Keeps the transport XML up to the last element that starts with "<com." and closes the
		// list again, which drops the final entry: "<list><com.A/><com.B/></list>" becomes
		// "<list><com.A/></list>".
		String oneEntry = transport.substring(0, transport.lastIndexOf("<com.")) + "</list>";
		try {
			DataManagerFactory.createDataManager(new FileInputStream(resource(CONFIG)), new ByteArrayInputStream(oneEntry.getBytes()));
			Assert.fail();
		} catch (DataAPIUncheckedException e) {
			// A transport list with too few entries is reported with the same MISSING_CONFIG code
			// as the missing region.
			Assert.assertEquals(IllegalStates.MISSING_CONFIG, e.getErrorCode());
		}
	}
}

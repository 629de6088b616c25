/*
 * Builds a data manager from client configuration given as a parameter map, two streams, two
 * files, or a deserialized state plus transport file or text; the map, stream and file entry
 * points each end in createDataManager(IState, ...). That method gathers every ClientConfigState
 * reachable from the caches' lookups, starts the transports they reference, logs a lookup dump,
 * fills one service pool per distinct service name, records client activity through a
 * discovery-client call, and then builds the caches in order and wraps them in a DataManager.
 * Shared static state links the steps: contextMap holds per-service credentials that
 * addCredentials stores and setClientInfo reads, so credentials must be added before creation. The
 * system property "apiConfigFile" carries the raw config text from the stream and file entry
 * points to setClientInfo, which clears it.
 */
package com.renvetro.get.common.data.factory;

import com.renvetro.dna.comm.Transport;
import com.renvetro.dna.comm.TransportFactory;
import com.renvetro.dna.discovery.DiscoveryClient;
import com.renvetro.dna.server.Service;
import com.renvetro.get.common.data.IDataManager;
import com.renvetro.get.common.data.cache.CacheFactory;
import com.renvetro.get.common.data.cache.CacheState;
import com.renvetro.get.common.data.cache.ICache;
import com.renvetro.get.common.data.cache.table.CompositeTableCacheState;
import com.renvetro.get.common.data.cache.table.TableCache;
import com.renvetro.get.common.data.constants.DataAPIConstants;
import com.renvetro.get.common.data.dm.ClientConfigState;
import com.renvetro.get.common.data.dm.DataManager;
import com.renvetro.get.common.data.dm.DataManagerState;
import com.renvetro.get.common.data.exception.DataAPIException;
import com.renvetro.get.common.data.exception.DataAPIExceptionHandler;
import com.renvetro.get.common.data.exception.DataAPIUncheckedException;
import com.renvetro.get.common.data.exception.IOErrors;
import com.renvetro.get.common.data.exception.IllegalStates;
import com.renvetro.get.common.data.lookup.LookupState;
import com.renvetro.get.common.data.lookup.composite.CompositeLookupState;
import com.renvetro.get.common.data.lookup.dna.DNALookupState;
import com.renvetro.get.common.data.state.IState;
import com.renvetro.get.common.data.updates.ems.EmsConnectionState;
import com.renvetro.get.common.data.utils.DataAPIUtil;
import com.renvetro.get.common.data.utils.ServicePool;
import com.renvetro.get.common.util.SmartCryption;
import com.renvetro.get.no.services.SerializePojo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.antlr.stringtemplate.StringTemplate;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The factory which creates a <code>DataManager</code> instance.
 * This factory - for every instance of the DataManager it creates - performs
 * the following actions: <br/>
 *
 *	- loads and initializes the providers' transports (EMS-based), <br/>
 *	- sets up the DNA discovery client and service pools, <br/>
 *	- retrieves the API initialization configuration file; <br/>
 *	- loads all the initial Cache (data) content. <br/>
 */
public class DataManagerFactory {
  
  /**
   * Usage text appended to both rejection messages of createDataManager(Map), listing the keys
   * that entry point checks for.
   */
  static String clientInputFormat =  "- Env \t\t(Required Param)\n" +
  									 "- ClientName \t(Required Param)\n" +
  									 "- ConfigPath \t(Optional)\n" +
  									 "- Region \t\t(Required Param)\n" +
  									 "- Country \t\t(Optional)\n" ;

	private static final Logger logger = LoggerFactory.getLogger(DataManagerFactory.class);	
	private static Service service = null;
	/**
	 * Keyed by DataAPIUtil.SERVICE_CREDENTIALS, whose value is a HashMap from service name to a
	 * {id, password} pair; created on the first addCredentials call and, being static, shared by
	 * every manager built in the JVM.
	 */
	private static HashMap<Object, Object> contextMap = new HashMap<Object, Object>();
	
	/**
	 * Creates a <code>DataManager</code> instance from a INIT bean
	 * 
	 * @param state <code>DataManagerInitialState</code> provided by the DataManager 
	 * user, it contains parameters defining the management policy of DataManager</br> 
	 * </br>         
	 * The parameter <b>transportFile</b> should show the file
	 * containing the configuration of the underlying JMS Transports to be
	 * used by the API (including JNDI properties, the resource names and the
	 * credentials to access the providers).</br> 
	 * 
	 * @return <code>DataManager</code> instance <br/>
	 * @throws DataAPIException
	 */
	public static IDataManager createDataManager(IState state, File transportFile) throws DataAPIException  {

		// Only DataManagerState is supported; any other IState reaches the else branch and raises
		// the unchecked WRONG_STATE exception instead of a DataAPIException.
		if (state instanceof DataManagerState) {
			DataManagerState dms = (DataManagerState) state;
			// The flag is a system property, so it is process-wide and the most recently built
			// manager's setting wins; any value other than a case-insensitive "true", including
			// null, sets "false".
			if (dms.getClntCfgState().getUseInternString()!=null && dms.getClntCfgState().getUseInternString().equalsIgnoreCase("true")) {
				System.setProperty("dna.intern_strings", "true");
			}
			else {
				System.setProperty("dna.intern_strings", "false");
			}
			// May hold duplicates when several lookups share a service or transport;
			// createDBServicePool dedupes by service name and loadTransports reduces the list to a
			// set of transport ids.
			List<ClientConfigState> service_list = new ArrayList<ClientConfigState>();

			for (CacheState c : dms.getCacheStates()) {
				service_list.addAll(getServiceCnfgList(c));
				}
			
			// Runs before any pool is built, so a transport configuration with fewer than two
			// states fails creation before anything else is allocated.
			loadTransports(transportFile, service_list);

			dumpLookups(dms);

			// If filling any pool fails, whatever DataAPIUtil holds is closed via
			// closeAllServicePool before the failure is rethrown as a checked DataAPIException.
			try {
				createDBServicePool(service_list);
			}
			catch (Exception e) {
				DataAPIUtil.closeAllServicePool();
				throw new DataAPIException(e);
			}
			// setClientInfo logs its own errors instead of throwing, so a failed activity record
			// does not stop the caches from being built.
			setClientInfo(dms);
			//Create Caches
			List<ICache<? extends CacheState>> cacheList = createCache(dms);
			//Create DataManager
			return new DataManager(dms, cacheList);
		} else {
			// For example a state named "x" of some other IState class yields "State name: x type:
			// <class name> is not supported".
			throw new DataAPIUncheckedException(
					new IllegalStateException("State name: " + state.getName()
							+ " type: " + state.getClass().getName()
							+ " is not supported"), IllegalStates.WRONG_STATE);
		}
	}
	
	
	/**
	 * Creates a <code>DataManager</code> instance from an initial state and
	 * the content of a transport configuration.
	 *
	 * @param state <code>DataManagerInitialState</code> provided by the DataManager user,
	 * it contains parameters defining the management policy of DataManager
	 * @param transportContent Transport Configuration content
	 * @return <code>DataManager</code> instance <br/>
	 * @throws DataAPIException
	 */
	public static IDataManager createDataManager(IState state, String transportContent) throws DataAPIException  {

		// Same sequence as the File overload except that the transports are parsed from text; keep
		// the two bodies in step when changing either.
		if (state instanceof DataManagerState) {
			DataManagerState dms = (DataManagerState) state;
			if (dms.getClntCfgState().getUseInternString()!=null && dms.getClntCfgState().getUseInternString().equalsIgnoreCase("true")) {
				System.setProperty("dna.intern_strings", "true");
			}
			else {
				System.setProperty("dna.intern_strings", "false");
			}
			List<ClientConfigState> service_list = new ArrayList<ClientConfigState>();

			for (CacheState c : dms.getCacheStates()) {
				service_list.addAll(getServiceCnfgList(c));
				}

			loadTransports(transportContent, service_list);

			dumpLookups(dms);

			try {
				createDBServicePool(service_list);
			}
			catch (Exception e) {
				DataAPIUtil.closeAllServicePool();
				throw new DataAPIException(e);
			}
			setClientInfo(dms);
			//Create Caches
			List<ICache<? extends CacheState>> cacheList = createCache(dms);
			//Create DataManager
			return new DataManager(dms, cacheList);
		} else {
			throw new DataAPIUncheckedException(
					new IllegalStateException("State name: " + state.getName()
							+ " type: " + state.getClass().getName()
							+ " is not supported"), IllegalStates.WRONG_STATE);
		}	
		
	}
		
	/**
	 * 
	 * @param dms <code>DataManagerInitialState</code> contains the initialization parameters
	 * for the DataManager instance.
	 * @return <code>List</code> of all concrete <code>Cache</code> instances <br/>
	 */
	public static List<ICache<? extends CacheState>> createCache(DataManagerState dms) {
		// Sized to the number of cache states, though the returned list can be shorter because
		// null results are skipped below.
		List<ICache<? extends CacheState>> cacheList = new ArrayList<ICache<? extends CacheState>>(dms.getCacheStates().size());
		// Passed to CacheFactory together with cacheList; because caches are created in
		// declaration order and added after each call, each call sees only the caches built before
		// it.
		Map<String, TableCache<CacheState> > cachesSoFar = new HashMap<String, TableCache<CacheState>>(dms.getCacheStates().size());

		long startTime = System.currentTimeMillis();
		logger.debug("Precaching Started");
		for (CacheState cs : dms.getCacheStates()) {
			// A null result is skipped, so it neither appears in the returned list nor is seen by
			// later calls.
			ICache<? extends CacheState> c = CacheFactory.createCache(cs, cachesSoFar, cacheList);
			if(c != null) {
				logger.debug("Created Cache : "+c.getState().getName());
				cacheList.add(c);
			}
		}
		long	endTime		= System.currentTimeMillis();				    
		logger.info("Precaching completed in  TOTAL Time Taken [{}] ms", endTime - startTime);		
		return cacheList;

	}

	/**
	 * File entry point: both files must exist and be readable before anything is read, otherwise
	 * MISSING_CONFIG is raised.
	 */
	public static IDataManager createDataManager(File configFile, File transportFile) throws DataAPIException  {
		logger.debug("ConfigFile param provided {}", configFile);
		logger.debug("TransportFile param provided {}", transportFile);
				
		if(!configFile.exists() || !configFile.canRead()) {
			throw new DataAPIUncheckedException(
					new IllegalStateException("Config file doesn't exist or we don't have read access"),
					IllegalStates.MISSING_CONFIG);
		}
		if(!transportFile.exists() || !transportFile.canRead()) {
			throw new DataAPIUncheckedException(
					new IllegalStateException("Transport file doesn't exist or we don't have read access"),
					IllegalStates.MISSING_CONFIG);
		}
		// Lines are concatenated with no separators, unlike the stream variant which keeps
		// line.separator; this text is what setClientInfo later records as the config content.
		StringBuffer fileContent = new StringBuffer();
		try (FileReader fileReader = new FileReader(configFile);
				BufferedReader reader = new BufferedReader(fileReader)) {
			String eachLine = null;
			while((eachLine=reader.readLine()) != null) {
				fileContent.append(eachLine);
			}
		} catch (Exception ex) {
			throw new DataAPIUncheckedException(
				"Error during reading file", ex, IOErrors.FILE_READ);
		}
		
		// Consumed and reset to "" by setClientInfo during the creation below.
		System.setProperty("apiConfigFile",fileContent.toString());
		// The config file is parsed again by SerializePojo from the file itself; fileContent
		// serves only as the recorded text.
		return (createDataManager((IState)SerializePojo.deserialize(DataManagerState.class,
			configFile,false),transportFile));
}

	/**
	 * Takes ownership of both streams: each is closed in the finally block whether reading
	 * succeeds or fails.
	 */
	public static IDataManager createDataManager(InputStream configStream, InputStream transportStream) throws DataAPIException  {
		StringBuffer configContent = new StringBuffer();
		StringBuffer transportContent = new StringBuffer();
		// Preserves the original line breaks in both texts, so the transport text parses the same
		// as a file would.
		String newLine = System.getProperty("line.separator");
		BufferedReader configReader = null;
		BufferedReader transportReader = null ;
		try {
			logger.debug("Reading ConfigFile... ");
			configReader = new BufferedReader(new InputStreamReader(configStream));
			String eachLine = null;
			while((eachLine=configReader.readLine()) != null) {
				configContent .append( eachLine).append(newLine);
			}
			eachLine = null;
			logger.debug("Reading TransportFile... ");
			// Reached only after the config stream has been fully read; if that read throws,
			// transportReader stays null and only the raw transportStream is closed below.
			transportReader = new BufferedReader(new InputStreamReader(transportStream));
			while((eachLine=transportReader.readLine()) != null) {
				transportContent.append( eachLine).append(newLine);
			}
		} catch (Exception ex) {
			throw new DataAPIUncheckedException(
				"Error during reading file", ex, IOErrors.FILE_READ);
		} finally{
			// Each close sits in its own try so that one failure is logged without skipping the
			// remaining closes.
			try {
				if(configStream != null){
					configStream.close();
				}
			} catch (IOException ioe) {
				logger.error("Can't close input stream:"+ioe.getMessage());
			}
			try {
				if(configReader != null){
					configReader.close();
				}
			} catch (IOException ioe) {
				logger.error("Can't close input stream:"+ioe.getMessage());
			}
			try {
				if(transportStream != null){
					transportStream.close();
				}
			} catch (IOException ioe) {
				logger.error("Can't close input stream:"+ioe.getMessage());
			}
			try {
				if(transportReader != null){
					transportReader.close();
				}
			} catch (IOException ioe) {
				logger.error("Can't close input stream:"+ioe.getMessage());
			}
		}
		// An empty stream or one holding only whitespace is rejected with MISSING_CONFIG, reusing
		// the file variant's message.
		if(StringUtils.isBlank(configContent)) {
			throw new DataAPIUncheckedException(
					new IllegalStateException("Config file doesn't exist or we don't have read access"),
					IllegalStates.MISSING_CONFIG);
		}
		if(StringUtils.isBlank(transportContent)) {
			throw new DataAPIUncheckedException(
					new IllegalStateException("Transport file doesn't exist or we don't have read access"),
					IllegalStates.MISSING_CONFIG);
		}
		
		System.setProperty("apiConfigFile",configContent.toString());
		// Parses the config from the collected text; the transport text goes to the String
		// overload, which parses it in loadTransports.
		return (createDataManager((IState)SerializePojo.deserializeContent(DataManagerState.class,
				configContent.toString(),false), transportContent.toString()));
	}


	/**
	 * Creates a <code>DataManager</code> instance from the given client parameters.
	 * The entries ENV, ClientName and Region are mandatory; ConfigPath,
	 * TransportPath and Country are optional.</br>
	 * 
	 * @param configMap <code>Map</code> of client parameters
	 * @return <code>DataManager</code> instance <br/>
	 * @throws DataAPIException
	 */

	public static IDataManager createDataManager(Map<String, String> configMap) throws DataAPIException {
		
		// A null or empty map is rejected before any key is read.
		if (null == configMap || configMap.isEmpty() ) {
	        
			throw new DataAPIUncheckedException(
					new IllegalStateException("Client I/P missing , needs to set below data for creating Interface.\n"+clientInputFormat ),
					IllegalStates.MISSING_CONFIG);
	    }		
		File configFile = null;
		File transportFile = null;
		InputStream configIn = null;
		InputStream transportIn = null;
		
		
		// ENV, ClientName and Region are required; ConfigPath, TransportPath and Country are
		// optional and only steer where the files come from.
		if (null ==  configMap.get("ENV") || null == configMap.get("ClientName") || null == configMap.get("Region") ) {

			throw new DataAPIUncheckedException(
					new IllegalStateException("Client I/P missing , needs to set below data for creating Interface.\n"+clientInputFormat ),
					IllegalStates.MISSING_CONFIG);
		   
		}
		if (null != configMap.get("ConfigPath")) {
			configFile = new File(configMap.get("ConfigPath"));
		}
		
		if (null != configMap.get("TransportPath")) {
			transportFile = new File(configMap.get("TransportPath"));					
		} 
		
		// Any map entry whose key equals a precache enum constant's name is copied into a system
		// property of that name, which is process-wide and outlives this call.
		DataAPIConstants.EnumPreCacheFile[] preCacheFiles = DataAPIConstants.EnumPreCacheFile.values();
		
		if ( null !=  preCacheFiles ) {			
			for (int i = 0 ; i < preCacheFiles.length ; i++) {				
				if (null != configMap.get(preCacheFiles[i].toString()) ) 
					System.setProperty(preCacheFiles[i].toString(), configMap.get(preCacheFiles[i].toString()));
			}
		}
		
		// A missing, unreadable or absent ConfigPath falls back to a classpath resource; for
		// example ENV=DEV, ClientName=clientA, Region=EU, Country=FR gives
		// "/config/clientA/EU/FR/DataAPIConfig_DEV.xml", and without Country
		// "/config/clientA/EU/DataAPIConfig_DEV.xml".
		if(null == configFile || !configFile.exists() || !configFile.canRead()) {
			
			if ( null != configFile) {logger.warn("The input config file  : "+configFile.getAbsolutePath() + " is not exist or cannot read, going to use default config file");}
			
			StringBuffer configPath = new StringBuffer("/config/"+configMap.get("ClientName")+"/"+configMap.get("Region"));
			if (null !=  configMap.get("Country")) { configPath.append("/"+configMap.get("Country")); }
			configPath.append("/DataAPIConfig_"+configMap.get("ENV")+".xml");			
			// The leading "/" makes Class.getResourceAsStream resolve the path from the classpath
			// root rather than from this class's package.
			configIn = DataManagerFactory.class.getResourceAsStream(configPath.toString());
			if(configIn == null) {
				
				throw new DataAPIUncheckedException(
						new IllegalStateException("Config file "+ configPath+" doesn't exist or we don't have read access"),
						IllegalStates.MISSING_CONFIG);
			}
			if (logger.isInfoEnabled()) {logger.info("API initialization using internal config file : " + configPath);}
	    
		} else {
			
			try {
				configIn = new FileInputStream(configFile);
				if (logger.isInfoEnabled()) {logger.info("API initialization using external config file : " + configFile.getAbsolutePath());}
			} catch(FileNotFoundException fnfe){
				logger.error(fnfe.getMessage());
				throw new DataAPIUncheckedException(
						new IllegalStateException("Config file "+ configFile.getAbsolutePath()+" doesn't exist or we don't have read access"),
						IllegalStates.MISSING_CONFIG);
			}
		}
		//If no valid transport file is provided externally, we will try to read one from the build's paths
		if(null == transportFile || !transportFile.exists() || !transportFile.canRead()) {
			
			if ( null != transportFile) {logger.warn("The input transportFile file  : "+transportFile.getAbsolutePath() + " is not exist or cannot read, going to use default transportFile file");}
			// The fallback transport file depends only on Region, for example Region=EU gives
			// "/config/Transport_EU.xml".
			StringBuffer transportPath = new StringBuffer("/config/Transport_"+configMap.get("Region")+".xml");
			transportIn = DataManagerFactory.class.getResourceAsStream(transportPath.toString());
		    // configIn is already open and has not yet been handed to the stream overload, so it
		    // must be closed here before throwing.
		    if(transportIn == null) {
		    	try {
		    		configIn.close();
		    	} catch (IOException ioe) {
		    		logger.error("Can't close input stream:"+ioe.getMessage());
		    	}
		    	throw new DataAPIUncheckedException(
						new IllegalStateException("Transport file "+ transportPath+"  doesn't exist or we don't have read access"),
						IllegalStates.MISSING_CONFIG);
			}
		    if (logger.isInfoEnabled()) {logger.info("API initialization using internal transport file : " + transportPath);}
			
		} else {
			
			try {
				transportIn = new FileInputStream(transportFile);
				if (logger.isInfoEnabled()) {logger.info("API initialization using external transport file : " + transportFile.getAbsolutePath());}
			} catch(FileNotFoundException fnfe){
				logger.error(fnfe.getMessage());
				// Same reason as above: the open config stream would otherwise be left unclosed
				// when the transport file cannot be opened.
				try {
					configIn.close();
				} catch (IOException ioe) {
					logger.error("Can't close input stream:"+ioe.getMessage());
				}
				throw new DataAPIUncheckedException(
						new IllegalStateException("Transport file "+ transportFile.getAbsolutePath()+"  doesn't exist or we don't have read access"),
						IllegalStates.MISSING_CONFIG);
			}
		}

		// Both streams are handed over; the stream overload closes them in every case.
		return  createDataManager(configIn, transportIn);
	}

	
	
	/**
	 * Collects configs recursively: a composite table cache adds those from its initial lookup
	 * list and from each value cache's state, then every cache adds those from its own initial
	 * lookup and lookup list.
	 */
	private static List<ClientConfigState> getServiceCnfgList(CacheState state) {
		List<ClientConfigState> service_list = new ArrayList<ClientConfigState>();		
		if(state instanceof CompositeTableCacheState){
			CompositeTableCacheState compositeState = (CompositeTableCacheState)state;
			service_list.addAll(getServiceCnfgList(compositeState.getInitlookupStateList()));
			for(CompositeTableCacheState.ValueCacheEntry vce : compositeState.getValueCacheList()){
				service_list.addAll(getServiceCnfgList(vce.getCacheState()));
			}
		}
		service_list.addAll(getServiceCnfgList(state.getInitialLookupState()));
		service_list.addAll(getServiceCnfgList(state.getLookupStateList()));
		return service_list;
	}

	
	/**
	 * Null gives an empty list; a composite recurses into each child, a DNA lookup contributes its
	 * own config, other types contribute nothing themselves, and every lookup also follows its
	 * fallback chain. For example a DNA lookup whose fallback is a composite of two DNA lookups
	 * yields three configs.
	 */
	private static List<ClientConfigState> getServiceCnfgList(LookupState state) {
		ArrayList<ClientConfigState> list = new ArrayList<ClientConfigState>();
		if (state == null)
			return list; 
		if (state instanceof CompositeLookupState) {
			CompositeLookupState compLs = (CompositeLookupState) state;
			for (LookupState cls : compLs.getLookups()) {
				list.addAll(getServiceCnfgList(cls));
			}
		} else if (state instanceof DNALookupState) {
			list.add(((DNALookupState) state).getConfig());
		}
		list.addAll(getServiceCnfgList(state.getFallbackLookupState()));
		return list;
	}

	/**
	 * Null list gives an empty result; otherwise the configs of each lookup are appended in list
	 * order.
	 */
	private static List<ClientConfigState> getServiceCnfgList(List<LookupState> state_list) {
		ArrayList<ClientConfigState> list = new ArrayList<ClientConfigState>();
		if (state_list == null)
			return list;
		for (LookupState ls : state_list) {
			list.addAll(getServiceCnfgList(ls));
		}
		return list;
	}


	/**
	 * Dedupes by service name with the first config seen winning, so a later config naming the
	 * same service with different settings is ignored; the capacity of 2 is only a sizing hint.
	 */
	public static void createDBServicePool (List<ClientConfigState> configList) throws Exception {
		Map<String, ClientConfigState> SERVICE_CONFIG_MAP = new HashMap<String, ClientConfigState>(2);

		for(ClientConfigState cnfg : configList){
			if(!SERVICE_CONFIG_MAP.containsKey(cnfg.getService())){
				SERVICE_CONFIG_MAP.put(cnfg.getService(), cnfg);
			}
		}

		for (String svcName : SERVICE_CONFIG_MAP.keySet()) {

			ClientConfigState clConfig = SERVICE_CONFIG_MAP.get(svcName);

			String[] cred = null;

			ServicePool pool = DataAPIUtil.createSvcPool(clConfig,cred);

			// The pool is pre-filled with maxSvcNum objects; a value of zero or less adds none,
			// and the pool is still registered.
			int maxConn = clConfig.getMaxSvcNum();

			for (int i = 0; i < maxConn; i++) {
				try {
					pool.addObject();
				} catch (Exception e) {
					logger.error(DataAPIExceptionHandler.getExceptionDetails(e));
					if(pool != null){
						try{
							pool.close();
						}catch (Exception ex) {
							logger.error(DataAPIExceptionHandler.getExceptionDetails(ex));
						}
					}
					throw e; 
				}
			}
			// A pool is registered only after it has been fully pre-filled.
			DataAPIUtil.addServicePool(clConfig, pool);
		}	

	}
    
    
	/**
	 * Requires at least two transport states in the file, however many are referenced; only states
	 * whose id matches a client config's transport id are started, and states with a null id are
	 * skipped.
	 */
	private static void loadTransports(File transportFile, List<ClientConfigState> configList) {
		List<EmsConnectionState> transportStateList = (List)SerializePojo.deserialize(List.class, transportFile,true);
		logger.debug("Transport file deserialized successfully.");
		if(transportStateList != null && transportStateList.size() >= 2) {
			logger.debug("Detected " + transportStateList.size()+ " DNA transport state(s)");
			Set<String> allTransportId = new HashSet<String>();
			for(ClientConfigState config : configList){
				allTransportId.add(config.getTransportId());
			}
			for(EmsConnectionState transportState : transportStateList) {
				if(transportState.getTransportId() != null && allTransportId.contains(transportState.getTransportId())) {
					Properties prop = createDNATransportProperties(transportState);
					// The returned transport is only logged here; this method keeps no reference
					// to it.
					Transport t = TransportFactory.getInstance().getTransport(prop);
					if (t != null) {
						logger.info("Transport [" + transportState.getTransportId() + "] initialized successfully");
					}
				}
			}
		} else {
			logger.error("Transport file not visible or not enough DNA Transport states detected in the configuration, at least two must be defined!");
			throw new DataAPIUncheckedException(
					new IllegalStateException("Transport file not visible or not enough DNA Transport states detected in the configuration, at least two must be defined!"),
					IllegalStates.MISSING_CONFIG);
		}
	}
	
	/**
	 * Same logic as the File overload, parsing the states from text instead of from a file.
	 */
	private static void loadTransports(String transportContent, List<ClientConfigState> configList) {
		
		List<EmsConnectionState> transportStateList = (List)SerializePojo.deserializeContent(List.class, transportContent,true);
		logger.debug("Transport file deserialized successfully.");
		if(transportStateList != null && transportStateList.size() >= 2) {
			logger.debug("Detected " + transportStateList.size()+ " DNA transport state(s)");
			Set<String> allTransportId = new HashSet<String>();
			for(ClientConfigState config : configList){
				allTransportId.add(config.getTransportId());
			}
			for(EmsConnectionState transportState : transportStateList) {
				if(transportState.getTransportId() != null && allTransportId.contains(transportState.getTransportId())) {
					Properties prop = createDNATransportProperties(transportState);
					Transport t = TransportFactory.getInstance().getTransport(prop);
					if (t != null) {
						logger.info("Transport [" + transportState.getTransportId() + "] initialized successfully");
					}
				}
			}
		} else {
			logger.error("Transport file not visible or not enough DNA Transport states detected in the configuration, at least two must be defined!");
			throw new DataAPIUncheckedException(
					new IllegalStateException("Transport file not visible or not enough DNA Transport states detected in the configuration, at least two must be defined!"),
					IllegalStates.MISSING_CONFIG);
		}
	}

	/**
	 * Maps each state field to a fixed property key; a null state returns null, and any null field
	 * makes setProperty throw NullPointerException because Properties rejects null values.
	 */
	private static Properties createDNATransportProperties(EmsConnectionState transportState) {
		Properties p = null;
		if(transportState != null) {
			p = new Properties();
			p.setProperty("id", transportState.getTransportId());
			p.setProperty("username", transportState.getUser());
			p.setProperty("password", transportState.getPwd());
			p.setProperty("ENV", transportState.getEnv());
			p.setProperty("provider", transportState.getProvider());
			p.setProperty("connectionFactory", transportState.getConnectionFactory());
			p.setProperty("className", transportState.getClassName());
			p.setProperty("protocol", transportState.getProtocol());		
		}
		return p;
	}
	
	/**
	 * Renders, for each cache, every lookup's name and, when it has params, each param's name,
	 * type, format and alias; inside each nested template $it$ refers to the current element.
	 * Rendering happens even when INFO logging is off, since toString is always called.
	 */
	private static void dumpLookups(DataManagerState dms) {
		StringTemplate st= new StringTemplate("\nLookups for $dms.Name$\n-----------------------------------------------\n" +
				"$dms.CacheStates:{$it.LookupStateList:{Lookup - $it.Name$\n" +
				"$if(it.Params)$\tParams - \n$\tit.Params:{" +
				"\t\tParam - \n" +
				"\t\t\tname - $it.Name$\n" +
				"\t\t\ttype - $it.Type$\n" +
				"\t\t\tformat - $it.Format$\n" +
				"\t\t\talias - $it.Alias$\n" +
				"}$\n$endif$}$\n}$-----------------------------------------------\n");
		st.setAttribute("dms", dms);
		logger.info(st.toString());
	}

	
	/**
	 * Fills the client config with host, version, location, process and config text, registers
	 * credentials with a discovery client and executes the SetClientActivity call; each failure is
	 * logged and swallowed.
	 */
	private static void setClientInfo(DataManagerState state){
		
		ClientConfigState csState = state.getClntCfgState();
		InetAddress addr  = null;
		String hostName = null;
		String configSQL = null;

        try {

        	addr = InetAddress.getLocalHost();
			hostName = addr.getHostName();

	        // fidUsed defaults to "datafid"; apiVersion keeps a configured value, else the
	        // "apiVersion" system property, else "1.0_A0".
	        csState.setFidUsed(System.getProperty("fidUsed", "datafid"));
			csState.setApiVersion((csState.getApiVersion() != null) ? csState.getApiVersion() : System.getProperty("apiVersion", "1.0_A0"));
			csState.setApiHost((hostName != null) ? hostName : "localhost");
			csState.setApiLocation(System.getProperty("user.dir" , "path"));
			csState.setConfigFileContent(System.getProperty("apiConfigFile"));
			// The JVM runtime name, which on common JVMs has the form pid@hostname.
			csState.setProcessID(ManagementFactory.getRuntimeMXBean().getName());
			// Cleared once copied, so a later creation that bypasses the file and stream entry
			// points records an empty config text instead of this one.
			System.setProperty("apiConfigFile","");

			DiscoveryClient disco = new DiscoveryClient(csState.getTransportId());
			String[] userdefinedCredentials = null;
			// Credentials stored through addCredentials for this service take precedence;
			// otherwise the configured user name is used with the configured password passed
			// through SmartCryption.decryptText.
			if(contextMap.get(DataAPIUtil.SERVICE_CREDENTIALS) != null) {
				userdefinedCredentials = ((HashMap<String, String[]>)contextMap.get(DataAPIUtil.SERVICE_CREDENTIALS)).get(csState.getService());
			}
			if(userdefinedCredentials == null) {
				disco.getAuthenticationManager().registerCredentials(csState.getService(), csState.getUserName(), SmartCryption.decryptText(csState.getPwd()));
			} else {
				// Index 0 is the id and index 1 the password, in the order addCredentials stores
				// them.
				disco.getAuthenticationManager().registerCredentials(csState.getService(), userdefinedCredentials[0], userdefinedCredentials[1]);
			}

			// A local of the client Service type, distinct from the static server-side service
			// field.
			com.renvetro.dna.client.Service service = disco.getService(csState.getService(), "");

			// Every value goes through sqlLiteral, so for example a client id O'Brien is sent as
			// 'O''Brien'.
			configSQL = "exec SetClientActivity '"+
					sqlLiteral(csState.getClientId()) + "', '" +
					sqlLiteral(csState.getContext()) + "', '" +
					sqlLiteral(csState.getApiVersion()) + "', '" +
					sqlLiteral(csState.getApiHost()) + "', '" +
					sqlLiteral(csState.getApiLocation()) + "','" +
					sqlLiteral(csState.getProcessID()) + "','" +
					sqlLiteral(csState.getConfigFileContent()) + "'";

			service.exec(configSQL);

        } catch (UnknownHostException e1) {
			logger.error(e1.getMessage());
			logger.error(DataAPIExceptionHandler.getExceptionDetails(e1));
		} catch(SQLException e) {
			// Error code 2627 is logged only as the duplicate-key warning; other SQL errors are
			// logged in full.
			if(e.getErrorCode() == 2627) {
      			logger.warn("Has duplicate key when insert into ClientActivity.");
      		} else {
      			logger.error(DataAPIExceptionHandler.getExceptionDetails(e));
      		}
		}
		catch(Exception e){
			// configSQL is still null if the failure happened before the statement was built, so
			// the log then shows null.
			logger.error("Error Setting Client Activity {}  ",(csState!=null ? configSQL :"No Client Config State defined"));
			logger.error(DataAPIExceptionHandler.getExceptionDetails(e));
		}		

	}

	// Escapes single quotes so the value stays inside its SQL string literal
	private static String sqlLiteral(Object value) {
		// String.valueOf turns a null value into the text "null", which is then sent inside
		// quotes.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Returns null when no credentials were ever added or none were added for this service name.
	 */
	public static final String[] getCredentials(String serviceName) {
		if(contextMap.containsKey(DataAPIUtil.SERVICE_CREDENTIALS)) {
			return ((HashMap<String, String[]>)contextMap.get(DataAPIUtil.SERVICE_CREDENTIALS)).get(serviceName); 
		} else {
			return null;
		}
		}
	
	@SuppressWarnings("unchecked")
	public static void addCredentials(String service, String id, String password) {
		// Any null argument is only logged; a later call for the same service replaces the earlier
		// pair, and setClientInfo reads the pair at creation time, so it must be added before
		// createDataManager.
		if(service != null && id != null && password != null) {
			if(!contextMap.containsKey(DataAPIUtil.SERVICE_CREDENTIALS)){
				contextMap.put(DataAPIUtil.SERVICE_CREDENTIALS, new HashMap<String, String[]>());
			}
			HashMap<String, String[]> svc_cred = (HashMap)contextMap.get(DataAPIUtil.SERVICE_CREDENTIALS);
			svc_cred.put(service, new String[]{id,password});
		} else {
			logger.error("Service,Username or Password is null");
		}
	}
}

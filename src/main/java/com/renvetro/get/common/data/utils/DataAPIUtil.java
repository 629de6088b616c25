/*
 * Static helpers for pools of service connections, plus parameter formatting and context-table
 * building. Pools live in SERVICE_POOL_MAP, keyed by ClientConfigState. buildupServicePool creates
 * and fills a pool and then registers it. After that, borrowServiceFromPool, returnServiceToPool
 * and invalidateService look the pool up and act under its read lock. Failover between configured
 * services runs through moveToNextService under the PriorityService write lock.
 * healthCheckCachedServices probes each cache-type pool with a timed query on a daemon thread.
 */
package com.renvetro.get.common.data.utils;

import com.renvetro.dna.client.Service;
import com.renvetro.dna.data.BaseIndexTable;
import com.renvetro.dna.data.BaseTable;
import com.renvetro.dna.data.Table;
import com.renvetro.get.common.data.cache.CacheState;
import com.renvetro.get.common.data.cache.ICache;
import com.renvetro.get.common.data.cache.table.CompositeTableCache;
import com.renvetro.get.common.data.cache.table.CompositeTableCacheState;
import com.renvetro.get.common.data.cache.table.TableCache;
import com.renvetro.get.common.data.dm.ClientConfigState;
import com.renvetro.get.common.data.exception.DataAPIExceptionHandler;
import com.renvetro.get.common.data.exception.ServiceListExhasutedException;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class  DataAPIUtil {


	private static final Logger logger = LoggerFactory.getLogger(DataAPIUtil.class);


	public static String SERVICE_CREDENTIALS = "SERVICE_CREDENTIALS";

	/**
	 * Column names for which isStringInternColumn returns true, matched exactly and
	 * case-sensitively. Double-brace initialisation makes this an anonymous HashSet subclass,
	 * filled once at class load.
	 */
	private static Set<String> INTERN_STRING_COLS = new HashSet<String>(){{

		add("ComponentCountry");
		add("ComponentMarket");
		add("CouponDividendType");
		add("ContractType");
		add("Country");
		add("ExchangeCategory");
		add("ExerciseType");
		add("ExpirationFrequency");
		add("FunctionalProductSubType");
		add("FunctionalProductRollUp");
		add("FunctionalProductType");
		add("GicsIndustry");
		add("GicsIndustryGroup");
		add("GicsIndustryGroupValue");
		add("GicsSector");
		add("GicsSectorValue");
		add("GicsSubIndustry");
		add("GicsSubIndustryValue");
		add("IndustryGroup");
		add("IndustrySector");
		add("IndustrySubgroup");
		add("InstrumentType");
		add("InstrumentListingLevel");
		add("IntlSubType");
		add("IntlType");
		add("IsCash");
		add("IsMarketMaker");
		add("IsExchangeListed");
		add("IsGlobalPrimary");
		add("IsMTF");
		add("IsRegionalPrimary");
		add("IsSecurity");
		add("IsTradable");
		add("IsWhenIssued");
		add("IssuerCountry");
		add("IssuerCountryOfIncorporation");
		add("IssueCurrency");
		add("IssueCurrencyMajor");
		add("IssuerState");
		add("IssueStatus");
		add("Market");
		add("MarketTarget");
		add("MarketSectorDescription");
		add("OperationalIndicator");
		add("PrimaryExchange");
		add("RelationshipType");
		add("Product_SecurityType");
		add("Product_SubType");
		add("Product_Type");
		add("SDIProductType");
		add("RelationshipType");
		add("SecurityTypeLevel1");
		add("SecurityTypeLevel2");
		add("SettlementType");
		add("SessionType");
		add("SettlementCountry");
		add("SettlementCurrency");
		add("SttlmntCntry");
		add("BloombergExchangeMnemonic");
		add("ReutersExchangeMnemonic");
		add("PrdctDeliveryMthd");
		add("Source");
		add("QtyValC");
	}};


	/**
	 * Returns the pool already registered for c if there is one. Otherwise it builds a new pool
	 * but does not put it in the map; buildupServicePool does that after filling it. The new pool
	 * tests services on borrow and keeps at least one idle. Its active and idle limits are both
	 * maxSvcNum, or 10 when that is zero.
	 */
	public static ServicePool createSvcPool(ClientConfigState c, String[] cred){
		ServicePool pool = getServicePoolMap().get(c);
		if(pool == null){
			DBPoolServiceFactory fact = new DBPoolServiceFactory(c);

			pool = new ServicePool(fact);
			pool.setTestOnBorrow(true);

			int maxConn = (c.getMaxSvcNum() == 0)?10:c.getMaxSvcNum();

			pool.setMinIdle(1);
			pool.setMaxActive(maxConn);
			pool.setMaxIdle(maxConn);
		}
		return pool;
	}
	/**
	 * Returns the first array-valued entry in the map's iteration order, so with several array
	 * parameters the choice depends on the map type. Returns null when param is null or holds no
	 * array.
	 */
	public static Object[] getVectorParam(java.util.Map<String, Object> param){
		if (param != null) {
			for(java.util.Map.Entry<String, Object> e:param.entrySet()) {

				if (e.getValue() instanceof Object[]) {
					return (Object[]) e.getValue();
				}
			}
		}
		return null;
	}
	

	/**
	 * Picks a timeout from the multiplier and the service kind. A multiplier of 0 gives the
	 * precache timeout for any service. For a cache service, 2 or more gives the L2 precache
	 * timeout and 1 gives the L2 cache timeout, as does any negative value. For other services,
	 * any non-zero value gives the adhoc timeout.
	 */
	public static long getTimeOut(Service s, ClientConfigState c, int multiplier){
		if(multiplier != 0){
			if(isCacheService(s)){
				if(multiplier > 1)
					return c.getL2PreCacheTimeOut();
				else					
					return c.getL2CacheTimeOut();				
			}else{
				return c.getAdhocTimeOut();
			}				
		}else{
			return c.getPrecacheTimeOut();
		}
	}

	/**
	 * The generic cast is unchecked, so only the raw listener type is checked at runtime. A
	 * non-listener object, or a config with no registered pool, raises an exception that is
	 * logged, not thrown. Listeners are attached only to cache-type pools.
	 */
	public  static void registerServicePoolListener(ClientConfigState c, Object o){

		try{
			@SuppressWarnings("unchecked")
			GenericEventListener<ServicePool, Enums.ServicePoolStateChange> l = (GenericEventListener<ServicePool, Enums.ServicePoolStateChange>)o;

			ServicePool pool =  DataAPIUtil.getSvcPool(c);
			if(isCacheService(pool.getServiceType())){
				pool.registerEventListener(l);
			}
		}catch(Exception e){
			logger.error("Exception while registering an EventListner.", e);
		}
	}

	public static ServicePool getSvcPool(ClientConfigState cnfg) {
		return SERVICE_POOL_MAP.get(cnfg);
	}

	public static void addServicePool(ClientConfigState c, ServicePool pool){
		SERVICE_POOL_MAP.put(c, pool);
	}

	/**
	 * Closes the pool but leaves its map entry, so getSvcPool still returns the closed pool; close
	 * failures are only logged.
	 */
	public static void closeServicePool(ClientConfigState c){
		if(SERVICE_POOL_MAP.containsKey(c)){
			try {
				getSvcPool(c).close();
			} catch (Exception e) {
				logger.error(DataAPIExceptionHandler.getExceptionDetails(e),e);			}
		}
	}

	public static void closeAllServicePool(){
		for(ClientConfigState c:SERVICE_POOL_MAP.keySet()){
			closeServicePool(c);
		}
	}

	private static java.util.Map<ClientConfigState, ServicePool> getServicePoolMap() {
		return SERVICE_POOL_MAP;
	}

	/**
	 * Keys whose pool reports a cache service type, in map iteration order.
	 */
	public static  ClientConfigState[] getCacheServices(){	
		List<ClientConfigState> l = new ArrayList<ClientConfigState>();
		for(java.util.Map.Entry<ClientConfigState, ServicePool> entry:getServicePoolMap().entrySet()){
			if(isCacheService(entry.getValue().getServiceType())){
				l.add(entry.getKey());
			}
		}	
		return l.toArray(new ClientConfigState[l.size()]);
	}

	public static  ClientConfigState[] getServices(){	
		return getServicePoolMap().keySet().toArray(new ClientConfigState[0]);
	}

	/**
	 * One pool per ClientConfigState in a plain HashMap with no synchronization of its own.
	 * Lookups depend on ClientConfigState's equals and hashCode.
	 */
	static java.util.Map<ClientConfigState, ServicePool> SERVICE_POOL_MAP = new HashMap<ClientConfigState, ServicePool>(2);

	private DataAPIUtil()
	{

	}

	/**
	 * Length of the longest array value, e.g. {a=[1,2,3], b=x, c=[4]} gives 3; 0 when no value is
	 * an array. params must not be null.
	 */
	public static int getMaxParamValLength(Map<String, Object> params) {
		Set<String> keys = params.keySet();
		Iterator<String> iter = keys.iterator();

		int maxln = 0;
		while (iter.hasNext()) {
			String key = iter.next();
			Object value = params.get(key);
			if (value instanceof Object[]) {
				Object[] vObj = (Object[]) value;
				int ln = vObj.length;
				if (ln > maxln) {
					maxln = ln;
				}
			}
		}
		return maxln;
	}

	/**
	 * Splits list into consecutive new lists of at most L elements, e.g. five elements with L=2
	 * give [[1,2],[3,4],[5]]. L must be positive: with 0 the index never advances.
	 */
	public static<T> List<List<T>> choppedCollection(List<T> list, int L) {
		List<List<T>> parts = new ArrayList<List<T>>(2);
		final int N = list.size();
		for (int i = 0; i < N; i += L) {
			parts.add(new ArrayList<T>(
					list.subList(i, Math.min(N, i + L)))
					);
		}
		return parts;
	}

	/**
	 * Shallow copy: the HashMap is new, but its keys and values are the original objects.
	 */
	public static <K, V> Map<K, V> copy(Map<K, V> map) {
		Map<K, V> map_copy = new HashMap<K, V>();
		for (Map.Entry<K, V> e : map.entrySet()) {
			map_copy.put(e.getKey(), e.getValue());
		}
		return map_copy;
	}

	/**
	 * Writes each entry as key [value], joining array elements with |. For example, a=[1,2], b=x
	 * gives "{ a [1|2] b [x]  }", in iteration order, and an empty array gives [].
	 */
	public static <V> String expandToString(Map<String, V> map) {
		StringBuilder s = new StringBuilder();
		s.append("{ ");
		for (Map.Entry<String,V> e:map.entrySet()){
			s.append(e.getKey()+" ");
			if (e.getValue() instanceof Object[]) {
				int length = Array.getLength(e.getValue());
				s.append("[");
				for (int i=0;i<length;i++){
					s.append(Array.get(e.getValue(), i));
					s.append("|");
				}
				// strip the trailing separator
				if (length > 0) s.replace(s.length()-1, s.length(), "");
				s.append("] ");
			} else {
				s.append("["+e.getValue()+"] ");
			}
		}
		s.append(" }");
		return s.toString();
	}

	/**
	 * Same layout as expandToString, but it prints at most the first 10 array elements. A
	 * 12-element array shows ten joined by | and then "...".
	 */
	public static <V> String expandParameters(Map<String, V> map) {
		StringBuilder s = new StringBuilder();
		s.append("{ ");
		for (Map.Entry<String,V> e:map.entrySet()){
			s.append(e.getKey()+" ");
			if (e.getValue() instanceof Object[]) {
				int length = Array.getLength(e.getValue());
				s.append("[");
				int max = length>10?10:length;
				for (int i=0;i<max ;i++){
					s.append(Array.get(e.getValue(), i));
					s.append("|");
				}
				// strip the trailing separator
				if (max > 0) s.replace(s.length()-1, s.length(), "");
				if (max<length) s.append("...");
				s.append("] ");
			} else {
				s.append("["+e.getValue()+"] ");
			}
		}
		s.append(" }");
		return s.toString();
	}

	/**
	 * A null service maps to a type outside Q, JAVA and C#, so it counts as not a cache service.
	 */
	public static boolean isCacheService(Service s){
		String type = (s==null)?"NULL":s.getServiceType();
		return ("Q".equals(type) || "JAVA".equals(type) || "C#".equals(type));
	}
	public static boolean isCacheService(String type){
		return ("Q".equals(type) || "JAVA".equals(type) || "C#".equals(type));
	}

	/**
	 * Does nothing when c has no pool. The read lock lets many callers borrow and return at once;
	 * it waits only on a holder of the write side.
	 */
	public static void returnServiceToPool(ClientConfigState c, Service service) throws Exception{
		if(getServicePoolMap().containsKey(c)){
			ServicePool p = getServicePoolMap().get(c);							
			try{
				p.getLock().readLock().lock();
				p.returnObject(service);
			}finally{
				p.getLock().readLock().unlock();
			}		
		}
	}

	/**
	 * Returns null when c has no registered pool; borrowObject exceptions propagate.
	 */
	public static Service borrowServiceFromPool(ClientConfigState c) throws Exception{
		if(getServicePoolMap().containsKey(c)){
			ServicePool p = getServicePoolMap().get(c);
			try{
				p.getLock().readLock().lock();				
				return p.borrowObject();
			}finally{
				p.getLock().readLock().unlock();
			}
		}
		return null;
	}

	/**
	 * Destroys the instance through the pool instead of returning it. Unlike borrow and return,
	 * this does not check the map first, so c must have a registered pool.
	 */
	public static void invalidateService(ClientConfigState c, Service service)throws Exception{	


		ServicePool p = getServicePoolMap().get(c);

		try{
			p.getLock().readLock().lock();
			p.invalidateObject(service);
		}finally{
			p.getLock().readLock().unlock();
		}	
	}

	/**
	 * Removes one instance from c's pool by borrowing it and invalidating it at once; c must have
	 * a registered pool.
	 */
	public static void invalidateService(ClientConfigState c)throws Exception{	
		ServicePool p = getServicePoolMap().get(c);
		try{
			p.getLock().readLock().lock();		
			Service service = p.borrowObject();
			if(service != null){
				p.invalidateObject(service);
			}
		}finally{
			p.getLock().readLock().unlock();
		}		
	}

	/**
	 * Advances only when the reported service's name equals configState.getService() and more than
	 * one service is listed. All of this happens under the PriorityService write lock; a null
	 * service does nothing.
	 */
	public static void moveToNextService(ClientConfigState configState, Service service){
		if(null != service){
			try{
				// get write lock to change service 
				configState.getPriorityService().getLock().writeLock().lock();

				try{
					if(service.getName().equals(configState.getService()) && configState.getPriorityService().getServiceList().length > 1) {
						configState.getPriorityService().moveToNextService();
					}
				}catch(ServiceListExhasutedException see){
					logger.error("Service list exhausted ...");
					logger.error(DataAPIExceptionHandler.getExceptionDetails(see));
					configState.getPriorityService().startOver();	
				}catch(Exception e){
					logger.error("Exception changing service...");
					logger.error(DataAPIExceptionHandler.getExceptionDetails(e));			
				}		
			}finally{
				configState.getPriorityService().getLock().writeLock().unlock();
			}		

		}
	}

	/**
	 * Same as above, but it advances whenever more than one service is listed, without comparing
	 * names.
	 */
	public static void moveToNextService(ClientConfigState configState){
		try{
			// get write lock to change service 
			configState.getPriorityService().getLock().writeLock().lock();

			try{
				if(configState.getPriorityService().getServiceList().length > 1) {
					configState.getPriorityService().moveToNextService();
				}
			}catch(ServiceListExhasutedException see){
				logger.error("Service list exhausted ...");
				logger.error(DataAPIExceptionHandler.getExceptionDetails(see));
				configState.getPriorityService().startOver();	
			}catch(Exception e){
				logger.error("Exception changing service...");
				logger.error(DataAPIExceptionHandler.getExceptionDetails(e));			
			}		
		}finally{
			configState.getPriorityService().getLock().writeLock().unlock();
		}		
	}


	/**
	 * Fills the pool to the raw maxSvcNum. A zero setting therefore creates no instances here,
	 * although createSvcPool caps such a pool at 10.
	 */
	public static void buildupServicePool(ClientConfigState clConfig, String[] cred) throws Exception {

		ServicePool pool = DataAPIUtil.createSvcPool(clConfig, cred);
		int maxConn = clConfig.getMaxSvcNum();
		int i = 0;
		{ 
			// Service instances are created and added to the pool one at a time.
			// On the first failure the pool is closed and the exception rethrown.
			while( i < maxConn ) {
				try { pool.addObject(); i++; }
				catch(Exception e){
					logger.error(DataAPIExceptionHandler.getExceptionDetails(e));
					if(pool != null){
						try {
							pool.close();
						} catch (Exception e1) {
							logger.error(DataAPIExceptionHandler.getExceptionDetails(e1));
						}
					}					
					throw e;
				}
			}
		}
		// Registering only after every addObject succeeds means a newly built pool never appears
		// in the map half-filled.
		DataAPIUtil.addServicePool(clConfig, pool);

	}
	
	public static boolean isStringInternColumn(String columnName) {
		return INTERN_STRING_COLS.contains(columnName);
	}

	/**
	 * Runs the callable on a new daemon thread, so a pending task never keeps the JVM alive. The
	 * returned FutureTask lets the caller wait with a timeout; a timed-out get leaves the thread
	 * running.
	 */
	public static <T> FutureTask<T> executeFutureTask(Callable<T> callable)
	{
		FutureTask<T> task = new FutureTask<T>(callable);
		Thread th = new Thread(task);
		th.setDaemon(true);
		th.start();
		return task;
	}
	
	
	/**
	 * Names of the context tables, columns and indexes, plus builders for their empty schemas and
	 * for the per-cache context tables.
	 */
	public static class ServerUtils
	{
		
		public static String FILTER_TABLE_NAME = ".context.FilterData";

		public static String FILTER_COLUMN_TABLE_NAME = ".context.DecisionColumns";

		public static String FILTER_PARAM_TABLE = ".context.FilterParam";

		public static String Context = "Context";

		public static String Table = "Table";

		public static String CacheName = "CacheName";

		public static String ParamName = "ParamName";

		public static String ParamValue = "ParamValue";

		public static String DataColumns = "DataColumns";

		public static String DecisionColumns = "DecisionColumns";

		public static String MULTIVAL_Context_Index = "ContextMultiValIndex";

		public static String FILTER_Column_Index = "FilterColumnIndex";

		public static String FILTER_Param_Context_CacheName_Index = "FilterParamContextCacheNameIndex";

		public static String FILTER_Param_Context_Index = "FilterParamContextIndex";

		public static BaseIndexTable getContextFilterTableSchema() 
		{
			// Create the Index Table we want to return
			BaseIndexTable bt = new BaseIndexTable();

			// Add the keys
			bt.addColumn(Context, new String[] {});
			
			// Add the remaining columns
			bt.addColumn(Table, new String[] {});
			// DataColumns is typed Object because createContextRow fills it with whatever
			// cache.getAttributes() returns.
			bt.addColumn(DataColumns, new Object[] {});

			return bt;
		}
		
		public static BaseIndexTable getContextFilterColumnsTableSchema() 
		{
			// Create the Index Table we want to return
			BaseIndexTable bt = new BaseIndexTable();

			// Add the keys
			bt.addColumn(Context, new String[] {});
			
			// Add the remaining columns
			bt.addColumn(DecisionColumns, new Object[] {});

			return bt;
		}


		public static BaseIndexTable getFilterParamTableSchema() {
			// Create the Index Table we want to return
			BaseIndexTable bt = new BaseIndexTable();

			// Add the columns
			bt.addColumn(Context, new String[] {});
			bt.addColumn(CacheName, new String[] {});
			bt.addColumn(ParamName, new String[] {});
			bt.addColumn(ParamValue, new Object[] {});

			return bt;
		}
		
		/**
		 * Returns two committed tables: context rows first, decision-column rows second. Only
		 * TableCache instances contribute. A CompositeTableCache gives one decision row, any other
		 * TableCache gives one context row, and other caches are skipped. An empty cacheList
		 * yields two tables with no rows.
		 */
		public static List<Table> createContextTableArg(String context, List<ICache<? extends CacheState>> cacheList) {
			ArrayList<Table> list = new ArrayList<>();
	
			BaseTable contextTable = new BaseTable();
			contextTable.addColumn(DataAPIUtil.ServerUtils.Context, new String[0]);
			contextTable.addColumn(DataAPIUtil.ServerUtils.Table, new String[0]);
			contextTable.addColumn(DataAPIUtil.ServerUtils.DataColumns, new Object[0]);
	
			BaseTable decisionColumnTable = new BaseTable();
			decisionColumnTable.addColumn(DataAPIUtil.ServerUtils.Context, new String[0]);
			decisionColumnTable.addColumn(DataAPIUtil.ServerUtils.DecisionColumns, new Object[0]);
	
			for (ICache<? extends CacheState> cache : cacheList) {
	
				if (cache instanceof TableCache) {
	
					if (cache instanceof CompositeTableCache) {
	
						decisionColumnTable.append(createDecisionColumnRow(context, (CompositeTableCache<? extends CompositeTableCacheState>) cache));
					}
					else {
	
						contextTable.append(createContextRow(context, (TableCache<? extends CacheState>) cache));
					}
	
				}
			}
	
			contextTable.commit();
			decisionColumnTable.commit();
			list.add(contextTable);
			list.add(decisionColumnTable);
	
			return list;
		}
	
		private static Object[] createContextRow(String context, TableCache<? extends CacheState> cache) {
			return new Object[] { context, cache.getState().getName(), cache.getAttributes() };
		}
	
		private static Object[] createDecisionColumnRow(String context, CompositeTableCache<? extends CompositeTableCacheState> cache) {
	
			// Splits on commas without trimming, so "a, b" gives [a, " b"]. Splitting happens only
			// when a comma appears after position 0, so ",a" stays the single element ",a".
			String compColumns = cache.getState().getColumn();
			String[] decisionColumns = (compColumns.indexOf(",") > 0) ? compColumns.split(",") : new String[] { compColumns };
			return new Object[] { context, decisionColumns };
		}
	}
	
	
	/**
	 * Runs a test query on every cache service and invalidates services that time out.
	 * */
	public static void healthCheckCachedServices()
	{
		logger.info("Started L2 health check service.");
		ClientConfigState[] clientConfigStates =  getCacheServices();
		for(final ClientConfigState clientConfigState: clientConfigStates)
		{
			String query = "tables[]";
			Service service = null;
			try
			{
				service = borrowServiceFromPool(clientConfigState);
				// The probe runs on its own daemon thread so a hung service cannot hold this loop
				// past the timeout. The anonymous subclass supplies the call that ServiceTask
				// leaves returning null.
				FutureTask<Object> task = executeFutureTask(new ServiceTask(service, query, null)
				{

					@Override
					public Object call()
					{
						try
						{
							return this.service.exec(func);
						}
						catch (Exception e)
						{
							// The exception becomes a null result, so get returns normally; only a
							// timeout leads to invalidation.
							logger.warn("Cache Service [{}:{}] not reponding.", this.service.getName(), this.service.getInstance());
						}
						return null;
					}

				});
				// Waits at most the L2 cache timeout in milliseconds; only the arrival matters,
				// not the result.
				task.get(clientConfigState.getL2CacheTimeOut(), TimeUnit.MILLISECONDS);
			}
			catch (TimeoutException te)
			{
				logger.warn(DataAPIExceptionHandler.getExceptionDetails(te));
				try
				{
					// The timed-out service is invalidated here, which takes it out of the pool, so
					// the finally block does not hand it back.
					invalidateService(clientConfigState, service);
					service = null;
				}
				catch (Exception e)
				{
					logger.error("Exception invalidating Service");
					logger.error(DataAPIExceptionHandler.getExceptionDetails(e));
				}
			}
			catch (Exception e)
			{
				// Other failures, such as a failed borrow or an interrupted wait, are only logged;
				// a borrowed service goes back in finally.
				logger.error("Failed to execute dummy query: [{}] - exception [{}]", query, e);
				logger.error(DataAPIExceptionHandler.getExceptionDetails(e));
			}
			finally
			{
				if (null != service)
				{
					try
					{
						returnServiceToPool(clientConfigState, service);
					}
					catch (Exception e)
					{
						logger.warn("Exception returning Service to pool");
						logger.warn(DataAPIExceptionHandler.getExceptionDetails(e));
					}
				}
			}
		}
	}
	
	
	/**
	 * Bundles a service, a function string and parameters for a Callable. Its own call returns
	 * null, so callers subclass it and use the protected fields, as the health check does.
	 */
	private static class ServiceTask implements Callable<Object>
	{
		protected Service service;
		protected String func;
		protected Object[] params;


		public ServiceTask(Service service, String func, Object[] params)
		{
			this.service = service;
			this.func = func;
			this.params = params;
		}

		@Override
		public Object call()
		{
			return null;
		}



	}

}

/*
 * Routes typed lookups to in-memory caches and keeps those caches in step with remote cache
 * services and update feeds. The constructor indexes each cache in cacheMap under its index lookup
 * keys and lookup names. It then starts a Service that exposes the caches and the lookup handlers,
 * and builds the update handlers. Without the L2 cache flag it registers this client's context
 * with remote cache services; with it, it starts publishers instead. Last it runs any startup
 * classes. lookup and lookupMany find the cache by key and run the cache call on a daemon thread
 * with a configured timeout, while refreshCache rebuilds the cache list in place and reattaches
 * handlers, publishers and remembered listeners.
 */
package com.renvetro.get.common.data.dm;

import com.renvetro.dna.data.Table;
import com.renvetro.dna.discovery.DiscoveryClient;
import com.renvetro.dna.server.Service;
import com.renvetro.get.common.data.IDataListener;
import com.renvetro.get.common.data.IDataManager;
import com.renvetro.get.common.data.cache.CacheState;
import com.renvetro.get.common.data.cache.ICache;
import com.renvetro.get.common.data.cache.IndexState;
import com.renvetro.get.common.data.cache.table.CompositeTableCache;
import com.renvetro.get.common.data.cache.table.TableCache;
import com.renvetro.get.common.data.exception.DataAPIException;
import com.renvetro.get.common.data.exception.DataAPIExceptionHandler;
import com.renvetro.get.common.data.exception.DataAPIUncheckedException;
import com.renvetro.get.common.data.exception.LookupErrors;
import com.renvetro.get.common.data.exception.LookupException;
import com.renvetro.get.common.data.factory.DataManagerFactory;
import com.renvetro.get.common.data.lookup.LookupState;
import com.renvetro.get.common.data.notification.IPublisher;
import com.renvetro.get.common.data.notification.PublisherState;
import com.renvetro.get.common.data.startup.BaseStartup;
import com.renvetro.get.common.data.startup.StartupState;
import com.renvetro.get.common.data.state.BaseStateAware;
import com.renvetro.get.common.data.updates.IUpdateHandler;
import com.renvetro.get.common.data.updates.UpdateHandlerState;
import com.renvetro.get.common.data.updates.ems.BaseEMSUpdateHandlerState;
import com.renvetro.get.common.data.updates.ems.BaseUpdateHandler;
import com.renvetro.get.common.data.updates.ems.EmsConnectionState;
import com.renvetro.get.common.data.updates.q.QConnectionState;
import com.renvetro.get.common.data.updates.q.QPublisher;
import com.renvetro.get.common.data.updates.q.QPublisherState;
import com.renvetro.get.common.data.updates.q.QUpdateHandlerState;
import com.renvetro.get.common.data.utils.DataAPIUtil;
import com.renvetro.get.common.data.utils.Enums;
import com.renvetro.get.common.data.utils.GenericEventChange;
import com.renvetro.get.common.data.utils.GenericEventListener;
import com.renvetro.get.common.data.utils.LookupManyTimer;
import com.renvetro.get.common.data.utils.LookupTimer;
import com.renvetro.get.common.data.utils.ServicePool;
import com.renvetro.get.common.service.handler.CacheList;
import com.renvetro.get.common.service.handler.ContextDataFilter;
import com.renvetro.get.common.service.handler.DBLookupHandler;
import com.renvetro.get.common.service.handler.LookupList;
import com.renvetro.get.common.service.handler.SequenceLookupHandler;
import com.renvetro.get.common.service.handler.ServiceLookupHandler;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Also listens to service pool state changes, so that it can register its context again when a
 * pool changes.
 */
public class DataManager extends BaseStateAware<DataManagerState> implements IDataManager, GenericEventListener<ServicePool, Enums.ServicePoolStateChange> {

	/**
	 * Server-side endpoint started by registerService. clearCache and rePopulateCache use it, and
	 * dispose stops it.
	 */
	private Service service = null;

	private static final Logger logger = LoggerFactory.getLogger(com.renvetro.get.common.data.dm.DataManager.class);

	/**
	 * Holds the same list object passed to the constructor. clearCache empties it and
	 * rePopulateCache refills it, so a caller still holding that list sees each refresh.
	 */
	private List<ICache<? extends CacheState>> cacheList;
	/**
	 * Maps each index lookup key and each lookup name to its cache. A key used by two caches maps
	 * to the one that comes later in cacheList.
	 */
	private Map<String, ICache<? extends CacheState>> cacheMap = new HashMap<String, ICache<? extends CacheState>>();
	
	/**
	 * A handler is added here only after its processUpdate returns without a caught exception.
	 */
	private List<IUpdateHandler> updateHandlers = new ArrayList<IUpdateHandler>(2);
	
	/**
	 * Holds only the publishers whose startPublisher returned true. dispose stops them, and
	 * refreshCache hands them to the rebuilt handlers.
	 */
	private List<IPublisher> publishers = new ArrayList<>();

	// The listeners added and not removed, with their types, so a refresh adds them to its new
	// caches and update handlers.
	private Map<IDataListener<?>, Class<?>> dataListeners = new LinkedHashMap<IDataListener<?>, Class<?>>();

	@Override
	public void handleEvent(GenericEventChange<ServicePool, Enums.ServicePoolStateChange> event) {
		// Rebuilds the context tables from the current caches and sends them to the service named
		// in the event, then registers this manager on that pool again.
		List<Table> args = DataAPIUtil.ServerUtils.createContextTableArg(this.getState().getClntCfgState().getContext(),
				cacheList);
		// The third table carries the filter params, and registerContext sends it only when it has
		// rows.
		args.add(prepareFilterParams());
		try {
			logger.info("Service pool change event received ." + event.getEventData().toString());
			registerContext(new ServiceProps(event.getEventData().getServiceName(),event.getEventData().getServiceInstance()), args);
			event.getEventData().registerEventListener(this);
		} catch (Exception e) {}
		if (logger.isInfoEnabled()) {
			logger.info("Get Serivce Status Change Event, Try to Register to another instance");
		}
	}

	/**
	 * Order matters here. The service must exist before caches register on it and before
	 * startPublishers writes to its context. Update handlers must exist before publishers, so
	 * startPublishers can give each publisher to them.
	 */
	public DataManager(final DataManagerState cmState, final List<ICache<? extends CacheState>> cacheList) {
		super(cmState);
		this.cacheList = cacheList;
		long startTime = System.nanoTime();
		for (ICache<? extends CacheState> c : this.cacheList) {
			for (IndexState is : c.getState().getIndexStateList()) {
				cacheMap.put(is.getLookupKey(), c);
			}
			for (LookupState ls : c.getState().getLookupStateList()) {
				cacheMap.put(ls.getName(), c);
			}
		}
		long endTime = System.nanoTime();
		logger.info("DM: Pre-Cache, TOTAL Time Taken " + (endTime - startTime) + " ns");
		registerService(cacheList);
		// In L2 mode context is not pushed to remote cache services; publishers are started after
		// the handlers instead.
		if (!cmState.isL2cache())
			registerContext();
		registerUpdateHandler(cmState);
		if(cmState.isL2cache())
			startPublishers(cmState);
		if (cmState.needLoadOnStartup()) {
			loadStartup();
		}
	}

	/**
	 * Creates one handler per update handler state by reflection on its configured class name,
	 * which needs an accessible no-argument constructor.
	 */
	private void registerUpdateHandler(DataManagerState cmState) {
		for (UpdateHandlerState cs : cmState.getUpdateHanlderStates()) {
			IUpdateHandler handler = null;
			try {
				if (cs instanceof BaseEMSUpdateHandlerState) {
					BaseEMSUpdateHandlerState eus = (BaseEMSUpdateHandlerState) cs;
					EmsConnectionState emsConnSt = eus.getEmsConnState();
					handler = (IUpdateHandler) Class.forName(
							emsConnSt.getClassName()).newInstance();
				}else if(cs instanceof QUpdateHandlerState){
					QUpdateHandlerState qus=(QUpdateHandlerState)cs;
					handler = (IUpdateHandler) Class.forName(qus.getClassName()).newInstance();
					// Each Q connection's pool reports its state changes to the new handler.
					for(QConnectionState qs:qus.getQConnections()){
						DataAPIUtil.registerServicePoolListener(qs.getConfig(), handler);
					}
				}
				// processUpdate receives the current cache list, so handlers rebuilt after a
				// refresh bind to the new caches.
				handler.processUpdate(cs, cacheList, cmState);
				updateHandlers.add(handler);
			} catch (InstantiationException e) {
				logger.error("Can't create UpdateHandler {}", e.getMessage());
				logger.error(DataAPIExceptionHandler.getExceptionDetails(e));
			} catch (IllegalAccessException e) {
				logger.error(e.getMessage());
				logger.error(DataAPIExceptionHandler.getExceptionDetails(e));
			} catch (ClassNotFoundException e) {
				logger.error(e.getMessage());
				logger.error(DataAPIExceptionHandler.getExceptionDetails(e));
			} catch (DataAPIException e) {
				logger.error(e.getMessage());
				logger.error(DataAPIExceptionHandler.getExceptionDetails(e));
			}
		}
	}

	private void registerService(List<ICache<? extends CacheState>> cacheList) {
		// Any earlier service is stopped and deactivated first, so only one service per manager
		// stays live.
		if (service != null) {
			service.stop();
			service.setActive(false);
			service = null;
		}

		String dmServiceName = getState().getDMServiceName();
		// A blank configured name falls back to a fixed prefix followed by the state's name.
		String serviceName = org.apache.commons.lang3.StringUtils
				.isBlank(dmServiceName) ? "RD.QPS_PLUS." + getState()
				.getName() : dmServiceName;
		String dmInstance = getState().getDMServiceInstance();
		// A blank instance gets a random suffix from 0 to 99999, for example instance4217.
		String instance = org.apache.commons.lang3.StringUtils
				.isBlank(dmInstance) ? "instance"
				+ new Random().nextInt(100000) : dmInstance;
		int port = getState().getDMServicePort();
		service = new Service(serviceName, instance, port, false, "",
				new String[] { getState().getTransportId() });

		for (ICache<? extends CacheState> c : cacheList) {
			// Composite caches skip service registration but still register their lookups.
			if (!(c instanceof CompositeTableCache))
				c.registerService(service);
			c.registerLookup(service);
		}

		service.registerFunction(new LookupList());
		service.registerFunction(new CacheList());		
		service.registerFunction(new DBLookupHandler());
		// L2 mode also exposes the service and sequence lookup handlers and the context data
		// filter handlers.
		if (getState().isL2cache()) {
			service.registerFunction(new ServiceLookupHandler());
			service.registerFunction(new SequenceLookupHandler());
			ContextDataFilter.registerHandlersWithService(service);
		}
		// The service starts only after every function is registered.
		service.start();
		logger.info("Service [" + serviceName
				+ "] started.  Returning DataManager to client...");
	}

	private void startPublishers(DataManagerState cmState) {
		if(!cmState.isL2cache())
			return;
		for (PublisherState pubState : cmState.getPubliserStates()) {
			IPublisher pub = null;
			// A Q publisher state gets a publisher that sends over this manager's service, and
			// each base update handler is given that publisher.
			if (pubState instanceof QPublisherState) {
				pub = new QPublisher((QPublisherState) pubState);
				((QPublisher)pub).setPubsubService(service);
				// Each Q state overwrites TOPIC, so with several states the last subject wins.
				service.getContext().put("TOPIC",((QPublisherState) pubState).getSubject());
				for (IUpdateHandler iuh : updateHandlers) {
					if (iuh instanceof BaseUpdateHandler)
						((BaseUpdateHandler) iuh).addPublisher(pub);
				}
			}
			// The publisher is kept for dispose and refresh only if it started.
			if (pub.startPublisher())
				publishers.add(pub);
		}
	}

	/**
	 * Borrows one service from each configured cache service pool only to learn its name and
	 * instance. The other overload then opens its own connection through discovery and sends the
	 * context.
	 */
	private void registerContext() {
		com.renvetro.dna.client.Service service = null;
		List<Table> args = new ArrayList<>();
		args.addAll(DataAPIUtil.ServerUtils.createContextTableArg(this.getState()
				.getClntCfgState().getContext(), cacheList));
		args.add(prepareFilterParams());
		for (ClientConfigState c : DataAPIUtil.getCacheServices()) {
			// A failed borrow leaves nothing to return to this service's pool.
			service = null;
			try {
				service = DataAPIUtil.borrowServiceFromPool(c);
				// Listening to the pool lets handleEvent register again when the pool changes
				// state.
				DataAPIUtil.registerServicePoolListener(c, this);
				registerContext(new ServiceProps(service.getName(),service.getInstance()),args);
			} catch (Exception ex) {
				logger.error("Failed to Get Service : [ " + c.toStringSmall()
						+ " ], from Service Pool");
				logger.error(DataAPIExceptionHandler.getExceptionDetails(ex));
				// The finally block still runs after continue, so a borrowed service is returned
				// even when registration fails.
				continue;
			} finally {
				try {
					if (service != null) {
						DataAPIUtil.returnServiceToPool(c, service);
					}
				} catch (Exception ex) {
					logger.warn("Failed to Return Service : [ " + c.toStringSmall()
							+ " ], to Service Pool");
					logger.warn(DataAPIExceptionHandler.getExceptionDetails(ex));
				}
			}
		}
	}

	/**
	 * Appends the filter params of every non-composite cache, treated as a TableCache, into one
	 * table built from the schema. With no such caches the table stays empty and is not sent.
	 */
	private Table prepareFilterParams() {
		Table ft = DataAPIUtil.ServerUtils.getFilterParamTableSchema();
		for (ICache<? extends CacheState> cache : cacheList) {
			if (!(cache instanceof CompositeTableCache)) {
				ft.append(((TableCache) cache).getFilterParams());
			}
		}
		return ft;
	}

	private void registerContext(ServiceProps props, List<Table> args) {
		com.renvetro.dna.client.Service service = null;
		if (args == null) {
			return;
		}
		try {
			// Discovery runs on the client config's transport. It prefers the named instance and
			// falls back to any instance of the service name.
			DiscoveryClient disco = new DiscoveryClient(this.getState()
					.getClntCfgState().getTransportId());
			service = disco.getService(props.getServiceName(),
					props.getInstanceName());
			if (service == null) {
				service = disco.getService(props.getServiceName(),null);
			}
			// Only services that DataAPIUtil recognizes as cache services get the tables. The
			// first table goes to RegisterContext, the second to RegisterDecisionColumn and a
			// non-empty third to RegisterFilterParam.
			if (service != null
					&& DataAPIUtil.isCacheService(service)) {
				service.exec("RegisterContext", args.get(0));
				service.exec("RegisterDecisionColumn", args.get(1));
				if (args.size() > 2 && args.get(2).getSize() > 0)
					service.exec("RegisterFilterParam", args.get(2));
				logger.info("Client Register Context to : "
						+ props.toString());
			}
		} catch (final Exception ex) {
			logger.warn("Error to RegisterContext to Service :  "
					+ props.toString());
		} finally {
			// The discovery connection is closed whether or not registration worked.
			if (service != null) {
				try {
					service.getConnection().close();
				} catch (Exception e) {
					logger.warn("Fail to close the Service " + service.toString()
							+ " Connection");
					logger.warn(DataAPIExceptionHandler.getExceptionDetails(e));
				}
			}
		}
	}

	/**
	 * Holds a service name and instance. toString prints NULL for a null or empty instance, for
	 * example [ svc : NULL ].
	 */
	private static class ServiceProps {

		private String serviceName;
		private String instanceName;

		ServiceProps(String serviceName, String instanceName) {
			this.serviceName = serviceName;
			this.instanceName = instanceName;
		}

		public String getServiceName() {
			return serviceName;
		}

		public String getInstanceName() {
			return instanceName;
		}

		@Override
		public String toString() {
			return "[ "
					+ serviceName
					+ " : "
					+ ((StringUtils.isEmpty(instanceName)) ? "NULL"
							: instanceName) + " ]";
		}
	}

	/**
	 * Runs a startup instance only when it extends BaseStartup and its direct generic superclass
	 * has the state's runtime class as its first type argument. Otherwise the instance is dropped
	 * without a message.
	 */
	private void loadStartup() {
		for (StartupState state : getState().getStartupStates()) {
			Object startup = null;
			try {
				startup = Class.forName(state.getClassName()).newInstance();
				Class<?> classZ = startup.getClass();
				Type type = startup.getClass().getGenericSuperclass();

				if (BaseStartup.class.isAssignableFrom(classZ)
						&& type instanceof ParameterizedType) {
					
					// For a class declared as extending BaseStartup<FooState>, stateType is
					// FooState, so a state whose runtime class is a subclass of FooState does not
					// match.
					Type stateType = ((ParameterizedType) type).getActualTypeArguments()[0];
					if(stateType.equals(state.getClass()))
						((BaseStartup) startup).startup(state);
				}
			} catch (InstantiationException e) {
				logger.error("Can't create startup {}", e.getMessage());
			} catch (IllegalAccessException e) {
				logger.error("Can't create startup {}", e.getMessage());
			} catch (ClassNotFoundException e) {
				logger.error("Can't find corresponding startup class {}",
						e.getMessage());
			}
		}
	}

	@Override
	public <T> T lookup(final Class<T> expectedType, final String key,
			final Map<String, Object> params) throws LookupException {

		// With the conversion flag set, a REUT value ending in .O gets Q appended, so X.O becomes
		// X.OQ. The caller's map is changed in place.
		if (getState().isUseQpsReutConversion() && params.get("REUT")!=null){
			String reut = (String)params.get("REUT");
			if (reut.endsWith(".O"))
				params.put("REUT", reut + "Q");
		}

		ICache<? extends CacheState> cache = cacheMap.get(key);
		T val = null;
		if (cache != null) {
			// A FutureTask lets the caller wait with a time limit while the cache lookup runs on
			// its own thread.
			FutureTask<T> task = new FutureTask<>(
					new LookupTimer<T>(cache, expectedType, key, params) {
						@Override
						public T call() {
							long startTime = System.nanoTime();
							T t = getCache().lookup(getExpectedType(), getKey(),
									getParams());
							long endTime = System.nanoTime();
							logger.debug("DM:Lookup for key: [{}] using params: {}, {} , TOTAL Time Taken [{}] ns", getKey(),
									getParams().keySet().toArray(), getParams().values().toArray(), (endTime - startTime));
							return t;
						};
					});
			Thread th = new Thread(task);
			// The thread is a daemon, so a hung lookup thread never keeps the JVM alive.
			th.setDaemon(true);
			th.start();
			try {
				// The wait is bounded by the adhoc timeout, in milliseconds.
				val = task.get(this.getState().getClntCfgState()
						.getAdhocTimeOut(), TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				throw new LookupException("Got InterruptedException: "+e.getMessage(), e);
			} catch (ExecutionException e) {
				throw new LookupException("Got ExecutionException: "+e.getMessage(), e);
			} catch (TimeoutException e) {
				
				// On timeout the cached services are health checked on a separate daemon thread,
				// so the caller is not held up.
				Thread healthCheckThread = new Thread(new Runnable() {
					@Override
					public void run() {
						DataAPIUtil.healthCheckCachedServices();	
					}
				});
				healthCheckThread.setDaemon(true);
				healthCheckThread.start();
				
				throw new LookupException("Got TimeoutException: "+e.getMessage(), e);
			} finally {
				// Cancelling interrupts the worker if it is still running; after a normal result
				// it has no effect.
				task.cancel(true);
			}
		} else {
			logger.error("DM:Lookup for key: [{}] is not found", key);
			throw new DataAPIUncheckedException(new IllegalStateException("DM:Lookup for key: " + key+ " is not found"), LookupErrors.LOOKUP_KEY_NOTFOUND);
		}
		return val;
	}

	@Override
	public <T> List<T> lookupMany(final Class<T> expectedType, final String key,
			final Map<String, Object> params) throws LookupException {
		
		// This is the same ".O" to ".OQ" rewrite as in lookup, and it also changes the caller's
		// map; null params (a full load) have nothing to rewrite.
		if (getState().isUseQpsReutConversion() && params != null && params.get("REUT")!=null){
			String reut = (String)params.get("REUT");
			if (reut.endsWith(".O"))
				params.put("REUT", reut + "Q");
		}

		List<T> result = new ArrayList<T>();
		ICache<? extends CacheState> cache = cacheMap.get(key);
		if (cache != null) {
			// The lookup_sequence key, compared case-insensitively, starts false and nothing below
			// sets it true, so it never reaches the source.
			Boolean needSrcLookup = !"lookup_sequence".equalsIgnoreCase(key);
			Map<String, Object> missingParam = params;
			// With L1 disabled, each key other than lookup_sequence queries the source with the
			// full params.
			if(!this.getState().getClntCfgState().isL1CacheDisabled()){
				List<T> l1 = cache.lookupManyInCache(expectedType, key, params);
				if (l1 != null && l1.size() > 0) {
					result.addAll(l1);
					// missingParam narrows the source query to what the cache could not answer.
					missingParam = cache.getMissingParams(key, params);
					// The source is skipped only when params were given and nothing is missing.
					// Null or empty params still query the source after cache hits.
					if (params!= null && params.size() > 0 && missingParam.size() == 0) {
						needSrcLookup = false;
					}
				}
			}
			if (needSrcLookup) {
				List<T> vals = new ArrayList<>();
				FutureTask<List<T>> task = new FutureTask<>(
						new LookupManyTimer<T>(cache, expectedType, key, missingParam) {
							@Override
							public List<T> call() {
								long startTime = System.nanoTime();
								List<T> t = getCache().lookupManyInSource(getExpectedType(), getKey(), getParams());
								long endTime = System.nanoTime();
								// A full load may have null params.
								logger.debug("DM:LookupMany for key: [{}] using params: {},{} , TOTAL Time Taken [{}] ns", getKey(),
										getParams() == null ? null : getParams().keySet().toArray(),
										getParams() == null ? null : getParams().values().toArray(), (endTime - startTime));
								return t;
							};
				});
				Thread th = new Thread(task);
				th.setDaemon(true);
				th.start();
				Boolean isPrecachingLookup = false;
				try {
					// Null or empty params mark a full pre-cache load, which waits for the
					// precache timeout instead of the adhoc timeout.
					if (null== params || params.size() == 0) {
						isPrecachingLookup = true;
						vals = task.get(this.getState().getClntCfgState().getPrecacheTimeOut(), TimeUnit.MILLISECONDS);
					} else {
						isPrecachingLookup = false;
						vals = task.get(this.getState().getClntCfgState().getAdhocTimeOut(), TimeUnit.MILLISECONDS);
					}

				} catch (InterruptedException e) {
					throw new LookupException("Got InterruptedException: "+e.getMessage(), e);
				} catch (ExecutionException e) {
					throw new LookupException("Got ExecutionException: "+e.getMessage(), e);
				} catch (TimeoutException e) {
					
					// Only adhoc timeouts trigger a health check; a pre-cache timeout does not.
					if(!isPrecachingLookup){
						Thread healthCheckThread = new Thread(new Runnable() {
							@Override
							public void run() {
								DataAPIUtil.healthCheckCachedServices();	
							}
						});
						healthCheckThread.setDaemon(true);
						healthCheckThread.start();
					}
					
					throw new LookupException("Got TimeoutException: "+e.getMessage(), e);
				} finally {
					task.cancel(true);
				}
				// Source rows follow the cache rows without de-duplication, so two cached rows
				// plus three fetched rows give five.
				if (vals != null) {
					result.addAll(vals);
				}
			}
		} else {
			logger.error("DM:Lookup for key: [{}] is not found", key);
			throw new DataAPIUncheckedException(new IllegalStateException("DM:Lookup for key: " + key + " is not found"), LookupErrors.LOOKUP_KEY_NOTFOUND);
		}
		return result;
	}

	/**
	 * First looks for a non-composite cache whose first cell's class simple name is contained in
	 * the expected type's simple name, and returns only that cache's rows.
	 */
	@Override
	public <T> List<T> lookupAllCache(Class<T> expectedType) {
		ArrayList<T> allCacheList = new ArrayList<T>();
		TableCache tableCache = null;
		boolean populated = false;
		// cache that is matching to the expected type
		// will populate and exit the for loop
		for (int i = 0; i < cacheList.size(); i++) {
			if (!(cacheList.get(i) instanceof CompositeTableCache)) {
				tableCache = (TableCache) cacheList.get(i);
				// Empty tables are skipped because they have no cell to compare. For example,
				// expected type FooBar matches a cache whose first cell is a Foo, and only the
				// first match is used.
				if(tableCache.getTable().getSize()>0 && expectedType.getSimpleName().contains(tableCache.getTable().get(0, 0).getClass().getSimpleName())) {
					logger.info("Retrieving [{}] cached products", tableCache.getTable().get(0, 0).getClass().getSimpleName());
					allCacheList.addAll(tableCache.lookupAllCache(expectedType));
					populated = true;
					break;
				}
			}
		}
		// if not matched to any cache, then populate and return the product
		// matching to expected class
		if (!populated) {
			logger.info("Retrieving all cached products" );
			for (int i = 0; i < cacheList.size(); i++) {
				if (!(cacheList.get(i) instanceof CompositeTableCache) && !cacheList.get(i).isVector()) {
					tableCache = (TableCache) cacheList.get(i);
					if(tableCache.getTable().getSize()>0 ) {
						try {
							allCacheList.addAll(tableCache.lookupAllCache(expectedType));
						} catch (IllegalArgumentException iae) {
							logger.warn("Cache [{}] does not exists or empty \n [{}]", expectedType.getSimpleName(), iae.getMessage());
							logger.warn(DataAPIExceptionHandler.getExceptionDetails(iae));
							// An IllegalArgumentException stops the scan but keeps the rows
							// gathered so far. Any other exception skips only that cache.
							break;
						} catch (Exception e) {
							logger.error("Error while retrieving cached products "+e.getMessage());
							logger.error(DataAPIExceptionHandler.getExceptionDetails(e));
						}
					}
				}
			}
		}
		logger.info("Completed retrieving cached products, cache size --> "+allCacheList.size());
		return allCacheList;
	}

	/**
	 * Disposes every update handler but leaves the list as it is; refreshCache clears it right
	 * after.
	 */
	private void closeEMSConnections() {
		for (IUpdateHandler iuh : updateHandlers) {
			iuh.dispose();
		}
	}

	@Override
	public void dispose() {
		// Dispose Update Handlers
		for (IUpdateHandler iuh : updateHandlers) {
			// Handlers are disposed before publishers are stopped and before the pools are closed.
			iuh.dispose();
		}
		// Dispose Publishers
		if (getState().isL2cache() && publishers.size() > 0) {
			for (IPublisher publisher : publishers)
				publisher.stopPublisher();
		}
		DataAPIUtil.closeAllServicePool();
		// The service this manager started is withdrawn, so other managers no longer reach it.
		service.stop();
	}

	@Override
	public <T> void addDataListener(Class<T> expectedType,
			IDataListener<T> listener) {
		// The listener is remembered with its type so refreshCache can attach it to the new caches
		// and handlers. Adding the same listener again replaces its stored type.
		dataListeners.put(listener, expectedType);
		addDataListener(expectedType, listener, updateHandlers);
	}

	/**
	 * Attaches the listener to every cache, and to those handlers in the given list that are base
	 * update handlers. Other handler types get no listeners.
	 */
	private <T> void addDataListener(Class<T> expectedType,
			IDataListener<T> listener, List<IUpdateHandler> handlers) {
		for (ICache<? extends CacheState> c : cacheList)
			c.addDataListener(expectedType, listener);
		for (IUpdateHandler updHdlr : handlers) {
			if (updHdlr instanceof BaseUpdateHandler)
				((BaseUpdateHandler) updHdlr).addDataListener(expectedType,
						listener);
		}
	}

	@Override
	public void removeDataListener(IDataListener<? extends Object> listener) {
		// Removing an unknown listener leaves the map unchanged, but caches and base handlers are
		// still asked to remove it.
		dataListeners.remove(listener);
		for (ICache<? extends CacheState> c : cacheList)
			c.removeDataListener(listener);
		for (IUpdateHandler updHdlr : updateHandlers) {
			if (updHdlr instanceof BaseUpdateHandler)
				((BaseUpdateHandler) updHdlr).removeDataListener(listener);
		}
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void refreshCache() {
		// Update handlers are closed and dropped before the caches are cleared, and registered
		// again afterwards, so they bind to the new cache list.
		closeEMSConnections();
		updateHandlers.clear();
		// The timing covers only clearing and repopulating, not the handler rebuild.
		long startTime = System.nanoTime();
		clearCache();
		rePopulateCache();
		long endTime = System.nanoTime();
		logger.info("DM:refreshCache, TOTAL Time Taken " + (endTime - startTime) + " ns");
		// Handlers are rebuilt from the same update handler states used at construction, now bound
		// to the new cache list.
		registerUpdateHandler(getState());
		// The new handlers get the started publishers, as at construction, and the listeners.
		for (IUpdateHandler iuh : updateHandlers)
			for (IPublisher pub : publishers)
				if (iuh instanceof BaseUpdateHandler)
					((BaseUpdateHandler) iuh).addPublisher(pub);
		// Raw casts are needed because the map stores wildcard types that cannot be passed back
		// together.
		for (Map.Entry<IDataListener<?>, Class<?>> e : dataListeners.entrySet())
			addDataListener((Class) e.getValue(), (IDataListener) e.getKey(), updateHandlers);
	}

	/**
	 * Empties each old cache's rows and removes its name from the service context, then empties
	 * the shared list and the key map. Until rePopulateCache runs, a lookup on any key throws
	 * LOOKUP_KEY_NOTFOUND.
	 */
	private void clearCache() {
		if (!cacheList.isEmpty()) {
			for (ICache<? extends CacheState> cache : cacheList) {
				// Every cache is cast to TableCache here, composite ones included.
				TableCache<CacheState> tCache = (TableCache<CacheState>) cache;
				tCache.removeAllRows();
				if (service.getContext().containsKey(tCache.getState().getName())) 
					service.getContext().remove(tCache.getState().getName());
			}
		}
		cacheList.clear();
		cacheMap.clear();
	}

	private void rePopulateCache() {
		// The local variable shadows the field. The new caches are appended to the field's
		// existing list object rather than replacing it.
		List<ICache<? extends CacheState>> cacheList = DataManagerFactory.createCache(getState());
		this.cacheList.addAll(cacheList);
		for (ICache<? extends CacheState> c : this.cacheList) {
			// The new caches replace the old ones in this manager's service and under their index
			// lookup keys and lookup names, as at construction.
			if (!(c instanceof CompositeTableCache))
				c.registerService(service);
			c.registerLookup(service);
			for (IndexState is : c.getState().getIndexStateList()) {
				cacheMap.put(is.getLookupKey(), c);
			}
			for (LookupState ls : c.getState().getLookupStateList()) {
				cacheMap.put(ls.getName(), c);
			}
		}
	}
}

/*
 * Creates, validates and closes pooled client Service connections for commons-pool, choosing the
 * server instance through a discovery client. makeObject holds the priority-service write lock and
 * makes several rounds over the priority service list, retrying each service until one yields a
 * connected Service. An attempt reuses the heartbeat message recorded in the shared DiscoveryState
 * when its status is GOOD. Otherwise it rediscovers instances under the discovery lock, tries them
 * in a preferred order and records the first working one as GOOD. validateObject accepts a pooled
 * service only while that record still matches it.
 */
package com.renvetro.get.common.data.utils;

import com.renvetro.dna.client.Service;
import com.renvetro.dna.comm.Message;
import com.renvetro.get.common.data.discovery.DiscoveryClient;
import com.renvetro.get.common.data.discovery.DiscoveryState;
import com.renvetro.get.common.data.discovery.DiscoveryUtils;
import com.renvetro.get.common.data.dm.ClientConfigState;
import com.renvetro.get.common.data.exception.ServiceListExhasutedException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool.BasePoolableObjectFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances of this class are factories for com.renvetro.dna.client.Service
 * objects.  They are used with commons-pool to implement a
 * pool of Services.
 *
 * @see com.renvetro.dna.client.Service
 */
public class DBPoolServiceFactory extends BasePoolableObjectFactory

{

	private static final Logger logger = LoggerFactory.getLogger(DBPoolServiceFactory.class);
	private DiscoveryState serviceState;
	private DiscoveryClient disco;
	/**
	 * Canonical local host name, computed lazily and shared by all factories; it decides which
	 * candidates count as being in the same domain.
	 */
	private static String hostName;

	public DBPoolServiceFactory(ClientConfigState state) {
		this.serviceState = new DiscoveryState(state);
		this.disco = DiscoveryUtils.getDiscoveryClient(state);
	}
	
	public String getServiceType() {
		return this.serviceState.getServiceType();
	}
	public String getServiceInstance() {
		return this.serviceState.getInstance();
	}
	
	public String getServiceName() {
		return this.serviceState.getServiceName();
	}
	
	/**
	 * Looks the name up only while the cached value is empty. If the lookup fails, the field stays
	 * unset, null is returned and the next call tries again.
	 */
	private static String getHostName() {
		if (StringUtils.isEmpty(hostName)) {
			try {
				hostName = InetAddress.getLocalHost().getCanonicalHostName();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		return hostName;
	}
	@Override
	public boolean validateObject(Object obj) {
		Service s = (Service)obj;
		if (s != null && s.isConnected()) {
			DiscoveryState state = serviceState;
			// A null instance becomes an empty string so that the equals call on it cannot throw.
			String instanceName = StringUtils.isEmpty(s.getInstance()) ? "" : s.getInstance();
			//no failover status, service should be the same.
			return state.getStatus().equals(DiscoveryState.Status.GOOD) && instanceName.equals(state.getInstance());
		} else {
			return false;
		}
	}
	
	@Override
	public void destroyObject(Object service) throws Exception {
		super.destroyObject(service);
		Service s = (Service)service;
		if(s != null && s.getConnection() != null){
			if(logger.isDebugEnabled())
				logger.debug("close connection : " + s + " conn : " + s.getConnection());
			s.getConnection().close();
			s = null;
		}
	}

	/**
	 * Example: with wholeRetryCount 2, three listed services and retryCount 2, at most 2 x 3 x 2 =
	 * 12 createService calls are made before the exception below is thrown. The write lock is held
	 * for all of them, including any five-second waits.
	 */
	public Object makeObject() throws Exception {
		
		ClientConfigState state = serviceState.getCfgState();
		try {
			state.getPriorityService().getLock().writeLock().lock();
			//This is called by provider, so will try to make one service work at least, if not found good one after force reconnection, tried all services, throw out excepiton            
			Service s = null;
			if(logger.isInfoEnabled()) logger.info("Trying to get service " + state.getService());
			boolean isConnectionCreated = false;
			// Having isConnectionCreated in the condition ends the rounds as soon as one service
			// connects.
			for (int retryNum = 0,wholeRetry = state.getWholeRetryCount(); !isConnectionCreated && retryNum < wholeRetry; retryNum++) {
				try{
					for(int itr=0;itr<state.getPriorityService().getPServiceListSize();itr++) {
						for(int count = 0;count < state.getRetryCount() ; count++) {
							//attempts to create service up to the configured retry count
							s = createService(state.getService());
							// This break leaves only the retry loop; the checks below then leave
							// the service loop.
							if(s!=null && s.isConnected()) {
								isConnectionCreated = true;
								break;
							}
						}

						if(s==null || !isConnectionCreated) {
							logger.warn("Service-->"+state.getService()+" not found OR can not connect after no of attempts, going to try with new service...");
							// Advances the priority list so the next pass asks createService for
							// the next service name.
							state.getPriorityService().moveToNextService();
						}
						if(s!=null && isConnectionCreated) 
							break;
					}	
				} catch (ServiceListExhasutedException e) {
					// Caught per round: the rest of that round is skipped, and the next round
					// starts after the pause.
					logger.warn(" End of service list. " + retryNum + " times, will retry after 5s");
					TimeUnit.SECONDS.sleep(5);
				}

			}
			if(s==null || !isConnectionCreated){
				throw new ServiceListExhasutedException("Tried All The Service : "+Arrays.toString(state.getPriorityService().getServiceList()) + " , But None of them is available, Terminate API now ");
			} else {
				return s;
			}
		} finally {
			state.getPriorityService().getLock().writeLock().unlock();
		}
	}
	
	/**
	 * Returns null when discovery finds nothing for the message, and connect failures propagate.
	 * Each service is set to reconnect to the same instance, and cache services get the configured
	 * L2 cache timeout.
	 */
	private Service createService(Message hbMessage) throws Exception {
		Service s = null;
		//take a message and try to connect
		s = disco.getService(hbMessage);

		if(s!=null){

			if(logger.isInfoEnabled()) logger.info("Discovered service " + hbMessage);
			s.setReconnectStrategy(Service.ReconnectStrategy.SameInstanceAlways); //All connections created should follow
			if (DataAPIUtil.isCacheService(s)) {
				s.setTimeout((int) serviceState.getCfgState().getL2CacheTimeOut());
			}
			s.connect();
		}
		
		return s;
	}
	
	private Service createNormalService() {
		Service s = null;
		Message hb = serviceState.getHbMessage();
		try {
			// If this throws, s is still null, so the method returns null after the invalidation
			// attempt.
			s = createService(hb);
		} catch (Exception e) {
			try {
				DataAPIUtil.invalidateService(serviceState.getCfgState(), s);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		
		return s;
	}
	/**
	 * The status is first read without the lock so that the common GOOD case does not wait. Only a
	 * thread that finds it not GOOD takes the lock and rediscovers.
	 */
	private Service createService(String serviceName) throws Exception {
		DiscoveryState serviceState = this.serviceState;
		DiscoveryState.Status status = serviceState.getStatus();
		Service s = null;
		// On this path the requested serviceName plays no part; the recorded heartbeat message
		// decides the target.
		if (status.equals(DiscoveryState.Status.GOOD)) {
			return createNormalService();
		}
		serviceState.getLock().lock();
		// The status is read again under the lock: another thread may have found a good service
		// while this one waited.
		if (serviceState.getStatus().equals(DiscoveryState.Status.GOOD)) {
			serviceState.getLock().unlock();
			return createNormalService();
		} else {
			// PROCESSING marks a running rediscovery; the status becomes GOOD again only through
			// activeServiceStatus.
			serviceState.setStatus(DiscoveryState.Status.PROCESSING);
		}
		try {
			Message message = disco.discoverServiceList(serviceName);
			String badInstance = null;
			// The recorded instance is treated as suspect only when the same service name is being
			// rediscovered.
			if (serviceName.equals(serviceState.getServiceName()) && StringUtils.isNotEmpty(serviceState.getInstance())) {
				badInstance = serviceState.getInstance();
			}
			Queue<Message> allInstances = getAllCandidateList(message, badInstance);
			Message hb = null; 
			//try to connect one by one, with other serviceName if it failed
			while(!allInstances.isEmpty()) {
				hb = allInstances.remove();
				try {
					s = createService(hb);
					if (s != null && s.isConnected()) {
						break;
					} else {
						continue;
					}
				//just in case
				} catch (Exception e) {
					continue;
				}
			}
			
			if (s != null && s.isConnected()) {
				activeServiceStatus(s, hb);
			}
			// Can be null or unconnected when no candidate worked; makeObject checks isConnected
			// itself.
			return s;
		} finally {
			// Released on every path, also when discovery or the candidate list throws; the status
			// then stays PROCESSING, so the next call discovers again.
			serviceState.getLock().unlock();
		}
	}
	
	/**
	 * Records the working service's name, instance, heartbeat message and type with status GOOD,
	 * so that later calls and validateObject reuse it.
	 */
	private void activeServiceStatus(Service s, Message hb) {
		serviceState.setServiceName(s.getName());
		serviceState.setStatus(DiscoveryState.Status.GOOD);
		serviceState.setInstance(s.getInstance());
		serviceState.setHbMessage(hb);
		serviceState.setServiceType(s.getServiceType());
	}
	
	/**
	 * Orders the candidates as shuffled same-domain instances, then shuffled other-domain
	 * instances, then the suspect last. Example: A and B share the local domain, C does not, and A
	 * is suspect, giving B, C, A. The suspect check runs first, so a local suspect still goes
	 * last.
	 */
	private Queue<Message> getAllCandidateList(Message message, String badInstance) {
		String domain = DiscoveryUtils.getDomain(getHostName());
		Queue<Message> allInstances = new LinkedList<Message>();
		List<Message> sameDomain = new ArrayList<Message>();
		List<Message> normal = new ArrayList<Message>();
		Message badInstanceMsg = null;
		boolean needCheckBadInstance = StringUtils.isNotEmpty(badInstance);
		if (message != null) {
			int n = message.getNumMessages(); 
			for (int i = 0; i < n; i++) {
				Message msg = message.getMessage(i);
				if (needCheckBadInstance && msg.get("Instance").equals(badInstance)) {
					badInstanceMsg = msg;
				} else if (DiscoveryUtils.getDomain((String)msg.get("Host")).equals(domain)) {
					sameDomain.add(msg);
				} else {
					normal.add(msg);
				}
			}
		}

		addIntoQueue(allInstances,sameDomain);
		
		addIntoQueue(allInstances,normal);
		
		if (badInstanceMsg != null) {
			allInstances.add(badInstanceMsg);
		}
		
		return allInstances;
	}
	
	/**
	 * Picks one entry at random per call, moves it to the queue and recurses on the rest. The
	 * passed list ends up empty, and the recursion depth equals its size.
	 */
	private void addIntoQueue(Queue<Message> allInstances,List<Message> instances){
		if(instances==null || instances.size()==0)
			return;
		int i = (new Random()).nextInt(instances.size());
		allInstances.add(instances.get(i));
		instances.remove(i);
		addIntoQueue(allInstances, instances);
	}
	/**
	 * @return the serviceState
	 */
	public DiscoveryState getServiceState() {
		return serviceState;
	}

}

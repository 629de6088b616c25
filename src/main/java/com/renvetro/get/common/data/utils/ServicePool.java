package com.renvetro.get.common.data.utils;

import com.renvetro.dna.client.Service;
import com.renvetro.get.common.data.discovery.DiscoveryState;
import com.renvetro.get.common.data.dm.ClientConfigState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Commons object pool of Service handles built by a DBPoolServiceFactory; a fault on the current
 * service clears the whole pool and refills it on a background thread.
 */
public class ServicePool extends GenericObjectPool{
	
	private DBPoolServiceFactory factory;
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	private static final Logger logger = LoggerFactory.getLogger( ServicePool.class);
	public ServicePool(DBPoolServiceFactory f) {
		super(f);
		this.factory=f;	
		// Returned objects are not validated on return.
		this.setTestOnReturn(false);
	}
	
	List<GenericEventListener<ServicePool, Enums.ServicePoolStateChange>> listeners = new ArrayList<GenericEventListener<ServicePool,Enums.ServicePoolStateChange>>();
	
	@Override
	public Service borrowObject()throws Exception{
		return (Service)super.borrowObject();
	}

	public String getServiceType(){
		return this.factory.getServiceType();
	}

	@Override
	public void invalidateObject(Object obj) throws Exception {
		if(obj==null) return;
		Service service = (Service) obj;
		
		DiscoveryState state = factory.getServiceState();
		// Only the first fault on the service that discovery currently marks GOOD triggers a
		// rebuild; every other invalidation goes to the normal per-object path, which the
		// borrowed object of a rebuild also takes, so it is destroyed and no longer active.
		if(state.getStatus().equals(DiscoveryState.Status.GOOD)&&state.isSameService(service)){
			state.getLock().lock();
			// re-check under the lock; another thread may already have marked the service bad
			if(state.getStatus().equals(DiscoveryState.Status.GOOD)&&state.isSameService(service)){
				// Marking BAD before clear() makes later invalidations of the same service take
				// the else branch, so only one rebuild thread is started per fault.
				state.setStatus(DiscoveryState.Status.BAD);
				clear();
				new Thread(new RebuildingServiceThread(state, service)).start();
			}
			// Not in a finally block, so an exception from clear() or starting the thread leaves
			// the discovery lock held.
			state.getLock().unlock();
			super.invalidateObject(obj);
			logger.info("Faulted services removed from pool.[ "+service.getName()+" : "+service.getInstance()+"]");
		}else{
			super.invalidateObject(obj);
		}	
	}
	
	/**
	 * True only while discovery has this same service marked BAD, i.e. after the pool was cleared
	 * for it.
	 */
	public boolean isCurrentBadInstance(Object obj){
		if(obj==null) return false;
		Service service = (Service) obj;
		
		DiscoveryState serviceState = factory.getServiceState();
		return serviceState.getStatus().equals(DiscoveryState.Status.BAD)&&serviceState.isSameService(service);
	}
	
	private class RebuildingServiceThread implements Runnable{
		private DiscoveryState state;
		private Service faulted;
		public RebuildingServiceThread(DiscoveryState state, Service faulted) {
			this.state = state;
			this.faulted = faulted;
		}
		public void run() {
			try {
				logger.info("Start rebuilding services");
				// Failures are printed and dropped, so the pool can stay partly filled.
				startBuildService(state.getCfgState());
			} catch (Exception e) {
				e.printStackTrace();
			}
			fireChange(faulted);
		}
	}
	
	/**
	 * Adds getMaxSvcNum() fresh idle objects; with a max of 0 or less nothing is added.
	 */
	public void startBuildService(ClientConfigState state) throws Exception{
		int maxNumber = state.getMaxSvcNum();
		for(int i=0; i<maxNumber; i++){		
			addObject();
		}
	}

	public void registerEventListener(GenericEventListener<ServicePool, Enums.ServicePoolStateChange> listener) {
		if(!listeners.contains(listener)){
			listeners.add(listener);
		}	
	}

	public void removeEventListener(GenericEventListener<ServicePool, Enums.ServicePoolStateChange> listener) {
		listeners.remove(listener);
		
	}

	public void clearListeners() {
		listeners.clear();
	}

	/**
	 * Tells the listeners, with this pool as the event's data, when the pool stands on another
	 * service or instance than s.
	 */
	public void fireChange(Service s) {
		Enums.ServicePoolStateChange change = !s.getName().equals(getServiceName()) ? Enums.ServicePoolStateChange.ServiceChange
				: !StringUtils.equals(s.getInstance(), getServiceInstance()) ? Enums.ServicePoolStateChange.InstanceChange : null;
		if (change != null) {
			logger.info("Service pool moved from [ " + s.getName() + " : " + s.getInstance() + " ] to [ " + getServiceName() + " : " + getServiceInstance() + " ]");
			fireChange(new GenericEventChange<ServicePool, Enums.ServicePoolStateChange>(s, change, this));
		}
	}
	
	public void fireChange(GenericEventChange<ServicePool, Enums.ServicePoolStateChange> event){
		for(GenericEventListener<ServicePool, Enums.ServicePoolStateChange> l: listeners){
			l.handleEvent(event);
		}
	}
	
	
	public ReadWriteLock getLock(){
		return this.lock;
	}
	
	public String getServiceInstance(){
		return factory.getServiceInstance();
		
	}
	public String getServiceName(){
		return factory.getServiceName();
	}
	public void invalidateServices(String service, String instance) throws Exception {
		// When the pool stands on that service and instance, one of its services is borrowed and
		// invalidated as faulted, which clears the pool and rebuilds it.
		DiscoveryState state = factory.getServiceState();
		if (state.getStatus().equals(DiscoveryState.Status.GOOD) && state.getServiceName().equals(service) && state.getInstance().equals(instance))
			this.invalidateObject(borrowObject());
		
	}

	
}

/*
 * Holds the configuration of one data manager: lists of cache, update handler, publisher and
 * startup states, transport settings, the DM service name, instance and port, and two flags. Each
 * list starts empty, so its getter returns a non-null list until a setter installs another one,
 * possibly null. Getters hand back the stored list itself, so callers that add to it change this
 * state. The transport id is the one value that is computed rather than only stored: it comes from
 * a client config when one is set.
 */
package com.renvetro.get.common.data.dm;

import com.renvetro.get.common.data.cache.CacheState;
import com.renvetro.get.common.data.notification.PublisherState;
import com.renvetro.get.common.data.startup.StartupState;
import com.renvetro.get.common.data.state.BaseState;
import com.renvetro.get.common.data.updates.UpdateHandlerState;

import java.util.ArrayList;
import java.util.List;

import org.nakedobjects.applib.annotation.Optional;

public class DataManagerState extends BaseState {
	private List<CacheState> cacheStates = new ArrayList<>();
	private List< UpdateHandlerState > updateHanlderStates = new ArrayList<>() ;
	
	private List<? extends PublisherState> publisherStates = new ArrayList<>();
	
	private List<? extends StartupState> startupStates = new ArrayList<>();
	
	//
	// transport state. if present, the transport related properties are ignored
	//
	private ClientConfigState clntCfgState = null;
	
	@Optional
	public String getDMServiceName() {return dmServiceName;}
	
	@Optional
	public void setDMServiceName(String serviceName) { this.dmServiceName = serviceName; }
	
	@Optional
	public String getDMServiceInstance() {return dmServiceInstance;}
	
	@Optional
	public void setDMServiceInstance(String instance) { this.dmServiceInstance = instance; }
	
	@Optional
	public int getDMServicePort() {return dmServicePort;}
	
	@Optional
	public void setDMServicePort(int port) { this.dmServicePort = port; }
	
	private String transportId;
	
	private boolean l2cache;
	
	private boolean useQpsReutConversion;

	private String dmServiceName ;
	private String dmServiceInstance ;

	/**
	 * Stays 0 until setDMServicePort is called.
	 */
	private int dmServicePort ;

	/**
	 * A non-null clntCfgState always wins, even when its own transport id is null. Only without a
	 * client config does the value given to setTransportId come back.
	 */
	public String getTransportId() {
		if(null != clntCfgState) {
			return getClntCfgState().getTransportId();
		} else {
			return transportId;
		}
	}
	
	public ClientConfigState getClntCfgState() {
		return clntCfgState;
	}

	public void setClntCfgState(ClientConfigState clntCfgState) {
		this.clntCfgState = clntCfgState;
	}

	public void setTransportId(String transportId) {
		this.transportId = transportId;
	}

	public List<CacheState> getCacheStates() {
		return cacheStates;
	}

	public void setCacheStates(List<CacheState> cacheStates) {
		this.cacheStates = cacheStates;
	}

	public List<UpdateHandlerState> getUpdateHanlderStates() {
		return updateHanlderStates;
	}

	public void setUpdateHanlderStates(List<UpdateHandlerState> updateHanlderStates) {
		this.updateHanlderStates = updateHanlderStates;
	}


	public boolean isL2cache() {
		return l2cache;
	}

	public void setL2cache(boolean l2cache) {
		this.l2cache = l2cache;
	}
	
	/**
	 * Reads the same publisherStates field that setl2PubliserStates writes.
	 */
	@Optional
	public List<? extends PublisherState> getPubliserStates() {
		return publisherStates;
	}

	@Optional
	public void setl2PubliserStates(List<? extends PublisherState> publisherStates) {
		this.publisherStates = publisherStates;
	}

	public List<? extends StartupState> getStartupStates() {
		return startupStates;
	}

	public void setStartupStates(List<? extends StartupState> startupStates) {
		this.startupStates = startupStates;
	}

	/**
	 * False for both a null list and an empty one. Because of the null check,
	 * setStartupStates(null) leads to false instead of a NullPointerException.
	 */
	public boolean needLoadOnStartup() {
		return (startupStates!=null) && (startupStates.size() > 0) ;
	}

	public boolean isUseQpsReutConversion() {
		return useQpsReutConversion;
	}

	public void setUseQpsReutConversion(boolean useQpsReutConversion) {
		this.useQpsReutConversion = useQpsReutConversion;
	}

}

/*
 * Holds one service's discovery record: its client config, last heartbeat message, service name,
 * instance and type, a status and a lock. The lock is only created and handed out here; no
 * accessor takes it, so any locking around reads and writes happens in the caller.
 */
package com.renvetro.get.common.data.discovery;

import com.renvetro.dna.client.Service;
import com.renvetro.dna.comm.Message;
import com.renvetro.get.common.data.dm.ClientConfigState;

import java.util.concurrent.locks.ReentrantLock;

public class DiscoveryState {
	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	private String serviceType;

	private ClientConfigState cfgState;
	private Message hbMessage;
	private String instance;
	private Status status;
	private String serviceName = "";
	private ReentrantLock lock;

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public ReentrantLock getLock() {
		return lock;
	}

	/**
	 * Starts BAD with empty name, instance and type, so isSameService can compare before any
	 * setter runs.
	 */
	public DiscoveryState(ClientConfigState cfgState) {
		this.serviceName = "";
		this.instance = "";
		this.serviceType = "";
		lock = new ReentrantLock();
		this.cfgState = cfgState;
		this.status = Status.BAD;
	}

	public enum Status {
		GOOD, PROCESSING, BAD
	}

	public ClientConfigState getCfgState() {
		return cfgState;
	}

	public Message getHbMessage() {
		return hbMessage;
	}

	public void setHbMessage(Message hbMessage) {
		this.hbMessage = hbMessage;
	}

	public String getInstance() {
		return instance;
	}

	public void setInstance(String instance) {
		this.instance = instance;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getServiceName() {
		return serviceName;
	}

	/**
	 * True only when name and instance both match exactly; a null service, or one whose instance
	 * is null, gives false.
	 */
	public boolean isSameService(Service s) {
		return s != null && serviceName.equals(s.getName()) && instance.equals(s.getInstance());
	}

}

package com.renvetro.get.common.data.updates.q;

import com.renvetro.get.common.data.cache.IndexState;
import com.renvetro.get.common.data.updates.UpdateHandlerState;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * <b>QUpdateHandlerState</b> holds all relevant information that 
 * the Q update handler will need to publish in a Q
 *
 */
public class QUpdateHandlerState extends UpdateHandlerState{


	/**
	 * Starts as an empty list, but the setter can replace it with null.
	 */
	private List<QConnectionState> qConnections = new ArrayList<QConnectionState>();
	/**
	 * Defaults to an empty string rather than null.
	 */
	private String className = "";
	private IndexState primaryIndex;

	
		
	/**
	 * @return the primaryIndex
	 */
	public IndexState getPrimaryIndex() {
		return primaryIndex;
	}
	/**
	 * @param primaryIndex the primaryIndex to set
	 */
	public void setPrimaryIndex(IndexState primaryIndex) {
		this.primaryIndex = primaryIndex;
	}
	/**
	 * @return the qConnections
	 */
	public List<QConnectionState> getQConnections() {
		return qConnections;
	}
	/**
	 * @param connections the qConnections to set
	 */
	public void setQConnections(List<QConnectionState> connections) {
		// The list passed in is stored as given, so later changes made by the caller show up here.
		this.qConnections = connections;
	}

	/**
	 * @return the className
	 */
	public String getClassName() {
		return className;
	}
	/**
	 * @param className the className to set
	 */
	public void setClassName(String className) {
		this.className = className;
	}




}

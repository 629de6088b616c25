package com.renvetro.get.common.data.updates.q;

import com.renvetro.get.common.data.dm.ClientConfigState;

/**
 * 
 * <b>QConnectionState</b> holds all the information that is needed to make a connection to 
 * Q.
 *
 */
public class QConnectionState {

	/**
	 * All four fields start as null and have package access, so code in this package may set them
	 * without the setters.
	 */
	ClientConfigState config;
	String subject;
	String filterQuery;
	String filterParam;

	/**
	 * @return the config
	 */
	public ClientConfigState getConfig() {
		return config;
	}
	/**
	 * @param config the config to set
	 */
	public void setConfig(ClientConfigState config) {
		this.config = config;
	}
	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}
	/**
	 * @param subject the subject to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}
	/**
	 * @return the filterQuery
	 */
	public String getFilterQuery() {
		return filterQuery;
	}
	/**
	 * @param filterQuery the filterQuery to set
	 */
	public void setFilterQuery(String filterQuery) {
		this.filterQuery = filterQuery;
	}
	/**
	 * @return the filterParam
	 */
	public String getFilterParam() {
		return filterParam;
	}
	/**
	 * @param filterParam the filterParam to set
	 */
	public void setFilterParam(String filterParam) {
		this.filterParam = filterParam;
	}

	/**
	 * The config is printed through its own toString, so its format governs this part of the
	 * string.
	 */
	public String toString(){
		return "QConnectionState [ Subject="+subject+", FilterQuery="+filterQuery+", FilterParam="+filterParam+",Config="+config+"]";
	}




}

package com.renvetro.get.common.data.updates.ems;

import com.renvetro.get.common.data.state.BaseState;

/**
 * Connection settings of an EMS provider: the DNA transport entries of the transport file, and
 * the connection of the EMS publishers, subscribers and update handlers of the config.
 * The password is stored encrypted unless plainPwd is set.
 */
public class EmsConnectionState extends BaseState {

	private String transportId;
	private String user;
	/**
	 * Read as encrypted text unless plainPwd is true.
	 */
	private String pwd;
	/**
	 * False when the XML leaves it out, so pwd is then taken as encrypted.
	 */
	private boolean plainPwd = false;
	private String env;
	private String provider;
	private String connectionFactory;
	private String className;
	private String protocol;
	private String topic;

	public String getTransportId() {
		return transportId;
	}

	public String getUser() {
		return user;
	}

	public String getPwd() {
		return pwd;
	}

	public boolean isPlainPwd() {
		return plainPwd;
	}

	public String getEnv() {
		return env;
	}

	public String getProvider() {
		return provider;
	}

	public String getConnectionFactory() {
		return connectionFactory;
	}

	public String getClassName() {
		return className;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getTopic() {
		return topic;
	}
}

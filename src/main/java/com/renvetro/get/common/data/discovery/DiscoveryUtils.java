/*
 * Caches one discovery client per config state, with credentials registered for each priority
 * service, and extracts a host's domain suffix.
 */
package com.renvetro.get.common.data.discovery;

import com.renvetro.get.common.data.dm.ClientConfigState;
import com.renvetro.get.common.data.factory.DataManagerFactory;
import com.renvetro.get.common.util.SmartCryption;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DiscoveryUtils {

	/**
	 * One discovery client per config state, created on first request; the map is read and
	 * written only under the class lock.
	 */
	private static Map<ClientConfigState, DiscoveryClient> allDiscoveries = new HashMap<ClientConfigState, DiscoveryClient>();

	/**
	 * Lookup goes by the state's equals and hashCode; entries are never removed, so a state keeps
	 * its first client.
	 */
	public static synchronized DiscoveryClient getDiscoveryClient(ClientConfigState state) {
		DiscoveryClient client = allDiscoveries.get(state);
		if (client == null) {
			client = createDiscoveryClient(state);
			allDiscoveries.put(state, client);
		}
		return client;
	}

	private static DiscoveryClient createDiscoveryClient(ClientConfigState state) {
		DiscoveryClient disco = new DiscoveryClient(state.getTransportId());
		String username;
		String password;
		// Factory credentials take precedence; only when the factory returns null are the state's
		// user name and decrypted password used.
		String[] credentials = DataManagerFactory.getCredentials(state.getService());
		if (credentials != null) {
			username = credentials[0];
			password = credentials[1];
		} else {
			username = state.getUserName();
			password = SmartCryption.decryptText(state.getPwd());
		}
		// If either value is null or empty, nothing is registered and the client is returned
		// without credentials.
		if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password)) {
			for (String serviceName : state.getPriorityService().getServiceList()) {
				disco.getAuthenticationManager().registerCredentials(serviceName, username, password);
			}
		}
		return disco;
	}

	/**
	 * Returns everything after the first dot, e.g. "a.b.c" gives "b.c"; null, empty or dotless
	 * names give "".
	 */
	public static String getDomain(String hostName) {
		return (StringUtils.isEmpty(hostName) || hostName.indexOf(".") == -1) ? ""
				: hostName.substring(hostName.indexOf(".") + 1, hostName.length());
	}
}

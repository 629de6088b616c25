package com.renvetro.get.common.data.startup;

/***
 * Example Startup behavior which simply stores it's configuration as a state
 *
 *
 * @param <T>
 *            {@link StartupState} configuration of the startup type
 */
public abstract class BaseStartup<T extends StartupState> implements IStartup<T> {

	/** Startup configuration state */
	protected T state;
}

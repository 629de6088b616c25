package com.renvetro.get.common.data.startup;

/***
 * Startup is an element of DataManager that is responsible for
 * providing initial data to DataManager. This data may later be
 * modified and/or updated with update handlers.
 *
 *
 * @param <T>
 *            the configuration state of startup
 */
public interface IStartup<T extends StartupState>{

	/***
	 * Perform startup behavior given the startup configuration
	 *
	 * @param startupState
	 *            the startup configuration
	 */
	public void startup(T startupState);


}

package com.renvetro.get.common.data.startup;

import com.renvetro.get.common.data.state.BaseState;

/***
 * State defining the configuration of startup behavior for {@link IStartup}
 *
 */
public class StartupState extends BaseState{

	/**
	 * identifies the startup class
	 */
	private String className;

	/**
	 * @return the className
	 */
	public String getClassName() {
		// May be null if nothing has set it, since this class declares no setter.
		return className;
	}
	
	
}

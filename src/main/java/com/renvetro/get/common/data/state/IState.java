package com.renvetro.get.common.data.state;

/***
 * 
 * Interface for type safe configuration states 
 *
 */
public interface IState {

	/**
	 * Unique name of state element used to lookup the state in {@link IStateAware}
	 * @return the unique name
	 */
	public String getName();
	
}

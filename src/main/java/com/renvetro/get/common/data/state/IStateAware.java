package com.renvetro.get.common.data.state;

/***
 * Interface to identify object which require a unique
 * type safe state configuration.<br> <br>
 * 
 * <b>Primarily:</b> The unique name in the IState is unique 
 * and may be used for lookups within the configuration. <br><br>
 * 
 *
 * @param <STATE> the {@link IState} type for the configuration
 * 
 */
public interface IStateAware<STATE extends IState>{

	/***
	 * State configuration of the object
	 * @return the state
	 */
	public STATE getState();
}

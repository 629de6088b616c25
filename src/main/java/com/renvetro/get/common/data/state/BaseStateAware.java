package com.renvetro.get.common.data.state;

/***
 * Implements {@link IStateAware} interface to provide 
 * a state getter, with the state set on construction
 *
 */
public class BaseStateAware<STATE extends IState> implements IStateAware<STATE>{

	/* the state */
	private STATE state;

	/***
	 * Constructor to set the internal {@link IState} objet
	 * @param state to set within object
	 */
	public BaseStateAware(STATE state) {
		// The state is held as given and never replaced, since no setter exists.
		this.state = state;
	}

	/* (non-Javadoc)
	 * @see com.renvetro.get.common.data.state.IStateAware#getState()
	 */
	@Override
	public STATE getState() {
		return this.state;
	}
	
	
}

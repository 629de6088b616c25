package com.renvetro.get.common.data.state;

/***
 * Root of the configuration states: a plain bean holding the unique
 * name every {@link IState} is looked up by.
 *
 */
public class BaseState implements IState {

	/* the unique name of the state */
	private String name;

	/**
	 * SerializePojo builds states through this no-arg constructor, so field defaults apply to
	 * elements the XML leaves out.
	 */
	public BaseState() {
	}

	/* (non-Javadoc)
	 * @see com.renvetro.get.common.data.state.IState#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

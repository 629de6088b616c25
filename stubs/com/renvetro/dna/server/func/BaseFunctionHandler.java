/*
 * Stand-in for the DNA middleware's function handler (written from its callers): a function a
 * server Service makes callable by its name.
 */
package com.renvetro.dna.server.func;

import com.renvetro.dna.server.Service;

public abstract class BaseFunctionHandler {

	private final String name;
	private final String description;
	private final String usage;

	public BaseFunctionHandler(String name, String description, String usage) {
		this.name = name;
		this.description = description;
		this.usage = usage;
	}

	public String getName() {
		return name;
	}

	public abstract Object function(Service service, String function, Object[] args, boolean resultExpected);

	@Override
	public String toString() {
		return name + " - " + description + " - " + usage;
	}
}

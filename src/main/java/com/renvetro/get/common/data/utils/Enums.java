/*
 * Kinds of state change used to type service pool event listeners.
 */
package com.renvetro.get.common.data.utils;

public interface Enums {
	public static enum ServicePoolStateChange{
		InstanceChange, ServiceChange;
	}
}

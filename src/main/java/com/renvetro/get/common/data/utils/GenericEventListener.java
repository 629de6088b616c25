/*
 * Callback receiving GenericEventChange events with matching payload and type parameters.
 */
package com.renvetro.get.common.data.utils;

public interface GenericEventListener<ED,ET extends Enum> {

	void handleEvent(GenericEventChange<ED,ET> e);
	
}

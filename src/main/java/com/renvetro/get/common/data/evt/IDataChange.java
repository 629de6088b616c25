/*
 * Registers listeners for a data class and removes them again.
 */
package com.renvetro.get.common.data.evt;

import com.renvetro.get.common.data.IDataListener;

public interface IDataChange {

	<T> void addDataListener(Class<T> cl, IDataListener<T> l);
	void removeDataListener(IDataListener<? extends Object> l);
}

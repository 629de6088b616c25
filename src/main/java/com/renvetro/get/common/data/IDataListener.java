/*
 * Callback that receives one changed object of type T, or a list of them.
 */
package com.renvetro.get.common.data;

import java.util.List;

public interface IDataListener<T> {
	public void changed(T obj);
	public void changed(List<T> objs);
}

/*
 * Keeps a copy-on-write list of data listeners and passes each non-null change to every one of
 * them. Add and remove build a new list under this object's lock and then swap the volatile
 * reference. The fire methods therefore loop over a snapshot without locking.
 */
package com.renvetro.get.common.data.evt;

import com.renvetro.get.common.data.IDataListener;

import java.util.ArrayList;
import java.util.List;

public class DataListenerSupport {

	private volatile List<IDataListener<Object>> listeners = new ArrayList<>();

	@SuppressWarnings("unchecked")
	public synchronized void addDataListener(IDataListener<? extends Object> l) {
		ArrayList<IDataListener<Object>> ll = new ArrayList<>(listeners);
		ll.add( (IDataListener<Object>)l);
		listeners = ll;
	}

	public synchronized void removeDataListener(IDataListener<? extends Object> l) {
		ArrayList<IDataListener<Object>> ll = new ArrayList<>(listeners);
		// Removes only the first equal entry, so a listener added twice is still notified once.
		ll.remove(l);
		listeners = ll;
	}

	
	public void fireDataChanged(Object data) {
		if(null != data) {
			List<IDataListener<Object>> ll = listeners;
			for(IDataListener<Object> l : ll) {
				l.changed(data);
			}
		}
	}
	
	public void fireDataChanged(List<Object> data) {
		if(null!=data) {
			List<IDataListener<Object>> ll = listeners;
			for(IDataListener<Object> l : ll) {
				l.changed(data);
			}
		}
	}
}

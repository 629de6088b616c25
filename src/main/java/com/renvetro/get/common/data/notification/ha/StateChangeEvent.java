package com.renvetro.get.common.data.notification.ha;

import java.util.EventObject;

/**
 * Event for a change of node state, carrying data of type T.
 */
public class StateChangeEvent<T> extends EventObject {

	public static enum EventType{
		INIT_EVENT,
		SHUTTINGDOWN_EVENT,
		STANDBY_EVENT,
		RUNNING_EVENT,
	}

	private EventType type;

	/** Data carried by the event */
	private T eventData;

	public StateChangeEvent(Object source, EventType eventType, T eventData){
		super(source);
		this.type = eventType;
		this.eventData = eventData;
	}

	public EventType getType() {
		return type;
	}

	/**
	 * @return the data carried by this event.
	 */
	public T getEventData() {
		return eventData;
	}
}

package com.renvetro.get.common.data.notification.ha;

/**
 * Receives state change events that carry data of type T.
 */
public interface StateChangeListener<T>
{	
    /**
     * Handles a state change event.
     * 
     * @param event Event to handle.
     */
    void handleEvent(StateChangeEvent<T> event);
}

package com.renvetro.get.common.data.notification;

/**
 * queued publisher.
 */
public interface IQueuedPublisher<T> extends IPublisher{

    /**
     * queue message.
     * @param element Object.
     * @return true for successful.
     */
    boolean queue(T element);
    
    /**
     * de queue message.
     * @return Object.
     */
    T dequeue();
}

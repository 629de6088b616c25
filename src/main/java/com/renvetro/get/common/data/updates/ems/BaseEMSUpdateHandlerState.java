package com.renvetro.get.common.data.updates.ems;

import com.renvetro.get.common.data.updates.UpdateHandlerState;

/**
 * Adds the EMS connection settings and listener queue size to the update handler configuration.
 */
public class BaseEMSUpdateHandlerState extends UpdateHandlerState {

    private EmsConnectionState emsConnState;

    /**
     * Queue size for this listener
     */
    private int queueSize;

    /**
     * @return the emsConnState
     */
    public EmsConnectionState getEmsConnState() {
        return emsConnState;
    }

    /**
     * @param emsConnState
     *            the emsConnState to set
     */
    public void setEmsConnState(EmsConnectionState emsConnState) {
        this.emsConnState = emsConnState;
    }

    /**
     * @return the queueSize
     */
    public int getQueueSize() {
        // Zero when never set, because the field is a primitive int with no initializer.
        return queueSize;
    }

    /**
     * @param queueSize
     *            the queueSize to set
     */
    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

}

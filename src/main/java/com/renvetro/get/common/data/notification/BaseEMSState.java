/*
 * Base state that carries the EMS connection details, set through the constructor or the setter.
 */
package com.renvetro.get.common.data.notification;

import com.renvetro.get.common.data.state.BaseState;
import com.renvetro.get.common.data.updates.ems.EmsConnectionState;

/**
 * This is the Ems state 
 * 
 */
public  class BaseEMSState extends BaseState {
 
 /** Holds the EMS connection details
  */
 private EmsConnectionState  emsConnState;
 
 /**
  * Leaves the connection state null until setEmsConnState is called.
  */
 public  BaseEMSState() {
 }
 
 public  BaseEMSState(EmsConnectionState state) {
   emsConnState = state;  
 }

public EmsConnectionState getEmsConnState() {
	return emsConnState;
}

public void setEmsConnState(EmsConnectionState emsConnState) {
	this.emsConnState = emsConnState;
}

}

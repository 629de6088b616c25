/*
 * Event carrying a source, an enum change type and a payload of any type, all fixed at
 * construction.
 */
package com.renvetro.get.common.data.utils;

import java.util.EventObject;

public class GenericEventChange<ED, ET extends Enum> extends EventObject {
	ET type;
	ED data;
	public GenericEventChange(Object s, ET type, ED data){
		super(s);
		this.type = type;
		this.data = data;
	}
	
	public ET getType(){
		return this.type;
	}
	
	public ED getEventData(){
		return this.data;
	}
}

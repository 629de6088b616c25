package com.renvetro.get.common.data.handle;

/**
 * <p>
 * Purpose: this interface should always be used to for any type of handle or pointer instead of Integer.
 * </p>
 * 
 *
 */
public interface IHandle {

}

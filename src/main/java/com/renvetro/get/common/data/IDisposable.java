package com.renvetro.get.common.data;

/**
 * Implementations release everything they hold on dispose.
 */
public interface IDisposable {

	/*
	 * release all resources held by obj
	 */
	public void dispose();

}

/*
 * Three service event constants, with ordinals DOWN 0, STARTUP 1 and UP 2.
 */
package com.renvetro.get.common.data.discovery;

/**
 * Service events
 *
 */
public enum ServiceEvent {
	DOWN, STARTUP, UP
}

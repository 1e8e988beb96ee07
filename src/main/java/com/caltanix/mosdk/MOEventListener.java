/*
 * Single-method callback that receives an MOEvent and returns a boolean.
 */
package com.caltanix.mosdk;

public interface MOEventListener {
	boolean eventTriggered(MOEvent aEvent);
}

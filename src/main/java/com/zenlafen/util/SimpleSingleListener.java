/*
 * A callback with one method, onTriggered, that takes no arguments.
 */
package com.zenlafen.util;

public interface SimpleSingleListener {

	public void onTriggered();

}

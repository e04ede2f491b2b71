/*
 * Declares only a private log tag built from the class's simple name, and no other members.
 */
package com.torterex.wsdk.domain.camera.network.ble;

public class BleConstants {
    private static final String logTag = BleConstants.class.getSimpleName();
}

/*
 * Holds only a private log tag set to the class's simple name.
 */
package com.torterex.wsdk.domain.camera.network.ble;

public class BleLogTag {
    private static final String TAG = BleLogTag.class.getSimpleName();
}

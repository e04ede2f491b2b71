/*
 * Declares no methods; classes in the BLE package can implement it as a marker type.
 */
package com.torterex.wsdk.domain.camera.network.ble;

public interface BleMarkerListener {
}

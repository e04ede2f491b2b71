package com.torterex.wsdk.domain.camera.network.ble;

/**
 * A characteristic of one of the BLE services (BleServices).
 */
public interface BleCharacteristic {
}

/*
 * Receives a BleDevice's connection events: connected and ready, disconnected, or a connection
 * error with an int code.
 */
package com.torterex.wsdk.domain.camera.network.ble;

/**
 * Listener for device state changes
 */
public interface DeviceStateListener {
    void onDeviceConnectedAndReady(BleDevice manager);

    void onDeviceDisconnected(BleDevice manager);

    void onDeviceConnectionError(BleDevice manager, int err);
}

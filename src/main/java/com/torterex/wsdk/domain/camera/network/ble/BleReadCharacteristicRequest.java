/*
 * Reads one GATT characteristic as a queued request: process finds the characteristic named by
 * serviceUuid and characteristicUuid and asks the gatt to read it, and onCharacteristicRead
 * completes the request with the returned bytes. Both UUID fields are protected and must be set
 * before start runs process.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.UUID;

/**
 * Implements the basic read from Gatt characteristic request
 *
 */
public class BleReadCharacteristicRequest extends BleRequest<byte[]> {

    private static final String TAG = BleReadCharacteristicRequest.class.getSimpleName();
    protected UUID serviceUuid;
    protected UUID characteristicUuid;

    @Override
    public void process() {
        BluetoothGattCharacteristic goProCommand = BleGattUtils.findCharacteristic(
                this.gatt, serviceUuid, characteristicUuid);
        if (BleGattUtils.isNullCharacteristic(goProCommand)) {
            Log.e(TAG, logPrefix +
                    "process: UUID=" + characteristicUuid + ": characteristic not found.");
            finish(false);
        } else {
            // A false return means the read was never started, so the request fails at once
            // instead of waiting for the timeout.
            if (!gatt.readCharacteristic(goProCommand)) {
                Log.e(TAG, logPrefix + "process: UUID=" + goProCommand.getUuid()
                        + ": error reading command request characteristic");
                finish(false);
            }
            Log.d(TAG, logPrefix +
                    "process: UUID=" + goProCommand.getUuid() + ": finished. Waiting for result...");
        }
    }

    @Override
    public void onCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, int status,
            byte[] value) {
        // Reads of other characteristics that arrive while this listener is registered are logged
        // and ignored, and the request keeps waiting.
        if (!this.characteristicUuid.equals(characteristicUuid)) {
            Log.e(TAG, logPrefix + "onCharacteristicRead: Expected UUID=, actual UUID=" +
                    characteristicUuid + ". Ignoring...");
        } else {
            // Any non-zero GATT status fails the request without a result.
            if (status != 0) {
                Log.e(TAG, logPrefix + "onCharacteristicRead: error! status=" + status);
                finish(false);
                return;
            }
            finish(true, value);
        }
    }

    /**
     * Passes a null id to the single-argument BleRequest constructor, which applies its 3000 ms
     * timeout.
     */
    protected BleReadCharacteristicRequest() {
        super(null);
    }
}

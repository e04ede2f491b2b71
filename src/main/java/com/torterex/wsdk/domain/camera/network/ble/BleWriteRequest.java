/*
 * Writes one byte array to one GATT characteristic and reports a Boolean result. configure sets
 * the service, characteristic and data, and must run before process. process starts the write. The
 * matching write-status callback finishes the request: true on GATT_SUCCESS, false otherwise. No
 * notification is awaited.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BleWriteRequest extends BleRequest<Boolean> implements CharacteristicListener {
    private static final String logTag = BleWriteRequest.class.getSimpleName();

    private UUID serviceUuid;
    private UUID writeUuid;
    private byte[] writeData;

    /**
     * The argument goes to BleRequest; log lines here use the inherited deviceAddress.
     */
    public BleWriteRequest(String serial) {
        super(serial);
    }

    public void configure(UUID service, UUID write, byte[] data) {
        this.serviceUuid = service;
        this.writeUuid = write;
        this.writeData = data;
    }

    @Override
    public void process() {
        BluetoothGattCharacteristic characteristic = BleGattUtils.findCharacteristic(gatt, serviceUuid, writeUuid);
        if (BleGattUtils.isNullCharacteristic(characteristic)) {
            Log.e(logTag, deviceAddress + "Error getting gatt characteristic to write");
            finish(false);
        } else {
            characteristic.setValue(writeData);
            // A false return means no status callback will follow, so the request fails here.
            if(!gatt.writeCharacteristic(characteristic)) {
                Log.e(logTag, deviceAddress + "Error writing gatt characteristic");
                finish(false);
            }
        }
    }

    @Override
    public void onCharacteristicStatus(UUID service, UUID characteristic, int status) {
        // A status for another characteristic is logged and ignored; the request keeps waiting for
        // its own.
        if (!writeUuid.equals(characteristic)) {
            Log.e(logTag, deviceAddress + "onCharacteristicWrite: error. Expected UUID=" + writeUuid + ", actual UUID=" + characteristic + ". Ignoring...");
        } else {
            if(status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(logTag, deviceAddress + "onCharacteristicWrite: error. status=" + status);
                finish(false);
                return;
            }
            // Success needs only the write status, unlike BleQueryRequest, which may also wait for
            // a notification.
            finish(true);
        }
    }
}

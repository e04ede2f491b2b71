/*
 * Turns notifications or indications on or off for one characteristic by writing its client
 * configuration descriptor and then setting the matching local notification flag. configure must
 * be called before start, since process reads the UUIDs and value it stores. process writes the
 * descriptor, and onDescriptorWrite finishes the request once that write completes.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

/**
 * Used to set Ble notifications
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BleSetNotificationRequest extends BleRequest<Boolean> implements CharacteristicListener {
    private final static String TAG = BleSetNotificationRequest.class.getSimpleName();
    /**
     * The Client Characteristic Configuration descriptor UUID defined by the Bluetooth standard.
     */
    private static final UUID CLIENT_CONFIG_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private UUID serviceUuid;
    private UUID characteristicUuid;
    private byte[] value;
    /**
     * Kept from process so that onDescriptorWrite can change notification on the same
     * characteristic.
     */
    private BluetoothGattCharacteristic characteristic;

    public BleSetNotificationRequest() {
        super("SET_CHARACTERISTIC_NOTIFICATION");
    }

    public void configure(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.value = value;
    }

    @Override
    public void process() {
        characteristic = BleGattUtils.findCharacteristic(
                gatt, serviceUuid, characteristicUuid);
        // Matches by identity with the sentinel that findCharacteristic returns when the gatt, the
        // service or the characteristic is missing.
        if (characteristic == BleGattUtils.nullCharacteristic) {
            Log.e(TAG, "process: error getting gatt characteristic to enable notifiction");
            finish(false);
        } else {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
            if (descriptor == null) {
                Log.e(TAG, "process: error getting config descriptor");
                finish(false);
            } else {
                descriptor.setValue(value);
                // A false return means the write was never queued, so no onDescriptorWrite will
                // arrive and the request fails immediately.
                if (!gatt.writeDescriptor(descriptor)) {
                    Log.e(TAG, "process: writing descriptor error: " + characteristicUuid);
                    finish(false);
                }
            }
        }
    }

    @Override
    public void onDescriptorWrite(UUID serviceUuid, UUID characteristicUuid,
                                  UUID descriptorUuid, int status) {
        boolean success = false;
        // Writes to other descriptors are logged and ignored, leaving this request waiting for its
        // own write or for the timeout.
        if (CLIENT_CONFIG_UUID.equals(descriptorUuid)) {
            if (status != 0) {
                Log.e(TAG, "onDescriptorWrite: error=" + status);
                finish(false);
                return;
            }
            // These comparisons are by array identity, so configure must receive the
            // BluetoothGattDescriptor constant arrays themselves. Any other array, even one with
            // equal bytes, leaves success false and the request finishes as failed.
            if (value == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE ||
                    value == BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)  {
                // The local flag is set only after the remote descriptor write has succeeded, so a
                // failed write never leaves notifications enabled locally.
                success = gatt.setCharacteristicNotification(characteristic, true);
            } else if (value == BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) {
                success = gatt.setCharacteristicNotification(characteristic, false);
            }
            finish(success);
        } else {
            Log.d(TAG, "onDescriptorWrite: ignoring descriptorUUID: + " + descriptorUuid);
        }
    }
}

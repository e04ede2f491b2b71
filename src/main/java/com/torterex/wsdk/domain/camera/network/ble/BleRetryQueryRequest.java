/*
 * Extends the query request with a recovery step. On the first timeout it writes recoveryData to
 * the same write characteristic and re-arms the timeout. While recovery is active, a successful
 * finish is held back: its result is stored and recoveryPending is set. A later notification whose
 * second byte equals recoveryCode then releases that stored result. A failure during recovery ends
 * the request at once, and a second timeout falls back to the base timeout handling.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.UUID;

/**
 * Query request, which expects retries on failure and attempts to sends recovery data
 */
public class BleRetryQueryRequest extends BleQueryRequest {

    public static final String logTag = BleRetryQueryRequest.class.getSimpleName();
    private boolean recoveryActive;
    private boolean recoveryPending;
    private byte[] recoveryData;
    private byte recoveryCode;
    private boolean recoverySucceeded = false;
    private byte[] recoveryResult = null;

    public BleRetryQueryRequest(String logPrefix) {
        super(logPrefix);
    }

    public void setRecoveryPayload(byte[] recoveryData, byte recoveryCode) {
        this.recoveryData = recoveryData;
        this.recoveryCode = recoveryCode;
    }

    @Override
    protected void onTimeout() {
        Log.d(logTag, "*******onTimeout: TIMEOUT OCCURRED!!!!!!!***********");
        // The second timeout in a row gives up through the base class.
        if(recoveryActive){
            recoveryActive = false;
            super.onTimeout();
        } else {
            recoveryActive = true;
            recoveryPending = false;
            BluetoothGattCharacteristic recoveryRequest = BleGattUtils.findCharacteristic(gatt, serviceUuid, writeUuid);
            // The recovery write reuses the query's service and write UUIDs and does not check the
            // write's return value.
            recoveryRequest.setValue(recoveryData);
            gatt.writeCharacteristic(recoveryRequest);
            scheduleTimeout();
        }
    }

    @Override
    public synchronized void onCharacteristicChanged(UUID service, UUID characteristic, byte[] value){
        // Only a non-continuation packet of at least two bytes, arriving after a deferred success,
        // whose second byte equals recoveryCode, is taken as the recovery acknowledgement; every
        // other packet goes through normal reply handling.
        if (!recoveryPending
            || value == null
            || value.length < 2
            || BlePacketReader.isContinuationPacket(value)
            || value[1]!=recoveryCode) {
            super.onCharacteristicChanged(service, characteristic, value);
        } else {
            // recoveryActive is cleared first so that the finish call below reaches the base class
            // instead of being deferred again.
            recoveryActive = false;
            recoveryPending = false;
            finish(recoverySucceeded, recoveryResult);
        }
    }

    @Override
    protected synchronized void finish(boolean success, byte[] response){
        Log.d(logTag, "finish: mHackActivesuccess=" + success + ", recoveryActive=" + recoveryActive);
        if(!recoveryActive) {
            super.finish(success, response);
        } else {
            if(!success){
                recoveryActive = false;
                super.finish(false, response);
            } else {
                // The success is stored rather than delivered; it is released only by the recovery
                // acknowledgement in onCharacteristicChanged.
                recoverySucceeded = success;
                recoveryResult = response;
                recoveryPending = true;
            }
        }
    }
}

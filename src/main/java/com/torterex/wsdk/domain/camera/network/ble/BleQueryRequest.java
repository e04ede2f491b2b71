/*
 * Sends one query over GATT and collects its reply. process writes requestData to the write
 * characteristic, and the write-status callback either fails the request or, when no notify UUID
 * is set, completes it with an empty array. Notifications on the notify characteristic carry the
 * reply. In single-packet mode a notification is used whole, minus its first byte. In multi-packet
 * mode the packets are reassembled into responseBuffer until the length announced by the first
 * packet's header is reached. configureUuids, setRequestData and setMultiPacket must be called
 * before process, since process and the callbacks read those fields.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class BleQueryRequest extends BleRequest<byte[]>{
    private static final String logTag = BleQueryRequest.class.getSimpleName();

    protected UUID serviceUuid;
    protected UUID writeUuid;
    protected UUID notifyUuid;
    /**
     * Chooses between the two reply paths and decides whether process allocates responseBuffer.
     */
    protected boolean multiPacket;
    /**
     * When set, a failed multi-packet request reports the partial bytes gathered so far instead of
     * the response it was given.
     */
    protected boolean useBufferOnFailure;
    protected byte[] requestData;
    protected ByteArrayOutputStream responseBuffer;
    protected boolean firstPacketReceived;
    /**
     * Payload length announced by the first packet's header, excluding header bytes; compared
     * against the buffered size after each packet.
     */
    protected int expectedLength;

    public BleQueryRequest(String logPrefix) {
        super(logPrefix);
    }

    public void configureUuids(UUID service, UUID write, UUID notify) {
        this.serviceUuid = service;
        this.writeUuid = write;
        this.notifyUuid = notify;
    }

    public void setMultiPacket(boolean multiPacket) {
        this.multiPacket = multiPacket;
    }

    public void setRequestData(byte[] commandData) {
        this.requestData = commandData;
    }

    public void setUseBufferOnFailure(boolean recoverOnFailure) {
        this.useBufferOnFailure = recoverOnFailure;
    }

    @Override
    public void process() {
        // A new buffer and first-packet flag on every process() call keep bytes from an earlier
        // run out of this response. The buffer stays null in single-packet mode, and finish()
        // checks for that.
        if (multiPacket) {
            responseBuffer = new ByteArrayOutputStream();
            firstPacketReceived = false;
        }
        BluetoothGattCharacteristic commandRequest = BleGattUtils.findCharacteristic(gatt, serviceUuid, writeUuid);
        if (BleGattUtils.isNullCharacteristic(commandRequest)) {
            Log.e(logTag, logPrefix + "process: UUID=" + writeUuid + ": characteristic not found.");
            finish(false);
        } else {
            commandRequest.setValue(requestData);
            // A false return means the write was never started, so no status callback will arrive
            // to end the request.
            if (!gatt.writeCharacteristic(commandRequest)) {
                Log.e(logTag, logPrefix + "process: UUID=" + commandRequest.getUuid() + ": error writing command request characteristic");
                finish(false);
            }
            Log.d(logTag, logPrefix + "process: UUID=" + commandRequest.getUuid() + ": finished. Waiting for result...");
        }
    }

    @Override
    public synchronized void onCharacteristicStatus(UUID service, UUID characteristic, int status)
    {
        if (finished) {
            Log.e(logTag, logPrefix + "onCharacteristicWrite: request already completed..Ignoring all other events...");
        } else if (writeUuid.equals(characteristic)) {
            Log.d(logTag, logPrefix + "onCharacteristicWrite: UUID=" + characteristic + ": status=" + status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                finish(false);
                return;
            }
            // If there is no 'notify' uuid, mark the request as completed now.
            if (notifyUuid == null) {
                // A write-only query completes here with an empty array, because no notification
                // will follow.
                finish(true, new byte[0]);
            }
        }
    }

    @Override
    public synchronized void onCharacteristicChanged(UUID service, UUID characteristic, byte[] value)
    {
        if (null == notifyUuid) {
            // Skip this, notifyUUID not configured
            Log.d(logTag, "onCharacteristicChanged: notify UUID not configured..Ignoring characteristic changed");
        } else if (failed) {
            // Original query request failed, finish the request with failure status
            Log.e(logTag, logPrefix + "onCharacteristicChanged: UUID=" + characteristic + ": error writing query request!");
            finish(false);
        } else if (finished) {
            Log.d(logTag, logPrefix + "onCharacteristicChanged: UUID=" + characteristic + ":request already completed..Ignoring all other events...");
        } else {
            // A notification on any other characteristic fails the whole request rather than being
            // skipped.
            if (!notifyUuid.equals(characteristic)) {
                // This is returning a changed characteristic other than what we were expecting
                finish(false);
                return;
            }
            if (multiPacket) {
                handleMultiPacketResponse(value);
            } else {
                handleSinglePacketResponse(value);
            }
        }
    }

    private void handleSinglePacketResponse(byte[] value) {
        Log.d(logTag, logPrefix + "handleSinglePacketResponse: response length=" + (value==null?0:value.length));
        if (value == null || value.length < 1) {
            Log.e(logTag, logPrefix + "handleSinglePacketResponse: response packet too short");
            finish(false);
            return;
        }
        // The first byte is dropped: a notification [s,a,b] completes with [a,b].
        finish(true, Arrays.copyOfRange(value, 1, value.length));
    }

    private void handleMultiPacketResponse(byte[] value) {
        // Since we have started receiving first packet, cancel the timeout
        cancelTimeout();

        if (value == null || value.length < 1) {
            Log.e(logTag, logPrefix + "handleMultipacketResponse: empty packet");
            finish(false);
            return;
        }

        if (!firstPacketReceived) {
            // The header size follows the first byte: 2 bytes for an extended header, 1 otherwise.
            int headerLength = BlePacketReader.isExtendedHeader(value) ? 2 : 1;
            if (value.length < headerLength) {
                Log.e(logTag, logPrefix + "handleMultipacketResponse: first packet shorter than its header");
                finish(false);
                return;
            }
            // The length comes from the header and counts payload bytes only. Example: a first
            // packet 0x21,0x04 followed by 18 bytes sets expectedLength 260 and buffers those 18
            // bytes.
            expectedLength = BlePacketReader.getPacketLength(value);
            Log.d(logTag, logPrefix + "handleMultiPacketResponse: Total packetLength= "+ expectedLength + ", Processing first packet....");

            responseBuffer.write(value, headerLength, value.length-headerLength);
            firstPacketReceived = true;
            Log.d(logTag, logPrefix + "handleMultiPacketResponse: received first packet: length = " + (value==null?0:value.length));
        } else {
            // expecting a continuation packet, validate that this is a continuation packet
            if (BlePacketReader.isContinuationPacket(value)) {
                // continuation packet, extract values.
                responseBuffer.write(value, 1, value.length - 1);
            } else {
                Log.e(logTag, logPrefix + "handleMultipacketResponse: continuation packet format error");
                finish(false);
                return;
            }
        }

        int dataSize = responseBuffer.size();
        // Completion is an exact match. An overshoot fails the request, and a shortfall re-arms
        // the timeout for the next packet.
        if (dataSize == expectedLength) {
            // Received all the data, mark request as completed
            Log.d(logTag, logPrefix + "handleMultipacketResponse: multipacket response completed");
            finish(true, responseBuffer.toByteArray());
        } else if (dataSize > expectedLength) {
            // Received more data than the expectedLength
            Log.e(logTag, logPrefix + "handleMultipacketResponse: Received " + dataSize + "bytes, but was expecting only " + expectedLength);
            finish(false);
        } else {
            Log.d(logTag, logPrefix + "handleMultipacketResponse: data length " + dataSize + ", waiting for " + (expectedLength-dataSize) + " more bytes");
            // Received some data, but have not received the entire set of data..
            scheduleTimeout();
        }
    }

    @Override
    protected synchronized void finish(boolean result, byte[] response)
    {
        // responseBuffer is non-null only after a multi-packet process call, so single-packet
        // requests skip this block.
        if(responseBuffer!=null) {
            try {
                responseBuffer.close();
            } catch (IOException e) {
                Log.d(logTag, logPrefix + "finish(): error closing response stream", e);
            }
            if(!result && useBufferOnFailure){
                // The partial reassembled payload replaces the response that was passed in.
                response = responseBuffer.toByteArray();
            }
        }
        super.finish(result,response);
    }
}

/*
 * Filters legacy LE scan callbacks: it parses the raw advertisement into service UUIDs, keeps only
 * devices that advertise one of the scanner's UUIDs and have a non-empty name, and records them on
 * the scanner. The scanner field must be set before the callback is registered, since every step
 * reads through it.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Implements the LeScanCallback. Used for BLE device scanning for android versions before
 * 5.0(Lollipop)
 */
class BleDeviceScannerPreLCallback implements BluetoothAdapter.LeScanCallback{
    
    BleDeviceScannerPreL scanner;

    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (!hasKnownServiceUuid(scanRecord)) return;

        // add device if it's not already scanned
        if (!TextUtils.isEmpty(device.getName())) {
            BleScanResultPreL scanResult = new BleScanResultPreL(
                    scanner.context, device, rssi, scanRecord);
            boolean isNewDevice = scanner.addOrUpdateDevice(scanResult);
            // The listener is notified only on a first sighting; later results for a known address
            // update the stored entry silently.
            if (isNewDevice) {
                scanner.listener.onRecordsChanged(scanner.getDevicesSortedByRssi());
            }
        }
    }

    private boolean hasKnownServiceUuid(byte[] scanRecord) {
        List<UUID> uuids = parseServiceUuids(scanRecord);
        for (UUID uuid : uuids) {
            if (scanner.serviceUuidsHash.contains(uuid)) return true;
        }
        return false;
    }

    /**
     * Walks the advertising structures, each made of a length byte, a type byte and length minus
     * one data bytes, and collects UUIDs from the 16-bit and 128-bit service lists. Parsing stops
     * at a zero length, which marks padding, or at a structure that would run past the end of the
     * array.
     */
    private List<UUID> parseServiceUuids(byte[] adv_data) {
        List<UUID> broadcastUuids = new ArrayList<UUID>();
        int offset = 0;
        // At least three bytes must remain, so that a length, a type and one data byte fit.
        while (offset < (adv_data.length - 2)) {
            int len = adv_data[offset++] & 0xFF;
            if (len == 0) break;
            // len counts the type byte plus the data, so offset, now pointing at the type, plus
            // len is the structure's end.
            if (offset + len > adv_data.length) break;

            int type = adv_data[offset++];
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // len still includes the type byte, so len > 2 means at least two data bytes
                    // remain. Example: the structure 03 03 0D 18 gives len 3, type 0x03 and uuid16
                    // = 0x0D + (0x18 << 8) = 0x180D, which expands on the Bluetooth base UUID to
                    // 0000180d-0000-1000-8000-00805f9b34fb; len then drops to 1 and the loop ends.
                    while (len > 2) {
                        int uuid16 = adv_data[offset++] & 0xff;
                        uuid16 += ((adv_data[offset++] & 0xff) << 8);
                        len -= 2;
                        UUID uuid = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16));
                        broadcastUuids.add(uuid);
                    }
                    break;
                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    while (len > 16) {
                        try {
                            // the uuid bytes are little endian, low half first
                            ByteBuffer buffer = ByteBuffer.wrap(adv_data, offset++, 16).order(ByteOrder.LITTLE_ENDIAN);
                            Long low = buffer.getLong();
                            Long high = buffer.getLong();
                            UUID uuid = new UUID(high, low);
                            broadcastUuids.add(uuid);
                        } catch (IndexOutOfBoundsException e) {
                            // Defensive programming.
                            Log.e("BleDeviceScannerPreL", e.toString());
                        } finally {
                            // move the offset to read the next uuid.
                            offset += 15;
                            len -= 16;
                        }
                    }
                    break;
                default:
                    // The type byte is already consumed, so only the len - 1 data bytes are
                    // skipped.
                    offset += (len - 1);
                    break;
            }
        }
        return broadcastUuids;
    }
}

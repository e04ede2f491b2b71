/*
 * Static helpers for GATT work: finding a characteristic with a sentinel instead of null, and
 * decoding integers, strings and hex dumps from raw characteristic bytes. A lookup returns
 * nullCharacteristic when any step is missing, so callers test it with isNullCharacteristic or an
 * identity check. The readers return the caller's fallback whenever the requested range does not
 * fit the array.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Useful utilities for gatt
 *
 */
public class BleGattUtils {
    private static final String TAG = BleGattUtils.class.getSimpleName();


    /**
     * A shared sentinel with a null UUID. It is matched by identity, so callers must not read its
     * UUID or treat it as a real characteristic.
     */
    public static final BluetoothGattCharacteristic nullCharacteristic =
            new BluetoothGattCharacteristic(null, 0, 0);

    /**
     * Never returns null: when gatt, the service or the characteristic is missing, it logs which
     * step failed and returns nullCharacteristic.
     */
    public static BluetoothGattCharacteristic findCharacteristic(
            BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid) {

        BluetoothGattCharacteristic characteristic;
        if (gatt == null) {
            Log.e(TAG, "getServiceCharacterstic: Bluetooth gatt is null");
            characteristic = BleGattUtils.nullCharacteristic;
        } else {
            BluetoothGattService service = gatt.getService(serviceUuid);
            if (service == null) {
                Log.e(TAG, "getServiceCharacterstic: Bluetooth gatt service is null");
                characteristic = BleGattUtils.nullCharacteristic;
            } else {
                characteristic = service.getCharacteristic(characteristicUuid);
                if (characteristic == null) {
                    Log.e(TAG, "getServiceCharacterstic: Bluetooth gatt characteristic is null");
                    characteristic = BleGattUtils.nullCharacteristic;
                }
            }
        }
        return characteristic;
    }

    public static boolean isNullCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Treats both a real null and the sentinel as absent.
        return (characteristic == null || characteristic == nullCharacteristic);
    }

    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    /**
     * Reads 1 to 4 bytes as unsigned bytes, or returns fallback when data is null or
     * offset..offset+length runs past the end. Example: bytes 01 02 give 258 big-endian and 513
     * little-endian. A length above 4 also returns fallback, while a length of 0 returns 0 when
     * offset is inside the array. For length 4, a most significant byte of 0x80 or more makes the
     * int negative.
     */
    public static int readInt(byte[] data, int offset, int length, int fallback, boolean isBigEndian) {
        int result = fallback;
        if (data != null && offset < data.length && length + offset <= data.length) {
            if (length == 1) {
                // no such thing as big or little endian here
                result = toUnsigned(data[offset]);
            } else if (length <= 4) {
                if (isBigEndian) {
                    result = 0;
                    for (int i=0; i < length; i++) {
                        result += (toUnsigned(data[offset + i]) << (((length - 1) - i) * 8));
                    }
                } else {
                    result = 0;
                    for (int i=0; i < length; i++) {
                        result += (toUnsigned(data[offset + i]) << (i * 8));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Despite the long return type, reads exactly four bytes at offset in the chosen byte order.
     * Null data, or data shorter than offset + 4, returns fallback.
     */
    public static long readLong(byte[] data, int offset, long fallback, boolean isBigEndian) {
        long result = fallback;
        if (data != null && offset + 4 <= data.length) {
            if (isBigEndian) {
                result  = (((data[offset] & 0xff) << 24) +
                         ((data[offset + 1] & 0xff) << 16)+
                         ((data[offset + 2] & 0xff) << 8) +
                         (data[offset + 3] & 0xff));
            } else {
                result = (data[offset] & 0xff) +
                         ((data[offset + 1] & 0xff) << 8) +
                         ((data[offset + 2] & 0xff) << 16) +
                         ((data[offset + 3] & 0xff) << 24);
            }
        }
        return result;
    }

    /**
     * Decodes length bytes as UTF-8. Null data, or a range past the end, returns fallback.
     */
    public static String readString(byte[] data, int offset, int length, String fallback) {
        String result = fallback;
        if (data != null && offset + length <= data.length) {
            result = new String(data, offset, length, StandardCharsets.UTF_8);
        }
        return result;
    }

    /**
     * Converts the byte array into a hex string representation
     * @param data raw byte array data to format
     * @return the coverted string representation
     */
    public static String toHexString(byte[] data) {
            // Null or empty input yields an empty string.
            String hexDataString = "";
            if (data != null && data.length != 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < data.length; ++i) {
                    // A newline starts every group of 16 bytes, including the first, so non-empty
                    // output always begins with a newline. Bytes within a group are separated by
                    // spaces. Example: 17 bytes give a newline, 16 two-digit hex values, a second
                    // newline and the last value.
                    if (i % 16 == 0) {
                        sb.append("\n");
                    } else if (i != 0) {
                        sb.append(" ");
                    }
                    sb.append(String.format("%02X", data[i]));
                }
                hexDataString = sb.toString();
            }
            return hexDataString;
    }

    /**
     * Returns true of the contents of the 2 byte arrays are the same
     * @param a byte[] 1
     * @param b byte[] 2
     * @return true if the same, else false
     */
    public static boolean bytesEqual(byte[] a, byte[] b) {
        // The same reference, including both null, counts as equal; a single null does not.
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a.length != b.length) return false;

        for (int i = 0; i < a.length; ++i) {
            if (a[i] != b[i]) return false;
        }
        return true;
    }
}

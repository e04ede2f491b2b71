/*
 * Stores a scanned BLE device from its separate parts: device, RSSI and raw advertisement bytes,
 * held as given. The paired flag is parsed from those bytes on each call. connect opens a
 * BleDevice and returns a command sender and a status updater over it. Unlike BleScanResult,
 * connect and disconnect are synchronized, and a successful connect clears the connection field,
 * so a later disconnect here does nothing. Parcelling writes the device, RSSI, record length and
 * record bytes.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectionListener;
import com.torterex.wsdk.domain.camera.network.wifi.ConnectionResult;

class BleScanResultPreL implements ScannedBleDevice {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeValue(device);
        out.writeInt(rssi);
        // A null scan record is written as length 0 with no bytes, so it comes back as an empty
        // array after a round trip.
        int len = scanRecord == null ? 0 : scanRecord.length;
        out.writeInt(len);
        if(len > 0) {
            // The byte array is written only when non-empty, and the reader relies on the
            // preceding length to size its array.
            out.writeByteArray(scanRecord);
        }
    }

    @Override
    public GpNetworkType getNetworkType() {
        return GpNetworkType.BLE;
    }

    public static final Parcelable.Creator<BleScanResultPreL> CREATOR = new Parcelable
            .Creator<BleScanResultPreL>() {
        public BleScanResultPreL createFromParcel(Parcel in) {
            return new BleScanResultPreL(in);
        }

        public BleScanResultPreL[] newArray(int size) {
            return new BleScanResultPreL[size];
        }
    };

    private Context context;
    private BluetoothDevice device;
    private int rssi;
    private byte[] scanRecord;
    private BleDevice connection;

    BleScanResultPreL(Context context, BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.context = context;
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    private BleScanResultPreL(Parcel in) {
        device = (BluetoothDevice) in.readValue(BluetoothDevice.class.getClassLoader());
        rssi = in.readInt();
        int len = in.readInt();
        scanRecord = new byte[len];
        if(len > 0) {
            // readByteArray fills the pre-sized array, so len must equal the length written by
            // writeToParcel.
            in.readByteArray(scanRecord);
        }
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    @Override
    public String getDeviceName() {
        return device == null ? "" : device.getName();
    }

    @Override
    public String getDeviceAddress() {
        return device == null ? "" : device.getAddress();
    }

    @Override
    public int getRssi() {
        return rssi;
    }

    @Override
    public byte[] getScanRecord() {
        // The stored array itself is returned, and it can be null when the constructor was given
        // null.
        return scanRecord;
    }

    @Override
    public boolean isPaired() {
        return StatusFlagsParser.parseStatusFlags(getScanRecord()).paired;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BleScanResultPreL that = (BleScanResultPreL) o;

        return !(device != null ? !device.equals(that.device) : that.device != null);
    }

    @Override
    public int hashCode() {
        return device != null ? device.hashCode() : 0;
    }

    @Override
    public synchronized ConnectionResult connect(IConnectionListener listener) throws InterruptedException {
        // Each call creates a fresh BleDevice with the application context; any previous
        // connection field is overwritten.
        connection = new BleDevice(context.getApplicationContext(), device, true);
        ConnectionResult result;
        if(!connection.connect()) {
            Log.w("BleScanResultPreL", "connect(): unable to connect to remote device...");
            result = ConnectionResult.FAILED;
        } else {
            result = new ConnectionResult(new BleCommandSender(connection),
                    new BleStatusUpdater(context, connection));
            // After success the field is cleared, so disconnect here only closes a connection
            // whose connect call failed.
            connection = null;
        }
        return result;
    }

    @Override
    public synchronized void disconnect() {
        // Only a connection left from a failed connect is still held at this point.
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}

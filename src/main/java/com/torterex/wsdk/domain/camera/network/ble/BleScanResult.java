/*
 * Wraps a platform ScanResult as a discovered BLE camera. Name, address, signal strength and raw
 * advertisement bytes are read from that result, and the paired flag is parsed from those bytes.
 * connect opens a BleDevice and, on success, pairs a command sender and a status updater over that
 * one connection. The connection stays in a field so that disconnect can close it. Parcelling
 * keeps only the device and the scan result.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectionListener;
import com.torterex.wsdk.domain.camera.network.wifi.ConnectionResult;

class BleScanResult implements ScannedBleDevice {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in the Parcel constructor; context and
        // connection are not written.
        out.writeValue(device);
        out.writeValue(scanResult);
    }

    @Override
    public GpNetworkType getNetworkType() {
        return GpNetworkType.BLE;
    }

    public static final Parcelable.Creator<BleScanResult> CREATOR = new Parcelable
            .Creator<BleScanResult>() {
        public BleScanResult createFromParcel(Parcel in) {
            return new BleScanResult(in);
        }

        public BleScanResult[] newArray(int size) {
            return new BleScanResult[size];
        }
    };

    private Context context;
    private BluetoothDevice device;
    private ScanResult scanResult;
    private BleDevice connection;

    BleScanResult(Context context, ScanResult result) {
        this.context = context;
        this.device = result.getDevice();
        this.scanResult = result;
    }

    private BleScanResult(Parcel in) {
        // A result rebuilt from a Parcel has no context, and connect reads context.
        this.device = (BluetoothDevice) in.readValue(BluetoothDevice.class.getClassLoader());
        this.scanResult = (ScanResult) in.readValue(ScanResult.class.getClassLoader());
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
        // -9999 marks a missing scan result, not a measured signal strength.
        return scanResult == null ? -9999 : scanResult.getRssi();
    }

    @Override
    public byte[] getScanRecord() {
        return scanResult == null ? new byte[0] : scanResult.getScanRecord().getBytes();
    }

    @Override
    public boolean isPaired() {
        // The paired flag comes from parsing the raw advertisement bytes, not from the platform's
        // bond state.
        return StatusFlagsParser.parseStatusFlags(getScanRecord()).paired;
    }

    @Override
    public ConnectionResult connect(IConnectionListener listener) throws InterruptedException {
        // Each call creates a new BleDevice and overwrites any earlier connection without
        // disconnecting it.
        connection = new BleDevice(context.getApplicationContext(), device, true);
        ConnectionResult result;
        if(!connection.connect()) {
            Log.w("BleScanResult", "connect(): unable to connect to remote device...");
            result = ConnectionResult.FAILED;
        } else {
            // The command sender and the status updater share this one connection.
            result = new ConnectionResult(new BleCommandSender(connection),
                    new BleStatusUpdater(context, connection));
        }
        return result;
    }

    @Override
    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BleScanResult that = (BleScanResult) o;

        // Equality and hashCode depend only on the device, so two scans of one device with
        // different RSSI compare equal.
        return !(device != null ? !device.equals(that.device) : that.device != null);
    }

    @Override
    public int hashCode() {
        return device != null ? device.hashCode() : 0;
    }
}

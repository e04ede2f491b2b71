/*
 * A BLE scan hit that can be passed between components as a Parcelable and handed to connect as a
 * GpScanRecord. Its accessors expose the platform BluetoothDevice and values read from the scan.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.bluetooth.BluetoothDevice;
import android.os.Parcelable;

import com.torterex.wsdk.domain.camera.discover.GpScanRecord;

/**
 * Implementations must also provide Parcelable's describeContents and writeToParcel.
 */
public interface ScannedBleDevice extends Parcelable, GpScanRecord {
    BluetoothDevice getBluetoothDevice();

    String getDeviceName();

    String getDeviceAddress();

    int getRssi();

    byte[] getScanRecord();

    boolean isPaired();
}

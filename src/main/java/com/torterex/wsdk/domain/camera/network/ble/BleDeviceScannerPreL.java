/*
 * Scans for BLE devices through the older BluetoothAdapter.startLeScan API, keeping one entry per
 * device address and notifying the listener on each first sighting with the list sorted by signal
 * strength. The paired callback filters advertisements against serviceUuidsHash and calls back
 * into addOrUpdateDevice and getDevicesSortedByRssi, reading context and listener directly through
 * package access. start sets the listener before registering the callback, so matches never find
 * it unset.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import com.torterex.wsdk.domain.camera.discover.contract.IDeviceDiscoverer;
import com.torterex.wsdk.domain.camera.discover.contract.IDiscoveryListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Used to implement BLE device scanning for android versions before 5.0(Lollipop)
 * The actual scanner callbacks is defined in BleDeviceScannerPreLCallback
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BleDeviceScannerPreL implements IDeviceDiscoverer<ScannedBleDevice> {

    private BluetoothAdapter.LeScanCallback leScanCallback;
    Context context;
    private BluetoothAdapter bluetoothAdapter;
    private List<ScannedBleDevice> devices;
    private List<String> addresses;
    /**
     * Package-visible so the callback can test each advertised UUID in constant time; duplicate
     * UUIDs in the constructor list collapse here.
     */
    Set<UUID> serviceUuidsHash;
    IDiscoveryListener<ScannedBleDevice> listener;

    BleDeviceScannerPreL(Context context, List<UUID> serviceUuids) {
        this.context = context;
        // Assumes the Bluetooth system service exists; there is no null check, so a missing
        // service throws NullPointerException here.
        this.bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The callback gets its back-pointer to this scanner before it is registered, so it never
        // sees a null scanner.
        BleDeviceScannerPreLCallback callback = new BleDeviceScannerPreLCallback();
        callback.scanner = this;
        this.leScanCallback = callback;
        this.devices = new ArrayList<ScannedBleDevice>();
        this.addresses = new ArrayList<String>();
        this.serviceUuidsHash = new HashSet<UUID>(serviceUuids);
    }

    @Override
    public void start(IDiscoveryListener<ScannedBleDevice> listener) {
        this.listener = listener;
        bluetoothAdapter.startLeScan(leScanCallback);
    }

    @Override
    public void stop() {
        bluetoothAdapter.stopLeScan(leScanCallback);
    }

    /**
     * Index i of devices pairs with index i of addresses. A repeat address replaces its entry in
     * place, and only a new address returns true.
     */
    boolean addOrUpdateDevice(BleScanResultPreL scanResult) {
        boolean isNewDevice = false;
        final int index = addresses.indexOf(scanResult.getDeviceAddress());
        if (index >= 0) {
            devices.remove(index);
            devices.add(index, scanResult);
        } else {
            addresses.add(scanResult.getDeviceAddress());
            devices.add(scanResult);
            isNewDevice = true;
        }
        return isNewDevice;
    }

    List<ScannedBleDevice> getDevicesSortedByRssi() {
        // A sorted copy: devices stays in the order of addresses, which addOrUpdateDevice indexes.
        List<ScannedBleDevice> sorted = new ArrayList<ScannedBleDevice>(devices);
        Collections.sort(sorted, new Comparator<ScannedBleDevice>() {
            @Override
            public int compare(ScannedBleDevice lhs, ScannedBleDevice rhs) {
                return compareByRssi(lhs, rhs);
            }

            public int compareByRssi(ScannedBleDevice lhs, ScannedBleDevice rhs) {
                // highest signal strength on top
                return rhs.getRssi() - lhs.getRssi();
            }
        });
        return sorted;
    }
}

/*
 * Picks the BLE discoverer for the running platform: BleDeviceScanner when
 * BluetoothEnabler.isVersionSupported accepts the OS release string, otherwise the shared
 * IDeviceDiscoverer.NO_OP instance. The two-argument form passes null settings, which the scanner
 * replaces with its balanced default.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.content.Context;
import android.os.Build;
import android.bluetooth.le.ScanSettings;

import com.torterex.wsdk.domain.camera.discover.contract.IDeviceDiscoverer;

import java.util.List;
import java.util.UUID;

/**
 * This is a factory to create instances of the BLE discoverer.
 */
public class BleDiscovererFactory {

    /**
     * Creates the BLE discoverer instance
     * @param context the context to inject into
     * @param serviceUuids the list to service uuids to scan for
     * @return a BLE discoverer new instance
     */
    public static IDeviceDiscoverer<ScannedBleDevice> createDiscoverer(Context context,
                                                List<UUID> serviceUuids) {
        // On supported releases the scanner constructor runs right away and throws if the device
        // has no Bluetooth manager or adapter.
        return createDiscoverer(context, serviceUuids, null);
    }


    /**
     * Creates the BLE discoverer instance
     * @param context the context to inject into
     * @param serviceUuids the list to service uuids to scan for
     * @param scanSettings optional scanner settings (can be null)
     * @return a BLE discoverer new instance
     */
    public static IDeviceDiscoverer<ScannedBleDevice> createDiscoverer(Context context,
            List<UUID> serviceUuids, ScanSettings scanSettings) {
        // use this post L to ensure we don't go calling BluetoothLeScanner pre L
        return BluetoothEnabler.isVersionSupported(Build.VERSION.RELEASE) ?
                new BleDeviceScanner(context, serviceUuids, scanSettings) : IDeviceDiscoverer.NO_OP;
    }
}

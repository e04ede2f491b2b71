/*
 * Wraps one discoverer chosen at construction and forwards what it reports to the caller's
 * listener. The constructor picks the BLE discoverer for GpNetworkType.BLE and the Wi-Fi
 * access-point scanner for any other value, null included. After that, start and stop act only on
 * that one discoverer.
 */
package com.torterex.wsdk.domain.camera.discover;

import android.content.Context;

import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.connect.model.GpConnectionRequest;
import com.torterex.wsdk.domain.camera.discover.contract.IDeviceDiscoverer;
import com.torterex.wsdk.domain.camera.discover.contract.IDiscoveryListener;
import com.torterex.wsdk.domain.camera.network.ble.BleDiscovererFactory;
import com.torterex.wsdk.domain.camera.network.ble.BleServices;
import com.torterex.wsdk.domain.camera.network.wifi.ApScanDiscoverer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * Finds cameras on one network type (Wi-Fi access points or BLE devices) and turns a found
 * record into a connection request for GpCameraConnector.
 */
public class GpCameraDiscoverer {
    private final IDeviceDiscoverer<? extends GpScanRecord> discoverer;
    private final IDiscoveryListener<GpScanRecord> listener;

    public GpCameraDiscoverer(Context context, GpNetworkType networkType, IDiscoveryListener<GpScanRecord> listener) {
        this.listener = listener;
        if (networkType == GpNetworkType.BLE) {
            // The BLE scan is restricted to the single service UUID taken from BleServices.
            discoverer = BleDiscovererFactory.createDiscoverer(context,
                    Collections.singletonList(BleServices.GoProAP.getServiceUuid()));
        } else {
            discoverer = new ApScanDiscoverer(context);
        }
    }

    /**
     * Starts discovery, or restarts it when it runs already.
     */
    @SuppressWarnings("unchecked")
    public void start() {
        ((IDeviceDiscoverer<GpScanRecord>) discoverer).start(new IDiscoveryListener<GpScanRecord>() {
            @Override
            public void onRecordsChanged(List<GpScanRecord> records) {
                // A fresh copy per callback, so the caller may keep or change the list without
                // touching the discoverer's own list.
                listener.onRecordsChanged(new ArrayList<GpScanRecord>(records));
            }
        });
    }

    /**
     * Stops discovery.
     */
    public void stop() {
        discoverer.stop();
    }

    /**
     * @return a request to connect to the camera of this record over its network type
     */
    public GpConnectionRequest createConnectionRequest(GpScanRecord record) {
        // EnumSet.of throws NullPointerException when the record reports a null network type.
        return new GpConnectionRequest(EnumSet.of(record.getNetworkType()), Collections.singletonList(record));
    }
}

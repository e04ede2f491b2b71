/*
 * Scans for BLE advertisements on Lollipop and later, keeps one entry per device address, and
 * tells a discovery listener whenever a device is seen for the first time. start makes sure
 * Bluetooth is on, then registers the nested callback with the platform scanner using one filter
 * per requested service UUID; stop unregisters that same callback. The callback keeps only results
 * whose manufacturer data passes a model check, wraps them in BleScanResult and passes them to
 * addOrUpdateDevice, which keeps the parallel devices and addresses lists aligned. The listener is
 * stored before the scan starts, so the callback always finds it set.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import com.torterex.wsdk.domain.camera.discover.contract.IDeviceDiscoverer;
import com.torterex.wsdk.domain.camera.discover.contract.IDiscoveryListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BleDeviceScanner implements IDeviceDiscoverer<ScannedBleDevice> {

    /**
     * Compile-time false, so every Log.d guarded by it is skipped.
     */
    private static final boolean debug = false;
    private Context context;
    private BluetoothLeScanner leScanner;
    private ScanResultCallback scanCallback;
    /**
     * devices and addresses are parallel lists: the entry at index i in devices belongs to the
     * address at index i in addresses, and only addOrUpdateDevice changes them.
     */
    private List<ScannedBleDevice> devices;
    private ArrayList<String> addresses;
    private BluetoothAdapter bluetoothAdapter;
    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;
    private IDiscoveryListener<ScannedBleDevice> listener;
    /**
     * Used when the caller passes null settings, so scanSettings is never null after construction.
     */
    private final static ScanSettings defaultScanSettings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
            .build();
    private BluetoothEnabler bluetoothEnabler;
    private boolean stopRequested;

    /**
     * BleDeviceScanner Constructor
     */
    BleDeviceScanner(Context context, List<UUID> serviceUuids, ScanSettings scanSettings) {
        this.context = context;
        // Fails fast: a missing BluetoothManager throws UnsupportedOperationException and a
        // missing adapter throws IllegalStateException, so a constructed scanner always holds an
        // adapter.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            throw new UnsupportedOperationException("Bluetooth is not supported on this device");
        }
        this.bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            throw new IllegalStateException("Bluetooth not supported on this device");
        }
        scanCallback = new BleDeviceScanner.ScanResultCallback(this);
        this.devices = new ArrayList<ScannedBleDevice>();
        this.addresses = new ArrayList<String>();
        this.scanSettings = scanSettings == null ? defaultScanSettings : scanSettings;
        // serviceUuids must not be null, because createScanFilters iterates it directly.
        this.scanFilters = createScanFilters(serviceUuids);
        bluetoothEnabler = BluetoothEnabler.create(this.context, null);
    }

    @Override
    public synchronized void start(IDiscoveryListener<ScannedBleDevice> listener) {
        this.listener = listener;
        if (debug) {
            Log.d("BleDeviceScanner", "startDiscovery: scanFilters = " + scanFilters
                    + ", scanSettings= " + scanSettings);
        }
        // Blocks the caller, while holding this object's lock, until enableAndWait returns with a
        // wait limit of 10000. The enabler is released right after, whatever the outcome.
        boolean success = bluetoothEnabler.enableAndWait(10000);
        bluetoothEnabler.release();
        // On failure no scan is registered and the listener receives nothing; only a warning is
        // logged.
        if (!success) {
            Log.w("BleDeviceScanner", "Unable to turn on Bluetooth!!!");
        } else {
            // The scanner is fetched only after Bluetooth is enabled. It is kept so that stop can
            // unregister the same callback.
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanFilters == null && scanSettings == null) {
                leScanner.startScan(scanCallback);
            } else {
                leScanner.startScan(scanFilters, scanSettings, scanCallback);
            }
        }
    }

    @Override
    public synchronized void stop() {
        stopRequested = true;
        // leScanner is null until a start has reached the enabled branch, and until then stop does
        // nothing further.
        if (leScanner != null) {
            leScanner.stopScan(scanCallback);
        }
    }

    /**
     * Returns true only on the first sighting of an address; a repeat replaces the stored result
     * in place, keeping its index in both lists. Example: with addresses [A, B], a new result for
     * B finds index 1, devices[1] is swapped for it and false is returned, so an RSSI change alone
     * triggers no listener call.
     */
    boolean addOrUpdateDevice(BleScanResult scanResult) {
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
                // Sorts by descending RSSI: for lhs -40 and rhs -70 this returns -30, so the -40
                // device sorts first.
                return rhs.getRssi()- lhs.getRssi();
            }
        });
        return sorted;
    }

    /**
     * Builds one ScanFilter per UUID. The builder is reused, but setServiceUuid overwrites the
     * previous UUID before each build, so every filter carries exactly one UUID.
     */
    private List<ScanFilter> createScanFilters(List<UUID> serviceUuids) {
        List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
        ScanFilter.Builder builder = new ScanFilter.Builder();
        for(UUID uuid : serviceUuids) {
            final ParcelUuid parcelUuid = new ParcelUuid(uuid);
            scanFilters.add(builder.setServiceUuid(parcelUuid).build());
        }
        return scanFilters;
    }

    // our impl of the ScanCallback
    private static class ScanResultCallback extends ScanCallback {
        private final static String TAG = "BleDeviceScanCallback";
        /**
         * Back-reference used to reach the owner's context, lists and listener; all list changes
         * go through the owner.
         */
        private BleDeviceScanner owner;

        public ScanResultCallback(BleDeviceScanner owner) {
            this.owner = owner;
        }

        @Override
        public void onBatchScanResults(List<ScanResult> scanResults) {
            super.onBatchScanResults(scanResults);
            if (debug) Log.d(TAG, "onBatchScanResults: " + scanResults.size());
            // Becomes true if any accepted result in the batch is a first sighting, so the
            // listener is notified once per batch with the sorted list rather than once per
            // result.
            boolean isNewDevice = false;
            for(ScanResult scanResult : scanResults) {
                if (isGoProResult(scanResult)) {
                    BleScanResult bleScanResult = new BleScanResult(owner.context, scanResult);
                    boolean isNewOne = owner.addOrUpdateDevice(bleScanResult);
                    if (!isNewDevice) isNewDevice = isNewOne;
                }
            }
            if (isNewDevice) {
                owner.listener.onRecordsChanged(owner.getDevicesSortedByRssi());
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Any Throwable from building or recording the result is logged and swallowed, so an
            // error for one advertisement does not propagate out of the platform callback.
            try {
                if (isGoProResult(result)) {
                    BleScanResult bleScanResult = new BleScanResult(owner.context, result);
                    if (owner.addOrUpdateDevice(bleScanResult)) {
                        // On this path the listener receives the live devices list in first-seen
                        // order, not the sorted copy that the batch path sends.
                        owner.listener.onRecordsChanged(owner.devices);
                    }
                }
            } catch(Throwable e) {
                Log.e(TAG, "onScanResult callback error", e);
            }
        }

        /**
         * Accepts a result only if it carries manufacturer-specific data under id 754 with at
         * least three bytes. The third byte is read as the model, and the listed values are
         * rejected. A missing scan record or shorter data returns false.
         */
        private static boolean isGoProResult(ScanResult result) {
            boolean yes = false;
            final ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord != null) {
                final byte[] data = scanRecord.getManufacturerSpecificData(754);
                if (data!= null && data.length >=3) {
                    byte model = data[2];
                    // models 0x0C..0x10 are excluded
                        yes = !(model == 0x0C || model == 0x0D || model == 0x0E ||
                                model == 0x0F || model == 0x10);
                }
            }
            return yes;
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Only logs the error code; the listener is not told that scanning failed.
            Log.e(TAG, "onScanFailed: errorCode: " + errorCode);
        }
    }
}

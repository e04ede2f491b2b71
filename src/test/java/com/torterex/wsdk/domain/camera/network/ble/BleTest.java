/*
 * Tests BLE discovery, command encoding, packet reading and adapter enabling under Robolectric,
 * with scan callbacks taken from the shadowed scanners and called by hand. The discovery tests
 * store each reported list in an AtomicReference, so only the latest list is kept and checked
 * after the discoverer stops. The enabler test uses a second thread to move the shadow adapter
 * through its states while enableAndWait blocks the test thread.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;

import com.torterex.wsdk.domain.camera.discover.contract.IConnectionListener;
import com.torterex.wsdk.domain.camera.discover.contract.IDeviceDiscoverer;
import com.torterex.wsdk.domain.camera.discover.contract.IWifiPairingHelper;
import com.torterex.wsdk.domain.camera.operation.setting.ChangeSettingCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * BLE, as far as Robolectric's Bluetooth shadows go: the service UUIDs and most command bytes are
 * left blank, so connecting stops at the services.
 */
@RunWith(RobolectricTestRunner.class)
public class BleTest {

    /**
     * Builds a scan result for the given device address, model byte and RSSI, with a record parsed
     * from the bytes below and a timestamp of 0.
     */
    private static ScanResult advert(BluetoothAdapter adapter, String address, int model, int rssi) {
        // manufacturer-specific data of company 754; its third byte is the camera model
        byte[] record = {6, (byte) 0xFF, (byte) 0xF2, 0x02, 1, 1, (byte) model};
        return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi, 0);
    }

    @Test
    public void discoveryKeepsCameraAdvertsAndConnectingStopsAtTheBlankServiceUuids() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        // Starts with an empty list, so get() is never null even if nothing is reported.
        AtomicReference<List<ScannedBleDevice>> found = new AtomicReference<>(Collections.emptyList());
        IDeviceDiscoverer<ScannedBleDevice> discoverer = BleDiscovererFactory.createDiscoverer(context, Collections.emptyList());
        discoverer.start(found::set);

        // start must have registered a scan callback on the shadowed LE scanner, and this test
        // takes the first one.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert(adapter, "00:11:22:33:44:55", 0x11, -50));
        // Model 0x0C from a second address is expected to be dropped, leaving only the 0x11
        // advert.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert(adapter, "00:11:22:33:44:66", 0x0C, -50));
        discoverer.stop();

        assertEquals(1, found.get().size());
        assertEquals("00:11:22:33:44:55", found.get().get(0).getDeviceAddress());
        assertFalse(found.get().get(0).isPaired());
        // In this environment, connecting is expected to end in a LinkageError rather than return
        // a result.
        assertThrows(LinkageError.class, () -> found.get().get(0).connect(new IConnectionListener() {
            @Override
            public void onConnectionStatus(int status) {
            }

            @Override
            public void onWifiPairing(IWifiPairingHelper pairingHelper, int attempt) {
            }
        }));
    }

    @Test
    public void settingAndDateCommandsAreEncodedAndNothingIsSentWithoutADevice() {
        // A sender with no device still encodes commands, but execute has nothing to send them to.
        BleCommandSender sender = new BleCommandSender(null);
        // A /setting path is encoded, while the /camera/PV path gives null instead of bytes.
        assertArrayEquals(new byte[]{3, 2, 1, 9}, sender.getSettingCommandValue("/setting/2", 9));
        assertNull(sender.getSettingCommandValue("/camera/PV", 2));
        Calendar date = Calendar.getInstance();
        // Without a clear the current milliseconds remain, and the expected eight bytes still
        // match, so they do not depend on the milliseconds.
        date.set(2021, Calendar.MARCH, 14, 15, 9, 26);
        assertArrayEquals(new byte[]{7, 0, 21, 2, 14, 15, 9, 26}, sender.getSetDateTimeCommandValue(date.getTime()));
        // Executing the setting change without a device must report failure rather than throw.
        assertFalse(sender.execute(new ChangeSettingCommand("/setting/2", 9)).isSuccess());
    }

    @Test
    public void updatesAfterARssiSortedBatchKeepEveryCamera() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        // The adapter is enabled for this test only; the first discovery test leaves it in
        // Robolectric's default state.
        shadowOf(adapter).setEnabled(true);
        AtomicReference<List<ScannedBleDevice>> found = new AtomicReference<>(Collections.emptyList());
        IDeviceDiscoverer<ScannedBleDevice> discoverer = BleDiscovererFactory.createDiscoverer(context, Collections.emptyList());
        discoverer.start(found::set);

        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // the batch comes back strongest first, then the weaker camera is heard again and a third appears
        callback.onBatchScanResults(Arrays.asList(advert(adapter, "00:11:22:33:44:55", 0x11, -80),
                advert(adapter, "00:11:22:33:44:66", 0x11, -40)));
        // After the batch, the strongest advert (-40, from address ending 66) is first in the
        // reported list.
        assertEquals("00:11:22:33:44:66", found.get().get(0).getDeviceAddress());
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert(adapter, "00:11:22:33:44:55", 0x11, -70));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert(adapter, "00:11:22:33:44:77", 0x11, -60));
        discoverer.stop();

        List<String> addresses = new ArrayList<>();
        for (ScannedBleDevice device : found.get()) {
            addresses.add(device.getDeviceAddress());
        }
        // The final list holds all three addresses, and hearing the address ending 55 again did
        // not add a second entry for it.
        assertEquals(Arrays.asList("00:11:22:33:44:55", "00:11:22:33:44:66", "00:11:22:33:44:77"), addresses);
        // Its RSSI is the later reading of -70, which replaced the -80 from the batch.
        assertEquals(-70, found.get().get(0).getRssi());
    }

    @Test
    public void preLollipopScannerFindsA16BitServiceUuidWithHighBytes() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        AtomicReference<List<ScannedBleDevice>> found = new AtomicReference<>(Collections.emptyList());
        // The pre-Lollipop scanner filters on the given service UUID, here the full 128-bit form
        // of 0xFEA6.
        BleDeviceScannerPreL scanner = new BleDeviceScannerPreL(context,
                Collections.singletonList(UUID.fromString("0000fea6-0000-1000-8000-00805f9b34fb")));
        scanner.start(found::set);

        BluetoothDevice camera = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(camera).setName("camera");
        // a complete list of 16-bit service UUIDs holding 0xFEA6, low byte first
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(camera, -50, new byte[]{3, 0x03, (byte) 0xA6, (byte) 0xFE});
        scanner.stop();

        // One device is reported, so the little-endian 16-bit UUID in the record matched the
        // filter.
        assertEquals(1, found.get().size());
        assertEquals("00:11:22:33:44:55", found.get().get(0).getDeviceAddress());
    }

    @Test
    public void packetEntriesAndValuesAreReadAsUnsignedBytesAndShortDataGivesTheFallback() {
        // a length byte of 0x80 runs past these five bytes, so there is no entry
        assertFalse(new BlePacketReader(new byte[]{0, 0, 5, (byte) 0x80, 1}, true).readNext());
        BlePacketReader reader = new BlePacketReader(new byte[]{0, 0, (byte) 200, 1, 7}, true);
        assertTrue(reader.readNext());
        // The key is the third byte read unsigned; as a signed byte, 200 would be -56.
        assertEquals("200", reader.key);
        // Read unsigned, 0x01 and 0xC8 give 1 * 256 + 200 = 456. The last argument chooses the
        // byte order, so the reversed array gives the same value.
        assertEquals(456, BleGattUtils.readLong(new byte[]{0, 0, 1, (byte) 0xC8}, 0, 0, true));
        assertEquals(456, BleGattUtils.readLong(new byte[]{(byte) 0xC8, 1, 0, 0}, 0, 0, false));
        // Two bytes are asked for from a one-byte array, so the fallback "none" comes back.
        assertEquals("none", BleGattUtils.readString(new byte[]{'a'}, 0, 2, "none"));
    }

    @Test
    public void enablingWaitsForTheAdapterWhileItIsTurningOnOrOff() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter bluetooth = context.getSystemService(BluetoothManager.class).getAdapter();
        ShadowBluetoothAdapter adapter = shadowOf(bluetooth);
        // Runs once with the adapter turning on and once with it turning off, and each round makes
        // and releases its own enabler.
        for (int state : new int[]{BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_TURNING_OFF}) {
            adapter.setState(state);
            // a slow listener: after turning off, the adapter is enabled again once it has been told
            BluetoothEnabler enabler = BluetoothEnabler.create(context, enabled -> sleep(300));
            // Acts as the radio: after 300 ms it finishes the transition and broadcasts each state
            // change.
            Thread radio = new Thread(() -> {
                sleep(300);
                if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    adapter.setState(BluetoothAdapter.STATE_OFF);
                    context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                            .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
                    // In the turning-off round this thread waits for the adapter to report on, so
                    // the round ends only once the enabler, told of STATE_OFF, turns it on again.
                    while (bluetooth.getState() != BluetoothAdapter.STATE_ON) {
                        sleep(10);
                    }
                }
                adapter.setState(BluetoothAdapter.STATE_ON);
                context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            });
            radio.start();
            // Despite the 300 ms delays, enableAndWait must return true within 5000 ms.
            assertTrue(enabler.enableAndWait(5000));
            // Joining before release makes sure the thread is done with the adapter before the
            // next round changes its state.
            radio.join();
            enabler.release();
        }
    }

    private static void sleep(long millis) {
        // Wraps InterruptedException in an unchecked exception so sleep can be called inside
        // lambdas.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}

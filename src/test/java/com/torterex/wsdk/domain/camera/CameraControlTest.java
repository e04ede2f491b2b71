/*
 * Drives the SDK's camera control end to end against an ActionCamera server on the loopback
 * address, under Robolectric with the Wi-Fi manager shadowed. Most tests go through connect, which
 * discovers the camera, connects and starts polling. They then call a gateway and either read the
 * ActionCamera fields directly or await the polled camera state. The standIn and camera fields are
 * shared by connect and finish, and a test that must configure the ActionCamera before connecting
 * creates it first so that connect keeps that instance. Results arrive from other threads or the
 * main looper, so they go into thread-safe collections and are read through await.
 */
package com.torterex.wsdk.domain.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.torterex.wsdk.domain.camera.connect.GpCameraConnector;
import com.torterex.wsdk.domain.camera.connect.model.GpConnectionResponse;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.discover.GpCameraDiscoverer;
import com.torterex.wsdk.domain.camera.discover.GpScanRecord;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectionListener;
import com.torterex.wsdk.domain.camera.discover.contract.IWifiPairingHelper;
import com.torterex.wsdk.domain.camera.network.wifi.ApScanResult;
import com.torterex.wsdk.domain.camera.network.wifi.ConnectionResult;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.control.GpControlGateway;
import com.torterex.wsdk.domain.camera.operation.media.MediaResponse;
import com.torterex.wsdk.domain.camera.operation.setup.GpSetupGateway;
import com.torterex.wsdk.domain.camera.operation.setup.model.CameraHardwareInfo;
import com.torterex.wsdk.domain.camera.setting.ISettingObserver;
import com.torterex.wsdk.domain.camera.setting.model.SettingOption;
import com.torterex.wsdk.service.C2Service;

import camera.ActionCamera;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Each purpose of the SDK's camera control, called the way a caller calls it, against the action
 * camera stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraControlTest {
    private static final String HOST = "127.0.0.1";

    /**
     * Robolectric's application context, which the discoverer, the connector and the broadcast
     * receivers all share.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ActionCamera standIn;
    private GoProCamera camera;

    @Before
    public void pointTheSdkAtTheStandIn() {
        // Runs before each test body, so the property is set before any SDK object is created.
        System.setProperty("wsdk.camera.ip", HOST);
    }

    @After
    public void finish() {
        // camera stays null when a test never connects through the SDK, as in the probe test.
        if (camera != null) {
            camera.finish();
        }
        // Every test shown creates standIn, either itself or through connect, so it is closed
        // after each test.
        standIn.close();
    }

    /** The app's way in: Wi-Fi discovery, a request for the record, connect, then polling. */
    private GoProCamera connect(boolean legacy) throws Exception {
        // Created only if the test has not already built and configured one, as the older-schema
        // test does.
        if (standIn == null) {
            standIn = new ActionCamera(HOST, legacy);
        }
        // Set on every call, including on an instance the test built itself.
        standIn.pollMs = 100;
        WifiManager wifi = context.getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The shadowed connection info reports the camera's name as the current SSID, and the scan
        // results below hold one network with that name.
        shadowOf(info).setSSID(standIn.cameraName);
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult scan = new ScanResult();
        scan.SSID = standIn.cameraName;
        scan.BSSID = "06:41:69:3d:40:01";
        shadowOf(wifi).setScanResults(List.of(scan));

        List<GpScanRecord> records = new ArrayList<>();
        // The discoverer reports records through records::addAll, so records gathers every
        // reported batch.
        GpCameraDiscoverer discoverer = new GpCameraDiscoverer(context, GpNetworkType.WIFI, records::addAll);
        discoverer.start();
        // The scan-results broadcast is delivered only when the main looper is idled, which is why
        // idle comes before stopping the discoverer.
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
        discoverer.stop();
        // records.get(0) throws IndexOutOfBoundsException if discovery reported nothing, so the
        // test fails there.
        GpConnectionResponse response = new GpCameraConnector(context).connect(discoverer.createConnectionRequest(records.get(0)),
                new IConnectionListener() {
                    @Override
                    public void onConnectionStatus(int status) {
                    }

                    @Override
                    public void onWifiPairing(IWifiPairingHelper pairingHelper, int attempt) {
                    }
                });
        assertTrue(response.isSuccess());
        camera = response.getCamera();
        camera.startPolling();
        // connect returns only once the camera reports on and ready, so every test that connects
        // starts from a powered, ready camera.
        await(() -> camera.isCameraOn() && camera.isBossReady());
        return camera;
    }

    private static void idle() {
        // Runs every task queued on Robolectric's paused main looper, including broadcast
        // deliveries and posted callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives each wait 5000 ms. Every round idles the main looper and sleeps 20 ms, so the
        // condition is checked at most about 5000 / 20 = 250 times.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so a condition that is met on the last
            // round still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void statusPollingUpdatesTheCameraAndTellsItsObserversAndListeners() throws Exception {
        connect(false);
        // Observer and receiver callbacks may run on threads other than the test's, so both
        // collections are thread-safe.
        Set<CameraFields> fields = ConcurrentHashMap.newKeySet();
        camera.registerObserver(fields::addAll);
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        // Registered before the battery changes, so the local broadcast cannot be missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                events.add(intent.getAction());
            }
        }, new IntentFilter("gopro.intent.action.BATTERY_LOW"));

        // The wait below expects these two values to show up as a zero battery level, a missing
        // card and one low-battery broadcast.
        standIn.battery = 0;
        standIn.sdStatus = 2;
        await(() -> camera.getCameraBatteryLevel() == 0 && camera.isSdMissing() && !events.isEmpty());
        // Both field groups must have reached the observer at some point during the wait.
        assertTrue(fields.containsAll(EnumSet.of(CameraFields.BatteryLevelsAndTime, CameraFields.General)));
        assertEquals("gopro.intent.action.BATTERY_LOW", events.get(0));
    }

    @Test
    public void changingASettingReachesTheCameraAndItsBlacklistHidesOptions() throws Exception {
        connect(false);
        List<String> changes = Collections.synchronizedList(new ArrayList<>());
        // Records selection and option changes as strings, in the form key=value or key options
        // count.
        camera.addSettingObserver(new ISettingObserver() {
            @Override
            public void onSelectionChanged(String key, SettingOption selected) {
                changes.add(key + "=" + selected.getValue());
            }

            @Override
            public void onOptionsChanged(String key, List<SettingOption> options) {
                changes.add(key + " options " + options.size());
            }

            @Override
            public void onSupportedChanged(String key, boolean supported) {
            }
        });

        // The next line reads the map with no wait, so setting 3 must already be stored as 1 when
        // changeSetting returns.
        assertTrue(camera.getSettingGateway().changeSetting("/setting/3", 1));
        assertEquals(1, (int) standIn.settings.get("3"));
        // Choosing 1 for setting 3 is expected to cut setting 2 down to a single option, whose
        // value 9 the next line checks.
        await(() -> changes.contains("3=1") && changes.contains("2 options 1"));
        assertEquals(9, camera.getSetting("2").getAvailableOptions().get(0).getValue());
    }

    @Test
    public void modeGroupAndModeChange() throws Exception {
        GpControlGateway control = connect(false).getControlGateway();
        // The returned result is checked at once, while the mode is read through await because it
        // may update later.
        assertTrue(control.changeModeGroup(CameraModes.ModeGroup.Photo).isSuccess());
        await(() -> camera.getMode() == CameraModes.Photo);
        assertTrue(control.changeMode(CameraModes.Burst).isSuccess());
        // Group 2 on the ActionCamera side is the group that findMode(2, 0) maps to Burst in
        // CameraRulesTest.
        assertEquals(2, standIn.modeGroup);
        await(() -> camera.getMode() == CameraModes.Burst);
    }

    @Test
    public void shutterRecordsAVideo() throws Exception {
        GpControlGateway control = connect(false).getControlGateway();
        assertTrue(control.setShutter(true).isSuccess());
        await(camera::isShutterOn);
        assertTrue(control.setShutter(false).isSuccess());
        // Stopping the recording should leave exactly one video on the card.
        await(() -> !camera.isShutterOn() && camera.getVideoOnCard() == 1);
    }

    @Test
    public void powerOffSleepsTheCameraWhileWakeOnLanStopsAtTheBlankMacPattern() throws Exception {
        GpControlGateway control = connect(false).getControlGateway();
        assertTrue(control.setPower(false).isSuccess());
        // After power-off the camera is expected to report itself unsupported, and the
        // ActionCamera's powerOn flag to be false.
        await(() -> !camera.isSupported());
        assertFalse(standIn.powerOn);
        // Switching the power back on is asserted to fail.
        assertFalse(control.setPower(true).isSuccess());
    }

    @Test
    public void locate() throws Exception {
        GpSetupGateway setup = connect(false).getSetupGateway();
        assertTrue(setup.setLocate(true).isSuccess());
        // The flag is read right after each call, so setLocate must have reached the ActionCamera
        // before it returns.
        assertTrue(standIn.locate);
        assertTrue(setup.setLocate(false).isSuccess());
        assertFalse(standIn.locate);
    }

    @Test
    public void dateAndTime() throws Exception {
        Calendar date = Calendar.getInstance();
        // clear zeroes every field, milliseconds included, so the time sent is exactly
        // 15:09:26.000 in the default time zone.
        date.clear();
        date.set(2021, Calendar.MARCH, 14, 15, 9, 26);
        assertTrue(connect(false).getSetupGateway().setDateTime(date.getTime()).isSuccess());
        long difference = standIn.getDateTime().getTimeInMillis() - date.getTimeInMillis();
        // The ActionCamera's clock may run on after being set, so the test accepts a time up to
        // 2999 ms ahead but never behind.
        assertTrue(difference >= 0 && difference < 3000);
    }

    @Test
    public void hiLightTagsTheRecordingVideo() throws Exception {
        GpControlGateway control = connect(false).getControlGateway();
        assertFalse(control.hiLightMoment().isSuccess()); // not recording: bounced
        // The result of this setShutter is not checked; the await below is what confirms that
        // recording started.
        control.setShutter(true);
        await(camera::isShutterOn);
        assertTrue(control.hiLightMoment().isSuccess());
        await(() -> camera.getHiLightCount() == 1);
    }

    @Test
    public void wifiModeChangesAndTheAccessPointIsLeftToBle() throws Exception {
        GpSetupGateway setup = connect(false).getSetupGateway();
        assertTrue(setup.setWifiModeCurrentRC().isSuccess());
        assertEquals(2, (int) standIn.settings.get("63"));
        assertTrue(setup.setWifiModeNewRC().isSuccess());
        assertEquals(3, (int) standIn.settings.get("63"));
        // Turning the access point off is asserted to fail.
        assertFalse(setup.setWifiApState(false).isSuccess());
    }

    @Test
    public void resetRestoresProtuneDefaults() throws Exception {
        connect(false);
        assertTrue(camera.getSettingGateway().resetProtune(CameraModes.ModeGroup.Video).isSuccess());
        await(camera::isProtuneDefaultVideo);
        // resetWifiModule is checked only for a successful result.
        assertTrue(camera.getSetupGateway().resetWifiModule().isSuccess());
    }

    @Test
    public void cameraInfo() throws Exception {
        CameraCommandResult<CameraHardwareInfo> info = connect(false).getSetupGateway().getCameraInfo();
        assertTrue(info.isSuccess());
        // The firmware string and the SSID both come from the ActionCamera, and the SSID must
        // equal its cameraName.
        assertEquals("HD5.02.01.51.00", info.getData().getFirmwareVersion());
        assertEquals(standIn.cameraName, info.getData().getSsid());
    }

    @Test
    public void mediaListVideoDurationAndDownloadUrl() throws Exception {
        connect(false).getControlGateway().setShutter(true);
        await(camera::isShutterOn);
        // Records for about a second so the file has a duration to read back.
        Thread.sleep(1000);
        camera.getControlGateway().setShutter(false);
        await(() -> !camera.isShutterOn());

        // The mapper receives twelve fields per file and keeps only directory/fileName, so the
        // list holds plain paths.
        CameraCommandResult<MediaResponse<String>> list = camera.getMediaGateway().getMediaList(
                (directory, fileName, type, tag, groupId, first, last, missing, size, modified, lowRes, lowResSize)
                        -> directory + "/" + fileName);
        assertTrue(list.isSuccess());
        // Exactly one file is expected: the one recorded above.
        assertEquals(List.of("100GOPRO/GOPR0001.MP4"), list.getData().getMedia());
        // the stand-in gives the length in seconds with a fraction; the SDK rounds it
        assertEquals(Math.round(standIn.media.get(0).durationSeconds),
                (int) camera.getMediaGateway().getVideoDuration("100GOPRO/GOPR0001.MP4").getData());
        // The download path takes a leading slash, while the duration call above does not.
        Uri url = camera.getMediaGateway().getVideoDownloadUrl("/100GOPRO/GOPR0001.MP4").getData();
        try (InputStream in = new URL(url.toString()).openStream()) {
            // The downloaded bytes must equal the content the ActionCamera holds for that file.
            assertArrayEquals(standIn.media.get(0).content, in.readAllBytes());
        }
    }

    @Test
    public void c2ServiceTogglesTheShutterAndReportsItsResult() throws Exception {
        connect(false);
        List<Integer> results = Collections.synchronizedList(new ArrayList<>());
        // Collects response_result from each result broadcast, using 0 when the extra is missing.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getIntExtra("response_result", 0));
            }
        }, new IntentFilter("com.torterex.wsdk.action.c2.RESULT"));

        // op_code 2 with this camera's instance id is expected to turn the shutter on and report
        // 1.
        Intent intent = new Intent().putExtra("camera_guid", camera.getInstanceId()).putExtra("op_code", 2);
        Robolectric.buildIntentService(C2Service.class, intent).create().handleIntent();
        // The same op code with the unknown guid "none" is expected to report 3.
        Intent unknown = new Intent().putExtra("camera_guid", "none").putExtra("op_code", 2);
        Robolectric.buildIntentService(C2Service.class, unknown).create().handleIntent();
        // Idling the main looper lets both local broadcasts reach the receiver, and the list must
        // hold 1 then 3, in the order they were sent.
        idle();
        assertEquals(List.of(1, 3), results);
        assertTrue(standIn.shutter);
    }

    @Test
    public void legacyCameraPollsItsStatusTakesANameAndPowersOff() throws Exception {
        // connect(true) builds the ActionCamera in legacy mode, while setup, shutter and power
        // still go through the same gateways.
        connect(true);
        GpSetupGateway setup = camera.getSetupGateway();
        // The new name must already be stored on the ActionCamera when the call returns.
        assertTrue(setup.setCameraName("Trail camera").isSuccess());
        assertEquals("Trail camera", standIn.cameraName);

        assertTrue(camera.getControlGateway().setShutter(true).isSuccess());
        await(camera::isShutterOn);
        assertTrue(camera.getControlGateway().setPower(false).isSuccess());
        // Power-off on this path shows up as the camera no longer reporting itself on.
        await(() -> !camera.isCameraOn());
    }

    @Test
    public void aCameraThatNeverAnswersTheProbeFailsToConnectWithoutReportingConnected() throws Exception {
        // Built here rather than in connect, because this test skips discovery and goes through
        // ApScanResult directly.
        standIn = new ActionCamera(HOST, false);
        // The handler for /bacpac/cv does nothing with the exchange, so requests to that path get
        // no reply.
        standIn.http80.createContext("/bacpac/cv", exchange -> { });
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(standIn.cameraName);
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(info);
        List<Integer> statuses = new ArrayList<>();
        ConnectionResult result = new ApScanResult.Builder(context).setSsid(standIn.cameraName).build()
                .connect(new IConnectionListener() {
                    @Override
                    public void onConnectionStatus(int status) {
                        statuses.add(status);
                    }

                    @Override
                    public void onWifiPairing(IWifiPairingHelper pairingHelper, int attempt) {
                    }
                });
        // The connection must fail, and status 1 must be the only status reported, with nothing
        // after it.
        assertFalse(result.isSuccess());
        assertEquals(List.of(1), statuses);
    }

    @Test
    public void olderSchemaListingNoCommandsConnectsWithCommandsFromItsServices() throws Exception {
        // schemaVersion is set before connect, which reuses this instance instead of building a
        // new one.
        standIn = new ActionCamera(HOST, false);
        standIn.schemaVersion = 1.0;
        connect(false);
        // The mapper keeps only the file name, and only the result's success is checked.
        assertTrue(camera.getMediaGateway().getMediaList((d, name, t, tag, g, f, l, m, s, mod, lr, lrs) -> name).isSuccess());
    }

    @Test
    public void cameraInfoFailsOnceTheCameraIsGone() throws Exception {
        connect(false);
        // Closing the ActionCamera after connecting makes the next request fail; finish closes it
        // again afterwards.
        standIn.close();
        assertFalse(camera.getSetupGateway().getCameraInfo().isSuccess());
    }
}

/*
 * Streams from an action camera through the app to a StreamingServer, with the camera run as a
 * separate Java process inside a Linux network namespace joined by a veth pair. startCameraHost
 * needs the ip command and the right to add namespaces; stopCameraHost deletes the namespace
 * whatever happened. Wi-Fi scans and network callbacks are driven by hand through Robolectric
 * shadows, so the test decides when the camera network appears and when it is lost. The other
 * tests check that no discovery starts without an SSID and password, and that a failing connect is
 * tried three times.
 */
package com.zenlafen;

import static com.zenlafen.SessionTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.RemoteException;

import com.torterex.wsdk.domain.camera.connect.GpCameraConnector;
import com.zenlafen.CameraBroadcastService.FrameAcquisitionMethod;
import com.zenlafen.CameraBroadcastService.Status;
import com.zenlafen.jsonrpc.data.VideoQuality;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import server.StreamingServer;

/**
 * The action camera as the source. The camera stand-in runs on a host of its own, a network
 * namespace joined to this one by a veth pair, so that its UDP port 8554 (keep-alives in) and the
 * app's (the stream in) are apart as on a real camera network.
 */
@RunWith(RobolectricTestRunner.class)
public class GoProSourceTest {
    /**
     * The process id makes the namespace name and addresses unique to this JVM, so test runs at
     * the same time do not collide.
     */
    private static final long PID = ProcessHandle.current().pid();
    private static final String NS = "gp" + PID;
    private static final String APP_IP = "10.213." + (PID % 250 + 1) + ".1";
    private static final String CAMERA_IP = "10.213." + (PID % 250 + 1) + ".2";
    private static final String SSID = "Stand-in camera";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final TmlApplication app = (TmlApplication) RuntimeEnvironment.getApplication();

    @Before
    public void pointTheAppAtTheCameraHost() {
        // The SDK sends its camera requests to this address, reached over the veth pair.
        System.setProperty("wsdk.camera.ip", CAMERA_IP);
    }

    /** Offers one access point in the Wi-Fi scan, with the phone joined to the camera's network. */
    private void offerNetwork(String ssid) {
        // The connection always reports SSID, while the scan offers the given name, so a test can
        // ask for a network the scan does not show.
        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult scan = new ScanResult();
        scan.SSID = ssid;
        scan.BSSID = "06:41:69:3d:40:01";
        shadowOf(wifi).setScanResults(List.of(scan));
    }

    /**
     * Runs a command with stderr merged into stdout and fails the test with the command and its
     * output unless it exits 0. The output is read to the end before waitFor, so a chatty command
     * cannot stall on a full pipe.
     */
    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(String.join(" ", command) + ": " + out, 0, p.waitFor());
    }

    /** Makes the camera's host and starts the stand-in there; its output lines go to the list. */
    private static Process startCameraHost(List<String> output) throws Exception {
        // Steps in order: make the namespace, make the veth pair with one end moved into it, give
        // each end its /30 address, bring both ends up.
        run("ip", "netns", "add", NS);
        run("ip", "link", "add", NS + "a", "type", "veth", "peer", "name", NS + "b", "netns", NS);
        run("ip", "addr", "add", APP_IP + "/30", "dev", NS + "a");
        run("ip", "link", "set", NS + "a", "up");
        run("ip", "-n", NS, "addr", "add", CAMERA_IP + "/30", "dev", NS + "b");
        run("ip", "-n", NS, "link", "set", NS + "b", "up");
        // The camera runs inside the namespace with this JVM's own java binary and class path,
        // given the camera address.
        Process camera = new ProcessBuilder("ip", "netns", "exec", NS,
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "camera.ActionCamera", CAMERA_IP).redirectErrorStream(true).start();
        BufferedReader lines = new BufferedReader(new InputStreamReader(camera.getInputStream()));
        // Blocks until the first output line, which must be the start banner, so the camera is
        // listening before the test goes on.
        assertTrue(lines.readLine().startsWith("Action camera stand-in on " + CAMERA_IP));
        // The daemon thread keeps draining the rest into the list, so the child never blocks on
        // its output and the thread does not hold the JVM open.
        Thread reader = new Thread(() -> lines.lines().forEach(output::add));
        reader.setDaemon(true);
        reader.start();
        return camera;
    }

    private static void stopCameraHost(Process camera) throws Exception {
        // null when startCameraHost failed before returning.
        if (camera != null) {
            // Descendants go first, then the process itself; if it has not exited after 10 s it is
            // killed.
            camera.descendants().forEach(ProcessHandle::destroy);
            camera.destroy();
            if (!camera.waitFor(10, TimeUnit.SECONDS)) {
                camera.destroyForcibly();
            }
        }
        // Always run, with its exit status ignored, so a half-made host is still removed; deleting
        // the namespace also removes the veth pair.
        new ProcessBuilder("ip", "netns", "del", NS).start().waitFor();
    }

    @Test
    public void actionCameraPicturesAndSoundReachTheServer() throws Exception {
        SessionTest.deviceWithServerAt("127.0.0.1");
        ClientSettings settings = app.client.getSettings();
        settings.getFrameAcquisitionMethod().setValue(FrameAcquisitionMethod.GOPRO_CAMERA);
        settings.getGoproSsid().setValue(SSID);
        settings.getGoproPassword().setValue("goprohero");
        settings.getExternalAudio().setValue(true);
        settings.getForceAlaw().setValue(true);
        // The probe at the end expects a 176x144 H.264 track, matching the first two values here.
        app.client.setVideoQuality(new VideoQuality(176, 144, 10, 200000, 20, 40));
        offerNetwork(SSID);

        // Written by the reader thread while the test reads it.
        List<String> cameraOutput = new CopyOnWriteArrayList<>();
        // Left null until made, so the finally block tears down only what exists.
        Process camera = null;
        StreamingServer server = null;
        ServiceController<CameraBroadcastService> controller = null;
        ServiceController<GoProStreamingService> gopro = null;
        try {
            camera = startCameraHost(cameraOutput);
            server = new StreamingServer(3333, folder.newFolder());
            gopro = Robolectric.buildService(GoProStreamingService.class).create();
            // Binding to GoProStreamingService yields the binder of the service built just above.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, GoProStreamingService.class), gopro.get().onBind(null));
            controller = Robolectric.buildService(CameraBroadcastService.class).create();
            CameraBroadcastService service = controller.get();
            // The server connection must be up before streaming is toggled on.
            await(() -> service.getStatus().getValue() == Status.CONNECTED);
            service.toggleStreaming();

            // Scans find the camera; the Wi-Fi network asked for is given to each who asks.
            ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
            Network wifi = ShadowNetwork.newInstance(100);
            // Callbacks are polled every round; the set gives each one onAvailable only once and
            // keeps them for onLost later.
            Set<ConnectivityManager.NetworkCallback> given = new HashSet<>();
            // An effectively final copy for the lambda, since server is reassigned.
            StreamingServer s = server;
            await(() -> {
                app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                    if (given.add(callback)) {
                        callback.onAvailable(wifi);
                    }
                }
                // Session 1 must have over 30 video and over 5 audio packets, so both pictures and
                // sound arrived.
                return s.getSessions().get(1) != null && s.getSessions().get(1).videoPackets.get() > 30
                        && s.getSessions().get(1).audioPackets.get() > 5;
            });
            await(() -> service.getStatus().getValue() == Status.STREAMING);
            // The camera saw keep-alives from the app's veth address, so they went out over the
            // camera network.
            assertTrue(cameraOutput.contains("keep-alive from " + APP_IP));

            // The network is lost: the stream stops, and starts again on the camera's UDP port.
            IRemoteGoProProcess process = IRemoteGoProProcess.Stub.asInterface(gopro.get().onBind(null));
            // Turns a failed remote call into a test failure.
            BooleanSupplier streaming = () -> {
                try {
                    return process.isStreaming();
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
            };
            // Only the callbacks that were given the network hear that it is lost.
            for (ConnectivityManager.NetworkCallback callback : given) {
                callback.onLost(wifi);
            }
            // Streaming must stop, then start again with no new onAvailable.
            await(() -> !streaming.getAsBoolean());
            await(streaming);
            service.toggleStreaming();
            // Stopped and unbound, so the service is destroyed after its stream has stopped.
            await(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty());

            // The recorded video file of session 1 must be H.264 at the size asked for.
            assertEquals("h264,176,144",
                    StreamingTest.probe(server.videoFile(1), "stream=codec_name,width,height"));
        } finally {
            // The inner finally removes the camera host even if destroying a service or closing
            // the server throws.
            try {
                if (controller != null) {
                    controller.destroy();
                }
                if (gopro != null) {
                    gopro.destroy();
                }
                if (server != null) {
                    server.close();
                }
            } finally {
                stopCameraHost(camera);
            }
        }
    }

    @Test
    public void noStreamWithoutSsidAndPassword() throws Exception {
        // Discovery would have a network to find, so only the missing credentials can stop it.
        offerNetwork(SSID);
        IRemoteGoProProcess gopro = IRemoteGoProProcess.Stub.asInterface(
                Robolectric.buildService(GoProStreamingService.class).create().get().onBind(null));
        // Empty password, then null SSID: each call must be refused with a toast.
        gopro.startStreaming(SSID, "", false, false);
        gopro.startStreaming(null, "goprohero", false, false);
        // Gives the refusals time to post their toasts, then runs them on the main looper.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("GoPro Service: change your SSID and password", ShadowToast.getTextOfLatestToast());
        // No discovery started: no scan receiver.
        assertTrue(shadowOf(app).getReceiversForIntent(
                new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).isEmpty());
    }

    @Test
    public void aFailingConnectIsTriedThreeTimes() throws Exception {
        // The scan finds another camera, for which the phone has no password.
        offerNetwork("Other camera");
        ServiceController<GoProStreamingService> controller =
                Robolectric.buildService(GoProStreamingService.class).create();
        IRemoteGoProProcess.Stub.asInterface(controller.get().onBind(null))
                .startStreaming(SSID, "goprohero", false, false);
        try {
            // A scan broadcast each round until the connector logs anything.
            await(() -> {
                app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                return !ShadowLog.getLogsForTag(GpCameraConnector.LOG_TAG).isEmpty();
            });
            // Then 1.5 s for the retries to run; exactly three connect attempts are counted, so no
            // fourth.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(3, ShadowLog.getLogsForTag(GpCameraConnector.LOG_TAG).stream()
                    .filter(log -> log.msg.startsWith("connecting to:")).count());
        } finally {
            controller.destroy();
        }
    }
}

/*
 * Tests the RTSP camera path. ffmpeg publishes a live stream through a relay process, the RTSP
 * client service decodes it, and the broadcast service sends it on to a local streaming server.
 * Smaller tests drive the RTSP service's binder directly and check the status codes its callback
 * receives. They cover Wi-Fi being off, the watchdog's reconnect count, network binding across
 * restarts, a stop while a stream opens, and the frame grabber ending with its file. threadsIn
 * counts worker threads by the run frames on their stacks, so tests need no handles to those
 * threads. rtsp-server-perl, ffmpeg and ffprobe must be on the PATH.
 */
package com.zenlafen;

import static com.zenlafen.SessionTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;

import com.zenlafen.CameraBroadcastService.FrameAcquisitionMethod;
import com.zenlafen.CameraBroadcastService.Status;
import com.zenlafen.jsonrpc.data.VideoQuality;
import com.zenlafen.stream.AVFrameGrabber;
import com.zenlafen.stream.FrameWrapperAudio;
import com.zenlafen.stream.FrameWrapperVideo;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;

import server.StreamingServer;

@RunWith(RobolectricTestRunner.class)
public class RtspSourceTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Debian's rtsp-server-perl relays on loopback what Debian's ffmpeg publishes to it: a test
     * picture and an A-law tone.
     */
    static Process[] serveRtsp() throws Exception {
        // The relay takes sources on 8557 and serves clients on 8556; its output is thrown away so
        // a full pipe cannot block it.
        Process relay = new ProcessBuilder("rtsp-server-perl", "-c", "8556", "-s", "8557")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls until 8557 accepts a connection, giving up after 100 tries 100 ms apart, about 10
        // s.
        for (int tries = 0; ; tries++) {
            try (Socket probe = new Socket("127.0.0.1", 8557)) {
                break;
            } catch (IOException e) {
                assertTrue("no RTSP relay", tries < 100);
                Thread.sleep(100);
            }
        }
        // -re feeds input at its real rate, so the stream is live-paced: a 320x240 test picture at
        // 10 fps as H.264 with a keyframe every 10 frames (once a second), and an 8 kHz mono 440
        // Hz tone as A-law.
        Process source = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-re",
                "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=8000",
                "-c:v", "libx264", "-tune", "zerolatency", "-g", "10", "-c:a", "pcm_alaw", "-ac", "1",
                "-f", "rtsp", "rtsp://127.0.0.1:8557/live")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Served once ffprobe reads it through the relay.
        for (int tries = 0; new ProcessBuilder("ffprobe", "-v", "quiet", "rtsp://127.0.0.1:8556/live")
                .start().waitFor() != 0; tries++) {
            // Up to 20 probes 500 ms apart, about 10 s, for the stream to be readable through the
            // relay.
            assertTrue("no RTSP stream", tries < 20);
            Thread.sleep(500);
        }
        // Both processes go back to the caller, which destroys them in finally.
        return new Process[] {source, relay};
    }

    @Test
    public void rtspPicturesAndSoundReachTheServer() throws Exception {
        TmlApplication app = SessionTest.deviceWithServerAt("127.0.0.1");
        ClientSettings settings = app.client.getSettings();
        settings.getFrameAcquisitionMethod().setValue(FrameAcquisitionMethod.RTSP_CAMERA);
        settings.getRtspPath().setValue("rtsp://127.0.0.1:8556/live");
        settings.getExternalAudio().setValue(true);
        settings.getForceAlaw().setValue(true);
        // The requested 176x144 is smaller than the source's 320x240, so the saved video shows
        // that the frames were scaled.
        app.client.setVideoQuality(new VideoQuality(176, 144, 10, 200000, 20, 40));

        // The stream is already being served before either service starts, so the first connect
        // can succeed.
        Process[] rtsp = serveRtsp();
        StreamingServer server = new StreamingServer(3333, folder.newFolder());
        ServiceController<RTSPClientService> camera =
                Robolectric.buildService(RTSPClientService.class).create();
        // Binding to the RTSP component now returns this in-process service's binder, so the
        // broadcast service talks to it directly.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RTSPClientService.class), camera.get().onBind(null));
        ServiceController<CameraBroadcastService> controller =
                Robolectric.buildService(CameraBroadcastService.class).create();
        CameraBroadcastService service = controller.get();
        try {
            // Streaming is toggled only after registration has finished.
            await(() -> service.getStatus().getValue() == Status.CONNECTED);
            service.toggleStreaming();
            // Session 1 is the device's session; the test waits for more than 30 video and 5 audio
            // packets so that both tracks are known to flow.
            await(() -> server.getSessions().get(1).videoPackets.get() > 30
                    && server.getSessions().get(1).audioPackets.get() > 5);
            await(() -> service.getStatus().getValue() == Status.STREAMING);
            service.toggleStreaming();

            // The server's saved video must have the requested size and not the source's size.
            assertEquals("176,144", StreamingTest.probe(server.videoFile(1), "stream=width,height"));
        } finally {
            controller.destroy();
            server.close();
            for (Process p : rtsp) {
                p.destroy();
            }
        }
    }

    /** The RTSP process's binder with a callback that keeps the status codes it gets. */
    private static IRemoteRTSPProcess rtspProcess(List<Integer> statuses) throws Exception {
        // Each call builds a new service instance and uses the binder its onBind returns.
        IRemoteRTSPProcess process = IRemoteRTSPProcess.Stub.asInterface(
                Robolectric.buildService(RTSPClientService.class).create().get().onBind(null));
        process.registerCallback(new IRemoteRTSPProcessCallback.Stub() {
            @Override
            public void onVideoWrapper(FrameWrapperVideo video) {
            }

            @Override
            public void onAudioWrapper(FrameWrapperAudio audio) {
            }

            @Override
            public void onStatus(int code) {
                // Callbacks can arrive on service threads, so callers pass a CopyOnWriteArrayList.
                statuses.add(code);
            }
        });
        return process;
    }

    @Test
    public void aSeparateNetworkWithWifiOffReportsStatusZero() throws Exception {
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off and the separate-network flag set, startStream must report code 0 before
        // it returns, and nothing else.
        wifi.setWifiEnabled(false);
        rtspProcess(statuses).startStream("rtsp://127.0.0.1:1/none", true, false, false);
        assertEquals(List.of(0), statuses);
    }

    /** Live threads running the given class's run method. */
    private static long threadsIn(String runnable) {
        // Anonymous classes are named Outer$1, so callers pass that name to count threads that are
        // running that class's run method.
        return Thread.getAllStackTraces().entrySet().stream().filter(e -> e.getKey().isAlive()
                && java.util.Arrays.stream(e.getValue()).anyMatch(frame ->
                        frame.getClassName().equals(runnable) && frame.getMethodName().equals("run")))
                .count();
    }

    @Test
    public void theWatchdogReconnectsFiveTimesThenReportsStatusOne() throws Exception {
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        IRemoteRTSPProcess process = rtspProcess(statuses);
        // Nothing listens on port 1, so the stream never delivers and the watchdog has to step in.
        process.startStream("rtsp://127.0.0.1:1/none", false, false, false);
        // Two stalls and their reconnects, then a stop and a new start within one watchdog sleep:
        // one watchdog goes on, and the new start gets its five reconnects.
        Thread.sleep(13000);
        process.stop();
        process.startStream("rtsp://127.0.0.1:1/none", false, false, false);
        long start = System.currentTimeMillis();
        // After the restart, exactly one thread is running the service's first anonymous class, so
        // the stop and start did not leave a second watchdog.
        Thread.sleep(3500);
        assertEquals(1, threadsIn(RTSPClientService.class.getName() + "$1"));
        // Waits up to 60 s for the first status code, which comes only after the reconnects have
        // run out.
        while (statuses.isEmpty()) {
            assertTrue("no status", System.currentTimeMillis() - start < 60000);
            Thread.sleep(200);
        }
        // Six stalls of 5 to 8 s: the first and five reconnects.
        assertTrue(System.currentTimeMillis() - start >= 30000);
        assertEquals(List.of(1), statuses);
        // Code 1 is the only status, and the service no longer reports streaming.
        assertFalse(process.isStreaming());
    }

    @Test
    public void aStartOnASeparateNetworkAfterAStopBindsTheNetworkItGets() throws Exception {
        IRemoteRTSPProcess process = rtspProcess(new CopyOnWriteArrayList<>());
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class);
        // Two rounds with networks 1 and 2: the second round proves that a start after a stop
        // binds the newly offered network and not the earlier one.
        for (int n = 1; n <= 2; n++) {
            Network network = ShadowNetwork.newInstance(n);
            process.startStream("rtsp://127.0.0.1:1/none", true, false, false);
            // Every registered callback hears onAvailable, as it would when the system grants the
            // requested network.
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                callback.onAvailable(network);
            }
            assertEquals(network, connectivity.getBoundNetworkForProcess());
            process.stop();
        }
    }

    @Test
    public void aStopWhileTheStreamOpensKeepsItStopped() throws Exception {
        Process[] rtsp = serveRtsp();
        try {
            IRemoteRTSPProcess process = rtspProcess(new CopyOnWriteArrayList<>());
            process.startStream("rtsp://127.0.0.1:8556/live", false, false, false);
            // The stop comes straight after startStream, while the connection is still opening;
            // the 4 s wait lets the open finish so that a late start would show.
            process.stop();
            Thread.sleep(4000);
            assertFalse(process.isStreaming());
        } finally {
            for (Process p : rtsp) {
                p.destroy();
            }
        }
    }

    @Test
    public void theGrabberEndsAtTheEndOfItsInput() throws Exception {
        File file = folder.newFile("one-second.ts");
        // -y overwrites the empty file that TemporaryFolder created; one second at 10 fps gives
        // about 10 frames of 64x48.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi",
                "-i", "testsrc=size=64x48:rate=10", "-t", "1", "-c:v", "libx264", file.getPath())
                .inheritIO().start().waitFor());
        AVFrameGrabber grabber = new AVFrameGrabber(file.getPath());
        grabber.open();
        AtomicInteger frames = new AtomicInteger();
        grabber.start(frame -> frames.incrementAndGet(), false, null, false);
        try {
            Thread.sleep(2000);
            assertTrue(frames.get() > 0);
            // After 2 s no grabber thread is running, so reading stopped at the end of the file on
            // its own.
            assertEquals(0, threadsIn(AVFrameGrabber.class.getName() + "$1"));
        } finally {
            grabber.stop();
            Thread.sleep(200);
            grabber.release();
        }
    }
}

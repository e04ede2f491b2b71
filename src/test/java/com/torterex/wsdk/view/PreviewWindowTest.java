package com.torterex.wsdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import com.sun.net.httpserver.HttpServer;
import com.torterex.wsdk.R;
import com.torterex.wsdk.domain.camera.CameraCapability;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.network.wifi.TestCameras;
import com.torterex.wsdk.service.PreviewService;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import camera.PreviewStreams;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * A preview started as a caller starts it, against the camera's preview streams on loopback,
 * feeds the stream's frames to the video decoder (Robolectric's MediaCodec).
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewWindowTest {
    /**
     * Frames the decoder must receive before the test goes on; it is also the number required
     * after a new surface.
     */
    private static final int FRAMES = 12;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled from decoder and HTTP server threads while the test thread reads them, hence
     * synchronized lists.
     */
    private final List<byte[]> decoderInput = Collections.synchronizedList(new ArrayList<byte[]>());
    private final List<MediaFormat> decoderFormats = Collections.synchronizedList(new ArrayList<MediaFormat>());
    private final List<String> cameraRequests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer http8080;

    @Before
    public void setUp() throws Exception {
        // The camera address the SDK reads, pointed at loopback where this test answers as the
        // camera.
        System.setProperty("wsdk.camera.ip", "127.0.0.1");
        // Both buffer sizes are 64 KiB; each input buffer given to the codec is copied whole into
        // decoderInput, so one entry is one queued input.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        byte[] frame = new byte[in.remaining()];
                        in.get(frame);
                        decoderInput.add(frame);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        decoderFormats.add(format);
                    }
                }));
        http8080 = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        // Every request under /gp/ gets 200 with {"status":0}; its path and query are kept for the
        // check at the end of runPreview.
        http8080.createContext("/gp/", exchange -> {
            cameraRequests.add(exchange.getRequestURI().toString());
            byte[] body = "{\"status\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http8080.start();
    }

    @After
    public void tearDown() {
        // Delay 0 frees port 8080 at once for the next test's server.
        http8080.stop(0);
    }

    @Test
    public void previewOverUdpFeedsTheStreamToTheDecoderAndGoesOnOnASurfaceMadeAgain() throws Exception {
        File ts = folder.newFile("preview.ts");
        PreviewStreams.makeTransportStream(ts, 320, 180, 2);
        try (PreviewStreams streams = PreviewStreams.startLtp(ts, "127.0.0.1", 8554)) {
            runPreview(CameraCapability.HAS_LTP, true);
        }
    }

    @Test
    public void previewOverHlsFeedsTheStreamToTheDecoder() throws Exception {
        File live = folder.newFolder("live");
        PreviewStreams.makeHlsSegments(live, 320, 180, 2);
        // The HLS segments are mounted on the same 8080 server that answers camera commands.
        PreviewStreams.mountHls(http8080, live);
        runPreview(CameraCapability.HAS_HLS, false);
    }

    private void runPreview(CameraCapability streamCapability, boolean surfaceMadeAgain) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreviewWindow window = new PreviewWindow(activity);
        activity.setContentView(window);
        // Robolectric draws no hardware layers: the texture view's surface is handed over by hand.
        TextureView textureView = window.findViewById(R.id.surface_preview);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 180);
        GoProCamera camera = TestCameras.previewCamera(activity, streamCapability);

        window.startPreview(camera, null);
        awaitDecoderInput(FRAMES);
        // Count so far, so the frames after the new surface can be told from those before.
        int before = decoderInput.size();
        if (surfaceMadeAgain) {
            // as when the app goes to the background and comes back
            textureView.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(false));
            textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 180);
            // The decoder must get FRAMES more after the surface comes back, so the preview has to
            // resume on the new surface.
            awaitDecoderInput(before + FRAMES);
        }
        window.stopPreview();
        // Runs main-looper work that stopPreview posted before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        if (surfaceMadeAgain) {
            assertTrue("frames after the new surface: " + (decoderInput.size() - before), decoderInput.size() >= before + FRAMES);
        }

        assertTrue("frames at the decoder: " + decoderInput.size(), decoderInput.size() >= FRAMES);
        byte[] first = decoderInput.get(0);
        // Bytes 2 and 3 ORed give 1 for a 00 00 00 01 start code; with 00 00 01 the NAL header
        // byte would be ORed into the 1.
        assertEquals("Annex-B frame", 1, first[2] | first[3]);
        // NAL type 7 is the SPS, so the decoder's first input already carries it.
        assertTrue("the first frame starts a GOP with its SPS", containsNal(first, 7));
        // The last format is checked, since a new surface can configure the decoder again.
        MediaFormat format = decoderFormats.get(decoderFormats.size() - 1);
        assertEquals(320, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(180, format.getInteger(MediaFormat.KEY_HEIGHT));

        // The window asks PreviewService to start the camera's stream; the service sends the
        // camera's preview command.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PreviewService.class.getName(), start.getComponent().getClassName());
        // Op code 1 asks the service to start the stream; the guid ties the request to this
        // camera.
        assertEquals(1, start.getIntExtra("extra_op_code", 0));
        assertEquals(camera.getInstanceId(), start.getStringExtra("extra_guid"));
        // Robolectric does not run started services by itself, so the recorded intent is handed to
        // the service here.
        Robolectric.buildIntentService(PreviewService.class, start).create().startCommand(0, 1);
        // Polls for up to 5 s, since the command can arrive after startCommand returns.
        long deadline = System.currentTimeMillis() + 5000;
        while (!cameraRequests.contains("/gp/gpControl/execute?p1=gpStream&c1=restart")
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(cameraRequests.toString(), cameraRequests.contains("/gp/gpControl/execute?p1=gpStream&c1=restart"));
    }

    /**
     * Waits up to 20 s for the count, idling the main looper each round so posted work runs; on
     * timeout it returns quietly and the caller's assertions report the shortfall.
     */
    private void awaitDecoderInput(int frames) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (decoderInput.size() < frames && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Looks for a three-byte start code followed by a header whose low 5 bits are the NAL type; a
     * four-byte code matches too, by its last three bytes. i + 3 < length keeps the header byte in
     * range.
     */
    private static boolean containsNal(byte[] frame, int type) {
        for (int i = 0; i + 3 < frame.length; i++) {
            if (frame[i] == 0 && frame[i + 1] == 0 && frame[i + 2] == 1 && (frame[i + 3] & 0x1F) == type) {
                return true;
            }
        }
        return false;
    }
}

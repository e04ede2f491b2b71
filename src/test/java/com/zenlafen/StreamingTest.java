/*
 * Checks the video path from camera frames to the server. A Robolectric service fed synthetic NV21
 * preview frames must stream H.264 that the local StreamingServer stores and that ffprobe reads at
 * the quality's size. Smaller tests cover rewriting start codes as NAL lengths, splitting a large
 * NAL into RTP FU-A packets, and setting the encoder up again for a new size.
 */
package com.zenlafen;

import static com.zenlafen.SessionTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import com.zenlafen.CameraBroadcastService.Status;
import com.zenlafen.jsonrpc.data.VideoQuality;
import com.zenlafen.stream.FrameState;
import com.zenlafen.stream.encoding.OpenH264Encoder;
import com.zenlafen.stream.packetizing.H264Packetizer;
import com.zenlafen.util.Statistics;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.jcodec.codecs.h264.H264Utils;
import org.joda.time.Instant;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;

import server.StreamingServer;

@RunWith(RobolectricTestRunner.class)
public class StreamingTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** An NV21 frame whose picture moves with n. */
    /** What Debian's ffprobe reads of a file's streams, as CSV; ffprobe must succeed. */
    static String probe(File file, String entries) throws Exception {
        // csv=p=0 prints bare values, so "stream=width,height" gives "320,240". The output is read
        // to its end before waitFor so ffprobe can't stall on a full pipe, and a nonzero exit
        // fails the assertion.
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries,
                "-of", "csv=p=0", file.getPath()).redirectErrorStream(true).start();
        String probed = new String(ffprobe.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, ffprobe.waitFor());
        return probed.trim();
    }

    private static byte[] frame(int width, int height, int n) {
        // NV21 holds width*height luma bytes plus half as many chroma bytes: 320x240 gives 76800 +
        // 38400 = 115200. Luma is x + y + 4n cut to a byte, a ramp that shifts with n. Chroma
        // stays between 128 and 134, close to neutral.
        byte[] data = new byte[width * height * 3 / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i < width * height ? (i % width + i / width + 4 * n) : 128 + (i % 7));
        }
        return data;
    }

    @Test
    public void cameraFramesReachTheServerAsH264OfTheQualitysSize() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        TmlApplication app = SessionTest.deviceWithServerAt("127.0.0.1");
        VideoQuality quality = new VideoQuality(320, 240, 15, 300000, 20, 40);
        app.client.setVideoQuality(quality);

        // -Dstream.out=<folder> keeps the stand-in's files for a look with ffprobe (README).
        String out = System.getProperty("stream.out");
        StreamingServer server = new StreamingServer(3333, out != null ? new File(out) : folder.newFolder());
        ServiceController<CameraBroadcastService> controller =
                Robolectric.buildService(CameraBroadcastService.class).create();
        CameraBroadcastService service = controller.get();
        try {
            service.getVideoController().setQuality(quality);
            await(() -> service.getStatus().getValue() == Status.CONNECTED);
            service.toggleStreaming();
            await(() -> service.camera != null);
            Camera camera = service.camera;
            Camera.Size size = camera.getParameters().getPreviewSize();
            // Frames go in every 50 ms until the status is STREAMING and at least 30 were sent;
            // 300 frames, about 15 s, without that fails the test. Their size is the preview size
            // the service set on the camera.
            for (int n = 0; service.getStatus().getValue() != Status.STREAMING || n < 30; n++) {
                assertTrue("not streaming", n < 300);
                Shadows.shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, n));
                Thread.sleep(50);
            }
            StreamingServer.Session session = server.getSessions().get(1);
            // The SDP must map payload type 96 to H264 with a 90 kHz clock and carry the parameter
            // sets in sprop-parameter-sets.
            assertTrue(session.sdp.contains("a=rtpmap:96 H264/90000"));
            assertTrue(session.sdp.contains("sprop-parameter-sets="));

            // Over the pipe limit the frame is dropped: nothing is written, so nothing is read.
            await(() -> service.getVideoController().pipeLimit.get() == 0);
            service.getVideoController().pipeLimit.set(CameraBroadcastService.pipeLimitSetting() + 1);
            Shadows.shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, 0));
            Thread.sleep(200);
            assertEquals(CameraBroadcastService.pipeLimitSetting() + 1,
                    service.getVideoController().pipeLimit.get());

            // The second toggle stops streaming: the camera is released and the status falls back
            // to CONNECTED. Session 1's video file must then hold data before ffprobe reads it.
            service.toggleStreaming();
            await(() -> Shadows.shadowOf(camera).isReleased());
            assertEquals(Status.CONNECTED, service.getStatus().getValue());
            await(() -> server.videoFile(1).length() > 0);

            assertEquals("320,240", probe(server.videoFile(1), "stream=width,height"));
        } finally {
            controller.destroy();
            server.close();
        }
    }

    @Test
    public void nalLengthsReplaceTheStartCodes() {
        Statistics.instance = new Statistics();
        // These are two NAL units behind 4-byte start codes: 0x67,1,2 is 3 bytes long and 0x65,3
        // is 2. setNalLengths puts each length as a big-endian int where its 0,0,0,1 was, so the
        // data keeps its 13 bytes.
        FrameState.VideoFrame video = new FrameState.VideoFrame(
                new byte[] {0, 0, 0, 1, 0x67, 1, 2, 0, 0, 0, 1, 0x65, 3}, false);
        video.setNalLengths();
        assertArrayEquals(new byte[] {0, 0, 0, 3, 0x67, 1, 2, 0, 0, 0, 2, 0x65, 3}, video.data);
        assertTrue(video.lengthIndexed);
    }

    @Test
    public void aLargeNalGoesOutAsFuAFragments() throws Exception {
        CameraBroadcastService service = Robolectric.buildService(CameraBroadcastService.class).get();
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            receiver.setSoTimeout(5000);
            Pipe pipe = Pipe.open();
            H264Packetizer packetizer = new H264Packetizer(service);
            packetizer.setDestination(InetAddress.getLoopbackAddress());
            packetizer.setPorts(receiver.getLocalPort(), receiver.getLocalPort() + 1);
            packetizer.setInputChannel(pipe.source());
            packetizer.start();
            // The pipe carries the NAL length-prefixed, in the form setNalLengths writes: 3000 as
            // a 4-byte int, then header byte 0x65 followed by zeros.
            ByteBuffer nal = ByteBuffer.allocate(4 + 3000).putInt(3000).put((byte) 0x65);
            nal.rewind();
            pipe.sink().write(nal);

            // The header byte is not sent as such, so the 2999 bytes after it go out as 1258 +
            // 1258 + 483. Each share follows 12 RTP header bytes, the FU indicator and the FU
            // header. 0x7C keeps NRI 3 from 0x65 with type 28 (FU-A). The FU headers carry type 5
            // plus the start bit (0x85), no bit (0x05) or the end bit (0x45). Only the last packet
            // sets marker bit 0x80 beside payload type 96.
            int[] sizes = {1258, 1258, 483};
            int[] fuHeaders = {0x85, 0x05, 0x45};
            for (int i = 0; i < 3; i++) {
                DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
                receiver.receive(packet);
                byte[] p = packet.getData();
                assertEquals(12 + 2 + sizes[i], packet.getLength());
                assertEquals(96 | (i == 2 ? 0x80 : 0), p[1] & 0xFF);
                assertEquals(0x7C, p[12] & 0xFF);
                assertEquals(fuHeaders[i], p[13] & 0xFF);
            }
            packetizer.stop();
            packetizer.getRtpSocket().close();
        }
    }

    @Test
    public void aNewQualitySetsTheEncoderUpAgain() {
        OpenH264Encoder encoder = new OpenH264Encoder(new VideoQuality(320, 240, 15, 300000, 20, 40),
                new Properties(), false, false);
        try {
            Instant start = Instant.now();
            FrameState large = new FrameState(null, 320, 240, 0, start);
            large.processed = new FrameState.ProcessedFrame(new byte[320 * 240 * 3 / 2], null, 320, 240, 0);
            // A blank 320x240 frame gives Annex B output whose SPS states a width of 320.
            assertEquals(320, H264Utils.getPicSize(sps(encoder.encodeFrame(large, start))).getWidth());

            encoder.setQuality(new VideoQuality(176, 144, 15, 100000, 20, 40));
            // After the quality drops to 176x144, a frame still at 320x240 gives null, while a
            // 176x144 frame gets an SPS of height 144, so the new size reached the encoder's
            // setup.
            assertNull(encoder.encodeFrame(large, start));
            FrameState small = new FrameState(null, 176, 144, 0, start);
            small.processed = new FrameState.ProcessedFrame(new byte[176 * 144 * 3 / 2], null, 176, 144, 0);
            assertEquals(144, H264Utils.getPicSize(sps(encoder.encodeFrame(small, start))).getHeight());
        } finally {
            encoder.release();
        }
    }

    private static org.jcodec.codecs.h264.io.model.SeqParameterSet sps(byte[] annexB) {
        // getRawSPS collects the SPS units of the Annex B stream and the first one is parsed;
        // output with none makes get(0) throw.
        ByteBuffer sps = H264Utils.getRawSPS(ByteBuffer.wrap(annexB)).get(0);
        return H264Utils.readSPS(sps);
    }
}

/*
 * Tests local recording with Robolectric's fake camera, codecs and clock. A streaming service with
 * local recording on leaves one MP4 part that the media scanner is told about. The recording
 * authority refuses a part once it reaches the per-part limit. Trimming deletes the oldest entries
 * until the folder fits the total limit, and it stops at a folder it cannot delete. The encoder
 * hands back a sample carrying each frame's own presentation time. The helpers empty the shared
 * recordings folder and make sparse files of chosen size and age, so the size and age rules can be
 * checked without writing real data.
 */
package com.zenlafen;

import static com.zenlafen.SessionTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.provider.MediaStore;

import com.zenlafen.jsonrpc.data.VideoQuality;
import com.zenlafen.stream.FrameState;
import com.zenlafen.stream.encoding.MediaCodecEncoder;
import com.zenlafen.util.RecordingAuthority;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Arrays;

import org.joda.time.Instant;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * 25 MiB, which is 26,214,400 bytes; aPartIsCutAtTheSizeLimit expects a part one byte below it
     * to be accepted and a part exactly at it to be refused.
     */
    private static final int PART_LIMIT = 25 * 1024 * 1024;

    /** The recordings folder, emptied. */
    private static File recordingsDir() {
        // The folder is taken from the parent of a new video file path, so the tests use the same
        // place the authority writes to; mkdirs covers a first run where it does not exist yet.
        File dir = RecordingAuthority.newVideoFile("mp4").getParentFile();
        dir.mkdirs();
        // Each test starts from a known set of entries; a subfolder that still holds files
        // survives, because File.delete fails on a non-empty directory.
        for (File file : dir.listFiles()) {
            file.delete();
        }
        return dir;
    }

    private static File file(File dir, String name, long length, long lastModified) throws Exception {
        File file = new File(dir, name);
        // setLength gives the file its size without writing any bytes, so a 25 MiB part costs no
        // write time; try-with-resources closes it before the timestamp is set.
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(length);
        }
        // The time is set after the file is closed, because a later write would move it again;
        // trimming orders entries by this value.
        file.setLastModified(lastModified);
        return file;
    }

    @Test
    public void streamingWithRecordingOnLeavesAnMp4Part() throws Exception {
        // Robolectric's codecs copy input to output and its muxer writes the samples as they come.
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024,
                (in, out) -> out.put(in));
        // Registering the same copying codec under the AVC and AAC mime types lets the service
        // open both its video and its audio encoder.
        ShadowMediaCodec.addEncoder("video/avc", copy);
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", copy);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back-facing camera with id 0 gives the service a camera to open.
        ShadowCamera.addCameraInfo(0, info);
        // No server listens there: recording goes on without one.
        TmlApplication app = SessionTest.deviceWithServerAt("127.0.0.2");
        VideoQuality quality = new VideoQuality(320, 240, 15, 300000, 20, 40);
        // The quality, the camera quality and the record-locally flag are all set before the
        // service is built, so it starts with them.
        app.client.setVideoQuality(quality);
        app.client.getSettings().setCameraQuality(quality);
        app.client.getSettings().getShouldRecordLocally().setValue(true);
        File dir = recordingsDir();

        ServiceController<CameraBroadcastService> controller =
                Robolectric.buildService(CameraBroadcastService.class).create();
        CameraBroadcastService service = controller.get();
        try {
            service.getVideoController().setQuality(quality);
            service.toggleStreaming();
            // The camera is opened off the test thread, so the test polls until the field is set.
            await(() -> service.camera != null);
            Camera camera = service.camera;
            Camera.Size size = camera.getParameters().getPreviewSize();
            for (int n = 0; n < 10; n++) {
                // A 4:2:0 preview buffer of width*height*3/2 bytes, for example 320*240*3/2 =
                // 115,200.
                Shadows.shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
                // The real sleep lets the encoding threads run, and the shadow clock is then moved
                // by the same 50 ms.
                Thread.sleep(50);
                // The recorder's mux thread polls every 10 ms of the system clock.
                ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            }
            // The second toggle stops streaming, which closes the part before the folder is
            // listed.
            service.toggleStreaming();

            File[] parts = dir.listFiles();
            assertEquals(1, parts.length);
            assertTrue(parts[0].getName().matches("broadcastVideo_\\d{8}_\\d{6}\\.mp4"));
            // At least one 320x240 frame went in.
            assertTrue(parts[0].length() >= 320 * 240 * 3 / 2);
            // The finished part's path must have been handed to the media scanner.
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(parts[0].getAbsolutePath()));
        } finally {
            // Destroying in finally keeps a failed assertion from leaving the service running into
            // later tests.
            controller.destroy();
        }
    }

    @Test
    public void aPartIsCutAtTheSizeLimit() throws Exception {
        RecordingAuthority authority = ((TmlApplication) RuntimeEnvironment.getApplication()).recordingAuthority;
        File dir = recordingsDir();
        assertTrue(authority.canRecord(file(dir, "a.mp4", PART_LIMIT - 1, 1000)));
        assertFalse(authority.canRecord(file(dir, "b.mp4", PART_LIMIT, 1000)));
    }

    @Test
    public void theOldestPartsGoPastTheTotalLimit() throws Exception {
        TmlApplication app = (TmlApplication) RuntimeEnvironment.getApplication();
        // Three 400 KiB parts make 1,228,800 bytes, which is over a limit of 1 that the assertions
        // read as 1 MiB (1,048,576). Deleting only the oldest part leaves 819,200 bytes, which
        // fits, so trimming stops there.
        app.client.getSettings().getMaxRecordingSize().setValue(1);
        RoboCursor noRows = new RoboCursor();
        noRows.setColumnNames(Arrays.asList("_id", "_data", "title"));
        noRows.setResults(new Object[0][]);
        // The shadow resolver answers queries on the external audio URI with this empty cursor.
        Shadows.shadowOf(app.getContentResolver()).setCursor(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, noRows);
        File dir = recordingsDir();
        // The files are made out of age order, so the result shows that deletion follows
        // modification time, not name or creation order.
        file(dir, "new.mp4", 400 * 1024, 3_000_000);
        file(dir, "oldest.mp4", 400 * 1024, 1_000_000);
        file(dir, "old.mp4", 400 * 1024, 2_000_000);

        app.recordingAuthority.enforceMaxSize(app);
        String[] left = dir.list();
        Arrays.sort(left);
        assertArrayEquals(new String[] {"new.mp4", "old.mp4"}, left);
    }

    @Test
    public void aLimitOf4GiBKeepsThePartsAndAFolderEndsTheTrimming() throws Exception {
        TmlApplication app = (TmlApplication) RuntimeEnvironment.getApplication();
        File dir = recordingsDir();
        File part = file(dir, "part.mp4", 400 * 1024, 2_000_000);
        // 4096 read in MiB is 4 GiB, 4,294,967,296 bytes, which is more than Integer.MAX_VALUE;
        // the 400 KiB part has to survive it.
        app.client.getSettings().getMaxRecordingSize().setValue(4096);
        app.recordingAuthority.enforceMaxSize(app);
        assertTrue(part.exists());

        // A folder that holds a file is the oldest entry and cannot be deleted.
        File folder = new File(dir, "folder");
        folder.mkdir();
        File inside = file(folder, "inside.mp4", 1, 1_000_000);
        // The folder's time is set after inside.mp4 is made, because adding that file changes the
        // folder's timestamp; this makes the folder the oldest entry.
        folder.setLastModified(1_000_000);
        // A limit of 0 means every entry has to go, so trimming is sure to reach the folder.
        app.client.getSettings().getMaxRecordingSize().setValue(0);
        // Trimming runs on its own daemon thread, so if it keeps looping at the folder the join
        // times out and the test fails instead of hanging, and the thread cannot keep the JVM
        // alive.
        Thread trimming = new Thread(() -> app.recordingAuthority.enforceMaxSize(app));
        trimming.setDaemon(true);
        trimming.start();
        trimming.join(10_000);
        // Removing the file lets a trim that is still running finish, and it leaves an empty
        // folder that the next emptying can delete.
        inside.delete();
        assertFalse(trimming.isAlive());
    }

    @Test
    public void eachFrameIsQueuedOnceAndItsOwnSampleComesBack() throws Exception {
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(256 * 1024,
                256 * 1024, (in, out) -> out.put(in)));
        MediaCodecEncoder encoder = new MediaCodecEncoder(new VideoQuality(320, 240, 15, 300000, 20, 40), 300000);
        try {
            Instant start = Instant.now();
            for (int n = 0; n < 3; n++) {
                // Joda's Instant.plus adds milliseconds, so frame n is stamped 100*n ms after
                // start.
                FrameState frame = new FrameState(null, 320, 240, 0, start.plus(100 * n));
                frame.processed = new FrameState.ProcessedFrame(new byte[320 * 240 * 3 / 2], null, 320, 240, 0);
                encoder.encodeFrame(frame, start, false);
                // Reading the last sample right after each frame ties every sample to its own
                // frame; for n = 2 this is 200 ms, or 200,000 µs.
                assertEquals(100000L * n, encoder.getLastSample().info.presentationTimeUs);
            }
        } finally {
            // Releasing in finally frees the codec even when an assertion fails.
            encoder.release();
        }
    }
}

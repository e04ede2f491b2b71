/*
 * Checks how camera replies become results: the gpControl sender's booleans, the legacy sender's
 * session-token URLs and camera info, the legacy init helper's null when backpack info is missing,
 * and the status updater's camera state and receiver registration. Every test drives the code
 * under test through FakeClient, which records each requested URL and answers from a queue filled
 * beforehand. Replies are handed out strictly first in, first out. The queue order must therefore
 * match the exact order of requests the code makes, including the legacy token fetch and any
 * retries.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Pair;

import com.torterex.wsdk.domain.camera.CameraCapability;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.HttpResponse;
import com.torterex.wsdk.domain.camera.IDisconnectionMonitor;
import com.torterex.wsdk.domain.camera.IHttpClient;
import com.torterex.wsdk.domain.camera.IHttpResponseHandler;
import com.torterex.wsdk.domain.contract.ICameraNetworkMonitor;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How the Wi-Fi senders, the legacy init and the status updater turn a camera's replies into
 * results.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandSenderResultTest {

    /** Answers every request with the next queued reply; a null reply throws a timeout. */
    private static class FakeClient implements IHttpClient {
        /**
         * Both lists are synchronized because the status test polls urls from the test thread
         * while the updater's requests arrive asynchronously.
         */
        final List<String> urls = Collections.synchronizedList(new ArrayList<>());
        final List<Pair<byte[], Integer>> replies = Collections.synchronizedList(new ArrayList<>());

        /**
         * Only requestBytes serves these tests; the other request paths throw, so any unexpected
         * use fails the test.
         */
        @Override
        public <T> HttpResponse<T> request(String path, int c, int r, IHttpResponseHandler<T> h) throws IOException {
            throw new IOException("not used");
        }

        @Override
        public void sendGpExec(String ipAddress, String path, int c, int r) throws IOException {
            throw new IOException("not used");
        }

        @Override
        public Pair<byte[], Integer> requestBytes(String url, int timeoutMillis) throws Exception {
            // The URL is recorded before the reply is taken, so timed-out requests still show up
            // in urls.
            urls.add(url);
            // Replies are consumed in queue order; an empty queue makes remove throw
            // IndexOutOfBoundsException rather than a timeout.
            Pair<byte[], Integer> reply = replies.remove(0);
            if (reply == null) {
                throw new SocketTimeoutException();
            }
            return reply;
        }
    }

    /**
     * Traced: 204 makes setSetting true, 302 makes the first sendCommand false, and the queued
     * null times out the second, which is also false. The setting value is appended as a path
     * segment. A path without a leading slash gets the same URL shape as one with it.
     */
    @Test
    public void gpControlCommandSucceedsOnlyOnA2xxStatus() {
        FakeClient client = new FakeClient();
        GpControlHttpCommandSender sender = new GpControlHttpCommandSender(
                RuntimeEnvironment.getApplication(), "127.0.0.1", "", client);
        client.replies.add(Pair.create(new byte[0], 204));
        client.replies.add(Pair.create(new byte[0], 302));
        client.replies.add(null);

        assertTrue(sender.setSetting("/setting/2", 9));
        assertFalse(sender.sendCommand("/command/shutter?p=1"));
        assertFalse(sender.sendCommand("command/shutter?p=0"));
        assertEquals(List.of("http://127.0.0.1/gp/gpControl/setting/2/9",
                "http://127.0.0.1/gp/gpControl/command/shutter?p=1",
                "http://127.0.0.1/gp/gpControl/command/shutter?p=0"), client.urls);
        sender.finish();
    }

    @Test
    public void legacyCommandCarriesTheSessionTokenAndSucceedsOnAZeroFirstByte() {
        FakeClient client = new FakeClient();
        LegacyCameraCommandSender sender = new LegacyCameraCommandSender(
                RuntimeEnvironment.getApplication(), "127.0.0.1", 80, client);
        // This reply answers the /bacpac/sd request the sender makes before its first command; its
        // trailing 'a','b' come back as t=ab in every later URL.
        client.replies.add(Pair.create(new byte[] {0, 2, 'a', 'b'}, 200));
        client.replies.add(Pair.create(new byte[] {0}, 200));
        client.replies.add(Pair.create(new byte[] {1}, 200));

        assertTrue(sender.sendIntCommand("bacpac/PW", 1));
        // The value travels as one percent-encoded byte in two lowercase hex digits: 1 gives %01
        // and 10 gives %0a. A reply whose first byte is 0 succeeds, and one whose first byte is 1
        // fails.
        assertFalse(sender.sendIntCommand("camera/CM", 10));
        assertEquals(List.of("http://127.0.0.1:80/bacpac/sd",
                "http://127.0.0.1:80/bacpac/PW?t=ab&p=%01",
                "http://127.0.0.1:80/camera/CM?t=ab&p=%0a"), client.urls);
        sender.finish();
    }

    @Test
    public void legacyInitReadsALongCameraNameAndGivesNullWithoutBackpackInfo() {
        FakeClient client = new FakeClient();
        LegacyCameraCommandSender sender = new LegacyCameraCommandSender(
                RuntimeEnvironment.getApplication(), "127.0.0.1", 80, client);
        client.replies.add(Pair.create(new byte[] {0, 2, 'a', 'b'}, 200));
        // camera/cv: protocol 1, model 2, firmware "HD3", a 200-byte name
        client.replies.add(Pair.create(ByteBuffer.allocate(208).put(new byte[] {0, 1, 2, 3, 'H', 'D', '3', (byte) 200})
                .put("n".repeat(200).getBytes()).array(), 200));
        // The name-length byte holds 200, which is -56 as a signed Java byte, so this covers
        // camera names longer than 127 bytes.
        assertEquals("HD3", sender.getCameraInfo().getFirmwareVersion());

        // bacpac/cv times out on all three tries
        client.replies.addAll(Arrays.asList(null, null, null, Pair.create(new byte[] {0, 1, 2, 3, 'H', 'D', '3', 0}, 200)));
        // With no backpack info to read, the helper returns null instead of a camera definition.
        assertNull(new InitHelperLegacy(RuntimeEnvironment.getApplication()).fetchCameraDefinition(sender));
    }

    /**
     * Replies alternate timeouts with empty JSON answers, so timeouts never come back to back.
     */
    @Test
    public void statusTimeoutsBetweenAnswersLeaveTheCameraOnAndStopLetsGoOfTheSignalReceiver() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        GoProCamera camera = TestCameras.previewCamera(context, CameraCapability.HAS_LTP);
        // A one-element array lets the anonymous monitor read a value that the test flips later.
        boolean[] networkAvailable = {true};
        FakeClient client = new FakeClient();
        GpControlHttpStatusUpdater updater = new GpControlHttpStatusUpdater(context, IDisconnectionMonitor.NO_OP,
                new ICameraNetworkMonitor() {
                    @Override
                    public boolean isCameraConnected() {
                        return true;
                    }

                    @Override
                    public boolean isNetworkAvailable() {
                        return networkAvailable[0];
                    }
                }, "127.0.0.1", client);
        Pair<byte[], Integer> answer = Pair.create("{}".getBytes(), 200);
        client.replies.addAll(Arrays.asList(null, answer, null, answer, null));

        // Starting updates registers a receiver for Wi-Fi RSSI changes, which is checked through
        // Robolectric's shadow application.
        updater.updateStatus(1, camera);
        Intent rssi = new Intent(WifiManager.RSSI_CHANGED_ACTION);
        assertTrue(shadowOf(context).hasReceiverForIntent(rssi));
        // Polls every 10 ms until more than five status URLs have been recorded, and fails if that
        // takes over 5 seconds.
        for (long end = System.currentTimeMillis() + 5000; client.urls.size() <= 5; Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        // With the network reported unavailable, the status change must stop the updater, and
        // stopping is what unregisters the RSSI receiver.
        networkAvailable[0] = false;
        updater.notifyStatusChanged(1);
        // Timeouts separated by successful answers leave the camera marked on.
        assertTrue(camera.isCameraOn());
        assertFalse(shadowOf(context).hasReceiverForIntent(rssi));
    }
}

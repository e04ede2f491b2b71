/*
 * Tests the client's session with the StreamingServer test server on port 3333 of this machine. It
 * covers registration under the device's ANDROID_ID, heartbeats, a stream start, reconnection
 * after the server goes away, and heartbeats working again once the server knows the session.
 * await and deviceWithServerAt are shared with the other test classes. Before each test, the
 * server IP setting is pointed at 127.0.0.1.
 */
package com.zenlafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.zenlafen.CameraBroadcastService.Status;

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

import server.StreamingServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Waits for the condition while the main looper runs, as it does on a device. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 s, checking every 50 ms, and idles the main looper on each pass so
        // that posted status changes are delivered.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The app on a device with an ANDROID_ID ("device-1"), the server IP setting at serverIp. */
    static TmlApplication deviceWithServerAt(String serverIp) {
        TmlApplication app = (TmlApplication) RuntimeEnvironment.getApplication();
        // Written into the secure settings provider, where registration reads it; the server
        // records it as the session's uuid.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        app.client.getSettings().getServerIp().setValue(serverIp);
        return app;
    }

    @Before
    public void pointAtThisMachine() {
        deviceWithServerAt("127.0.0.1");
    }

    @Test
    public void serviceRegistersKeepsItsSessionAndReconnects() throws Exception {
        StreamingServer first = new StreamingServer(3333, folder.newFolder());
        StreamingServer second = null;
        ServiceController<CameraBroadcastService> controller =
                Robolectric.buildService(CameraBroadcastService.class).create();
        CameraBroadcastService service = controller.get();
        try {
            await(() -> service.getStatus().getValue() == Status.CONNECTED);
            await(() -> first.heartbeats.get() >= 2);
            assertEquals("device-1", first.getSessions().get(1).uuid);

            service.toggleStreaming();
            await(() -> first.getSessions().get(1).connected);
            // The server already sees the stream as connected while the service still reports that
            // it is establishing it.
            assertEquals(Status.ESTABLISHING_STREAM, service.getStatus().getValue());

            first.close();
            // Closing the server moves the service into reconnecting, and a toggle at that point
            // ends with the service disconnected.
            await(() -> service.getStatus().getValue() == Status.RECONNECTING);
            service.toggleStreaming();
            await(() -> service.getStatus().getValue() == Status.DISCONNECTED);

            // A new server on the same port is found without any call from the test.
            second = new StreamingServer(3333, folder.newFolder());
            await(() -> service.getStatus().getValue() == Status.CONNECTED);
        } finally {
            controller.destroy();
            // Closing the first server again covers a failure that happens before it was closed in
            // the try block.
            first.close();
            if (second != null) {
                second.close();
            }
        }
        // Destroying the service leaves its status disconnected.
        assertEquals(Status.DISCONNECTED, service.getStatus().getValue());
    }

    @Test
    public void aHeartbeatSucceedsAgainAfterOneTheServerRefused() throws Exception {
        Client client = ((TmlApplication) RuntimeEnvironment.getApplication()).client;
        try (StreamingServer server = new StreamingServer(3333, folder.newFolder())) {
            client.connectDefault();
            assertTrue(client.register());
            // Taking session 1 away makes the server refuse the next heartbeat; putting it back
            // makes the server accept heartbeats again.
            StreamingServer.Session session = server.getSessions().remove(1);
            assertFalse(client.sendHeartbeat());
            server.getSessions().put(1, session);
            assertTrue(client.sendHeartbeat());
            // A single refused heartbeat does not end the client's session.
            assertTrue(client.isSessionActive());
        } finally {
            // Disconnecting in finally keeps this connection from carrying over into later tests.
            client.disconnect();
        }
    }
}

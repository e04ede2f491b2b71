package com.torterex.wsdk.domain.camera.network.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.torterex.wsdk.domain.camera.HttpResponse;
import com.torterex.wsdk.domain.camera.IHttpClient;
import com.torterex.wsdk.domain.camera.IHttpResponseHandler;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How the Wi-Fi senders turn a camera's reply into a command result.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandSenderResultTest {

    /** Answers every request with the next queued reply; a null reply throws a timeout. */
    private static class FakeClient implements IHttpClient {
        final List<String> urls = new ArrayList<>();
        final List<Pair<byte[], Integer>> replies = new ArrayList<>();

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
            urls.add(url);
            Pair<byte[], Integer> reply = replies.remove(0);
            if (reply == null) {
                throw new SocketTimeoutException();
            }
            return reply;
        }
    }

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
        sender.isConnected();
    }

    @Test
    public void legacyCommandCarriesTheSessionTokenAndSucceedsOnAZeroFirstByte() {
        FakeClient client = new FakeClient();
        LegacyCameraCommandSender sender = new LegacyCameraCommandSender(
                RuntimeEnvironment.getApplication(), "127.0.0.1", 80, client);
        client.replies.add(Pair.create(new byte[] {0, 2, 'a', 'b'}, 200));
        client.replies.add(Pair.create(new byte[] {0}, 200));
        client.replies.add(Pair.create(new byte[] {1}, 200));

        assertTrue(sender.sendIntCommand("bacpac/PW", 1));
        assertFalse(sender.sendIntCommand("camera/CM", 10));
        assertEquals(List.of("http://127.0.0.1:80/bacpac/sd",
                "http://127.0.0.1:80/bacpac/PW?t=ab&p=%01",
                "http://127.0.0.1:80/camera/CM?t=ab&p=%0a"), client.urls);
        sender.isConnected();
    }
}

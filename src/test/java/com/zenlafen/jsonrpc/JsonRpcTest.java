package com.zenlafen.jsonrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenlafen.jsonrpc.data.ClientIdentity;

import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zalnerio.jsonrpc.JSONRPCException;

import server.StreamingServer;

@RunWith(RobolectricTestRunner.class)
public class JsonRpcTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void serverErrorsBecomeExceptionsAndResultsAreRead() throws Exception {
        try (StreamingServer server = new StreamingServer(3334, folder.newFolder())) {
            JsonClient client = new JsonClient(new JSONRPCTcpClient("127.0.0.1", 3334));
            try {
                client.connect(new ClientIdentity(7, 1, "nobody"));
                fail();
            } catch (JSONRPCException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Unknown client"));
            }
            ClientIdentity id = client.register(null, "device-2");
            assertEquals("device-2", id.uuid);
            assertTrue(client.heartbeat(id, null).success);
            assertTrue(client.connect(id).video.rtp.port > 0);
        }
    }

    @Test
    public void anInterruptedCallThrowsInterruptedException() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            JsonClient client = new JsonClient(
                    new JSONRPCTcpClient("127.0.0.1", silent.getLocalPort()));
            Thread.currentThread().interrupt();
            try {
                client.heartbeat(new ClientIdentity(1, 1, "x"), null);
                fail();
            } catch (InterruptedException expected) {
                // JSONRPCTcpClient's "interrupted" turned back into an InterruptedException.
            }
        }
    }
}

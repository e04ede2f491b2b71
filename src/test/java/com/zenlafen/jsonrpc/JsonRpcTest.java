/*
 * Tests the app's JSON-RPC client over TCP. Against a local StreamingServer, server errors must
 * arrive as JSONRPCException and results as typed objects. A call made while the thread is
 * interrupted must throw InterruptedException. A reply split mid-character across a 1.5 s pause
 * must be read whole, both by the app's client and by the library's.
 */
package com.zenlafen.jsonrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenlafen.jsonrpc.data.ClientIdentity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
        // Identity 7 was never registered, so connect must fail with the server's "Unknown
        // client". register then issues an identity carrying the given uuid, which heartbeat and
        // connect accept.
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
        // Nothing on this socket ever answers, so no reply can end the call.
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

    /**
     * Answers each connection's request with reply in two pieces, 1.5 s apart, and keeps the
     * connection open.
     */
    private static ServerSocket answerInPieces(byte[] reply, int split) throws IOException {
        ServerSocket server = new ServerSocket(0);
        List<Socket> open = new CopyOnWriteArrayList<>();
        // Serves one connection at a time: a single read of up to 4096 bytes takes the request,
        // then split bytes are written, 1.5 s pass and the rest follows. The socket stays open, so
        // the client can't rely on end of stream. When the test closes the server, accept throws
        // and every accepted socket is closed, and as a daemon the thread never holds the JVM
        // open.
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    open.add(socket);
                    socket.getInputStream().read(new byte[4096]);
                    socket.getOutputStream().write(reply, 0, split);
                    Thread.sleep(1500);
                    socket.getOutputStream().write(reply, split, reply.length - split);
                }
            } catch (IOException | InterruptedException e) {
                for (Socket socket : open) {
                    try {
                        socket.close();
                    } catch (IOException closed) {
                        // Already closed.
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    @Test
    public void aReplyInPiecesIsReadWhole() throws Exception {
        // The first piece ends 1024 bytes in, between the two bytes of the "é".
        String text = "x".repeat(1005) + "é";
        // The prefix {"id":1,"result":" is 18 bytes, so the 1005 x's end at byte 1022 counted from
        // zero. The two-byte é then takes bytes 1023 and 1024, on both sides of the split.
        byte[] reply = ("{\"id\":1,\"result\":\"" + text + "\"}\n").getBytes(StandardCharsets.UTF_8);
        try (ServerSocket server = answerInPieces(reply, 1024)) {
            // The server sends the same reply whatever is asked, so "Echo" is only a name. The
            // library's client below gets its own connection, answered in turn.
            assertEquals(text, new JSONRPCTcpClient("127.0.0.1", server.getLocalPort()).call("Echo"));

            org.zalnerio.jsonrpc.JSONRPCTcpClient library = new org.zalnerio.jsonrpc.JSONRPCTcpClient();
            Socket socket = new Socket("127.0.0.1", server.getLocalPort());
            socket.setSoTimeout(5000);
            // The library's client has no constructor that takes its socket.
            Field field = org.zalnerio.jsonrpc.JSONRPCTcpClient.class.getDeclaredField("a");
            field.setAccessible(true);
            field.set(library, socket);
            assertEquals(text, library.call("Echo"));
            socket.close();
        }
    }
}

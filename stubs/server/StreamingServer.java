/*
 * Stand-in for the streaming server (the real one can't be had here). It answers the app's
 * JSON-RPC calls over TCP, one JSON object per line (Register, Connect, HeartBeat, SetQuality,
 * ReportSDP), opens the RTP/RTCP ports that Connect hands out, and writes what arrives there to
 * files in its output folder: the H.264 video in Annex-B (video-<ID>.h264), the audio payloads raw
 * (audio-<ID>.raw) and the reported SDP (session-<ID>.sdp).
 *
 * Usage: java -cp <classpath> server.StreamingServer <port> <output folder>
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class StreamingServer implements AutoCloseable {
    private static final byte[] START_CODE = {0, 0, 0, 1};

    private final ServerSocket serverSocket;
    private final File outputDir;
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private final List<AutoCloseable> open = new CopyOnWriteArrayList<>();
    public final AtomicInteger heartbeats = new AtomicInteger();

    /** What the server knows of one registered client. */
    public static class Session {
        public final int id;
        public final String uuid;
        public volatile JsonObject quality;
        public volatile String sdp;
        public volatile boolean videoReceived;
        public final AtomicInteger videoPackets = new AtomicInteger();
        public final AtomicInteger audioPackets = new AtomicInteger();
        public volatile boolean connected;

        Session(int id, String uuid) {
            this.id = id;
            this.uuid = uuid;
        }
    }

    public StreamingServer(int port, File outputDir) throws IOException {
        this.outputDir = outputDir;
        outputDir.mkdirs();
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        serverSocket.setReuseAddress(true);
        Thread acceptor = new Thread(this::acceptLoop, "server-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3333;
        File dir = new File(args.length > 1 ? args[1] : "server-out");
        new StreamingServer(port, dir);
        System.out.println("Streaming server on 127.0.0.1:" + port + ", writing to " + dir);
        Thread.currentThread().join();
    }

    public Map<Integer, Session> getSessions() {
        return sessions;
    }

    public File videoFile(int id) {
        return new File(outputDir, "video-" + id + ".h264");
    }

    public File audioFile(int id) {
        return new File(outputDir, "audio-" + id + ".raw");
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (AutoCloseable c : open) {
            try {
                c.close();
            } catch (Exception e) {
                // Closing anyway.
            }
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                open.add(socket);
                Thread t = new Thread(() -> serve(socket), "server-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(new java.io.OutputStreamWriter(
                     socket.getOutputStream(), StandardCharsets.UTF_8), true)) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                out.println(answer(JsonParser.parseString(line).getAsJsonObject()));
            }
        } catch (IOException | RuntimeException e) {
            // The client went away or sent something unreadable: drop the connection.
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    JsonObject answer(JsonObject request) {
        JsonObject reply = new JsonObject();
        reply.add("id", request.get("id"));
        String method = request.get("method").getAsString();
        JsonArray params = request.has("params") ? request.getAsJsonArray("params") : new JsonArray();
        System.out.println("<- " + method + " " + params);
        try {
            reply.add("result", call(method, params));
            reply.add("error", JsonNull.INSTANCE);
        } catch (IllegalArgumentException | IOException e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", -32000);
            error.addProperty("message", e.getMessage());
            reply.add("result", JsonNull.INSTANCE);
            reply.add("error", error);
        }
        return reply;
    }

    private JsonElement call(String method, JsonArray params) throws IOException {
        switch (method) {
            case "Register":
                return register(params);
            case "Connect":
                return connect(session(params));
            case "HeartBeat": {
                heartbeats.incrementAndGet();
                Session session = sessions.get(identityId(params));
                JsonObject status = new JsonObject();
                status.addProperty("Success", session != null && sameUuid(session, params));
                status.addProperty("ConnectedToAChannel", session != null && session.connected);
                status.addProperty("Channel", session != null && session.connected ? session.id : -1);
                status.addProperty("VideoReceived", session != null && session.videoReceived);
                return status;
            }
            case "SetQuality":
                session(params).quality = params.get(1).getAsJsonObject();
                return new Gson().toJsonTree(true);
            case "ReportSDP": {
                Session session = session(params);
                session.sdp = params.get(1).isJsonNull() ? null : params.get(1).getAsString();
                if (session.sdp != null) {
                    Files.write(new File(outputDir, "session-" + session.id + ".sdp").toPath(),
                            session.sdp.getBytes(StandardCharsets.UTF_8));
                }
                return JsonNull.INSTANCE;
            }
            default:
                throw new IllegalArgumentException("Method not found: " + method);
        }
    }

    private JsonElement register(JsonArray params) {
        String uuid = params.get(1).getAsString();
        JsonElement user = params.get(0);
        Session session = null;
        if (user.isJsonObject() && user.getAsJsonObject().has("Id")
                && user.getAsJsonObject().get("Id").isJsonObject()) {
            session = sessions.get(user.getAsJsonObject().getAsJsonObject("Id").get("ID").getAsInt());
        }
        if (session == null || !session.uuid.equals(uuid)) {
            session = new Session(nextId.getAndIncrement(), uuid);
            sessions.put(session.id, session);
        }
        JsonObject identity = new JsonObject();
        identity.addProperty("ID", session.id);
        identity.addProperty("ContextID", 1);
        identity.addProperty("UUID", uuid);
        return identity;
    }

    private int identityId(JsonArray params) {
        return params.get(0).getAsJsonObject().get("ID").getAsInt();
    }

    private boolean sameUuid(Session session, JsonArray params) {
        return session.uuid.equals(params.get(0).getAsJsonObject().get("UUID").getAsString());
    }

    private Session session(JsonArray params) {
        Session session = sessions.get(identityId(params));
        if (session == null || !sameUuid(session, params)) {
            throw new IllegalArgumentException("Unknown client");
        }
        return session;
    }

    private JsonElement connect(Session session) throws IOException {
        JsonObject connection = new JsonObject();
        connection.add("Audio", ports(session, false));
        connection.add("Video", ports(session, true));
        session.connected = true;
        return connection;
    }

    private JsonObject ports(Session session, boolean video) throws IOException {
        DatagramSocket rtp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        DatagramSocket rtcp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        open.add(rtp);
        open.add(rtcp);
        OutputStream file = new FileOutputStream(video ? videoFile(session.id) : audioFile(session.id));
        open.add(file);
        Thread receiver = new Thread(() -> receive(rtp, file, session, video), "server-rtp");
        receiver.setDaemon(true);
        receiver.start();
        Thread drain = new Thread(() -> receive(rtcp, null, session, video), "server-rtcp");
        drain.setDaemon(true);
        drain.start();
        JsonObject ports = new JsonObject();
        ports.add("RTP", port(rtp.getLocalPort()));
        ports.add("RTCP", port(rtcp.getLocalPort()));
        return ports;
    }

    private static JsonObject port(int port) {
        JsonObject endPoint = new JsonObject();
        endPoint.addProperty("Port", port);
        return endPoint;
    }

    private void receive(DatagramSocket socket, OutputStream file, Session session, boolean video) {
        byte[] buffer = new byte[65536];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            while (true) {
                socket.receive(packet);
                if (file == null || packet.getLength() <= 12) {
                    continue;
                }
                int offset = 12 + 4 * (buffer[0] & 0x0f);
                int length = packet.getLength() - offset;
                if (length <= 0) {
                    continue;
                }
                synchronized (file) {
                    if (video) {
                        writeH264(buffer, offset, length, file);
                        session.videoPackets.incrementAndGet();
                        session.videoReceived = true;
                    } else {
                        file.write(buffer, offset, length);
                        session.audioPackets.incrementAndGet();
                    }
                    file.flush();
                }
            }
        } catch (IOException e) {
            // Socket closed.
        }
    }

    /**
     * Turns one RTP payload (RFC 6184: single NAL unit, STAP-A or FU-A) into Annex-B.
     */
    static void writeH264(byte[] p, int offset, int length, OutputStream out) throws IOException {
        int type = p[offset] & 0x1f;
        if (type == 24) {
            int i = offset + 1;
            int end = offset + length;
            while (i + 2 <= end) {
                int size = ((p[i] & 0xff) << 8) | (p[i + 1] & 0xff);
                i += 2;
                if (size == 0 || i + size > end) {
                    break;
                }
                out.write(START_CODE);
                out.write(p, i, size);
                i += size;
            }
        } else if (type == 28) {
            if (length < 2) {
                return;
            }
            if ((p[offset + 1] & 0x80) != 0) {
                out.write(START_CODE);
                out.write((p[offset] & 0xe0) | (p[offset + 1] & 0x1f));
            }
            out.write(p, offset + 2, length - 2);
        } else {
            out.write(START_CODE);
            out.write(p, offset, length);
        }
    }
}

/*
 * Stand-in for the camera's live-preview streams (the camera itself can't be had here). It makes
 * H.264 test video in MPEG-TS with Debian's ffmpeg (video on PID 0x1011, SPS and PPS before every
 * IDR frame) and serves it the two ways the SDK's preview reads it:
 * - LTP over UDP: each datagram is a 12-byte header (byte 0 type 0, bytes 4-7 a millisecond
 *   timestamp, bytes 8-9 the source id, 0 on the datagram that starts a stream or an IDR frame,
 *   bytes 10-11 the payload length) followed by up to 7 TS packets; an IDR frame always starts a
 *   fresh datagram. Sent in a loop, at the video's frame rate, to the address and port the SDK
 *   listens on (it binds port 8554 on every interface).
 * - HLS on the camera's HTTP port 8080: a live playlist /live/amba.m3u8 whose three newest
 *   segments advance by one every segment duration, and the segments /live/amba_hls-<N>.ts, made
 *   one GOP each and small enough for one SDK download buffer, served round-robin.
 */
package camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PreviewStreams implements AutoCloseable {

    public static final int VIDEO_PID = 0x1011;
    public static final int FRAME_RATE = 25;
    /** Frames per GOP, and per HLS segment. */
    public static final int GOP = 8;

    private static final int TS_PACKET = 188;
    private static final int TS_PER_DATAGRAM = 7;

    private final Thread sender;
    private final DatagramSocket socket;
    private final InetSocketAddress target;

    private PreviewStreams(final byte[] ts, InetSocketAddress target) throws IOException {
        // Not connected: datagrams sent while nobody listens yet are simply lost.
        socket = new DatagramSocket();
        this.target = target;
        sender = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendLoop(ts);
                } catch (IOException | InterruptedException ignored) {
                    // closed
                }
            }
        }, "camera_ltp_sender");
        sender.start();
    }

    /**
     * Starts sending the transport stream in ts as LTP datagrams to host:port, again and again,
     * until closed.
     */
    public static PreviewStreams startLtp(File ts, String host, int port) throws IOException {
        return new PreviewStreams(Files.readAllBytes(ts.toPath()), new InetSocketAddress(host, port));
    }

    @Override
    public void close() throws InterruptedException {
        sender.interrupt();
        socket.close();
        sender.join(2000);
    }

    private void sendLoop(byte[] ts) throws IOException, InterruptedException {
        final long start = System.currentTimeMillis();
        final ByteBuffer datagram = ByteBuffer.allocate(12 + TS_PER_DATAGRAM * TS_PACKET);
        boolean streamStart = true;
        int packets = 0;
        boolean idrStart = false;
        long frames = 0;
        while (!Thread.currentThread().isInterrupted()) {
            for (int pos = 0; pos + TS_PACKET <= ts.length; pos += TS_PACKET) {
                final boolean frameStart = isVideoPesStart(ts, pos);
                final boolean idr = frameStart && isRandomAccess(ts, pos);
                if (packets > 0 && (idr || packets == TS_PER_DATAGRAM)) {
                    send(datagram, packets, start, streamStart || idrStart);
                    streamStart = false;
                    packets = 0;
                }
                if (frameStart) {
                    // one frame per frame interval
                    long due = start + frames++ * 1000 / FRAME_RATE;
                    long wait = due - System.currentTimeMillis();
                    if (wait > 0) {
                        Thread.sleep(wait);
                    }
                }
                if (packets == 0) {
                    idrStart = idr;
                }
                datagram.position(12 + packets * TS_PACKET);
                datagram.put(ts, pos, TS_PACKET);
                packets++;
            }
        }
    }

    private void send(ByteBuffer datagram, int packets, long start, boolean sourceStart) throws IOException {
        datagram.put(0, (byte) 0);
        datagram.put(3, (byte) 0);
        datagram.putInt(4, (int) (System.currentTimeMillis() - start));
        datagram.putShort(8, (short) (sourceStart ? 0 : 1));
        datagram.putShort(10, (short) (packets * TS_PACKET));
        socket.send(new DatagramPacket(datagram.array(), 12 + packets * TS_PACKET, target));
    }

    private static boolean isVideoPesStart(byte[] ts, int pos) {
        final int pid = ((ts[pos + 1] & 0x1F) << 8) | (ts[pos + 2] & 0xFF);
        return pid == VIDEO_PID && (ts[pos + 1] & 0x40) != 0;
    }

    /** The adaptation field's random access indicator, which ffmpeg sets on key frames. */
    private static boolean isRandomAccess(byte[] ts, int pos) {
        return (ts[pos + 3] & 0x20) != 0 && (ts[pos + 4] & 0xFF) > 0 && (ts[pos + 5] & 0x40) != 0;
    }

    /**
     * Serves the HLS segments in segmentsDir (amba_hls-<i>.ts and ffmpeg's amba.m3u8, as made by
     * makeHlsSegments) under /live/ on the camera's port 8080 server.
     */
    public static void mountHls(HttpServer http8080, File segmentsDir) throws IOException {
        final List<byte[]> segments = new ArrayList<>();
        for (int i = 0; new File(segmentsDir, "amba_hls-" + i + ".ts").isFile(); i++) {
            segments.add(Files.readAllBytes(new File(segmentsDir, "amba_hls-" + i + ".ts").toPath()));
        }
        final String made = new String(Files.readAllBytes(new File(segmentsDir, "amba.m3u8").toPath()),
                StandardCharsets.US_ASCII);
        final Matcher extinf = Pattern.compile("#EXTINF:([0-9.]+)").matcher(made);
        final double duration = extinf.find() ? Double.parseDouble(extinf.group(1)) : 1.0;
        final long start = System.currentTimeMillis();
        final Pattern segmentPath = Pattern.compile("/live/amba_hls-(\\d+)\\.ts");

        http8080.createContext("/live/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                final String path = exchange.getRequestURI().getPath();
                final long newest = (long) ((System.currentTimeMillis() - start) / (duration * 1000));
                final Matcher segment = segmentPath.matcher(path);
                if (path.equals("/live/amba.m3u8")) {
                    final StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n")
                            .append("#EXT-X-TARGETDURATION:").append((int) Math.ceil(duration)).append('\n')
                            .append("#EXT-X-MEDIA-SEQUENCE:").append(Math.max(0, newest - 2)).append('\n');
                    for (long n = Math.max(0, newest - 2); n <= newest; n++) {
                        playlist.append(String.format(Locale.US, "#EXTINF:%.3f,\namba_hls-%d.ts\n", duration, n));
                    }
                    reply(exchange, 200, "application/vnd.apple.mpegurl",
                            playlist.toString().getBytes(StandardCharsets.US_ASCII));
                } else if (segment.matches() && !segments.isEmpty() && Long.parseLong(segment.group(1)) <= newest) {
                    reply(exchange, 200, "video/mp2t",
                            segments.get((int) (Long.parseLong(segment.group(1)) % segments.size())));
                } else {
                    reply(exchange, 404, "text/plain", new byte[0]);
                }
            }
        });
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Makes seconds of test picture as one transport stream, ts. */
    public static void makeTransportStream(File ts, int width, int height, double seconds)
            throws IOException, InterruptedException {
        ffmpeg(width, height, seconds, "-f", "mpegts", ts.getPath());
    }

    /** Makes seconds of test picture as HLS segments amba_hls-<i>.ts of one GOP each, and amba.m3u8, in dir. */
    public static void makeHlsSegments(File dir, int width, int height, double seconds)
            throws IOException, InterruptedException {
        ffmpeg(width, height, seconds, "-f", "hls", "-hls_time", String.valueOf((double) GOP / FRAME_RATE),
                "-hls_list_size", "0", "-hls_segment_filename", new File(dir, "amba_hls-%d.ts").getPath(),
                new File(dir, "amba.m3u8").getPath());
    }

    private static void ffmpeg(int width, int height, double seconds, String... output)
            throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-y", "-v", "error", "-f", "lavfi",
                "-i", "testsrc=size=" + width + "x" + height + ":rate=" + FRAME_RATE, "-t", String.valueOf(seconds),
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-g", String.valueOf(GOP), "-keyint_min", String.valueOf(GOP),
                "-sc_threshold", "0", "-bf", "0", "-b:v", "120k", "-maxrate", "120k", "-bufsize", "60k",
                "-streamid", "0:" + VIDEO_PID));
        command.addAll(List.of(output));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String log = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("ffmpeg failed: " + log);
        }
    }
}

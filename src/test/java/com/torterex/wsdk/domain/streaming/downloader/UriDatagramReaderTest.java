/*
 * Exercises the datagram readers and the downloaders built on them. A reader copies each datagram,
 * header included, into the buffer's next 1328-byte slot. One read therefore returns a full slot
 * whatever the datagram's length, and leaves the slot's tail untouched. The file-backed reader
 * replays a capture of datagrams stored back to back, while the network reader receives UDP. Both
 * keep a datagram for the next buffer when the current one lacks a free slot. The downloader tests
 * cover a UDP port already in use and HLS segments larger than the buffer.
 */
package com.torterex.wsdk.domain.streaming.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.EOFException;
import java.io.File;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A capture of LTP datagrams replays one datagram per packet slot, each as long as its header's
 * payload length (bytes 10-11) says; the UDP reader and the downloaders over it and over HLS.
 */
@RunWith(RobolectricTestRunner.class)
public class UriDatagramReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a datagram whose 12-byte header is zero except the big-endian payload length,
     * followed by payload bytes all equal to fill. For 376, byte 10 is 1 and byte 11 is 120, since
     * 376 = 256 + 120.
     */
    private static byte[] datagram(int payload, byte fill) {
        byte[] bytes = new byte[12 + payload];
        java.util.Arrays.fill(bytes, 12, bytes.length, fill);
        bytes[10] = (byte) (payload >> 8);
        bytes[11] = (byte) payload;
        return bytes;
    }

    @Test
    public void eachDatagramOfACaptureFillsItsOwnSlot() throws Exception {
        File capture = folder.newFile("capture.ltp");
        // Two datagrams back to back: 200 bytes and 388 bytes, 588 in all.
        ByteBuffer file = ByteBuffer.allocate(12 + 188 + 12 + 376);
        file.put(datagram(188, (byte) 1)).put(datagram(376, (byte) 2));
        Files.write(capture.toPath(), file.array());

        UriDatagramReader reader = new UriDatagramReader(Uri.fromFile(capture));
        reader.open();
        ByteBuffer segment = ByteBuffer.allocate(8 * 1328);
        // Each read advances a full 1328-byte slot even though the datagrams are shorter.
        assertEquals(1328, reader.read(segment));
        assertEquals(1328, reader.read(segment));
        reader.close();

        assertEquals(2 * 1328, segment.position());
        // The last payload byte of the first datagram, at the 12-byte header plus index 187, holds
        // its fill; the byte after it stays zero. The second slot is checked the same way.
        assertEquals(1, segment.get(12 + 187));
        assertEquals(0, segment.get(12 + 188));
        assertEquals(2, segment.get(1328 + 12 + 375));
        assertEquals(0, segment.get(1328 + 12 + 376));
    }

    /**
     * The timeout fails the test if a short capture makes the reader block instead of throwing.
     */
    @Test(timeout = 10000)
    public void aCaptureEndingAtOrInsideADatagramEndsTheRead() throws Exception {
        File capture = folder.newFile("capture.ltp");
        Files.write(capture.toPath(), datagram(188, (byte) 1));
        UriDatagramReader reader = new UriDatagramReader(Uri.fromFile(capture));
        reader.open();
        ByteBuffer segment = ByteBuffer.allocate(8 * 1328);
        assertEquals(1328, reader.read(segment));
        // Once the capture is used up, the next read throws EOFException.
        assertThrows(EOFException.class, () -> reader.read(segment));
        reader.close();

        // The file now holds a datagram cut to 112 of its 200 bytes. The reader is reopened on it
        // and must throw EOFException rather than return a partial slot.
        Files.write(capture.toPath(), Arrays.copyOf(datagram(188, (byte) 1), 12 + 100));
        reader.open();
        assertThrows(EOFException.class, () -> reader.read(ByteBuffer.allocate(8 * 1328)));
        reader.close();
    }

    @Test
    public void aDatagramWithoutRoomLeftWaitsForTheNextBuffer() throws Exception {
        File capture = folder.newFile("capture.ltp");
        Files.write(capture.toPath(), datagram(188, (byte) 3));
        UriDatagramReader reader = new UriDatagramReader(Uri.fromFile(capture));
        reader.open();
        ByteBuffer small = ByteBuffer.allocate(100);
        // A 100-byte buffer has no room for a 1328-byte slot, so read returns 0, writes nothing
        // and keeps the datagram.
        assertEquals(0, reader.read(small));
        assertEquals(0, small.position());
        ByteBuffer next = ByteBuffer.allocate(1328);
        assertEquals(1328, reader.read(next));
        // Header byte 11 is 188, read as unsigned because a Java byte holding 188 is negative.
        assertEquals(188, next.get(11) & 0xFF);
        assertEquals(3, next.get(12 + 187));
        reader.close();

        int port;
        // Binds an ephemeral port to learn a free number, then closes it so the reader can bind
        // that same port.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        NetworkDatagramReader udp = new NetworkDatagramReader(DownloaderFactory.buildUdpUri("127.0.0.1", port));
        udp.open();
        try (DatagramSocket sender = new DatagramSocket()) {
            byte[] bytes = datagram(188, (byte) 4);
            sender.send(new DatagramPacket(bytes, bytes.length, new InetSocketAddress("127.0.0.1", port)));
            small = ByteBuffer.allocate(1000);
            // A 1000-byte buffer is also too small, so every read returns 0 whether or not the
            // datagram has arrived yet.
            for (int i = 0; i < 100; i++) {
                assertEquals(0, udp.read(small));
            }
            assertEquals(0, small.position());
            next = ByteBuffer.allocate(1328);
            // Retries because UDP delivery is asynchronous; the datagram held back earlier lands
            // in the first buffer that has a free slot.
            for (int i = 0; i < 100 && next.position() == 0; i++) {
                udp.read(next);
            }
            assertEquals(1328, next.position());
            assertEquals(4, next.get(12 + 187));
        } finally {
            udp.close();
        }
    }

    @Test
    public void aDownloaderWhosePortIsTakenFailsToStart() throws Exception {
        // The open socket keeps the port busy for the downloader's whole life, so start must throw
        // IllegalStateException.
        try (DatagramSocket taken = new DatagramSocket(0)) {
            UdpDownloader downloader = new UdpDownloader(new NetworkDatagramReader(
                    DownloaderFactory.buildUdpUri("127.0.0.1", taken.getLocalPort())), null, null);
            assertThrows(IllegalStateException.class, downloader::start);
            downloader.stop();
        }
    }

    @Test
    public void anHlsSegmentLargerThanTheBufferLeavesTheNextFetchesGoing() throws Exception {
        final AtomicInteger fetched = new AtomicInteger();
        // The HLS downloader is given only a host, so the server listens on the loopback address
        // at the fixed port 8080.
        HttpServer http8080 = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        http8080.createContext("/live/", exchange -> {
            // Playlist and segment requests share the /live/ context; only segment requests are
            // counted.
            boolean playlist = exchange.getRequestURI().getPath().endsWith(".m3u8");
            byte[] body = playlist
                    ? ("#EXTM3U\namba_hls-" + (fetched.get() + 1) + ".ts\n").getBytes(StandardCharsets.US_ASCII)
                    : new byte[3 * 8 * 1328];
            if (!playlist) {
                fetched.incrementAndGet();
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (java.io.IOException ignored) {
                // the downloader stopped reading
            }
        });
        http8080.start();
        try {
            HlsDownloader downloader = new HlsDownloader("127.0.0.1", null);
            downloader.start();
            // Six buffer-sized downloads must end with exactly three segment fetches once the
            // downloader is stopped.
            for (int i = 0; i < 6; i++) {
                downloader.downloadSegment(new Segment(0, ByteBuffer.allocate(8 * 1328)));
            }
            downloader.stop();
            assertEquals(3, fetched.get());
        } finally {
            http8080.stop(0);
        }
    }
}

package com.torterex.wsdk.domain.streaming.downloader;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A capture of LTP datagrams replays one datagram per packet slot, each as long as its header's
 * payload length (bytes 10-11) says.
 */
@RunWith(RobolectricTestRunner.class)
public class UriDatagramReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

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
        ByteBuffer file = ByteBuffer.allocate(12 + 188 + 12 + 376);
        file.put(datagram(188, (byte) 1)).put(datagram(376, (byte) 2));
        Files.write(capture.toPath(), file.array());

        UriDatagramReader reader = new UriDatagramReader(Uri.fromFile(capture));
        reader.open();
        ByteBuffer segment = ByteBuffer.allocate(8 * 1328);
        assertEquals(1328, reader.read(segment));
        assertEquals(1328, reader.read(segment));
        reader.close();

        assertEquals(2 * 1328, segment.position());
        assertEquals(1, segment.get(12 + 187));
        assertEquals(0, segment.get(12 + 188));
        assertEquals(2, segment.get(1328 + 12 + 375));
        assertEquals(0, segment.get(1328 + 12 + 376));
    }
}

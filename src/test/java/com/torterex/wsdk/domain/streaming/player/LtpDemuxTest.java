/*
 * Builds LTP and plain MPEG transport stream input by hand and checks what the demuxers pass to a
 * PID filter's H.264 parser. Each test fills a Segment buffer, runs one demux call and drains the
 * shared queue into strings. Each string gives a frame index, start or continuation, a timestamp
 * in ms and a size, and the list ends with an end marker. The LTP test traces sync search, loss on
 * a keep-alive and resync on source id 0. The segment test traces PID filtering and the dropping
 * of data before the first unit start.
 */
package com.torterex.wsdk.domain.streaming.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torterex.wsdk.domain.streaming.downloader.Segment;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The demuxers' rules: LTP sync search and resync on source id 0, and the PID filter.
 */
@RunWith(RobolectricTestRunner.class)
public class LtpDemuxTest {
    private static final int SLOT = 1328;
    private static final int VIDEO = 0x1011;
    /**
     * A keep-alive text line; raw() places it at a slot start without an LTP header.
     */
    private static final byte[] KEEP_ALIVE = "_GPHD_:0:0:2:0.000000\n".getBytes(StandardCharsets.US_ASCII);

    private final LinkedBlockingQueue<CopyDataInfo> queue = new LinkedBlockingQueue<>();
    /**
     * One filter for the video PID feeds the H.264 parser, which puts its output on queue.
     */
    private final StreamFilter[] filters = {new StreamFilter(VIDEO, new H264EsParser(), queue)};

    /**
     * Builds a 188-byte TS packet: 0x47 sync, the unit-start flag 0x40 and the 13-bit PID across
     * bytes 1 and 2, then 0x10 for payload only with continuity counter 0. The payload follows,
     * padded with 0xFF.
     */
    private static byte[] ts(int pid, boolean unitStart, byte[] payload) {
        byte[] packet = new byte[188];
        java.util.Arrays.fill(packet, (byte) 0xFF);
        packet[0] = 0x47;
        packet[1] = (byte) ((unitStart ? 0x40 : 0) | (pid >> 8));
        packet[2] = (byte) pid;
        packet[3] = 0x10;
        System.arraycopy(payload, 0, packet, 4, payload.length);
        return packet;
    }

    /** A PES header with a PTS, then the start of an access unit. */
    private static byte[] pes(long pts) {
        // The header is 14 bytes: 9 fixed plus a 5-byte PTS with marker bits. A 4-byte start code
        // and an IDR NAL header byte follow it. Inside a 184-byte TS payload this leaves 184 - 14
        // = 170 bytes for the parser, which is the size every start line shows; the PTS is in 90
        // kHz ticks, so 90000 is 1000 ms.
        return new byte[]{0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, (byte) 0x80, 5,
                (byte) (0x21 | ((pts >> 29) & 0x0E)), (byte) (pts >> 22), (byte) (((pts >> 14) & 0xFE) | 1),
                (byte) (pts >> 7), (byte) (((pts << 1) & 0xFE) | 1), 0, 0, 0, 1, 0x65};
    }

    private static void ltp(ByteBuffer segment, int slot, int sourceId, byte[]... packets) {
        segment.position(slot * SLOT);
        // Header byte 9 holds the source id and bytes 10-11 the big-endian payload length, 188 per
        // packet; three packets give 564, written as 2 and 52.
        segment.put(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) sourceId, (byte) (packets.length * 188 >> 8),
                (byte) (packets.length * 188)});
        for (byte[] packet : packets) {
            segment.put(packet);
        }
    }

    private static void raw(ByteBuffer segment, int slot, byte[] bytes) {
        segment.position(slot * SLOT);
        segment.put(bytes);
    }

    private List<String> demux(BaseDemux demux, ByteBuffer buffer) {
        // clear resets position to 0 and limit to capacity, so the demuxer sees every slot however
        // the buffer was filled.
        buffer.clear();
        demux.demux(new Segment(0, buffer));
        List<String> out = new ArrayList<>();
        for (CopyDataInfo info; (info = queue.poll()) != null; ) {
            out.add(info.isEndMarker() ? "end" : info.getFrameIndex() + (info.isStartOfFrame()
                    ? " start " + info.getTimestampUs() / 1000 + " ms, " : " cont, ") + info.getSize());
        }
        return out;
    }

    @Test
    public void ltpSearchesSyncAndResyncsAtTheNextSourceStart() {
        LtpDemux demux = new LtpDemux(filters, null);
        ByteBuffer segment = ByteBuffer.allocate(8 * SLOT);
        raw(segment, 0, KEEP_ALIVE);
        ltp(segment, 1, 1, ts(VIDEO, true, pes(90000)));
        ltp(segment, 2, 0, ts(0, true, new byte[]{0}), ts(VIDEO, true, pes(180000)), ts(VIDEO, false, new byte[1]));
        ltp(segment, 3, 1, ts(VIDEO, true, pes(183600)));
        // a keep-alive among the stream loses the rest of the segment
        raw(segment, 4, KEEP_ALIVE);
        ltp(segment, 5, 1, ts(VIDEO, true, pes(187200)));
        // Trace: slot 0's keep-alive and slot 1's source-1 datagram come before sync and are
        // dropped. Slot 2, with source id 0, brings sync; its PID-0 packet is filtered out, and
        // its video gives a 2000 ms start of 170 bytes plus a 184-byte continuation. Slot 3 gives
        // frame 1 at 183600 / 90 = 2040 ms. The keep-alive in slot 4 loses slot 5.
        assertEquals(List.of("0 start 2000 ms, 170", "0 cont, 184", "1 start 2040 ms, 170", "end"),
                demux(demux, segment));

        segment = ByteBuffer.allocate(8 * SLOT);
        ltp(segment, 0, 1, ts(VIDEO, true, pes(190800)));
        ltp(segment, 1, 0, ts(VIDEO, true, pes(194400)));
        ltp(segment, 2, 1, ts(VIDEO, true, pes(198000)));
        // After that loss, the next segment drops slot 0 and resyncs at slot 1's source id 0:
        // 194400 / 90 = 2160 ms and 198000 / 90 = 2200 ms. Frame indices count from 0 again.
        assertEquals(List.of("0 start 2160 ms, 170", "1 start 2200 ms, 170", "end"), demux(demux, segment));
    }

    /**
     * Traced: the first video packet has no unit start and is dropped, and PIDs 0, 0x1100 and
     * 0x200 are filtered out. Only the unit start at 90000 / 90 = 1000 ms and the last packet's
     * 184-byte continuation reach the parser.
     */
    @Test
    public void onlyTheVideoPidIsPassedOnAndNothingBeforeTheFirstUnitStart() {
        SegmentDemux demux = new SegmentDemux(filters);
        ByteBuffer segment = ByteBuffer.allocate(6 * 188);
        segment.put(ts(VIDEO, false, new byte[1]));
        segment.put(ts(0, true, new byte[]{0}));
        segment.put(ts(VIDEO, true, pes(90000)));
        segment.put(ts(0x1100, true, pes(90000)));
        segment.put(ts(0x200, true, new byte[1]));
        segment.put(ts(VIDEO, false, new byte[1]));
        List<String> out = demux(demux, segment);
        assertEquals(List.of("0 start 1000 ms, 170", "0 cont, 184", "end"), out);
        assertTrue(queue.isEmpty());
    }
}

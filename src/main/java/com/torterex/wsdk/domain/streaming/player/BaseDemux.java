/*
 * Splits MPEG-2 transport stream packets out of a downloaded segment's buffer and queues, for each
 * wanted stream, the position and length of its elementary-stream bytes rather than copies of
 * them. demux drives the loop: it calls the subclass's parseSegment until the buffer is drained,
 * and the subclass hands runs of packet bytes to parseTsPackets. parseTsPackets checks each
 * 188-byte packet, routes it by PID to a StreamFilter and passes its payload to emitPayload.
 * pesCount is state kept across segments: it numbers payload unit starts since the last
 * resetCounter and becomes the frame index of every queued entry.
 */
package com.torterex.wsdk.domain.streaming.player;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.streaming.contract.IDemux;
import com.torterex.wsdk.domain.streaming.downloader.Segment;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

abstract class BaseDemux implements IDemux {

    public static final String TAG = BaseDemux.class.getSimpleName();
    private static final int BITMASK_BYTE = 0xFF;
    private static final int MPEG2_TS_PACKET_LEN = 188;
    private static final int MPEG2_TS_SYNC_BYTE = 0x47;
    private final StreamFilter[] filters;
    /**
     * Starts at -1 through resetCounter, and no payload is emitted while it stays -1, so packets
     * before the first payload unit start after a reset are dropped rather than given a frame
     * index.
     */
    private int pesCount;

    public BaseDemux(StreamFilter[] filters) {
        this.filters = filters;
        resetCounter();
    }

    @Override
    public void demux(Segment currSegment) {
        //assume video is always pid index zero
        final BlockingQueue<CopyDataInfo> queue = filters[0].getQueue();
        try {
            // parseSegment must move the buffer position forward on every call, or this loop never
            // ends.
            while (currSegment.getBuffer().remaining() > 0) {
                parseSegment(currSegment);
            }
        } catch (Exception ex) {
            Log.warn(TAG, "process: segment id, " + currSegment.getSegmentId(), ex);
        } finally {
            // Queued in finally so the consumer gets exactly one end marker per demux call, even
            // when parsing threw.
            queue.offer(CopyDataInfo.endMarker(currSegment));
        }
    }

    protected int readUnsignedByte(ByteBuffer byteBuffer) {
        return byteBuffer.get() & BITMASK_BYTE;
    }

    protected int readUnsignedShort(ByteBuffer byteBuffer) {
        return (readUnsignedByte(byteBuffer) << 8) | readUnsignedByte(byteBuffer);
    }

    /**
     * The bytes are joined in an int, which goes negative when the top bit is set, so the mask
     * widens it to an unsigned long: bytes FF 00 00 01 give the int -16777215 and return
     * 4278190081.
     */
    protected long readUnsignedInt(ByteBuffer byteBuffer) {
        final int b1 = (readUnsignedByte(byteBuffer)) << 24;
        final int b2 = (readUnsignedByte(byteBuffer)) << 16;
        final int b3 = (readUnsignedByte(byteBuffer)) << 8;
        final int b4 = readUnsignedByte(byteBuffer);
        final int shifted = b1 | b2 | b3 | b4;
        return shifted & 0xFFFFFFFFL;
    }

    protected void resetCounter() {
        pesCount = -1;
    }

    /**
     * Linear scan that returns the first filter with a matching PID, or null when the packet's PID
     * is not wanted.
     */
    private StreamFilter findFilter(int pid) {
        StreamFilter foundFilter = null;
        for (StreamFilter filter : filters) {
            if (filter.getPid() == pid) {
                foundFilter = filter;
                break;
            }
        }
        return foundFilter;
    }

    /**
     * datagramSize is the number of transport stream bytes available from the current position;
     * each pass consumes exactly 188 of them.
     */
    protected void parseTsPackets(Segment currSegment, int datagramSize) throws BufferUnderflowException, IllegalArgumentException, IOException {
        final ByteBuffer byteBuffer = currSegment.getBuffer();
        while (datagramSize >= MPEG2_TS_PACKET_LEN) {
            final int pos = byteBuffer.position();
            final int synByte = readUnsignedByte(byteBuffer);
            // A packet that does not start with the sync byte means the data is out of step, so
            // the rest of the segment is abandoned through the exception.
            if (synByte != MPEG2_TS_SYNC_BYTE) {
                throw new IllegalArgumentException("invalid MPEG2_TS_SYNC_BYTE, id, " + currSegment.getSegmentId());
            }

            final int byte2, byte3, byte4;
            byte2 = readUnsignedByte(byteBuffer);
            byte3 = readUnsignedByte(byteBuffer);
            byte4 = readUnsignedByte(byteBuffer);

            // Header bits in order: transport error indicator, payload unit start, 13-bit PID,
            // adaptation field and payload flags, and the 4-bit continuity counter.
            final boolean transportError = (byte2 & 0x80) != 0;
            final boolean payloadUnitStartIndicator = (byte2 & 0x40) != 0;
            final int pid = ((byte2 & 0x1F) << 8) | byte3;
            final boolean adaptionFieldExists = (byte4 & 0x20) != 0;
            final boolean payLoadExists = (byte4 & 0x10) != 0;
            final int continuityCounter = (byte4 & 0xF);

            if (transportError) {
                throw new IllegalArgumentException("transport error");
            }

            final StreamFilter filter = findFilter(pid);
            if (filter != null) {
                // The result does not change how the packet is handled; the filter only keeps its
                // counter in step.
                filter.checkContinuity(continuityCounter);
                if (adaptionFieldExists) {
                    // the length byte is read first, then skipped over from the position after it
                    byteBuffer.position(readUnsignedByte(byteBuffer) + byteBuffer.position());
                }

                if (payLoadExists) {
                    if (payloadUnitStartIndicator) {
                        pesCount++;
                    }
                    if (pesCount >= 0) {
                        // The payload runs from the current position to the packet's end: with no
                        // adaptation field the position is pos + 4, giving 184 bytes, and an
                        // adaptation field of length 7 moves it to pos + 12, giving 176.
                        emitPayload(currSegment, pos + MPEG2_TS_PACKET_LEN - byteBuffer.position(), pesCount, payloadUnitStartIndicator, filter);
                    }
                }
            }

            // Set from pos, whatever emitPayload read, so its header reads never shift the start
            // of the next packet.
            byteBuffer.position(pos + MPEG2_TS_PACKET_LEN);
            datagramSize -= MPEG2_TS_PACKET_LEN;
        }

        // Fewer than 188 leftover bytes cannot form a packet; the buffer jumps to its limit, which
        // also ends demux's loop for this segment.
        if (datagramSize > 0 && datagramSize < MPEG2_TS_PACKET_LEN) {
            Log.debug(TAG, "malformed last packet segid/pos/rem, " + currSegment.getSegmentId() + "," + byteBuffer.position() + "," + byteBuffer.remaining());
            byteBuffer.position(byteBuffer.limit());
        }
    }

    /**
     * At a payload unit start, skips the PES header to find where the elementary stream data
     * begins and decodes the PTS if one is flagged; on other packets the whole payload is stream
     * data. Only offsets are queued, so the segment's buffer must stay intact until the consumer
     * has used them.
     */
    private void emitPayload(Segment currSegment, int esSize, int pesCount, boolean isFrameStart, StreamFilter filter) throws IllegalArgumentException, IOException {
        final ByteBuffer byteBuffer = currSegment.getBuffer();
        final int pos = byteBuffer.position();
        final int esStart;
        long pts = -1;
        int pesPktLen;
        if (isFrameStart) {
            // Skips the first seven PES header bytes; byte8 holds the PTS flag and byte9 the
            // length of the optional header fields that follow it.
            byteBuffer.position(pos + 7);
            final int byte8 = readUnsignedByte(byteBuffer);
            final boolean ptsExists = (byte8 & 0x80) != 0;
            final int byte9 = readUnsignedByte(byteBuffer);
            final int pesHdrStart = byteBuffer.position();
            if (ptsExists) {
                final int byte10 = readUnsignedByte(byteBuffer);
                final int byte11 = readUnsignedByte(byteBuffer);
                final int byte12 = readUnsignedByte(byteBuffer);
                final int byte13 = readUnsignedByte(byteBuffer);
                final int byte14 = readUnsignedByte(byteBuffer);
                // Each of the three PTS parts ends in a marker bit that must be 1. The 33-bit
                // value is rebuilt from three bits of byte10 and the upper 15 bits of each 16-bit
                // pair: bytes 21 00 05 BF 21 give (2 << 15) + 0x5F90, which is 90000.
                if ((byte10 & 0x01) != 0 && (byte12 & 0x01) != 0 && (byte14 & 0x01) != 0) {
                    pts = ((long) ((byte10 >> 1) & 0x07) << 30) |
                            ((long) (((byte11 << 8) | byte12) >> 1) << 15) |
                            ((long) (((byte13 << 8) | byte14) >> 1));
                } else {
                    throw new IllegalArgumentException("pts boundary bits, id/frm/esStart/esSize, " + currSegment.getSegmentId() + "," + pesCount + "," + pos + ",0");
                }
            }
            // Skipping the full header data length also passes any DTS or other optional fields
            // after the PTS. Example: esSize 184 and byte9 of 5 put esStart at pos + 14 and leave
            // 170 bytes.
            esStart = pesHdrStart + byte9;
            pesPktLen = esSize - (esStart - pos);
        } else {
            esStart = pos;
            pesPktLen = esSize;
        }

        // A header data length longer than the payload makes pesPktLen negative and is rejected,
        // so no entry with a negative size is queued and real entries never look like the end
        // marker's -2.
        if (esStart >= 0 && pesPktLen >= 0) {
            filter.getQueue().offer(new CopyDataInfo(currSegment, esStart, pesPktLen, pesCount, isFrameStart, pts));
        } else {
            throw new IllegalArgumentException("dropping segment, id/frm/esStart/esSize, " + currSegment.getSegmentId() + "," + pesCount + "," + esStart + "," + pesPktLen);
        }
    }

    /**
     * Implemented per container format: a subclass reads its own framing and hands the transport
     * stream bytes inside it to parseTsPackets.
     */
    protected abstract void parseSegment(Segment currSegment) throws IllegalArgumentException, IOException;
    
    /**
     * Lets a subclass switch parsing strategies at run time, as LtpDemux does between searching
     * for sync and reading packets.
     */
    protected interface IParser {
        void parse(Segment currSegment) throws IllegalArgumentException, IOException;
    }

}

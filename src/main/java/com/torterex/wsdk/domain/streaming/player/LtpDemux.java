/*
 * Demultiplexes a stream carried in fixed-size packets, each starting with a 12-byte header, by
 * switching between two parsers held in the parser field. SyncSearcher steps through the buffer
 * one configured packet size at a time until a header with source id 0 marks a new stream, then
 * rewinds to it and switches to PacketParser. PacketParser reads one packet per call, sends
 * metadata payloads to the optional metadata queue and transport stream payloads to
 * parseTsPackets, and falls back to SyncSearcher on an empty or malformed packet. The chosen
 * parser persists between segments, so a new segment is read in whichever state the last one left.
 */
package com.torterex.wsdk.domain.streaming.player;

import android.support.annotation.Nullable;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.streaming.downloader.Segment;
import com.torterex.wsdk.internal.GpConfiguration;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

class LtpDemux extends BaseDemux {

    private final IParser syncParser;
    public static final String TAG = LtpDemux.class.getSimpleName();
    private final BlockingQueue<byte[]> metadataQueue;
    private final IParser packetParser;
    private IParser parser;

    /**
     * metadataQueue may be null; metadata payloads are then skipped along with the rest of their
     * packet.
     */
    public LtpDemux(StreamFilter[] filters, @Nullable BlockingQueue<byte[]> metadataQueue) {
        super(filters);
        packetParser = new PacketParser();
        syncParser = new SyncSearcher();
        parser = syncParser;
        this.metadataQueue = metadataQueue;
    }

    @Override
    protected void parseSegment(Segment currSegment) throws IllegalArgumentException, IOException {
        parser.parse(currSegment);
    }

    private class PacketParser implements IParser {

        @Override
        public void parse(Segment currSegment) throws IllegalArgumentException, IOException {
            final ByteBuffer ltpBuffer = currSegment.getBuffer();
            final int originalPos = ltpBuffer.position();
            try {
                //parse header
                int firstByte = readUnsignedByte(ltpBuffer);
                // Type is the top two bits; the four-bit counter below them is read only when type
                // is non-zero and stays -1 otherwise, so it can equal 4 only then.
                int type = (firstByte >> 6) & 0x03;
                int counter = -1;
                if (type > 0) {
                    counter = (firstByte >> 2 & 0x0F);
                }
                ltpBuffer.get();
                ltpBuffer.get();
                final int protocolVersion = readUnsignedByte(ltpBuffer);
                final long timestamp = readUnsignedInt(ltpBuffer);
                final int sourceId = readUnsignedShort(ltpBuffer);
                final int payloadSize = readUnsignedShort(ltpBuffer);

                //use this to detect when the source starts a new stream.
                if (sourceId == 0) {
                    // With pesCount back at -1, the new stream's first payload unit start becomes
                    // frame 0.
                    resetCounter();
                }

                if (payloadSize == 0) {
                    Log.debug(TAG, "datagramPayloadSize == 0");
                    parser = syncParser;
                    return;
                }

                // Counter 4 marks a metadata payload; offer drops it when the bounded queue is
                // full rather than blocking the demux thread.
                if (counter == 4) {
                    if (metadataQueue != null) {
                        final byte[] metadata = new byte[payloadSize];
                        ltpBuffer.get(metadata, 0, payloadSize);
                        metadataQueue.offer(metadata);
                    }
                } else {
                    parseTsPackets(currSegment, payloadSize);
                }

            } catch (BufferUnderflowException ex) {
                // An underflow means the header or payload ran past the buffer; it is rethrown as
                // IllegalArgumentException so demux logs it and stops this segment, and the next
                // segment starts in sync search.
                Log.debug(TAG, "BufferUnderflowException segment id, " + currSegment.getSegmentId());
                parser = syncParser;
                throw new IllegalArgumentException(ex.getMessage());
            } catch (IllegalArgumentException ex) {
                Log.debug(TAG, "IllegalArgumentException segment id, " + currSegment.getSegmentId());
                parser = syncParser;
                throw ex;
            } finally {
                // Always lands on the next packet boundary, whatever the payload took, so each
                // call consumes exactly one configured packet size.
                int maxPos = originalPos + GpConfiguration.getInstance().getPacketSize();
                ltpBuffer.position(maxPos);
            }
        }
    }

    private class SyncSearcher implements IParser {
        @Override
        public void parse(Segment currSegment) throws IllegalArgumentException, IOException {
            final ByteBuffer byteBuffer = currSegment.getBuffer();
            // Steps by the configured packet size from the current position, so packets must begin
            // at that position for a header to be found.
            while (byteBuffer.remaining() > 0) {
                final int currPos = byteBuffer.position();
                if (isStreamStart(byteBuffer)) {
                    byteBuffer.position(currPos);
                    parser = packetParser;
                    break;
                }
                //skip the whole packet
                int newPos = currPos + GpConfiguration.getInstance().getPacketSize();
                byteBuffer.position(newPos);
            }
        }

        /**
         * Reads and discards one whole 12-byte header and returns true only for source id 0; the
         * caller restores the position.
         */
        private boolean isStreamStart(ByteBuffer byteBuffer) {
            byteBuffer.get();
            byteBuffer.get();
            byteBuffer.get();
            readUnsignedByte(byteBuffer);
            readUnsignedInt(byteBuffer);
            int sourceId = readUnsignedShort(byteBuffer); //0 means a new stream
            readUnsignedShort(byteBuffer);
            return sourceId == 0;
        }
    }
}

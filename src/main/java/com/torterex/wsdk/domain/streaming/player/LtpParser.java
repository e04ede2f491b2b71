/*
 * Decodes the same 12-byte packet header that LtpDemux reads into a caller-supplied Header, using
 * its own static big-endian readers. parseHeader clears the Header first, so fields not set by
 * this call never keep values from an earlier packet.
 */
package com.torterex.wsdk.domain.streaming.player;

import java.nio.ByteBuffer;

public class LtpParser {
    private final static String TAG = LtpParser.class.getSimpleName();
    private static final int BITMASK_BYTE = 0xFF;

    private static int typeMask = 0x03;
    private static int counterMask = 0x0F;

    public static void parseHeader(ByteBuffer ltpHeader, Header header) {
        resetHeader(header);

        final int header1 = readUnsignedByte(ltpHeader);
        // Type is the top two bits and the counter the next four; unlike LtpDemux, the counter is
        // kept for every type. Example: first byte 0x93 gives type 2, counter 4, keyFlag true and
        // lastFlag true.
        header.type = (header1 >> 6) & typeMask;
        header.counter = (header1 >> 2) & counterMask;
        // The key and last flags in the low two bits count only when type is non-zero; for type 0
        // they stay false from the reset.
        if (header.type > 0) {
            header.keyFlag = (header1 >> 1 & 0x01) > 0;
            header.lastFlag = (header1 & 0x01) > 0;
        }

        // Two header bytes are skipped unread.
        ltpHeader.get();
        ltpHeader.get();
        header.protocolVersion = readUnsignedByte(ltpHeader);
        header.timestamp = readUnsignedInt(ltpHeader);
        header.sourceId = readUnsignedShort(ltpHeader);
        header.payloadSize = readUnsignedShort(ltpHeader);
    }

    private static void resetHeader(Header header) {
        header.type = 0;
        header.counter = 0;
        header.keyFlag = false;
        header.lastFlag = false;
        header.protocolVersion = 0;
        header.timestamp = 0;
        header.sourceId = 0;
        header.payloadSize = 0;
    }

    static int readUnsignedByte(ByteBuffer byteBuffer) {
        return byteBuffer.get() & BITMASK_BYTE;
    }

    static int readUnsignedShort(ByteBuffer byteBuffer) {
        return (readUnsignedByte(byteBuffer) << 8) | readUnsignedByte(byteBuffer);
    }

    /**
     * Same unsigned widening as BaseDemux: the int is masked so a set top bit does not make the
     * result negative.
     */
    static long readUnsignedInt(ByteBuffer byteBuffer) {
        final int b1 = (readUnsignedByte(byteBuffer)) << 24;
        final int b2 = (readUnsignedByte(byteBuffer)) << 16;
        final int b3 = (readUnsignedByte(byteBuffer)) << 8;
        final int b4 = readUnsignedByte(byteBuffer);
        final int shifted = b1 | b2 | b3 | b4;
        return shifted & 0xFFFFFFFFL;
    }

    public static class Header {
        public int type;
        public int counter;
        public boolean keyFlag;
        public boolean lastFlag;
        public int protocolVersion;
        public long timestamp;
        public int sourceId;
        public int payloadSize;
    }
}

package com.torterex.wsdk.domain.streaming.player.h264.read;

import java.io.IOException;
import java.io.InputStream;

/**
 * H.264 bit-stream will be read by using of this reader.
 */
public class CAVLCReader extends BitstreamReader {

    /**
     * Constructor, just invoke parent.
     *
     * @param input input stream with H.264 read support.
     */
    public CAVLCReader(InputStream input) throws IOException {
        super(input);
    }

    /**
     * Read a sequence of raw bits.
     *
     * @param length number of bits to read.
     * @param tag    tag of the data
     * @return the bits read
     */
    public long readBitsLogged(final int length, final String tag) throws IOException {
        long value = readBits(length);
        logValue(tag, String.valueOf(value));
        return value;
    }

    /**
     * Exp-Golomb code: count the leading zeros n, consume the terminating 1, then read n more
     * bits. The code is 2^n - 1 + those bits. For bits 0 0 1 1 0: n=2, the info bits 10 give 2, so
     * the code is 3 + 2 = 5.
     */
    private int readExpGolombCode() throws IOException {
        int leadingZeroBits = 0;
        int code = 0;

        while (this.readBit() == 0) {
            leadingZeroBits++;
        }

        // With no leading zeros, a lone 1 bit encodes 0.
        if (leadingZeroBits > 0) {
            // Build the code which is read out requiring leadingZeroBits in the bit-stream.
            code = (int) ((1 << leadingZeroBits) - 1 + readBits(leadingZeroBits));
        }

        return code;
    }

    /**
     * Unsigned Exp-Golomb value, returned as read with no range check.
     */
    public int readUnsignedExpGolomb(final String tag) throws IOException {
        int value = readExpGolombCode();
        logValue(tag, String.valueOf(value));
        return value;
    }

    /**
     * Decoding expGolomb coded signed integer.
     *
     * @param tag label to show at output logging of this operation;
     * @return the decoded signed value.
     */
    public int readSignedExpGolomb(final String tag) throws IOException {
        int code = readExpGolombCode();
        // Mapping back to a singed integer.
        int value = ((code & 0x1) + (code >> 1)) * (((code & 0x1) << 1) - 1);
        logValue(tag, String.valueOf(value));
        return value;
    }


    /**
     * Decoding flag operator DEC(1).
     *
     * @param tag label to show at output logging of this operation;
     * @return flag set or cleared by having one bit.
     */
    public boolean readFlag(final String tag) throws IOException {
        boolean result = readBit() != 0;
        logValue(tag, result ? "1" : "0");
        return result;
    }

    /**
     * Reads one bit and then the remaining bits up to the next byte boundary.
     */
    public void readTrailingBits() throws IOException {
        // The first bit is the stop bit. The rest of that byte is then consumed so the next read
        // starts on a byte boundary. If the stop bit was the last bit of a byte, nothing more is
        // read.
        readBit();
        readRemainingBits();
    }

    /**
     * Hook for logging a decoded value; does nothing.
     *
     * @param tag   The tag for the value being logged.
     * @param value The value being logged.
     */
    private void logValue(final String tag, final String value) {
    }
}

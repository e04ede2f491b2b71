package com.torterex.wsdk.domain.streaming.player.h264.read;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class is used to read single bits as well as more complex structures from H264 bitstream\slice data.
 * To read H264.SPS serialized stream - is done by your own state machine calling different reading methods in proper sequence.
 */
public class BitstreamReader {

    /**
     * Static, so the count is shared by every reader and keeps growing across instances; nothing
     * here resets it.
     */
    protected static int totalBitsRead = 0;
    /**
     * Stream the bits are read from.
     */
    private InputStream input;


    /**
     * bit count in this byte that was already read.
     */
    int bitOffset;
    /**
     * current byte which is mostly processed.
     */
    private int currentByte;
    /** next byte to process if current one gets processed. */
    private int nextByte;

    /**
     * CTOR.
     * @param is InStream to read from.
     */
    public BitstreamReader(final InputStream is) throws IOException {
        // Two bytes are read up front so a lookahead byte is always ready. Either is -1 if the
        // stream is that short. bitOffset starts at 0, so the first readBit returns the top bit of
        // the first byte.
        input = is;
        currentByte = is.read();
        nextByte = is.read();
    }

    /**
     * Reads next bit = next flag from stream, increasing bit offset of the byte currently has been read.
     * @return next 1 bit from input stream, or -1 once the stream is exhausted.
     * @throws IOException in case reading from undelying stream won't be success.
     */
    public int readBit() throws IOException {
        int result = -1;
        // An offset of 8 means every bit of currentByte has been consumed, so the lookahead byte
        // is moved in before reading.
        if (bitOffset == 8) {
            loadNextByte();
            if (currentByte == -1) {
                return result;
            }
        }
        // Bits come out MSB first. For currentByte 0xA0 (1010 0000), offset 0 gives 1 and offset 1
        // gives 0.
        result = (currentByte >> (7 - bitOffset)) & 1;
        bitOffset++;
        totalBitsRead++;
        return result;
    }

    /**
     * Read bit sequence in the decoding structure specified with bitCount, MSB first.
     * @param bitCount exact bis count to read from following bit sequence.
     * @return the bits read.
     * @throws IOException when reading from stream is fails.
     */
    public long readBits(final int bitCount) throws IOException {
        // A bitCount of 0 or less skips the loop and returns 0.
        long result = 0;
        if (bitCount > 64) {
            throw new IllegalArgumentException("Can not readByte more then 64 bit");
        }
        for (long i = 0; i < bitCount; i++) {
            // The shift comes before the OR so the first bit read ends up most significant. Bits
            // 1,0,1 give 5.
            result = result << 1;
            result |= this.readBit();
        }
        return result;
    }

    /**
     * currentByte becomes -1 only once the lookahead byte already held end of stream.
     */
    private void loadNextByte() throws IOException {
        currentByte = nextByte;
        nextByte = input.read();
        /**
         * bit count in this byte that was already read.
         */
        bitOffset = 0;
    }

    /**
     * read remaining non-red bits from current byte, so it will definitely go to next byte when invoked.
     * @return bits read from stream.
     * @throws IOException throws IOException when reading is noT possible anymore.
     */
    public long readRemainingBits() throws IOException {
        // At offset 3 this reads the last 5 bits. At offset 0 it reads a whole byte, and at offset
        // 8 it reads nothing and returns 0.
        return readBits(8 - this.bitOffset);
    }
}

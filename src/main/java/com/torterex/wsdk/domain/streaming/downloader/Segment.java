/*
 * Wraps a ByteBuffer with an id. The buffer's position counts the bytes written, isFull means no
 * room is left, and reset clears the buffer for reuse.
 */
package com.torterex.wsdk.domain.streaming.downloader;

import java.nio.ByteBuffer;

public class Segment {

    /**
     * Held as passed in, so the caller and the downloader share it.
     */
    private final ByteBuffer buffer;
    private final int segmentId;

    public Segment(int segmentId, ByteBuffer buffer) {
        this.segmentId = segmentId;
        this.buffer = buffer;
    }

    public int getSegmentId() {
        return segmentId;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public int getBytesWritten() {
        return buffer.position();
    }

    public void reset() {
        buffer.clear();
    }

    public boolean isFull() {
        return buffer.remaining() == 0;
    }
}

/*
 * Stand-in for ExoPlayer r1's sample holder (ExoPlayer r1 is not served by any registry): one
 * sample's data, size, flags and time, as a sample source fills it for a renderer.
 */
package com.google.android.exoplayer;

import java.nio.ByteBuffer;

public final class SampleHolder {

    /** data is set by the renderer (a codec input buffer) and is never replaced. */
    public static final int BUFFER_REPLACEMENT_MODE_DISABLED = 0;

    public ByteBuffer data;
    public int size;
    public int flags;
    public long timeUs;

    private final int bufferReplacementMode;

    public SampleHolder(int bufferReplacementMode) {
        this.bufferReplacementMode = bufferReplacementMode;
    }

    /**
     * Makes sure data can take length more bytes; with replacement disabled a buffer that is too
     * small is an error.
     */
    public void ensureSpaceForWrite(int length) {
        if (data == null || data.remaining() < length) {
            if (bufferReplacementMode == BUFFER_REPLACEMENT_MODE_DISABLED) {
                throw new IllegalStateException("Buffer too small (" + (data == null ? 0 : data.remaining())
                        + " < " + length + ")");
            }
            // Unlike ExoPlayer r1, the bytes already written are not copied into the new buffer.
            data = ByteBuffer.allocate((data == null ? 0 : data.position()) + length);
        }
    }

    public boolean isSyncFrame() {
        return (flags & C.SAMPLE_FLAG_SYNC) != 0;
    }
}

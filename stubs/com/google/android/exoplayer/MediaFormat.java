/*
 * Stand-in for ExoPlayer r1's media format (ExoPlayer r1 is not served by any registry): the video
 * format a sample source reports, and its android.media.MediaFormat for MediaCodec.
 */
package com.google.android.exoplayer;

import java.util.Collections;
import java.util.List;

public final class MediaFormat {

    public static final int NO_VALUE = -1;

    public final int trackId;
    public final String mimeType;
    public final int bitrate;
    public final int maxInputSize;
    public final long durationUs;
    public final int width;
    public final int height;
    public final List<byte[]> initializationData;

    private MediaFormat(int trackId, String mimeType, int bitrate, int maxInputSize, long durationUs,
                        int width, int height, List<byte[]> initializationData) {
        this.trackId = trackId;
        this.mimeType = mimeType;
        this.bitrate = bitrate;
        this.maxInputSize = maxInputSize;
        this.durationUs = durationUs;
        this.width = width;
        this.height = height;
        this.initializationData = initializationData == null
                ? Collections.<byte[]>emptyList() : initializationData;
    }

    public static MediaFormat createVideoFormat(int trackId, String mimeType, int bitrate, int maxInputSize,
                                                long durationUs, int width, int height,
                                                List<byte[]> initializationData) {
        return new MediaFormat(trackId, mimeType, bitrate, maxInputSize, durationUs, width, height,
                initializationData);
    }

    public android.media.MediaFormat getFrameworkMediaFormatV16() {
        // This stub always builds a video format and never sets KEY_DURATION, so durationUs does
        // not reach the decoder; ExoPlayer r1 passes a known duration.
        android.media.MediaFormat format = android.media.MediaFormat.createVideoFormat(mimeType, width, height);
        if (maxInputSize != NO_VALUE) {
            format.setInteger(android.media.MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
        }
        if (bitrate != NO_VALUE) {
            format.setInteger(android.media.MediaFormat.KEY_BIT_RATE, bitrate);
        }
        for (int i = 0; i < initializationData.size(); i++) {
            format.setByteBuffer("csd-" + i, java.nio.ByteBuffer.wrap(initializationData.get(i)));
        }
        return format;
    }

    @Override
    public String toString() {
        return "MediaFormat(" + trackId + ", " + mimeType + ", " + width + "x" + height + ", " + maxInputSize + ")";
    }
}

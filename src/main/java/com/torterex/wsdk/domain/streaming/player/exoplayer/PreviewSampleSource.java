package com.torterex.wsdk.domain.streaming.player.exoplayer;

import com.google.android.exoplayer.MediaFormat;
import com.torterex.common.VersionUtil;
import com.torterex.wsdk.domain.streaming.ByteBufferPool;
import com.torterex.wsdk.domain.streaming.contract.IVideoStatusObserver;

public class PreviewSampleSource extends BaseSampleSource implements IVideoStatusObserver {

    private static final String TAG = PreviewSampleSource.class.getSimpleName();
    /**
     * -1 means no sample or buffer has been seen yet.
     */
    private long lastSampleTime = -1;
    private long lastBufferTime = -1;

    private final long bufferingThresholdUs;
    private MediaFormat format;

    public PreviewSampleSource(SampleExtractor sampleExtractor, int downstreamRendererCount, long bufferingThresholdUs) {
        super(sampleExtractor, downstreamRendererCount);
        this.bufferingThresholdUs = bufferingThresholdUs;
        // Fixed as H.264 at construction. The max input size matches the pool buffer size only
        // when VersionUtil reports support, otherwise it is 0.
        this.format = MediaFormat.createVideoFormat(-1, "video/avc", -1, VersionUtil.isApiLevelSupported() ? ByteBufferPool.DEFAULT_BUFFER_SIZE : 0, -1, 432, 240, null);
    }
}

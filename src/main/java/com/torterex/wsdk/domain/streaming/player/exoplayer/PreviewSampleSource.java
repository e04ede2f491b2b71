/*
 * Feeds one H.264 video track to ExoPlayer from frames finished by a SampleExtractor. It behaves
 * as a live source: prepare always succeeds, seeking does nothing and no discontinuity is
 * reported. readData sends the format before the first frame and again after each size change read
 * from a GOP's first frame. continueBuffering reports ready only when enough finished frames lie
 * past the last one read.
 */
package com.torterex.wsdk.domain.streaming.player.exoplayer;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.torterex.common.VersionUtil;
import com.torterex.wsdk.domain.streaming.ByteBufferPool;
import com.torterex.wsdk.domain.streaming.contract.IVideoStatusObserver;
import com.torterex.wsdk.domain.streaming.downloader.Segment;
import com.torterex.wsdk.domain.streaming.player.IEsParser;

import java.nio.ByteBuffer;

public class PreviewSampleSource extends BaseSampleSource implements IVideoStatusObserver {

    private static final String TAG = PreviewSampleSource.class.getSimpleName();
    private long lastSampleTime = -1;
    private long lastBufferTime = -1;

    private final long bufferingThresholdUs;
    private MediaFormat format;
    private boolean formatSent;
    /**
     * A frame taken from the extractor but not yet read, held back while a new format goes first.
     */
    private Segment pendingSample;

    public PreviewSampleSource(SampleExtractor sampleExtractor, int downstreamRendererCount, long bufferingThresholdUs) {
        super(sampleExtractor, downstreamRendererCount);
        this.bufferingThresholdUs = bufferingThresholdUs;
        // Placeholder 432x240 format with unknown track id, bitrate and duration. Max input size
        // is the pool buffer size only when VersionUtil.isApiLevelSupported() holds, else 0.
        this.format = MediaFormat.createVideoFormat(-1, "video/avc", -1, VersionUtil.isApiLevelSupported() ? ByteBufferPool.DEFAULT_BUFFER_SIZE : 0, -1, 432, 240, null);
    }

    @Override
    public SampleSourceReader register() {
        return this;
    }

    @Override
    public void maybeThrowError() {
    }

    @Override
    public boolean prepare(long positionUs) {
        return true;
    }

    @Override
    public int getTrackCount() {
        return 1;
    }

    @Override
    public MediaFormat getFormat(int track) {
        return format;
    }

    @Override
    public void enable(int track, long positionUs) {
        // The next readData returns the format before any frame each time the track is enabled.
        formatSent = false;
    }

    /**
     * Ready once the newest finished frame lies the buffering threshold past the last frame read.
     */
    @Override
    public boolean continueBuffering(int track, long positionUs) {
        // Example: with a threshold of 100000 µs, a last read at 1000000 and the newest finished
        // frame at 1120000, the gap is 120000 >= 100000, so the source is ready. The stored value
        // is also what getBufferedPositionUs returns.
        lastBufferTime = sampleExtractor.lastSampleTimeUs;
        return lastBufferTime != -1 && lastBufferTime - lastSampleTime >= bufferingThresholdUs;
    }

    /**
     * The format goes first, and again whenever a GOP's first frame reports another size in its
     * SPS. Each sample is one whole frame, flagged sync when it starts a GOP.
     */
    @Override
    public int readData(int track, long positionUs, MediaFormatHolder formatHolder, SampleHolder sampleHolder, boolean onlyReadDiscontinuity) {
        if (onlyReadDiscontinuity) {
            return NOTHING_READ;
        }
        // A frame held back by FORMAT_READ is kept rather than polling another, so no frame is
        // skipped.
        if (pendingSample == null) {
            pendingSample = sampleExtractor.pollSample();
        }
        TrackSampleState state = pendingSample == null ? null : sampleExtractor.getSampleState(pendingSample);
        if (state != null && state.getFrameIndex() == 0) {
            IEsParser.MetadataHolder size = state.getMetadata();
            // Zero or negative sizes keep the current format; the other fields carry over into the
            // new one.
            if (size.width > 0 && size.height > 0 && (size.width != format.width || size.height != format.height)) {
                format = MediaFormat.createVideoFormat(format.trackId, format.mimeType, format.bitrate, format.maxInputSize, format.durationUs, size.width, size.height, null);
                formatSent = false;
            }
        }
        if (!formatSent) {
            formatHolder.format = format;
            formatSent = true;
            return FORMAT_READ;
        }
        if (state == null) {
            return NOTHING_READ;
        }
        ByteBuffer frame = pendingSample.getBuffer();
        sampleHolder.ensureSpaceForWrite(frame.remaining());
        sampleHolder.size = frame.remaining();
        // put consumes the frame buffer; the segment then returns to the extractor's pool, so
        // pendingSample must be cleared.
        sampleHolder.data.put(frame);
        sampleHolder.timeUs = state.getTimestampUs();
        sampleHolder.flags = state.getFrameIndex() == 0 ? C.SAMPLE_FLAG_SYNC : 0;
        lastSampleTime = sampleHolder.timeUs;
        sampleExtractor.releaseSample(pendingSample);
        pendingSample = null;
        return SAMPLE_READ;
    }

    @Override
    public void seekToUs(long positionUs) {
    }

    @Override
    public long getBufferedPositionUs() {
        return lastBufferTime;
    }

    @Override
    public void disable(int track) {
    }

    @Override
    public void release() {
        // A frame polled but not yet read would otherwise stay out of the output pool.
        if (pendingSample != null) {
            sampleExtractor.releaseSample(pendingSample);
            pendingSample = null;
        }
    }
}

package com.torterex.wsdk.domain.streaming.player.exoplayer;

import android.annotation.TargetApi;

import com.google.android.exoplayer.C;
import com.torterex.wsdk.domain.streaming.player.CopyDataInfo;
import com.torterex.wsdk.domain.streaming.player.IEsParser;

/**
 * Sample state (ES metadata, frame index, timestamp) of a GOP
 */
@TargetApi(16)
class TrackSampleState {
    public static final String TAG = TrackSampleState.class.getSimpleName();

    private int flags;
    private long timestampUs;
    private IEsParser.MetadataHolder metadata = new IEsParser.MetadataHolder();
    /**
     * Stays -1 until the first update; after that it holds the frame index within the GOP.
     */
    private int frameIndex = -1;

    public TrackSampleState() {
    }

    /**
     * Frame index 0 marks a GOP start and gets flag 1 (sync). Any other index clears the flag.
     */
    public void update(CopyDataInfo srcData) {
            frameIndex = srcData.getFrameIndex();
            timestampUs = srcData.getTimestampUs();
            // the first frame of a GOP is flagged as a sync sample
            flags = frameIndex == 0 ? C.SAMPLE_FLAG_SYNC : 0;
    }


    public int getFrameIndex() {
        return frameIndex;
    }

    public long getTimestampUs() {
        return timestampUs;
    }

    /**
     * One holder per GOP, filled in place by the ES parser.
     */
    public IEsParser.MetadataHolder getMetadata() {
        return metadata;
    }
}

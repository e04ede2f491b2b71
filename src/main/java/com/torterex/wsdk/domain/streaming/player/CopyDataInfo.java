/*
 * Describes one run of elementary-stream bytes inside a segment's buffer by offset and size, with
 * its frame index, frame-start flag and PTS, or marks the end of a segment. Entries point into the
 * segment, so its data must stay in place until the entry is consumed.
 */
package com.torterex.wsdk.domain.streaming.player;

import com.torterex.wsdk.domain.streaming.downloader.Segment;

public class CopyDataInfo {

    public static final String TAG = CopyDataInfo.class.getSimpleName();
    private final Segment segment;
    private final int offset;
    private final int size;
    private final int frameIndex;
    private final boolean startOfFrame;
    private final long pts;

    public CopyDataInfo(Segment segment, int offset, int size, int frameIndex, boolean startOfFrame, long pts) {
        this.segment = segment;
        this.offset = offset;
        this.size = size;
        this.frameIndex = frameIndex;
        this.startOfFrame = startOfFrame;
        this.pts = pts;
    }

    /**
     * Uses -2 for offset, size and pts; a real entry never has a negative size.
     */
    public static CopyDataInfo endMarker(Segment segment) {
        return new CopyDataInfo(segment, -2, -2, -1, false, -2);
    }

    public Segment getSegment() {
        return segment;
    }

    /**
     * Only size is tested, since emitPayload never queues a negative size.
     */
    public boolean isEndMarker() {
        return size == -2;
    }

    public int getOffset() {
        return offset;
    }

    public int getSize() {
        return size;
    }

    /**
     * The pesCount at emission time, so every piece of one PES packet shares the same index.
     */
    public int getFrameIndex() {
        return frameIndex;
    }

    public boolean isStartOfFrame() {
        return startOfFrame;
    }

    public long getTimestampUs() {
        // PTS ticks at 90 kHz, so 90000 gives 1000000 us (one second). A missing PTS (-1) gives
        // -11, since the division truncates.
        return pts*1000/90;
    }

    @Override
    public String toString() {
        return "segid/offset/size/frm/eog/sof/eof/pts, " + segment.getSegmentId() + "," + offset + "," + size + "," + frameIndex + "," + startOfFrame + ",," + pts;
    }
}

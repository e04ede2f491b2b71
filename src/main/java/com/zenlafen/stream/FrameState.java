/*
 * Carries one camera frame through its stages: the original capture, an optional processed copy
 * with bitmap and orientation, and an optional encoded video frame. A FrameState starts with only
 * original set, and processed and video stay null until other code fills them. OriginalFrame
 * checks its byte count against its resolution and measures its capture time from a recording
 * start, which the encoders use for timestamps.
 */
package com.zenlafen.stream;

import android.graphics.Bitmap;

import com.zenlafen.jsonrpc.data.Resolution;
import com.zenlafen.util.Statistics;

import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Utils;
import org.joda.time.Duration;
import org.joda.time.Instant;

public class FrameState {
    public static class VideoFrame {
        public byte[] data;
        /**
         * Records whether setNalLengths has rewritten data into length-prefixed NAL units.
         */
        public boolean lengthIndexed;

        public VideoFrame(byte[] data, boolean lengthIndexed) {
            this.data = data;
            this.lengthIndexed = lengthIndexed;
        }

        /**
         * The wrapper shares data, so H264Utils.encodeMOVPacketInplace works on this array in place
         * before the frame is flagged length indexed.
         */
        public void setNalLengths() {
            ByteBuffer buf = ByteBuffer.wrap(data);
            H264Utils.encodeMOVPacketInplace(buf);
            Statistics.instance.markNow("Setting NAL lengths");
            this.lengthIndexed = true;
        }
    }

    public static class ProcessedFrame {
        public byte[] data;
        public Bitmap bitmap;
        public Resolution resolution;
        public int orientation;

        public ProcessedFrame(byte[] data, Bitmap bitmap, int width, int height, int orientation) {
            this.data = data;
            this.bitmap = bitmap;
            this.resolution = new Resolution(width, height);
            this.orientation = orientation;
        }
    }

    public static class OriginalFrame {
        public byte[] data;
        public Resolution resolution;
        public Instant acquisitionTime;
        public float rotationDegrees;
        /**
         * Chooses which size rule hasValidSize applies; among these constructors only the
         * FrameWrapperVideo one sets it to false.
         */
        public boolean planarYuv = true;

        public OriginalFrame(byte[] data, int width, int height, float rotationDegrees, Instant acquisitionTime) {
            this.data = data;
            this.resolution = new Resolution(width, height);
            this.rotationDegrees = rotationDegrees;
            this.acquisitionTime = acquisitionTime;
        }

        /**
         * Planar YUV needs 1.5 bytes per pixel, so 640x480 needs 460800 bytes; otherwise the
         * length must equal width times height, 307200. Null data is never valid.
         */
        public boolean hasValidSize() {
            if (data == null)
                return false;
            else if (planarYuv && (resolution.height * resolution.width * 1.5) == data.length)
                return true;
            else if (!planarYuv && (resolution.height * resolution.width) == data.length)
                return true;
            else
                return false;
        }

        /**
         * Returns the milliseconds from start_time to acquisitionTime, which are negative when the
         * frame was acquired before start_time.
         */
        public long elapsedSince(Instant start_time) {
            return new Duration(start_time, acquisitionTime).getMillis();
        }
    }

    public boolean ready = true;
    public OriginalFrame original;
    public ProcessedFrame processed;
    public VideoFrame video;

    public FrameState(OriginalFrame original) {
        this.original = original;
        this.processed = null;
        this.video = null;
    }

    public FrameState(byte[] data, int width, int height, float rotationDegrees, Instant acquisitionTime) {
        this(new OriginalFrame(data, width, height, rotationDegrees, acquisitionTime));
    }

    public FrameState(FrameWrapperVideo frame, float rotationDegrees, Instant acquisitionTime) {
        // Data is first passed as null and then replaced by the wrapper's payload, and planarYuv
        // is set to false so that hasValidSize expects exactly width*height bytes.
        this(null, frame.width, frame.height, rotationDegrees, acquisitionTime);
        this.original.data = frame.payload;
        this.original.planarYuv = false;
    }
}

package com.torterex.wsdk.domain.streaming.player.exoplayer;

import android.annotation.TargetApi;

import com.google.android.exoplayer.MediaFormatHolder;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.streaming.ByteBufferPool;
import com.torterex.wsdk.domain.streaming.downloader.Segment;
import com.torterex.wsdk.domain.streaming.player.CopyDataInfo;
import com.torterex.wsdk.domain.streaming.player.H264EsParser;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Reassembles copied ES chunks into whole frames, one output segment per frame, and tracks per-GOP
 * state. Segment ids index gopStates, so they must be in [0, gopCount).
 */
@TargetApi(16)
public class SampleExtractor {
    public final static String TAG = SampleExtractor.class.getSimpleName();
    private static final int poolBufferSize = ByteBufferPool.DEFAULT_BUFFER_SIZE;

    private final H264EsParser parser = new H264EsParser();

    private final ByteBufferPool sourcePool;
    private final ByteBufferPool outputPool;

    long lastSampleTimeUs = -1;
    private final TrackSampleState[] gopStates;
    private final MediaFormatHolder mediaFormatHolder;

    private Segment partialSegment;

    public SampleExtractor(int gopCount, ByteBufferPool sourcePool, ByteBufferPool outputPool) {
        this.sourcePool = sourcePool;
        this.outputPool = outputPool;
        this.gopStates = new TrackSampleState[gopCount];
        for (int i=0; i < gopCount; i++) {
            gopStates[i] = new TrackSampleState();
        }
        this.mediaFormatHolder = new MediaFormatHolder();
    }

    /**
     * write the specified bytes to the output pool
     * handle interruption of the reading thread
     */
    public void write(CopyDataInfo srcData) {
        try {
            Segment srcSegment = srcData.getSegment();

            // An end marker only hands the source segment back to its pool; nothing is copied.
            if (srcData.isEndMarker()) {
                this.sourcePool.releaseSegment(srcSegment);
                return;
            }

            // Get the output buffer to write to.
            if (partialSegment == null) {
                // Obtained lazily and kept across calls until the next frame starts.
                partialSegment = outputPool.obtainSegment();
            }

            // Checked again after each pool call, so an interrupted thread stops before touching
            // the partial segment.
            if (Thread.currentThread().isInterrupted()) {
                Log.info(TAG, "interrupted " + Thread.currentThread().getName());
                return;
            }

            // Finalize current sample if new frame is starting.
            if (srcData.isStartOfFrame() && partialSegment.getBuffer().position() > 0) {
                // A failed finalize drops the frame and reuses the same buffer; a successful one
                // hands the buffer to the output pool, so a fresh one is needed.
                if (!finalizeSample(partialSegment)) {
                    Log.info(TAG, "finalize failed, resetting mPartialSample");
                    partialSegment.reset();
                } else {
                    partialSegment = outputPool.obtainSegment();
                }
            }

            if (Thread.currentThread().isInterrupted()) {
                Log.info(TAG, "interrupted " + Thread.currentThread().getName());
                return;
            }

            // Truncate the copy to the space left in the output buffer
            int copySize = srcData.getSize();
            // Surplus bytes are dropped: 5000 bytes with 3000 left copies 3000.
            if (copySize > partialSegment.getBuffer().remaining()) {
                Log.warn(TAG, "truncating size of copy old/new, " + copySize + "," + partialSegment.getBuffer().remaining());
                copySize = partialSegment.getBuffer().remaining();
            }
            // Add sample data to current output buffer.
            copyBytes(srcSegment.getBuffer(), srcData.getOffset(), copySize, partialSegment.getBuffer());

            // Done after the copy, so the GOP state for this segment id describes the frame that
            // just began.
            if (srcData.isStartOfFrame()) {
                writeToGop(partialSegment, srcData);
            }
        }  catch (InterruptedException ie) {
            // Restores the interrupt flag that the InterruptedException cleared, so the caller's
            // loop can see it.
            Thread.currentThread().interrupt();
            Log.info(TAG, "SampleExtractor.write interrupted");
        }
        catch (Exception ex) {
            Log.info(TAG, "SampleExtractor.write", ex);
        }
    }

    /**
     * Takes the next finished frame without waiting, or null when none is ready. The caller hands
     * it back with releaseSample.
     */
    public Segment pollSample() {
        return outputPool.pollFilledSegment();
    }

    /**
     * State (frame index, timestamp, ES metadata) of the frame held in the given output segment.
     */
    TrackSampleState getSampleState(Segment sample) {
        return gopStates[sample.getSegmentId()];
    }

    public void releaseSample(Segment sample) {
        outputPool.releaseSegment(sample);
    }

    private void writeToGop(Segment segment, CopyDataInfo srcData) {
        gopStates[partialSegment.getSegmentId()].update(srcData);
    }

    /**
     * Process a filled in output buffer.  Parse the H.264 ES metadata for the
     * first frame of a GOP, then add the sample to the output pool.
     *
     * @return true if successful
     */
    private boolean finalizeSample(Segment segment) {
        ByteBuffer sampleData = segment.getBuffer();
        ((Buffer) sampleData).flip();
        TrackSampleState state = gopStates[segment.getSegmentId()];
        // Frame index 0 marks a GOP's first frame; only that frame is parsed for format metadata.
        if (state.getFrameIndex() == 0) {
            // parse the H264 ES for format info
            try {
                parser.parse(sampleData, state.getMetadata());
            } catch (BufferUnderflowException e) {
                Log.warn(TAG, "BufferUnderflowException: parse es pos/lim, " + sampleData.position() + "," + sampleData.limit());
                return false;
            } catch (Exception e) {
                Log.debug(TAG, "parse es pos/lim, " + sampleData.position() + "," + sampleData.limit(), e);
                return false;
            }
        }
        ((Buffer) sampleData).position(0);
        outputPool.addFilledSegment(segment);
        lastSampleTimeUs = state.getTimestampUs();
        return true;
    }

    /**
     * simple method for copying bytes from one buffer to another
     *
     * @param src    The source buffer
     * @param off    Offset into the buffer
     * @param size   The size of data to copy
     * @param buffer The destination buffer
     */
    private int copyBytes(ByteBuffer src, int off, int size, ByteBuffer buffer) throws InterruptedException {
        ByteBuffer source = src.asReadOnlyBuffer();
        ((Buffer) source).limit(off + size);
        ((Buffer) source).position(off);
        buffer.put(source);
        return size;
    }


}

/*
 * Encodes camera frames to H.264 with Android's MediaCodec and keeps the latest encoded output as
 * a VideoRecorder.Sample. The constructor configures and starts the codec. Each encodeFrame call
 * queues one frame, drains outputs and stores the output format when the codec reports one.
 * Callers read getLastSample and getOutputFormat after encoding, and release stops the codec,
 * after which encodeFrame must not be called.
 */
package com.zenlafen.stream.encoding;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.zenlafen.jsonrpc.data.Resolution;
import com.zenlafen.jsonrpc.data.VideoQuality;
import com.zenlafen.stream.FrameState;
import com.zenlafen.stream.recording.VideoRecorder;
import com.zenlafen.util.PixelFormat;
import com.zenlafen.util.StateVariable;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.joda.time.Instant;

public class MediaCodecEncoder {
    private MediaCodec codec;
    private StateVariable<byte[]> rawState;
    private StateVariable<byte[]> processedState;
    private VideoRecorder.Sample lastSample;
    private VideoQuality quality;
    private int frameCount = 0;
    /**
     * Stays null until the codec reports INFO_OUTPUT_FORMAT_CHANGED, and is null again after
     * release.
     */
    private MediaFormat outputFormat = null;

    public MediaCodecEncoder(VideoQuality quality, int bitRate) throws IOException {
        this.quality = quality;
        rawState = new StateVariable<>(null, null, false, false);
        processedState = new StateVariable<>(null, null, false, false);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, quality.resolution.width, quality.resolution.height);
        // Frames must already be in this semi-planar layout at quality's resolution once
        // encodeFrame has passed them through PixelFormat.swapChromaPlanes.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // The bitRate argument sets the target rate, not quality's own value, and an I-frame
        // interval of 1 asks for a key frame every second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, quality.frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    public MediaFormat getOutputFormat() {
        return outputFormat;
    }

    public VideoRecorder.Sample getLastSample() {
        return lastSample;
    }

    public VideoQuality getQuality() {
        return quality;
    }

    /**
     * Returns without encoding when the chosen stage is missing, has no data, or differs from
     * quality's resolution. Otherwise it queues this frame's data once and loops until one
     * non-config output becomes lastSample, or none is ready once the frame is queued.
     */
    public void encodeFrame(FrameState frame, Instant recordingBegunAt, boolean recordRawCamera) {
        byte[] frame_data;
        Resolution frame_resolution;

        // frame.original must be non-null in both modes, because its acquisition time gives the
        // presentation timestamp below.
        if (recordRawCamera) {
            if (frame.original == null)
                return;
            frame_data = frame.original.data;
            frame_resolution = frame.original.resolution;
        } else {
            if (frame.processed == null)
                return;
            frame_data = frame.processed.data;
            frame_resolution = frame.processed.resolution;
        }

        if (frame_data == null || frame_resolution == null || !frame_resolution.equals(quality.resolution))
            return;

        frame_data = PixelFormat.swapChromaPlanes(frame_data);
        ByteBuffer[] input_buffers = codec.getInputBuffers();
        ByteBuffer[] output_buffers = codec.getOutputBuffers();
        MediaCodec.BufferInfo buffer_info = new MediaCodec.BufferInfo();
        boolean queued = false;

        while (true) {
            // An input buffer is dequeued only until this frame is queued, and each try waits up
            // to 5000 microseconds; after that the passes only drain output.
            int input_buffer_index = queued ? -1 : codec.dequeueInputBuffer(5000);
            if (input_buffer_index >= 0) {
                ByteBuffer input_buffer = input_buffers[input_buffer_index];
                ((Buffer) input_buffer).clear();
                // put throws BufferOverflowException if the frame is larger than the codec's input
                // buffer.
                input_buffer.put(frame_data);
                // The timestamp is the milliseconds since recordingBegunAt times 1000, which is
                // microseconds: a frame 40 ms in gets 40000.
                codec.queueInputBuffer(input_buffer_index, 0, frame_data.length, frame.original.elapsedSince(recordingBegunAt) * 1000, 0);
                frameCount++;
                queued = true;
            }

            // Before the frame is queued, an empty wait just loops back for another input try.
            // After queuing, lastSample stays as it was, so it can lag the frame just passed in.
            int output_buffer_index = codec.dequeueOutputBuffer(buffer_info, 5000);
            if (output_buffer_index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet: a later frame's call takes it
                if (queued) return;
            } else if (output_buffer_index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // Buffer indexes that come later refer to the new array, so it has to be fetched
                // again here.
                output_buffers = codec.getOutputBuffers();
            } else if (output_buffer_index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                this.outputFormat = codec.getOutputFormat();
            } else if (output_buffer_index >= 0) {
                ByteBuffer encoded_data = null;
                if ((buffer_info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // codec config data is not kept as a sample
                } else {
                    // The data is copied out because the codec buffer is handed back below. The
                    // offset is reset to 0 because the copy starts at index 0.
                    ByteBuffer output_buffer = output_buffers[output_buffer_index];
                    ((Buffer) output_buffer).position(buffer_info.offset);
                    ((Buffer) output_buffer).limit(buffer_info.offset + buffer_info.size);
                    byte[] data = new byte[buffer_info.size];
                    output_buffer.get(data);
                    encoded_data = ByteBuffer.wrap(data);
                    buffer_info.offset = 0;
                }

                codec.releaseOutputBuffer(output_buffer_index, false);

                if (encoded_data != null) {
                    // buffer_info is a new object on each call, so later calls do not overwrite
                    // this sample's info.
                    lastSample = new VideoRecorder.Sample(encoded_data, false, buffer_info);
                    return;
                }
            }
        }
    }

    public void release() {
        codec.stop();
        codec.release();
        this.outputFormat = null;
    }
}

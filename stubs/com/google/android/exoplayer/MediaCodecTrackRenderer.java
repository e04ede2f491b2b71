/*
 * Stand-in for ExoPlayer r1's MediaCodec renderer (ExoPlayer r1 is not served by any registry). It
 * reads the format and samples from its SampleSource, creates and configures an
 * android.media.MediaCodec decoder for the format, queues each sample into a codec input buffer and
 * hands each output buffer to the subclass. Events go to the listener on the given handler.
 */
package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.SystemClock;

import java.nio.ByteBuffer;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    public static class DecoderInitializationException extends Exception {
        public DecoderInitializationException(MediaFormat format, Throwable cause) {
            super("Decoder init failed: " + format, cause);
        }
    }

    protected final Handler eventHandler;
    private final EventListener eventListener;
    private final SampleSource.SampleSourceReader source;
    private final MediaFormatHolder formatHolder = new MediaFormatHolder();
    private final SampleHolder sampleHolder = new SampleHolder(SampleHolder.BUFFER_REPLACEMENT_MODE_DISABLED);
    private final MediaCodec.BufferInfo outputInfo = new MediaCodec.BufferInfo();

    private int track = -1;
    private MediaFormat format;
    private MediaCodec codec;
    private ByteBuffer[] inputBuffers;
    private int inputIndex = -1;
    private boolean sourceReady;
    private boolean inputEnded;
    private boolean outputEnded;

    public MediaCodecTrackRenderer(SampleSource source, Handler eventHandler, EventListener eventListener) {
        this.source = source.register();
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    protected abstract boolean handlesTrack(MediaFormat format);

    protected abstract void configureCodec(MediaCodec codec, android.media.MediaFormat format);

    /** Handles one decoded buffer; returns false to stop draining for now. */
    protected abstract boolean processOutputBuffer(MediaCodec codec, int index, MediaCodec.BufferInfo info);

    protected void onOutputFormatChanged(android.media.MediaFormat outputFormat) {
    }

    protected boolean shouldInitCodec() {
        return codec == null && format != null;
    }

    @Override
    protected boolean doPrepare(long positionUs) throws ExoPlaybackException {
        if (!source.prepare(positionUs)) {
            return false;
        }
        for (int i = 0; i < source.getTrackCount(); i++) {
            if (handlesTrack(source.getFormat(i))) {
                track = i;
                return true;
            }
        }
        throw new ExoPlaybackException("no track this renderer handles");
    }

    @Override
    protected void onEnabled(long positionUs) throws ExoPlaybackException {
        source.enable(track, positionUs);
        inputEnded = false;
        outputEnded = false;
    }

    @Override
    protected void doSomeWork(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        try {
            source.maybeThrowError();
        } catch (java.io.IOException e) {
            throw new ExoPlaybackException(e);
        }
        sourceReady = source.continueBuffering(track, positionUs);
        if (format == null && source.readData(track, positionUs, formatHolder, sampleHolder, false)
                == SampleSource.FORMAT_READ) {
            format = formatHolder.format;
        }
        if (shouldInitCodec()) {
            initCodec();
        }
        if (codec != null) {
            while (drainOutputBuffer()) {
            }
            while (feedInputBuffer(positionUs)) {
            }
        }
    }

    private void initCodec() throws ExoPlaybackException {
        long startMs = SystemClock.elapsedRealtime();
        try {
            // This stub asks the platform for the first decoder of the MIME type; ExoPlayer r1
            // looks the decoder up by name and creates it with createByCodecName.
            codec = MediaCodec.createDecoderByType(format.mimeType);
            configureCodec(codec, format.getFrameworkMediaFormatV16());
            codec.start();
            inputBuffers = codec.getInputBuffers();
        } catch (Exception e) {
            final DecoderInitializationException error = new DecoderInitializationException(format, e);
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onDecoderInitializationError(error);
                    }
                });
            }
            releaseCodec();
            throw new ExoPlaybackException(error);
        }
        final String name = codec.getName();
        final long nowMs = SystemClock.elapsedRealtime();
        final long durationMs = nowMs - startMs;
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onDecoderInitialized(name, nowMs, durationMs);
                }
            });
        }
    }

    private boolean feedInputBuffer(long positionUs) {
        if (inputEnded) {
            return false;
        }
        if (inputIndex < 0) {
            inputIndex = codec.dequeueInputBuffer(0);
            if (inputIndex < 0) {
                return false;
            }
            sampleHolder.data = inputBuffers[inputIndex];
            sampleHolder.data.clear();
        }
        int result = source.readData(track, positionUs, formatHolder, sampleHolder, false);
        if (result == SampleSource.FORMAT_READ) {
            // A new format needs a decoder configured for it.
            format = formatHolder.format;
            // This stub releases the decoder at once on a new format, so frames still inside it
            // are lost; ExoPlayer r1 first tries to reconfigure the running decoder, or drains it
            // with an end of stream before making a new one.
            releaseCodec();
            return false;
        } else if (result == SampleSource.END_OF_STREAM) {
            codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            inputIndex = -1;
            inputEnded = true;
            return false;
        } else if (result == SampleSource.SAMPLE_READ) {
            // Samples are always queued in the clear here: this stub has no DRM, so onCryptoError
            // is never posted, unlike ExoPlayer r1.
            codec.queueInputBuffer(inputIndex, 0, sampleHolder.data.position(), sampleHolder.timeUs, 0);
            inputIndex = -1;
            return true;
        }
        return false;
    }

    private boolean drainOutputBuffer() {
        if (outputEnded) {
            return false;
        }
        int index = codec.dequeueOutputBuffer(outputInfo, 0);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            onOutputFormatChanged(codec.getOutputFormat());
            return true;
        } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            return true;
        } else if (index < 0) {
            return false;
        }
        if ((outputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            codec.releaseOutputBuffer(index, false);
            outputEnded = true;
            return false;
        }
        // Buffers reach the subclass as soon as they come out, with no playback position;
        // ExoPlayer r1 passes the position so a frame can be held back, rendered on time or
        // dropped.
        return processOutputBuffer(codec, index, outputInfo);
    }

    /** Stops and releases the decoder; the next doSomeWork creates a new one when it may. */
    protected void releaseCodec() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException ignored) {
            }
            codec.release();
            codec = null;
            inputBuffers = null;
            inputIndex = -1;
        }
    }

    protected boolean isCodecInitialized() {
        return codec != null;
    }

    @Override
    protected boolean isReady() {
        return format != null && codec != null && sourceReady;
    }

    @Override
    protected boolean isEnded() {
        return outputEnded;
    }

    @Override
    protected void onDisabled() throws ExoPlaybackException {
        releaseCodec();
        format = null;
        source.disable(track);
    }

    @Override
    protected void onReleased() throws ExoPlaybackException {
        source.release();
    }
}

/*
 * Stand-in for ExoPlayer r1's MediaCodec video renderer (ExoPlayer r1 is not served by any
 * registry). It decodes onto the Surface sent with MSG_SET_SURFACE and renders each decoded frame
 * to it as soon as it comes out of the decoder (the stand-in keeps no playback clock and drops no
 * frames). The first frame is drawn even while the player is paused.
 */
package com.google.android.exoplayer;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onDroppedFrames(int count, long elapsed);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onDrawnToSurface(Surface surface);
    }

    public static final int MSG_SET_SURFACE = 1;

    private final int videoScalingMode;
    private final EventListener eventListener;
    private Surface surface;
    private boolean renderedFirstFrame;

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, int videoScalingMode,
                                        long allowedJoiningTimeMs, Handler eventHandler,
                                        EventListener eventListener, int maxDroppedFrameCountToNotify) {
        // This stub ignores context, allowedJoiningTimeMs and maxDroppedFrameCountToNotify and
        // never posts onDroppedFrames; ExoPlayer r1 uses them to time frame release, to stay ready
        // while joining and to report dropped frames.
        super(source, eventHandler, eventListener);
        this.videoScalingMode = videoScalingMode;
        this.eventListener = eventListener;
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_SURFACE && surface != message) {
            // A decoder is bound to its surface, so a new surface needs a new decoder.
            surface = (Surface) message;
            renderedFirstFrame = false;
            releaseCodec();
        }
    }

    @Override
    protected boolean handlesTrack(MediaFormat format) {
        return format.mimeType != null && format.mimeType.startsWith("video/");
    }

    @Override
    protected boolean shouldInitCodec() {
        return super.shouldInitCodec() && surface != null && surface.isValid();
    }

    @Override
    protected void configureCodec(MediaCodec codec, android.media.MediaFormat format) {
        codec.configure(format, surface, null, 0);
        codec.setVideoScalingMode(videoScalingMode);
    }

    @Override
    protected void onOutputFormatChanged(android.media.MediaFormat outputFormat) {
        final int width = outputFormat.getInteger(android.media.MediaFormat.KEY_WIDTH);
        final int height = outputFormat.getInteger(android.media.MediaFormat.KEY_HEIGHT);
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Rotation is always 0, the pixel ratio always 1 and crop keys are ignored
                    // here; ExoPlayer r1 takes these from the formats.
                    eventListener.onVideoSizeChanged(width, height, 0, 1f);
                }
            });
        }
    }

    @Override
    protected boolean processOutputBuffer(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        codec.releaseOutputBuffer(index, true);
        if (!renderedFirstFrame) {
            renderedFirstFrame = true;
            final Surface drawnSurface = surface;
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onDrawnToSurface(drawnSurface);
                    }
                });
            }
        }
        return true;
    }

    @Override
    protected boolean isReady() {
        return super.isReady() || (isCodecInitialized() && renderedFirstFrame);
    }
}

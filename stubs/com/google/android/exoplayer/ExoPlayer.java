/*
 * Stand-in for ExoPlayer r1's player interface (ExoPlayer r1 is not served by any registry): only
 * the members the camera SDK's preview calls or implements. The instance from Factory runs its
 * renderers on one playback thread of its own.
 */
package com.google.android.exoplayer;

public interface ExoPlayer {

    final class Factory {
        private Factory() {
        }

        /**
         * The two buffer durations are ignored in this stub, unlike ExoPlayer r1, which uses them
         * as the buffered media needed before playback starts or resumes.
         */
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new ExoPlayerImpl(rendererCount);
        }
    }

    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    interface ExoPlayerComponent {
        void handleMessage(int messageType, Object message) throws ExoPlaybackException;
    }

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    void addListener(Listener listener);

    void prepare(TrackRenderer... renderers);

    void setRendererEnabled(int index, boolean enabled);

    void setPlayWhenReady(boolean playWhenReady);

    void sendMessage(ExoPlayerComponent target, int messageType, Object message);

    void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message);

    void stop();

    void release();
}

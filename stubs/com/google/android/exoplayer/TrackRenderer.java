/*
 * Stand-in for ExoPlayer r1's track renderer (ExoPlayer r1 is not served by any registry): the
 * lifecycle the stand-in player drives on its playback thread (prepare, enable, work, disable,
 * release) and the messages a renderer takes.
 */
package com.google.android.exoplayer;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    /** Returns true once the renderer is prepared; called again until it is. */
    protected abstract boolean doPrepare(long positionUs) throws ExoPlaybackException;

    protected void onEnabled(long positionUs) throws ExoPlaybackException {
    }

    /**
     * ExoPlayer r1's renderer also declares seeking, duration and buffered-position members; this
     * stub has none.
     */
    protected abstract void doSomeWork(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException;

    protected abstract boolean isReady();

    protected abstract boolean isEnded();

    protected void onDisabled() throws ExoPlaybackException {
    }

    protected void onReleased() throws ExoPlaybackException {
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}

/*
 * Gives downloaders the start/stop lifecycle and a one-shot playback-ready signal. The listener
 * field holds a no-op until start installs a ReadyListenerRelay. The first notifyPlaybackReady
 * after that forwards to the callback and swaps the no-op back in, so the callback fires at most
 * once per start. Subclasses that override start or stop must call the super method, or the relay
 * is never armed or disarmed.
 */
package com.torterex.wsdk.domain.streaming.downloader;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.streaming.contract.IDownloader;
import com.torterex.wsdk.domain.streaming.contract.OnPlaybackReadyListener;

abstract class AbstractDownloader implements IDownloader {

    private static final String TAG = AbstractDownloader.class.getSimpleName();

    /**
     * HTTP port that HlsDownloader uses both in its stream URLs and for its client.
     */
    public final static Integer DEFAULT_PORT = 8080;

    private final OnPlaybackReadyListener NO_OP_LISTENER = new OnPlaybackReadyListener() {
        @Override
        public void onPlaybackReady() {}
    };

    /**
     * Never null, because the constructor replaces a missing callback with an empty one.
     */
    private final OnPlaybackReadyListener readyCallback;

    /**
     * Swapped between the no-op and a fresh relay by start, stop and the relay itself.
     */
    private OnPlaybackReadyListener listener;

    /**
     * Relays the one-shot ready event to the external application
     */
    private class ReadyListenerRelay implements OnPlaybackReadyListener {
        @Override
        public void onPlaybackReady() {
            readyCallback.onPlaybackReady();
            // protect the external caller from being notified again...
            listener = NO_OP_LISTENER;
        }
    }

    public AbstractDownloader() {
        this(null);
    }

    public AbstractDownloader(OnPlaybackReadyListener callback) {
        this.listener = NO_OP_LISTENER;
        this.readyCallback = callback != null ? callback : new OnPlaybackReadyListener() {
            @Override
            public void onPlaybackReady() {}
        };
    }

    @Override
    public void start() {
        Log.debug(TAG, "start");
        this.listener = new ReadyListenerRelay();
    }

    @Override
    public void stop() {
        Log.debug(TAG, "stop");
        this.listener = NO_OP_LISTENER;
    }

    /**
     * Called after the downloader has determined a state where downloading is compatible with start of playback.
     */
    protected void notifyPlaybackReady() {
        listener.onPlaybackReady();
    }

}

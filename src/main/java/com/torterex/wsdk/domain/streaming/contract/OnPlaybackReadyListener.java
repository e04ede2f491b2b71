/*
 * Callback fired when a downloader reports that playback can start.
 */
package com.torterex.wsdk.domain.streaming.contract;

public interface OnPlaybackReadyListener {
    void onPlaybackReady();
}

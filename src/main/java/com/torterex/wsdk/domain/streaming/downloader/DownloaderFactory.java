/*
 * Chooses the downloader for a stream. With usesLtp, it builds a UdpDownloader whose
 * NetworkDatagramReader listens on the port of a udp URI for port 8554. Otherwise it builds an
 * HlsDownloader that polls the device over HTTP. Either one receives the listener for its one-shot
 * playback-ready event.
 */
package com.torterex.wsdk.domain.streaming.downloader;

import android.net.Uri;

import com.torterex.wsdk.domain.streaming.contract.IDownloader;
import com.torterex.wsdk.domain.streaming.contract.OnPlaybackReadyListener;

public class DownloaderFactory {

    public static IDownloader create(boolean usesLtp, String deviceInetAddress, OnPlaybackReadyListener listener) {
        if (usesLtp) {
            return new UdpDownloader(new NetworkDatagramReader(buildUdpUri(deviceInetAddress)), deviceInetAddress,
                    listener);
        } else {
            return new HlsDownloader(deviceInetAddress, listener);
        }
    }

    /**
     * Uses 8554, the same port that UdpDownloader sends its keep-alive datagrams to.
     */
    static Uri buildUdpUri(String deviceInetAddress) {
        return buildUdpUri(deviceInetAddress, 8554);
    }

    static Uri buildUdpUri(String deviceInetAddress, int port) {
        return new Uri.Builder().scheme("udp")
                .encodedAuthority(deviceInetAddress + ":" + port)
                .path("/")
                .build();
    }
}

/*
 * Hands out camera HTTP clients for a given port by delegating to
 * SingleConnectionHttpClient.createHttpClient; each call returns whatever that method builds.
 */
package com.torterex.wsdk.domain.streaming.downloader;

import com.torterex.wsdk.domain.camera.SingleConnectionHttpClient;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * HTTP clients for the camera: HTTP/1.1, 2000 ms timeouts and one pooled connection, the same
 * client SingleConnectionHttpClient uses.
 */
class HttpClientFactory {

    static DefaultHttpClient createClient(int port) {
        return SingleConnectionHttpClient.createHttpClient(port);
    }
}

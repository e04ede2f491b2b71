package com.torterex.wsdk.domain.camera;

import android.util.Pair;

import com.torterex.wsdk.domain.camera.response.StatusResponseException;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * HTTP client used to issue GET requests.
 */
public interface IHttpClient {

    <T> HttpResponse<T> request(String url, int connectedTimeout, int readTimeout, IHttpResponseHandler<T> responseHandler) throws IOException;

    /**
     * @throws IOException if the HTTP response code is 400 or above
     * @throws StatusResponseException if the status parsed from the response is not 0
     */
    void sendGpExec(String ipAddress, String path, int connectedTimeout, int readTimeout) throws IOException, StatusResponseException;

    // Pair<byte[], http status code>
    Pair<byte[], Integer> requestBytes(String urlStr, int timeoutMillis) throws ConnectTimeoutException, SocketTimeoutException, Exception;

}

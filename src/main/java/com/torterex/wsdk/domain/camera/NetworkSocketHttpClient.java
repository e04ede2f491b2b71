/*
 * Implements IHttpClient without doing any network work: request and requestBytes return null and
 * sendGpExec returns without throwing, whatever arguments they get.
 */
package com.torterex.wsdk.domain.camera;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Pair;

import com.torterex.wsdk.domain.camera.response.StatusResponseException;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * TargetApi only tells lint that code here may use level 21 APIs; it adds no runtime version
 * check.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetworkSocketHttpClient implements IHttpClient {

    @Override
    public <T> HttpResponse<T> request(String url, int connectedTimeout, int readTimeout, IHttpResponseHandler<T> responseHandler) throws IOException {
        return null;
    }

    @Override
    public void sendGpExec(String ipAddress, String path, int connectedTimeout, int readTimeout) throws IOException, StatusResponseException {

    }

    @Override
    public Pair<byte[], Integer> requestBytes(String urlStr, int timeoutMillis) throws ConnectTimeoutException, SocketTimeoutException, Exception {
        return null;
    }

}

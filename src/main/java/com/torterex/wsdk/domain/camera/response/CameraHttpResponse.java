/*
 * Holds an HTTP status code and a raw body, with shared constants for a plain success (200) and a
 * failure (-1), both with empty bodies.
 */
package com.torterex.wsdk.domain.camera.response;

public class CameraHttpResponse {

    public static final CameraHttpResponse SUCCESS = new CameraHttpResponse(200, new byte[0]);

    public static final CameraHttpResponse FAILURE = new CameraHttpResponse(-1, new byte[0]);

    private final int statusCode;

    private final byte[] body;

    public CameraHttpResponse(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public boolean isSuccess() {
        // Integer division keeps the hundreds digit. 204/100 is 2, so any code from 200 to 299
        // passes, while -1 gives 0 and fails.
        return (statusCode / 100 == 2);
    }

    public byte[] getBody() {
        return body;
    }

}

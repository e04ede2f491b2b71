/*
 * Immutable pair of an HTTP status code and a typed body.
 */
package com.torterex.wsdk.domain.camera;

/**
 * The response data from an http request.
 */
public class HttpResponse<T> {

    public static HttpResponse NO_RESPONSE = new HttpResponse(-1, null);

    private final int responseCode;
    private final T body;

    public HttpResponse(int responseCode, T body) {
        this.responseCode = responseCode;
        this.body = body;
    }

    public boolean isSuccessful() {
        // Integer division treats any code from 200 to 299 as success; for example 204/100 is 2,
        // while NO_RESPONSE's -1 gives 0.
        return responseCode / 100 == 2;
    }
    
    public int getResponseCode() {
        return responseCode;
    }
    public T getBody()  {
        return body;
    }

}

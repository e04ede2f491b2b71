package com.torterex.wsdk.domain.camera;

import java.io.InputStream;

/**
 * Parses a response body {@link InputStream}, such as JSON or XML, into a data model
 *
 */
public interface IHttpResponseHandler<T> {

    /**
     * Must read everything it needs before returning; SingleConnectionHttpClient disconnects right
     * after parse returns.
     */
    T parse(InputStream inputStream);

}

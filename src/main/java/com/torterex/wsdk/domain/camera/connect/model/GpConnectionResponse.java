/*
 * Reports the outcome of a connection request: either a connected camera, or a success flag with
 * an error status and message, always alongside the request it answers.
 */
package com.torterex.wsdk.domain.camera.connect.model;

import android.support.annotation.NonNull;

import com.torterex.wsdk.domain.camera.GoProCamera;

public class GpConnectionResponse {

    private final GoProCamera camera;
    private final String errorMessage;
    private final int errorStatus;
    private final boolean success;
    private final GpConnectionRequest request;

    /**
     * Failure-style constructor: camera is always null here. success is taken as given, so passing
     * true still yields a response with no camera.
     */
    public GpConnectionResponse(boolean success, int errorStatus, String errorMessage,
                                @NonNull GpConnectionRequest request) {
        this.success = success;
        this.errorStatus = errorStatus;
        this.errorMessage = errorMessage;
        this.camera = null;
        this.request = request;
    }

    /**
     * Success constructor: success is true, errorMessage is null and errorStatus is fixed at 2.
     */
    public GpConnectionResponse(GoProCamera camera, @NonNull GpConnectionRequest request) {
        this.camera = camera;
        this.errorStatus = 2;
        this.errorMessage = null;
        this.success = true;
        this.request = request;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public GoProCamera getCamera() {
        return camera;
    }
}

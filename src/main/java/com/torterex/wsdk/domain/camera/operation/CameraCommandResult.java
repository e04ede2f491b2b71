/*
 * Immutable outcome of a command: a success flag, optional typed data and an error message, plus a
 * shared FAILURE instance for the common failure with no data.
 */
package com.torterex.wsdk.domain.camera.operation;

public class CameraCommandResult<T> {
    /**
     * Built through the boolean constructor, so its data is null and its error message is ""
     * rather than null.
     */
    public static final CameraCommandResult FAILURE = new CameraCommandResult(false);
    private final boolean success;
    private final String errorMessage;
    private final T data;

    /**
     * This constructor always gives a failure with null data, and it stores the message exactly as
     * passed.
     */
    public CameraCommandResult(String errorMessage){
        this.errorMessage = errorMessage;
        this.success = false;
        this.data = null;
    }

    public CameraCommandResult(boolean success) {
        this(success, null);
    }

    public CameraCommandResult(boolean success, T data) {
        this.success = success;
        this.data = data;
        this.errorMessage = "";
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

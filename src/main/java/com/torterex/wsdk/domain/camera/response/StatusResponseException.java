/*
 * An exception that carries a numeric status read from a JSON response's status field, where -1
 * means no status.
 */
package com.torterex.wsdk.domain.camera.response;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusResponseException extends Exception {

    /**
     * Has status -1 and is handed out by every parse call that meets unparsable JSON. Calling
     * parse on it changes the status that every holder sees.
     */
    private static final StatusResponseException DEFAULT_INSTANCE = new StatusResponseException(-1);
    private int status;

    public StatusResponseException() {
        this(-1);
    }

    public StatusResponseException(int status) {
        super("status: " + status);
        this.status = status;
    }

    public static StatusResponseException getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    // Returns the shared default instance when the JSON can't be parsed
    public StatusResponseException parse(String s) {
        StatusResponseException exception;
        if(s == null) {
            exception = this;
            // A null string resets the status to -1 and still returns this.
            status = -1;
        } else {
            try {
                JSONObject jsonResponse = new JSONObject(s);
                // A JSON object without a status key also gives -1.
                status = jsonResponse.optInt("status", -1);
                exception = this;
            } catch (JSONException e) {

                // This instance's status is left unchanged here.
                exception = getDefaultInstance();
            }
        }
        return exception;
    }

    public int getStatus() {
        return status;
    }
}

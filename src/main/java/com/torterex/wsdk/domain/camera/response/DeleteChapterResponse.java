/*
 * A status response that also carries success and valid flags, parsed from the same JSON text as
 * the status.
 */
package com.torterex.wsdk.domain.camera.response;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteChapterResponse extends StatusResponseException {

    private static final DeleteChapterResponse DEFAULT_INSTANCE = new DeleteChapterResponse(-1, false, true);

    private boolean success;

    private boolean valid;

    public DeleteChapterResponse() {
        this(-1,  false, true);
    }

    public DeleteChapterResponse(int status, boolean success, boolean valid) {
        super(status);
        this.success = success;
        this.valid = valid;
    }

    @Override
    public DeleteChapterResponse parse(String s) {
        super.parse(s);
        // The flags are read only when the status is 0 or above. Otherwise, and when the JSON is
        // malformed, they keep their earlier values; the no-argument constructor starts them at
        // false and true.
        if(getStatus() >= 0) {
            try {
                JSONObject jsonResponse = new JSONObject(s);
                // Only the number 1 counts as true. A missing key defaults to 0 and so gives
                // false.
                success = jsonResponse.optInt("success", 0) == 1;
                valid = jsonResponse.optInt("valid", 0) == 1;
            } catch (JSONException e) {
            }
        }
        return this;
    }
}

/*
 * Reads one JSON object from the stream and returns its "dur" field rounded to whole seconds, or
 * -1 when that field is absent or reading throws an IOException.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import android.annotation.TargetApi;
import android.util.JsonReader;

import com.torterex.common.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

@TargetApi(11)
class JsonDurationParser extends DurationParser {
    @Override
    public int parseDuration(InputStream in) {
        JsonReader reader = null;
        String fieldName;
        int duration = -1;
        try {
            reader = new JsonReader(new InputStreamReader(in));
            reader.beginObject();
            while (reader.hasNext()) {
                fieldName = reader.nextName();
                if ("dur".equals(fieldName)) {
                    // For example 12.6 becomes 13, and 0.2 becomes 1 because roundToSeconds has a
                    // floor of one.
                    duration = roundToSeconds(reader.nextDouble());
                    Log.info(TAG, "duration " + duration);
                } else {
                    // Any other field's value is read as a string and dropped so the reader can
                    // reach the next name.
                    reader.nextString();
                }
            }
            reader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            // Errors while closing are ignored because the result has already been decided.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return duration;
    }
}

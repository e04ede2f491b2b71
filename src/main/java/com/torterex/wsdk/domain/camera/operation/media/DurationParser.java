/*
 * Base for parsers that read a video duration from a stream; roundToSeconds rounds to whole
 * seconds, never below one, so 0.3 gives 1.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import java.io.InputStream;

abstract class DurationParser {
    public static final String TAG = DurationParser.class.getSimpleName();

    public abstract int parseDuration(InputStream in);
    
    protected final int roundToSeconds(double duration) {
        return Math.max((int) Math.round(duration), 1);
    }
}

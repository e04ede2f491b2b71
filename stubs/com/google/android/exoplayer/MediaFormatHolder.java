/*
 * Stand-in for ExoPlayer r1's format holder (ExoPlayer r1 is not served by any registry).
 */
package com.google.android.exoplayer;

public final class MediaFormatHolder {

    /**
     * ExoPlayer r1's holder also carries DRM init data; this stub has only the format.
     */
    public MediaFormat format;
}

/*
 * Stand-in for ExoPlayer r1's constants (ExoPlayer r1 is not served by any registry): the sample
 * flag the preview's sample source sets.
 */
package com.google.android.exoplayer;

public final class C {

    /** Same value as android.media.MediaExtractor.SAMPLE_FLAG_SYNC. */
    public static final int SAMPLE_FLAG_SYNC = 1;

    private C() {
    }
}

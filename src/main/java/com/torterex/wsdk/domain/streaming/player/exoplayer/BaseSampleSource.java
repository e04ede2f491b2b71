/*
 * Base for ExoPlayer sample sources that act as their own reader and draw frames from a shared
 * SampleExtractor.
 */
package com.torterex.wsdk.domain.streaming.player.exoplayer;

import com.google.android.exoplayer.SampleSource;

abstract class BaseSampleSource implements SampleSource,  SampleSource.SampleSourceReader  {
    private static final String TAG = BaseSampleSource.class.getSimpleName();

    protected final SampleExtractor sampleExtractor;

    public BaseSampleSource(SampleExtractor sampleExtractor, int downstreamRendererCount) {
        this.sampleExtractor = sampleExtractor;
    }
}

/*
 * Builds a GoProVideoRenderer for ExoPlayerController from the sample source and the context given
 * at construction. Because it implements only IVideoRendererFactory, the controller sizes its
 * renderer array to one slot, with video at index 0 as the selected track.
 */
package com.torterex.wsdk.domain.streaming.player.exoplayer;

import android.annotation.TargetApi;
import android.content.Context;

import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.SampleSource;

@TargetApi(16)
public class DefaultRendererFactory implements IVideoRendererFactory {
    private final Context context;

    @Override
    public MediaCodecTrackRenderer createVideoRenderer(SampleSource sampleSource, final ExoPlayerController player) {
        return buildRenderer(sampleSource, player);
    }

    public DefaultRendererFactory(Context context) {
        this.context = context;
    }

    public GoProVideoRenderer buildRenderer(SampleSource sampleSource, final ExoPlayerController player) {
        return new GoProVideoRenderer(context, sampleSource, player);
    }
}

/*
 * Marks a factory as making video; ExoPlayerController places its renderer at index 0 as the
 * selected track.
 */
package com.torterex.wsdk.domain.streaming.player.exoplayer;

import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.SampleSource;

public interface IVideoRendererFactory  extends IRendererFactory {
    public MediaCodecTrackRenderer createVideoRenderer(SampleSource sampleSource, final ExoPlayerController controller);
}

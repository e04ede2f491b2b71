/*
 * Marks a factory as making audio; ExoPlayerController then adds a renderer slot after any video
 * one.
 */
package com.torterex.wsdk.domain.streaming.player.exoplayer;

import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.SampleSource;

public interface IAudioRendererFactory  extends IRendererFactory {
    public MediaCodecTrackRenderer createAudioRenderer(SampleSource sampleSource, final ExoPlayerController controller);
}

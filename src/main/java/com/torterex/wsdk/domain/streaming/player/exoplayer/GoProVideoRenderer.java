/*
 * Video renderer for ExoPlayerController's video slot, with its events wired to that controller.
 */
package com.torterex.wsdk.domain.streaming.player.exoplayer;

import android.content.Context;
import android.media.MediaCodec;

import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;

public class GoProVideoRenderer extends MediaCodecVideoTrackRenderer {

    public GoProVideoRenderer(Context context, SampleSource sampleSource, ExoPlayerController controller) {
        // Scales to fit, allows 2000 ms for joining, reports to the controller on its event
        // handler, and notifies after each dropped frame.
        super(context, sampleSource, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 2000,
                controller.getEventHandler(), controller, 1);
    }

}

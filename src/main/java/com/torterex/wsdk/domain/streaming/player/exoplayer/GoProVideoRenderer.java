package com.torterex.wsdk.domain.streaming.player.exoplayer;

import android.content.Context;

import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;

public class GoProVideoRenderer extends MediaCodecVideoTrackRenderer {

    /**
     * The controller supplies both the event handler and the listener, so renderer events arrive
     * on the controller's handler.
     */
    public GoProVideoRenderer(Context context, SampleSource sampleSource, ExoPlayerController eventLogger) {
        super(context, sampleSource, 1, 2000,
                eventLogger.getEventHandler(), eventLogger, 1);
    }

}

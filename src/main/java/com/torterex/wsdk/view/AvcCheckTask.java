/*
 * Serves as the window's create-player task, submitted to its player executor. It starts the AVC
 * codec check, whose callback records support on the window and tells the tracker when support is
 * missing. It then runs the UDP receive check and posts player creation to the window's UI thread.
 * The player uses live preview only when the camera's live preview flag and UDP receive support
 * are both true. Afterwards the task completes "preview_streamer_created" and refreshes the shown
 * status.
 */
package com.torterex.wsdk.view;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.streaming.StreamingPreferences;

import java.util.concurrent.Callable;

class AvcCheckTask implements Callable<Void> {
    PreviewWindow window;

    AvcCheckTask(PreviewWindow window) {
        this.window = window;
    }

    @Override
    public Void call() throws Exception {
        return checkAvcSupport();
    }

    public Void checkAvcSupport() throws InterruptedException {
        // record avc support when the check reports back
        StreamingPreferences.checkAvcCodecSupport(window.getContext(), new StreamingPreferences.AvcCodecSupportResult() {
            @Override
            public void onResult(boolean support) {
                window.avcSupported = support;
                if (!support && window.tracker != null) {
                    window.tracker.onAvcNotSupported();
                }
            }
        });

        // kick udp receive check
        StreamingPreferences.checkUdpSupport(window.getContext());
        final boolean udpSupported = StreamingPreferences.isUdpReceiveSupported(window.getContext());

        // only create the player while the window is resumed
        window.post(new Runnable() {
            @Override
            public void run() {
                Log.debug("Preview", "preview, mIsResumed," + window.resumed);
                // If the window was detached before this runnable ran, nothing is created and that
                // subject stays pending.
                if (window.resumed) {
                    window.createPlayer(window.livePreviewEnabled
                            && udpSupported);

                    window.previewEvents.setComplete("preview_streamer_created");
                    window.showPreviewStatus(window.getPreviewStatusResource());
                }
            }
        });
        return null;
    }
}

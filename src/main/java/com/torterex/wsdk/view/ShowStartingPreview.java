/*
 * Switches the window to the "starting preview" child unless playback is already displayed, using
 * the queued, throttled setDisplayedChild.
 */
package com.torterex.wsdk.view;

import com.torterex.common.Log;

class ShowStartingPreview implements Runnable {
    PreviewWindow window;

    ShowStartingPreview(PreviewWindow window) {
        this.window = window;
    }

    @Override
    public void run() {
        // 0 is playback, 1 is "starting preview"
        if (window.getDisplayedChild() != 0) {
            Log.debug("Preview", "changing display to 'starting preview'");
            window.setDisplayedChild(1);
        }
    }
}

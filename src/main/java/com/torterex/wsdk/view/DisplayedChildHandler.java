/*
 * Applies display switches on the main thread. The child index travels in each message's arg1, and
 * the switch happens only if that index differs from the child already shown. Switching to child 4
 * also sends the tracker a status line built from the facade's type label, its model label, and
 * "On" or "Off" for whether the camera's current mode is enabled.
 */
package com.torterex.wsdk.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torterex.common.Log;

class DisplayedChildHandler extends Handler {
    PreviewWindow window;

    /**
     * Runs on the main thread, where the window's children may be switched.
     */
    DisplayedChildHandler(PreviewWindow window) {
        super(Looper.getMainLooper());
        this.window = window;
    }

    @Override
    public void handleMessage(Message msg) {
        int showIndex = msg.arg1;
        if (window.getDisplayedChild() != showIndex) {
            Log.debug("Preview", "set displayed child: " + showIndex);
            // Calls the direct switch, because the overridden setDisplayedChild would queue this
            // request again.
            window.applyDisplayedChild(showIndex);
            // index 4 is shown for settings that don't allow preview
            if (showIndex == 4 && window.tracker != null) {
                window.tracker.onStatusMessage
                (
                    "Incompatible settings: " +
                    window.cameraFacade.getTypeLabel() + "/" +
                    window.cameraFacade.getModelLabel() + "/" +
                    (window.camera.isCurrentModeEnabled() ? "On" : "Off")
                );
            }
        }
    }
}

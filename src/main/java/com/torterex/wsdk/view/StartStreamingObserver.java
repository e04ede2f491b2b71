/*
 * When the preview observable completes, posts to the window's UI thread and starts streaming
 * there, but only if the window is still attached when the runnable runs.
 */
package com.torterex.wsdk.view;

import com.torterex.common.contract.ICompletable;

class StartStreamingObserver implements ICompletable {
    PreviewWindow window;

    StartStreamingObserver(PreviewWindow window) {
        this.window = window;
    }

    @Override
    public void onComplete() {
        window.post(new Runnable() {
            @Override
            public void run() {
                if (window.resumed) {
                    window.startStreaming();
                }
            }
        });
    }
}

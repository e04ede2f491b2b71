package com.torterex.wsdk.domain.streaming.contract;

import android.view.Surface;
import android.view.View;

/**
 * Rendering target for a stream: a view and its surface, with a readiness check and notifications
 * when the surface changes.
 */
public interface ICanvasHolder {

    /**
     * Gets the underlying view.
     */
    View getView();

    /**
     * Gets the underlying Surface.
     */
    Surface getSurface();

    /**
     * Indicates whether the canvas holder's surface is ready.
     */
    boolean isSurfaceReady();

    /**
     * Register for surface callbacks with changes in status
     */
    void addSurfaceStatusListener(final OnSurfaceStatusChangedListener listener);
}

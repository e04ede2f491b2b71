package com.torterex.wsdk.domain.streaming.contract;

import android.view.Surface;

/**
 * Surface lifecycle: a new surface with its size, or the loss of the surface.
 */
public interface OnSurfaceStatusChangedListener {

    /**
     * Surface has been initialized for this use.
     * @param surface the surface to render to
     * @param width
     * @param height
     */
    void onSurfaceChanged(final Surface surface, int width, int height);

    /**
     * Surface has been destroyed.
     */
    void onSurfaceDestroyed();
}

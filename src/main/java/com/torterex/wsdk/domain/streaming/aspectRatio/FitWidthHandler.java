package com.torterex.wsdk.domain.streaming.aspectRatio;

import android.view.View;
import android.view.ViewGroup;

/**
 * Extends <i>AspectRatioHandler</i> to provide fit-to-width support for a <i>View</i> with
 * a <i>ViewGroup</i> container.
 */
public class FitWidthHandler extends AspectRatioHandler {

    /**
     * constructor
     * @param container the view container
     * @param surface the view to which ratio must be applied
     */
    public FitWidthHandler(final View container, final View surface) {
        super(container, surface);
    }

    @Override
    protected void applyLayoutParams(ViewGroup.LayoutParams layoutParams, int cw, int ch) {
        layoutParams.width = cw;
        // Height = ratio height × cw / ratio width; for example, 16:9 with cw 1920 gives 1080. The
        // result is truncated toward zero.
        layoutParams.height = (int)(((float)aspectRatioMode.getHeight() * cw) / aspectRatioMode.getWidth());
    }

}

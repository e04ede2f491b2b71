package com.torterex.wsdk.domain.streaming.aspectRatio;

import android.view.View;
import android.view.ViewGroup;

/**
 * Extends <i>AspectRatioHandler</i> to provide fit-to-height support for a <i>View</i> with
 * a <i>ViewGroup</i> container.
 */
public class FitHeightHandler extends AspectRatioHandler {

    /**
     * constructor
     * @param container the view container
     * @param surface the view to which ratio must be applied
     */
    public FitHeightHandler(final View container, final View surface) {
        super(container, surface);
    }

    @Override
    protected void applyLayoutParams(ViewGroup.LayoutParams layoutParams, int cw, int ch) {
        layoutParams.height = ch;
        // Width = ratio width × ch / ratio height; for example, 16:9 with ch 720 gives 1280. The
        // result is truncated toward zero.
        layoutParams.width = (int)((float)(aspectRatioMode.getWidth() * ch) / aspectRatioMode.getHeight());
    }

}

/*
 * Runs on every global layout pass and copies the size and position of the front view onto the
 * container. The front view is the fallback view while child 0 is displayed, otherwise the preview
 * window itself, so the container follows it. It edits the container's existing LayoutParams, so
 * the container must already have them.
 */
package com.torterex.wsdk.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

class PreviewLayoutSync implements ViewTreeObserver.OnGlobalLayoutListener {
    PreviewWindow preview;
    ViewGroup container;
    private View fallbackView;

    PreviewLayoutSync(PreviewWindow preview, ViewGroup container, View fallbackView) {
        this.preview = preview;
        this.container = container;
        this.fallbackView = fallbackView;
    }

    @Override
    public void onGlobalLayout() {
        View childView;
        if (preview.getDisplayedChild() == 0) {
            childView = fallbackView;
        } else {
            childView = preview;
        }
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        layoutParams.width = childView.getWidth();
        layoutParams.height = childView.getHeight();
        container.setLayoutParams(layoutParams);
        container.setX(childView.getX());
        container.setY(childView.getY());

    }
}

/*
 * Lays out a FrameLayout container with one child view and checks the width and height each
 * aspect-ratio handler writes into the child's layout params. The handlers work in two steps.
 * First, selectMode classifies the video size as 16:9 or 4:3. Then updateSurfaceLayout sizes the
 * view for that mode within the container's padded area.
 */
package com.torterex.wsdk.domain.streaming.aspectRatio;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The aspect-ratio handlers size the video view inside the container's padding.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioHandlerTest {
    private final FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
    private final View surface = new View(RuntimeEnvironment.getApplication());

    /**
     * Padding of 20 on each side of a 1080x720 container leaves 1040 pixels of width and the full
     * 720 of height for the video.
     */
    private View layout(AspectRatioHandler handler, int videoWidth, int videoHeight) {
        // The child is added on every call, so a test that lays out twice must remove it first; a
        // view can have only one parent.
        container.addView(surface, new FrameLayout.LayoutParams(1, 1));
        container.setPadding(20, 0, 20, 0);
        container.layout(0, 0, 1080, 720);
        handler.selectMode(videoWidth, videoHeight);
        handler.updateSurfaceLayout();
        return surface;
    }

    @Test
    public void fitWidthFillsTheWidthAndFitHeightTheHeight() {
        View view = layout(new FitWidthHandler(container, surface), 1920, 1080);
        // Fit width gives 1040 wide and 1040 * 9 / 16 = 585 high.
        assertEquals(1040, view.getLayoutParams().width);
        assertEquals(585, view.getLayoutParams().height);

        container.removeAllViews();
        view = layout(new FitHeightHandler(container, surface), 640, 480);
        // Fit height gives 720 high and 720 * 4 / 3 = 960 wide.
        assertEquals(960, view.getLayoutParams().width);
        assertEquals(720, view.getLayoutParams().height);
    }

    @Test
    public void ratiosAbove1point4Are16by9AndTheRest4by3() {
        AspectRatioHandler handler = new FitWidthHandler(container, surface);
        // 320 / 180 is about 1.78, above 1.4, so the mode is 16:9. 700 / 500 is exactly 1.4, which
        // is not above it, so the mode is 4:3.
        handler.selectMode(320, 180);
        assertEquals(AspectRatioHandler.Mode.RATIO_16_9, handler.aspectRatioMode);
        handler.selectMode(700, 500);
        assertEquals(AspectRatioHandler.Mode.RATIO_4_3, handler.aspectRatioMode);
    }

    @Test
    public void landscapeToggleFitsTheWidthInPortrait() {
        // In the default portrait configuration the toggle fits the width, giving the same 1040 x
        // 585.
        View view = layout(new LandscapeToggleHandler(container, surface), 1920, 1080);
        assertEquals(1040, view.getLayoutParams().width);
        assertEquals(585, view.getLayoutParams().height);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeToggleFitsTheHeightInLandscape() {
        View view = layout(new LandscapeToggleHandler(container, surface), 1920, 1080);
        // In landscape the toggle fits the height: 720 high and 720 * 16 / 9 = 1280 wide, which is
        // wider than the 1040-pixel padded area.
        assertEquals(1280, view.getLayoutParams().width);
        assertEquals(720, view.getLayoutParams().height);
    }
}

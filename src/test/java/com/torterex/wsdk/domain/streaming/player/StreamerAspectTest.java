package com.torterex.wsdk.domain.streaming.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

import com.torterex.wsdk.domain.streaming.contract.ICanvasHolder;
import com.torterex.wsdk.domain.streaming.contract.OnSurfaceStatusChangedListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A video size reported by the player reaches the aspect handler the strategy selects (1 fit
 * width, 2 fit height).
 */
@RunWith(RobolectricTestRunner.class)
public class StreamerAspectTest {

    @Test
    public void theStrategyPicksTheHandlerForTheReportedVideoSize() {
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        final View video = new View(RuntimeEnvironment.getApplication());
        container.addView(video, new FrameLayout.LayoutParams(1, 1));
        container.layout(0, 0, 1280, 720);
        MediaCodecStreamer streamer = new MediaCodecStreamer.Builder()
                .setContainerView(container)
                .setCanvasHolder(new ICanvasHolder() {
                    @Override
                    public View getView() {
                        return video;
                    }

                    @Override
                    public Surface getSurface() {
                        return null;
                    }

                    @Override
                    public boolean isSurfaceReady() {
                        return true;
                    }

                    @Override
                    public void addSurfaceStatusListener(OnSurfaceStatusChangedListener listener) {
                    }
                })
                .build();

        streamer.setStrategy(2);
        streamer.postAspectRatio(640, 480);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(960, video.getLayoutParams().width);
        assertEquals(720, video.getLayoutParams().height);

        streamer.setStrategy(1);
        streamer.postAspectRatio(1920, 1080);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1280, video.getLayoutParams().width);
        assertEquals(720, video.getLayoutParams().height);
    }
}

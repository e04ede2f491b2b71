/*
 * Checks two parts of MediaCodecStreamer, built with fake views and downloaders. Video sizes
 * posted to the streamer are applied on the main looper by the aspect handler the current strategy
 * selects. The test therefore idles the looper before reading the view's layout params. Pipelines
 * start from setGuid and call the downloader's start, downloadSegment and stop. The events a fake
 * downloader records show that a pipeline is rebuilt after its download fails, and that a new
 * pipeline's start waits for the old one's stop.
 */
package com.torterex.wsdk.domain.streaming.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

import com.torterex.wsdk.domain.streaming.contract.ICanvasHolder;
import com.torterex.wsdk.domain.streaming.contract.IDownloader;
import com.torterex.wsdk.domain.streaming.contract.OnSurfaceStatusChangedListener;
import com.torterex.wsdk.domain.streaming.downloader.Segment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A video size reported by the player reaches the aspect handler the strategy selects (1 fit
 * width, 2 fit height); the streamer's pipeline starts and stops its downloader.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamerAspectTest {

    @Test
    public void theStrategyPicksTheHandlerForTheReportedVideoSize() {
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        final View video = new View(RuntimeEnvironment.getApplication());
        container.addView(video, new FrameLayout.LayoutParams(1, 1));
        // A 1280x720 container with no padding, so the whole area is available to the video.
        container.layout(0, 0, 1280, 720);
        MediaCodecStreamer streamer = new MediaCodecStreamer.Builder()
                .setContainerView(container)
                .setCanvasHolder(holder(video))
                .build();

        // Strategy 2 fits the height: 640x480 becomes 720 high and 720 * 4 / 3 = 960 wide.
        streamer.setStrategy(2);
        streamer.postAspectRatio(640, 480);
        // postAspectRatio only posts to the main looper, so nothing changes until the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(960, video.getLayoutParams().width);
        assertEquals(720, video.getLayoutParams().height);

        streamer.setStrategy(1);
        // Strategy 1 fits the width: 1920x1080 becomes 1280 wide and 1280 * 9 / 16 = 720 high.
        streamer.postAspectRatio(1920, 1080);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1280, video.getLayoutParams().width);
        assertEquals(720, video.getLayoutParams().height);
    }

    @Test
    public void aPipelineIsRebuiltAfterItsDownloadEndedAndOneAtATimeOnTheDownloader() throws Exception {
        // a download that fails with a network error, then resumePlayback
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        MediaCodecStreamer streamer = streamer(downloader(events, true));
        streamer.setGuid("127.0.0.1");
        // The failing download throws before recording anything, so the first pipeline logs only
        // start and stop. The second setGuid then builds a new pipeline.
        awaitEvents(events, 2);
        streamer.setGuid("127.0.0.1");
        awaitEvents(events, 4);
        streamer.reset();
        assertEquals(List.of("start", "stop", "start", "stop"), events);

        // reset during a download that an interrupt doesn't end, then resumePlayback at once
        events = Collections.synchronizedList(new ArrayList<String>());
        streamer = streamer(downloader(events, false));
        streamer.setGuid("127.0.0.1");
        awaitEvents(events, 2);
        // reset arrives while downloadSegment is sleeping through interrupts. The immediate
        // setGuid must not start the downloader again until the old pipeline has stopped it.
        streamer.reset();
        streamer.setGuid("127.0.0.1");
        awaitEvents(events, 4);
        streamer.reset();
        // Only the first four events are fixed, because more downloads may follow the second
        // start.
        assertEquals(List.of("start", "download", "stop", "start"), events.subList(0, 4));
    }

    private static MediaCodecStreamer streamer(IDownloader downloader) {
        return new MediaCodecStreamer.Builder()
                .setDownloader(downloader)
                .setContainerView(new FrameLayout(RuntimeEnvironment.getApplication()))
                .setCanvasHolder(holder(new View(RuntimeEnvironment.getApplication())))
                .build();
    }

    /**
     * Waits up to 3 seconds for the count and returns quietly on timeout; the assertion that
     * follows reports any shortfall.
     */
    private static void awaitEvents(List<String> events, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 3000;
        while (events.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    /**
     * With fails set, every download throws an IOException at once; otherwise a download records
     * itself and takes about 300 ms.
     */
    private static IDownloader downloader(final List<String> events, final boolean fails) {
        return new IDownloader() {
            @Override
            public void start() {
                events.add("start");
            }

            @Override
            public void stop() {
                events.add("stop");
            }

            @Override
            public void downloadSegment(Segment segment) throws IOException {
                if (fails) {
                    throw new IOException("network error");
                }
                events.add("download");
                boolean interrupted = false;
                // Keeps sleeping until 300 ms pass on the nanosecond clock, so an interrupt cannot
                // end the download early.
                for (long end = System.nanoTime() + 300000000L; System.nanoTime() < end; ) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
                // Restores the swallowed interrupt so the calling thread still sees it once the
                // download returns.
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        };
    }

    /**
     * Returns a canvas holder that reports a ready surface, returns no Surface and ignores
     * listeners; this is enough for the layout checks.
     */
    private static ICanvasHolder holder(final View video) {
        return new ICanvasHolder() {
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
        };
    }
}

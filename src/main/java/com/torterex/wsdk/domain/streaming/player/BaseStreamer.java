/*
 * Sizes the video canvas inside a container view for streamer subclasses and starts their
 * playback. attachSurface stores the container and canvas holder and rebuilds the aspect handlers
 * keyed by strategy. updateAspectRatio takes the handler for the current strategy, lets it choose
 * a mode from the video size, and lays out the surface again. postAspectRatio defers that work
 * onto the static handler through one shared retry runnable. setGuid stores the guid and calls the
 * subclass's resumePlayback.
 */
package com.torterex.wsdk.domain.streaming.player;

import android.os.Handler;
import android.util.SparseArray;
import android.view.View;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.streaming.aspectRatio.AspectRatioHandler;
import com.torterex.wsdk.domain.streaming.aspectRatio.FitHeightHandler;
import com.torterex.wsdk.domain.streaming.aspectRatio.FitWidthHandler;
import com.torterex.wsdk.domain.streaming.aspectRatio.LandscapeToggleHandler;
import com.torterex.wsdk.domain.streaming.contract.ICanvasHolder;
import com.torterex.wsdk.domain.streaming.contract.IStreamer;

/**
 * android implementation of Streamer
 */
abstract class BaseStreamer implements IStreamer {
    public static final String TAG = BaseStreamer.class.getSimpleName();

    protected View surfaceContainer;
    protected ICanvasHolder canvasHolder;

    /**
     * Handler() without a Looper binds to the Looper of the thread that first loads this class, so
     * every post and retry runs there, and that thread needs a Looper.
     */
    protected static final Handler handler = new Handler();

    /**
     * Key into handlers: 1 is fit width, 2 is fit height, and 0 and 3 are landscape toggle; any
     * other value finds no handler.
     */
    protected int strategy;
    protected final boolean useLtp;

    /**
     * aspect handling
     **/
    private SparseArray<AspectRatioHandler> handlers = new SparseArray<>();

    @Override
    public final void setGuid(String guid) {
        // The guid needs at least four characters for the log line, which runs before
        // resumePlayback.
        mGuid = guid;
        Log.debug(TAG, "resume mOnlyListeningTo " + mGuid.substring(0, 4));
        resumePlayback();

    }

    @Override
    public void setStrategy(int strategy) {
       this.strategy = strategy;
    }

    private String mGuid = "";
    private AspectRetryRunnable retryRunnable = new AspectRetryRunnable();

    public BaseStreamer(boolean useLtp) {
        this.useLtp = useLtp;
    }

    public synchronized void attachSurface(View view, ICanvasHolder holder) {
        surfaceContainer = view;
        this.canvasHolder = holder;
        initAspectStrategies();
    }

    public ICanvasHolder getCanvasHolder() {
        return canvasHolder;
    }

    protected void updateAspectRatio(int w, int h) {
        Log.info(TAG, "updateAspectRatio w/h, " + w + "," + h);
        AspectRatioHandler aspectRatioHandler = handlers.get(strategy);
        if (aspectRatioHandler == null) {
            Log.warn(TAG, "null aspectRatio");
        } else {
            aspectRatioHandler.selectMode(w, h);
            aspectRatioHandler.updateSurfaceLayout();
        }
    }

    /**
     * Applies the video size through the retry runnable, which waits for the canvas to be ready.
     */
    protected void postAspectRatio(int w, int h) {
        retryRunnable.width = w;
        retryRunnable.height = h;
        handler.post(retryRunnable);
    }

    private void initAspectStrategies() {
        Log.debug(TAG, "initAspectStrategies");
        handlers.clear();
        // If the container, the holder or the holder's view is missing, the map stays empty and
        // updateAspectRatio only warns until a later attachSurface supplies them.
        if (surfaceContainer != null && canvasHolder != null && canvasHolder.getView() != null) {
            handlers.put(2, new FitHeightHandler(surfaceContainer, canvasHolder.getView()));
            handlers.put(1, new FitWidthHandler(surfaceContainer, canvasHolder.getView()));
            handlers.put(3, new LandscapeToggleHandler(surfaceContainer, canvasHolder.getView()));
            handlers.put(0, new LandscapeToggleHandler(surfaceContainer, canvasHolder.getView()));
        }
    }

    protected abstract void resumePlayback();

    /**
     * One shared instance carries the latest requested size and applies it once canvasHolder
     * reports its surface ready. Until then it reposts itself every 10 ms while retryCount,
     * incremented before the test, stays below 10. canvasHolder must be attached before it runs.
     */
    private class AspectRetryRunnable implements Runnable {

        private int width;
        private int height;
        private int retryCount;

        @Override
        public void run() {
            if (canvasHolder.isSurfaceReady()) {
                updateAspectRatio(width, height);
            } else if (++retryCount < 10) {
                handler.postDelayed(retryRunnable, 10);
            }
        }
    }

}

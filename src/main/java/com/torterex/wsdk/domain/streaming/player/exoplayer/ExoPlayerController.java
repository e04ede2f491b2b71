/*
 * Drives an ExoPlayer for one sample source, with renderers from a factory and the surface from a
 * canvas holder. ExoPlayer.prepare runs only once both are present. prepare creates the player and
 * its renderers. onSurfaceReady and onSurfaceDestroyed push or withdraw the surface and enable or
 * disable the video track. resume and pause go through a multi-subject observable, so the play or
 * pause command runs only after the player has reported ready. Video size changes go to the
 * resolution observer, and errors and decoder events are only logged.
 */
package com.torterex.wsdk.domain.streaming.player.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;
import android.support.annotation.MainThread;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.torterex.common.Log;
import com.torterex.common.MultiSubjectObservable;
import com.torterex.common.contract.ICompletable;
import com.torterex.wsdk.domain.streaming.contract.ICanvasHolder;
import com.torterex.wsdk.domain.streaming.contract.IVideoStatusObserver;

public class ExoPlayerController implements ExoPlayer.Listener, MediaCodecVideoTrackRenderer.EventListener {

    public static final String TAG = ExoPlayerController.class.getSimpleName();
    /**
     * playerState tracks renderer construction, not ExoPlayer's own state: IDLE until prepare,
     * INITIALIZED while createRenderers runs, and PREPARED once the slots are filled.
     */
    private static final int STATE_IDLE = 1;
    private static final int STATE_INITIALIZED = 2;
    private static final int STATE_PREPARED = 3;
    private final Handler eventHandler;
    //player event observers
    private final IVideoResolutionObserver resolutionObserver;
    private final IVideoStatusObserver statusObserver;
    private final IRendererFactory rendererFactory;
    private final SampleSource sampleSource;
    private final TrackRenderer[] renderers;
    private ExoPlayer player;
    private ICanvasHolder canvasHolder;
    /**
     * True once player.prepare(renderers) has run for the current renderers; createRenderers
     * clears it.
     */
    private boolean prepared;
    private int playerState;
    private ExoPlayer.Listener noopListener = new ExoPlayer.Listener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        @Override
        public void onPlayWhenReadyCommitted() {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }
    };
    /**
     * Index of the video renderer in renderers, or -1 when the factory makes none or after
     * release.
     */
    private int selectedTrack = -1;
    /** controlling pause/resume **/
    private final MultiSubjectObservable pauseResumeObservable = new MultiSubjectObservable(true);
    private final ICompletable playCommand = new ICompletable() {
        @Override
        @MainThread
        public void onComplete() {
            // player is null before prepare and after release, so in those cases the command does
            // nothing.
            if (player != null) {
                Log.debug(TAG, "setPlayWhenReady true");
                player.setPlayWhenReady(true);
            }
        }
    };
    private final ICompletable pauseCommand = new ICompletable() {
        @Override
        @MainThread
        public void onComplete() {
            if (player != null) {
                Log.debug(TAG, "setPlayWhenReady false");
                player.setPlayWhenReady(false);
            }
        }
    };

    public ExoPlayerController(SampleSource sampleSource, IVideoResolutionObserver videoMetadataObserver, final IVideoStatusObserver bufferObserver, final IRendererFactory rendererFactory, Handler handler) {

        this.eventHandler = handler;
        this.resolutionObserver = videoMetadataObserver == null ? IVideoResolutionObserver.NONE : videoMetadataObserver;
        this.statusObserver = bufferObserver;
        this.rendererFactory = rendererFactory;
        this.sampleSource = sampleSource;
        // One slot per factory interface implemented. A video-only factory such as
        // DefaultRendererFactory yields one slot, a factory implementing both yields two, and one
        // implementing neither yields none.
        int size = 0;
        if (this.rendererFactory instanceof IVideoRendererFactory) size++;
        if (this.rendererFactory instanceof IAudioRendererFactory) size++;
        renderers = new TrackRenderer[size];

        this.playerState = STATE_IDLE;
    }

    public void prepare() {
        Log.debug(TAG, "prepare");
        // If onSurfaceReady has already supplied a valid surface, createRenderers goes on to
        // prepare the player at once.
        this.player = ExoPlayer.Factory.newInstance(renderers.length, 0, 0);
        this.player.addListener(this);
        createRenderers();

        pauseResumeObservable.addSubject("pause_resume_requested");
        pauseResumeObservable.addSubject("ready_for_pause_resume");
    }

    @MainThread
    public void resume() {
         Log.debug(TAG,  "resume");
        updatePauseResumeCommand(true);
    }

    @MainThread
    public void pause() {
        Log.debug(TAG, "pause");
        updatePauseResumeCommand(false);
    }

    @MainThread
    private void updatePauseResumeCommand(boolean isPlay) {
        Log.debug(TAG,  "updatePauseResumeCommand," + isPlay);
        // Only the latest request's command stays attached, so a pause followed by a resume before
        // the player is ready leaves only playCommand waiting.
        pauseResumeObservable.removeObserver(isPlay ? pauseCommand : playCommand);
        pauseResumeObservable.addObserver(isPlay ? playCommand : pauseCommand);
        pauseResumeObservable.addSubject("pause_resume_requested");
        pauseResumeObservable.setComplete("pause_resume_requested");
    }
    @MainThread
    public void release() {
        Log.debug(TAG, "release");
        if (player != null) {
            player.release();
            player = null;
        }
        // With the slots null, maybePreparePlayer returns early until prepare builds new
        // renderers.
        selectedTrack = -1;
        for (int i = 0; i < renderers.length; i++) {
            renderers[i] = null;
        }
    }

    public Handler getEventHandler() {
        return eventHandler;
    }

    private Surface getSurface() {
        return canvasHolder != null ? canvasHolder.getSurface() : null;
    }

    /**
     * The holder is cleared first so getSurface returns null and the renderer receives a null
     * surface. The video track is disabled before that. Waits until the renderer has let go of
     * the old surface, which is released right after.
     */
    private void detachSurface() {
        canvasHolder = null;
        pushTrackSelection(selectedTrack, false);
        pushSurface(true);
    }

    private void createRenderers() {
        // Renderers built earlier mean the player was used, so it is stopped first. Clearing
        // prepared makes maybePreparePlayer enable the tracks and call ExoPlayer.prepare again.
        if (playerState == STATE_PREPARED) {
            player.stop();
        }
        prepared = false;
        playerState = STATE_INITIALIZED;
        int selected = 0;

        // ORDER SENSITIVE: the video renderer index is the selected track
        if (rendererFactory instanceof IVideoRendererFactory) {
            // With both factories, video lands at index 0 and audio at 1, so selectedTrack is 0.
            // Each factory receives this controller, whose event handler the video renderer posts
            // to.
            selectedTrack = selected;
            renderers[selected++] = ((IVideoRendererFactory) rendererFactory).createVideoRenderer(sampleSource, this);
        }
        if (rendererFactory instanceof IAudioRendererFactory) {
            renderers[selected++] = ((IAudioRendererFactory) rendererFactory).createAudioRenderer(sampleSource, this);
        }
        playerState = STATE_PREPARED;
        maybePreparePlayer();
    }

    private void pushSurface(boolean blockForSurfaceDetach) {
        // Before the renderers are built there is no target, so nothing is sent.
        if (playerState != STATE_PREPARED)  {
        } else if (player == null) {
            Log.warn(TAG, "pushSurface: null player");
        } else {
            Surface surface = getSurface();
            TrackRenderer current = getSelectedRenderer();
            if (current != null) {
                if (blockForSurfaceDetach) {
                    // blockingSendMessage returns only after the playback thread has applied the
                    // surface, so the caller may release the old one right away; sendMessage only
                    // queues it.
                    player.blockingSendMessage(current, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
                } else {
                    player.sendMessage(current, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
                }
            }
        }
    }

    private void pushTrackSelection(int sourceRendererIdx, boolean isEnabled) {
        Log.debug(TAG,  "pushTrackSelection type/state/allow, " + sourceRendererIdx + "," + playerState + "," + isEnabled);
        if (playerState != STATE_PREPARED) {
        } else if (player == null) {
            Log.warn(TAG, "pushTrackSelection: null player");
        } else {
            player.setRendererEnabled(sourceRendererIdx, isEnabled);
        }
    }

    /**
     * Returns without action while any renderer slot is null or the surface is missing or invalid.
     * The surface is pushed on every call, but tracks are enabled and prepare is called only once
     * after each createRenderers; later, the video track that detachSurface disabled is enabled
     * again.
     */
    private void maybePreparePlayer() {
        Log.debug(TAG, "maybePreparePlayer");
        Surface surface = canvasHolder != null ? canvasHolder.getSurface() : null;

        Log.debug(TAG, "surface, " + (surface != null ? surface.toString() : "null"));

        // Slots are null before createRenderers fills them and after release clears them.
        for (TrackRenderer renderer : renderers) {
            if (renderer == null) {
                Log.debug(TAG, "maybePreparePlayer: supported renderer not yet constructed");
                return;
            }
        }
        if (surface == null || !surface.isValid()) {
            Log.debug(TAG, "maybePreparePlayer: not ready yet");
        } else {
            pushSurface(false);
            if (!prepared) {
                // Every renderer is enabled before the first prepare; with a single video slot
                // that is just index 0.
                for (int i = 0; i < renderers.length; i++) {
                    pushTrackSelection(i, true);
                }
                Log.debug(TAG, "ExoPlayer.prepare");
                player.prepare(renderers);
                prepared = true;
            } else if (selectedTrack != -1) {
                pushTrackSelection(selectedTrack, true);
            }
        }
    }

    private TrackRenderer getSelectedRenderer() {
        // Null when there is no video renderer or after release.
        return selectedTrack != -1 ? renderers[selectedTrack] : null;
    }

    public void onSurfaceReady(ICanvasHolder holder) {
        Log.debug(TAG, "surfaceReady");
        // The holder is stored before both calls because they read the surface through it.
        // pushSurface sends whatever surface the holder gives, while maybePreparePlayer goes on
        // only with a valid one.
        canvasHolder = holder;
        pushSurface(false);
        maybePreparePlayer();
    }

    public void onSurfaceDestroyed() {
        Log.debug(TAG, "surfaceDestroyed");
        detachSurface();
    }

    /**
     * Pause and resume requests wait until the player first reports ready.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.debug(TAG, "onPlayerStateChanged playWhenReady/state, " + playWhenReady + "," + playbackState);
        if (playbackState == ExoPlayer.STATE_READY) {
            pauseResumeObservable.setComplete("ready_for_pause_resume");
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.warn(TAG, "onPlayerError", error);
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        Log.warn(TAG, "onDecoderInitializationError", e);
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
        Log.warn(TAG, "onCryptoError", e);
    }

    @Override
    public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
        Log.debug(TAG, "onDecoderInitialized " + decoderName + ", " + initializationDurationMs + " ms");
    }

    @Override
    public void onDroppedFrames(int count, long elapsed) {
        Log.debug(TAG, "onDroppedFrames " + count);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Only width and height are passed on; rotation and pixel aspect ratio are dropped.
        resolutionObserver.onVideoSizeChanged(width, height);
    }

    @Override
    public void onDrawnToSurface(Surface surface) {
        Log.debug(TAG, "onDrawnToSurface");
    }

    public interface IVideoResolutionObserver {
        /**
         * No-op observer the constructor uses when none is given.
         */
        static IVideoResolutionObserver NONE = new IVideoResolutionObserver() {
            @Override
            public void onVideoSizeChanged(int width, int height) {
            }
        };

        void onVideoSizeChanged(int width, int height);
    }

}

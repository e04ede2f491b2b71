/*
 * Shows a camera's live video preview or one of seven status messages, and starts and stops the
 * camera stream. startPreviewWithMetaData registers the window as a camera observer and completes
 * "preview_needs_new_player". This makes CreatePlayerObserver queue AvcCheckTask, which checks
 * codec and UDP support and then, on the UI thread, builds a MediaCodecStreamer or keeps the no-op
 * streamer. StartStreamingObserver listens to the subjects "preview_camera_on" and
 * "preview_streamer_created" and calls startStreaming, which asks PreviewService to enable the
 * camera stream. Camera field changes recompute which child to show, and every switch goes through
 * a single-thread executor and a main-thread Handler.
 */
package com.torterex.wsdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.torterex.common.Log;
import com.torterex.common.MultiSubjectObservable;
import com.torterex.wsdk.R;
import com.torterex.wsdk.domain.camera.CameraFacade;
import com.torterex.wsdk.domain.camera.CameraObserver;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.operation.setting.GpSettingGateway;
import com.torterex.wsdk.domain.streaming.StreamingPreferences;
import com.torterex.wsdk.domain.streaming.contract.ICanvasHolder;
import com.torterex.wsdk.domain.streaming.contract.IDownloader;
import com.torterex.wsdk.domain.streaming.contract.IMetaDataConsumer;
import com.torterex.wsdk.domain.streaming.contract.IStreamer;
import com.torterex.wsdk.domain.streaming.contract.OnPlaybackReadyListener;
import com.torterex.wsdk.domain.streaming.downloader.DownloaderFactory;
import com.torterex.wsdk.domain.streaming.player.MediaCodecStreamer;
import com.torterex.wsdk.domain.streaming.player.exoplayer.DefaultRendererFactory;
import com.torterex.wsdk.domain.streaming.player.exoplayer.IVideoRendererFactory;
import com.torterex.wsdk.service.PreviewService;

import java.util.EnumSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * Window to stream and display camera video preview and send camera stream requests.
 */
public class PreviewWindow extends ViewAnimator implements CameraObserver {

    /**
     * Highest child index sent with message code 1. Pending messages are removed only per code, so
     * a queued status switch is not cancelled by a later playback switch, and the reverse also
     * holds.
     */
    private int switchThreshold;

    /**
     * One thread handles all display switches, and each switch holds it for a second, so
     * consecutive switches are applied at least a second apart.
     */
    private ExecutorService displayExecutor;
    /**
     * Runs player creation. It is shut down on detach and recreated on attach only while no real
     * streamer exists.
     */
    ExecutorService playerExecutor;
    /**
     * IStreamer.NO_OP stands for "no player". getPreviewStatusResource and onAttachedToWindow
     * compare against it by identity.
     */
    private IStreamer streamer;

    Callable<Void> createPlayerTask;
    CameraFacade cameraFacade;
    GoProCamera camera;
    boolean livePreviewEnabled;

    /**
     * True while the camera is ready but its boss flag is not. While it is set, camera field
     * changes do not refresh the status child.
     */
    private boolean cameraRestarting;

    /**
     * Last power state seen, so only transitions touch the "preview_camera_on" subject.
     */
    private boolean cameraPowerOn;

    /**
     * The index last requested through setDisplayedChild. It can run ahead of the child actually
     * shown until the handler applies it, and requests equal to it are not queued.
     */
    private int displayedChildIndex = 0;
    /**
     * Stored and handed to each streamer that createPlayer builds.
     */
    private int aspectRatio;

    @Nullable
    private IVideoRendererFactory rendererFactory;
    @Nullable
    private IMetaDataConsumer metaDataConsumer;
    private OnTapListener tapListener;

    private View overlayView;
    private ICanvasHolder canvasHolder;
    private PlaybackErrorListener playbackErrorListener;
    /**
     * The camera's IP address as read when the current streamer was built. startStreaming later
     * passes it to the streamer as its guid.
     */
    private String cameraAddress;
    private Handler messageHandler;

    // observables
    MultiSubjectObservable playerEvents;
    MultiSubjectObservable previewEvents;
    IPreviewTracker tracker;
    /**
     * Written by the codec check callback. While false, shouldUseFallback returns true and
     * createPlayer keeps the no-op streamer.
     */
    boolean avcSupported;
    /**
     * Set on attach and cleared on detach. It gates player creation and the start of streaming.
     */
    boolean resumed;
    private View playerView;

    public PreviewWindow(Context context) {
        this(context, null);
    }

    /**
     * Child 0 plays the video on a TextureView; children 1 to 7 show the status messages in the
     * order getPreviewStatusResource numbers them.
     */
    public PreviewWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        displayExecutor = Executors.newSingleThreadExecutor();
        playerExecutor = newPlayerExecutor();
        // Starting with the no-op streamer means the streamer field is never null.
        streamer = IStreamer.NO_OP;
        // playback and "starting preview" switch with message 1, the other statuses with 2
        switchThreshold = 1;
        messageHandler = new DisplayedChildHandler(this);
        createPlayerTask = new AvcCheckTask(this);

        TextureView textureView = new TextureView(context);
        textureView.setId(R.id.surface_preview);
        canvasHolder = new TextureCanvasHolder(textureView);
        playerView = textureView;
        // The order of addView calls defines the child indices that getPreviewStatusResource
        // returns. Adding or reordering children shifts every status mapping.
        addView(playerView);

        LinearLayout starting = new LinearLayout(context);
        starting.setOrientation(LinearLayout.VERTICAL);
        starting.setGravity(Gravity.CENTER);
        ProgressBar progress = new ProgressBar(context);
        progress.setId(R.id.progress_starting_preview);
        starting.addView(progress);
        starting.addView(createStatusText(R.id.txt_starting_preview, R.string.preview_starting));
        overlayView = starting;
        addView(overlayView);
        addView(createStatusText(R.id.txt_camera_off, R.string.preview_camera_off));
        addView(createStatusText(R.id.txt_camera_busy, R.string.preview_busy));
        addView(createStatusText(R.id.txt_preview_not_supported, R.string.preview_not_supported));
        addView(createStatusText(R.id.txt_wifi_not_attached, R.string.preview_wifi_not_attached));
        addView(createStatusText(R.id.txt_preview_not_supported_settings, R.string.preview_not_supported_settings));
        addView(createStatusText(R.id.txt_preview_not_supported_playback, R.string.preview_not_supported_playback));

        // A player is created each time "preview_needs_new_player" completes; streaming starts
        // once the camera is on and the streamer exists.
        playerEvents = new MultiSubjectObservable(true);
        // Added as pending so that startPreviewWithMetaData completing it requests the first
        // player.
        playerEvents.addSubject("preview_needs_new_player");
        playerEvents.addObserver(new CreatePlayerObserver(this));
        previewEvents = new MultiSubjectObservable(true);
        previewEvents.addSubject("preview_camera_on");
        previewEvents.addSubject("preview_streamer_created");
        previewEvents.addObserver(new StartStreamingObserver(this));
    }

    private TextView createStatusText(int id, int text) {
        TextView textView = new TextView(getContext());
        textView.setId(id);
        textView.setGravity(Gravity.CENTER);
        textView.setText(text);
        return textView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        resumed = true;
        // A new player executor is made only if the old one was shut down and no streamer is
        // active. Submitting to the shut-down executor would throw RejectedExecutionException.
        if (streamer == IStreamer.NO_OP && playerExecutor.isShutdown()) {
            playerExecutor = newPlayerExecutor();
        }
        if (displayExecutor.isShutdown()) {
            displayExecutor = Executors.newSingleThreadExecutor();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.debug("Preview", "preview window detach");
        resumed = false;
        // shutdownNow interrupts a running switch's one-second sleep and drops queued switches.
        // setDisplayedChild then ignores requests until the window is attached again.
        playerExecutor.shutdownNow();
        displayExecutor.shutdownNow();
    }

    @Override
    public boolean performClick() {
        // Returns true only when a tap listener received the click. The result of super is
        // ignored.
        super.performClick();
        if (tapListener != null) {
            tapListener.onTap();
            return true;
        }
        return false;
    }

    @Override
    public void setDisplayedChild(final int index) {
        try {
            if (!displayExecutor.isShutdown()) {
                if (displayedChildIndex != index) {
                    displayExecutor.submit(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            return sendChildMessage();
                        }

                        public Void sendChildMessage() throws Exception {
                            int messageWhat;
                            if (index <= switchThreshold) {
                                messageWhat = 1;
                            } else {
                                messageWhat = 2;
                            }
                            messageHandler.removeMessages(messageWhat);
                            messageHandler.sendMessage(Message.obtain(messageHandler, messageWhat, index, 0));
                            // pause before the next display switch
                            Thread.sleep(1000);
                            return null;
                        }
                    });
                }
                // Reached only after a successful submit. A RejectedExecutionException, raised
                // when the executor shuts down between the check and the submit, leaves the
                // recorded index unchanged.
                displayedChildIndex = index;
            }
        } catch (RejectedExecutionException ignored) {

        }
    }

    /**
     * Bypasses the queue. It is meant for DisplayedChildHandler, which runs on the main thread.
     */
    void applyDisplayedChild(int index) {
        super.setDisplayedChild(index);
    }

    @Override
    public void onFieldsChanged(EnumSet<CameraFields> fields) {
        if (fields.contains(CameraFields.CameraReady)) {
            if (cameraFacade.isPreviewAvailable()) {
                // Sends this setting change again on every CameraReady notification while preview
                // is available.
                new GpSettingGateway(camera).changeSetting("/camera/PV", 2);
            }
            if (camera.isCameraReady()) {
                // A ready camera whose boss flag is not ready counts as restarting. It shows child
                // 1 and blocks status refreshes until a later CameraReady finds the boss flag
                // ready.
                if (camera.isBossReady()) {
                    cameraRestarting = false;
                } else {
                    cameraRestarting = true;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // starting preview
                            setDisplayedChild(1);
                            Log.info("Preview", "READY displayed child " + getDisplayedChild() + " mFlagCameraRestarting " + cameraRestarting);
                        }
                    });
                }
            }
        }

        if (fields.contains(CameraFields.CameraPower)) {
            boolean powerOn = camera.isCameraOn();
            // Power on completes "preview_camera_on". Power off adds it again as pending, so
            // streaming waits for the next power on.
            if (cameraPowerOn != powerOn) {
                cameraPowerOn = powerOn;
                if (cameraPowerOn) {
                    previewEvents.setComplete("preview_camera_on");
                } else {
                    previewEvents.addSubject("preview_camera_on");
                }
            }
        }

        //update preview display from general changes
        if ((fields.contains(CameraFields.CameraPower)
                || fields.contains(CameraFields.General)
                || fields.contains(CameraFields.GeneralExtended)
                || fields.contains(CameraFields.Mode))
                && !cameraRestarting) {
            // Posted so the status is computed and applied on the UI thread.
            post(new Runnable() {
                @Override
                public void run() {
                    showPreviewStatus(getPreviewStatusResource());
                }
            });
        }
    }

    @MainThread
    public void setAspectRatioStrategy(int strategy) {
        // Only players created later receive this strategy. The posted layout sets the height to
        // 3/4 of the current width whatever the strategy is, so a width of 1280 gives a height of
        // 960.
        aspectRatio = strategy;
        post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.width = getWidth();
                layoutParams.height = (int) (layoutParams.width * 3 / 4.0);
                setLayoutParams(layoutParams);
            }
        });
    }

    public void setCamera(GoProCamera camera) {
        startPreview(camera, null);
    }

    public void startPreview(GoProCamera camera, @Nullable IVideoRendererFactory rendererFactory) {
        startPreviewWithMetaData(camera, rendererFactory, null);
    }

    public void startPreviewWithMetaData(GoProCamera camera, @Nullable IVideoRendererFactory rendererFactory, @Nullable IMetaDataConsumer metaDataConsumer) {
        // Marked pending before the player subject is completed, so streaming waits for the new
        // player rather than an earlier one.
        previewEvents.addSubject("preview_streamer_created");
        playerEvents.setComplete("preview_needs_new_player");
        this.camera = camera;
        cameraFacade = new CameraFacade(getContext(), this.camera);
        camera.addCameraObserver(this);

        // A null factory is replaced with DefaultRendererFactory, so createPlayer always receives
        // one.
        this.rendererFactory = rendererFactory == null ? new DefaultRendererFactory(getContext()) : rendererFactory;
        this.metaDataConsumer = metaDataConsumer;
        // AvcCheckTask combines this flag with UDP receive support to get the player's useLtp
        // argument.
        livePreviewEnabled = camera.hasLtp();
    }

    public void setOnTapListener(OnTapListener tapListener) {
        this.tapListener = tapListener;

        // add taplistener to all child views
        final OnTouchListener listener = createTouchListener();
        setOnTouchListener(listener);
        playerView.setOnTouchListener(listener);
        overlayView.setOnTouchListener(listener);
    }

    public void setOnPlaybackError(PlaybackErrorListener listener) {
        // A null listener is ignored and the previous one is kept.
        if (listener != null) {
            playbackErrorListener = listener;
        }
    }

    public void setPreviewTracker(IPreviewTracker tracker) {
        this.tracker = tracker;
    }


    // CREATE MEDIA PLAYER //

    void createPlayer(boolean useLtp) {
        Log.info("Preview", "createPlayer");
        // The old streamer is reset and replaced with NO_OP first. If AVC is unsupported, the
        // window is left with no player, and shouldUseFallback then gives status 4.
        streamer.reset();
        streamer = IStreamer.NO_OP;

        if (!avcSupported) {
            Log.warn("Preview", "AVC not supported, empty streamer");
        } else {
            // The streamer listens only to the camera's address.
            cameraAddress = camera.getIpAddress();
            IDownloader downloader = DownloaderFactory.create(useLtp, cameraAddress, new PlaybackReady());
            streamer = new MediaCodecStreamer.Builder()
                    .setDownloader(downloader)
                    .setUseLtp(useLtp)
                    .setRendererFactory(rendererFactory)
                    .setContainerView(this)
                    .setCanvasHolder(canvasHolder)
                    .setBufferingThresholdUs(camera.getSessionTimeoutMs())
                    .setMetaDataConsumer(metaDataConsumer)
                    .build();
            // Applies the aspect ratio strategy last set through setAspectRatioStrategy.
            streamer.setStrategy(aspectRatio);
        }
    }

    final void showPreviewStatus(final int status) {
        // Status 0, playback, is applied only while this window still observes the camera. Every
        // other status is always applied.
        if (status != 0 || camera.hasCameraObserver(this)) {
            setDisplayedChild(status);
        }
    }

    @MainThread
    final void startStreaming() {
        // cameraAddress is passed as the streamer's guid. PreviewService then receives the
        // camera's instance id and looks it up with findByGuid.
        streamer.setGuid(cameraAddress);
        // Operation 1 makes PreviewService enable preview on the camera it finds by this instance
        // id.
        startPreviewService(getContext(), camera.getInstanceId());
    }

    private void startPreviewService(Context context, String instanceId) {
        context.startService(new Intent(context, PreviewService.class)
                .putExtra("extra_op_code", 1)
                .putExtra("extra_guid", instanceId));
    }

    /**
     * Tears the player down and asks the camera to stop streaming (PreviewService operation 2).
     */
    @MainThread
    public void stopPreview() {
        streamer.reset();
        // With NO_OP in place, the next status computation for a camera that is on and usable
        // yields child 1 rather than playback.
        streamer = IStreamer.NO_OP;
        getContext().startService(new Intent(getContext(), PreviewService.class)
                .putExtra("extra_op_code", 2)
                .putExtra("extra_guid", camera.getInstanceId()));
    }

    // SUPPORTING METHODS //
    // From the camera state determine the index of the child that should be shown.
    final int getPreviewStatusResource() {
        // The default 2 covers a camera that is powered off and a detached camera of any model
        // other than 1.
        int status = 2;

        // No attached device.
        if (!camera.isCameraAttached()) {
            if (camera.getModel() == 1) {
                status = 5;
            }
        } // The camera power is not on
        else if (!camera.isCameraOn()) {
            if (tracker != null) {
                tracker.onStatusMessage("Camera power off");
            }
        } else {
            if (cameraFacade.isStillCaptureActive()) {
                status = 3;
            }
            else if (camera.getMode() == CameraModes.Settings) {
                status = 6;
            } else if (camera.getMode() == CameraModes.Playback) {
                status = 7;
            } else if (shouldUseFallback()) {
                status = 4;
            } else {
                // 1 shows "starting preview", 0 shows playback
                status = streamer == IStreamer.NO_OP ? 1 : 0;
            }
        }
        return status;
    }

    private static class PlayerThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            // Gives player-creation threads a fixed name so they can be identified in thread
            // dumps.
            return new Thread(r, "gp_create_player");
        }
    }

    private View.OnTouchListener createTouchListener() {
        return new OnTouchListener() {
            GestureDetector gestureDetector = new GestureDetector(getContext(), new TapGestureListener(new OnTapListener() {
                @Override
                public void onTap() {
                    // A confirmed single tap goes through performClick, which forwards it to the
                    // window's tap listener.
                    performClick();
                }
            }));

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
    }

    /**
     * True when any check fails: preview unavailable, camera unsupported, no AVC support, or
     * neither UDP receive nor HLS available. For example, a phone without UDP receive still
     * streams from a camera with HLS.
     */
    public boolean shouldUseFallback() {
        return !camera.isPreviewAvailable()
                || (!camera.isSupported())
                || (!StreamingPreferences.isUdpReceiveSupported(getContext()) && !camera.hasHls())
                || !avcSupported;
    }

    protected PreviewWindow() {
        super(null);
    }

    private static ExecutorService newPlayerExecutor() {
        return Executors.newSingleThreadExecutor(new PlayerThreadFactory());
    }

    public interface PlaybackErrorListener {
    }

    public interface IPreviewTracker {
        void onAvcNotSupported();

        void onStatusMessage(String status);
    }

    public interface OnTapListener {
        void onTap();
    }

    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        private OnTapListener tapListener;

        public TapGestureListener(OnTapListener tapListener) {
            this.tapListener = tapListener;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown lets the detector receive the rest of the gesture, which
            // onSingleTapConfirmed needs.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (tapListener != null) {
                tapListener.onTap();
            }
            return true;
        }
    }

    private class NoopPlaybackErrorListener implements PlaybackErrorListener {
    }

    protected class PlaybackReady implements OnPlaybackReadyListener {
        @Override
        public void onPlaybackReady() {
            // Posted so that reading and switching the displayed child happen on the UI thread.
            post(new Runnable() {
                @Override
                public void run() {
                    // don't adjust if already showing playback
                    if (getDisplayedChild() != 0) {
                        Log.debug("Preview", "playback ready, update child index");
                        setDisplayedChild(0);
                    } else {
                        Log.debug("Preview", "playback ready, already showing");
                    }
                }
            });
        }
    }
}

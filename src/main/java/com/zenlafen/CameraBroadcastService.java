/*
 * SessionLoop talks to the server on its own thread. openCamera and closeCamera run on the camera
 * HandlerThread, where preview frames also arrive, and remote frames come in on binder threads
 * through remoteCallback. sessionLock guards streamingEnabled, connectionRequested and status, and
 * wakes the loop; streamLock guards encoder, pipe, packetizer, parameter sets and the SDP flag;
 * recordLock guards the local recording. Enabling streaming starts capture and recording at once,
 * but the stream is built only after the loop gets a connection. The frame completing SPS and PPS
 * wakes the loop to send the SDP, and updateStats marks STREAMING once bytes leave.
 */
package com.zenlafen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;

import com.zenlafen.jsonrpc.data.ClientConnection;
import com.zenlafen.jsonrpc.data.Resolution;
import com.zenlafen.jsonrpc.data.VideoQuality;
import com.zenlafen.stream.AudioEncoder;
import com.zenlafen.stream.ExternalAudioSender;
import com.zenlafen.stream.FrameState;
import com.zenlafen.stream.FrameWrapperAudio;
import com.zenlafen.stream.FrameWrapperVideo;
import com.zenlafen.stream.encoding.MP4Config;
import com.zenlafen.stream.encoding.MediaCodecEncoder;
import com.zenlafen.stream.recording.VideoRecorder;
import com.zenlafen.stream.encoding.OpenH264Encoder;
import com.zenlafen.settingsui.DevelopmentFragment;
import com.zenlafen.stream.packetizing.H264Packetizer;
import com.zenlafen.util.AbstractStateVariable;
import com.zenlafen.util.PixelFormat;
import com.zenlafen.util.StateVariable;
import com.zenlafen.util.Statistics;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.Instant;
import org.zalnerio.jsonrpc.JSONRPCException;

/**
 * Drives the app: keeps the session with the streaming server on a background thread and turns
 * streaming on and off. While streaming, the camera chosen in the settings delivers preview
 * frames on a camera thread; each is rotated and scaled to the quality, shown to the bitmap
 * listeners, encoded to H.264 and written through a pipe to the RTP packetizer, which sends it to
 * the ports the server gave. The main screen starts it, binds it and mirrors its state.
 */
public class CameraBroadcastService extends Service {
    private static final String TAG = CameraBroadcastService.class.getSimpleName();

    /**
     * Shared by showNotification and cancelNotification, so the ongoing entry is posted and
     * removed under one id.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL = "broadcast";

    /**
     * Heartbeats go out well within the 11 s after which Client counts the last one as stale.
     */
    static final long HEARTBEAT_INTERVAL_MS = 3000;
    /**
     * Wait after a lost session before SessionLoop connects again. It is a Thread.sleep, so the
     * interrupt from onDestroy cuts it short.
     */
    static final long RECONNECT_DELAY_MS = 2000;
    /**
     * Minimum frame-time gap between kbps updates, so each reading covers at least one second of
     * sent bytes.
     */
    static final long STATS_INTERVAL_MS = 1000;
    /**
     * Callback buffers handed to the camera. previewCallback returns each one after use, and while
     * all three are out the camera drops new preview frames.
     */
    private static final int PREVIEW_BUFFERS = 3;

    /**
     * The first three are device cameras picked by cameraId; RTSP_CAMERA and GOPRO_CAMERA bind
     * another service whose frames arrive through remoteCallback.
     */
    public enum FrameAcquisitionMethod {
        BACK_ANDROID_CAMERA, FRONT_ANDROID_CAMERA, USB_CAMERA, RTSP_CAMERA, GOPRO_CAMERA
    }

    /**
     * ESTABLISHING_STREAM lasts from streaming being on until updateStats sees sent bytes and sets
     * STREAMING; RECONNECTING follows a lost session while streaming is on.
     */
    public enum Status {
        DISCONNECTED, CONNECTED, ESTABLISHING_STREAM, RECONNECTING, STREAMING
    }

    /**
     * onBind returns this, so bound components in the same process call the service directly.
     */
    public class Binder extends android.os.Binder {
        public CameraBroadcastService getService() {
            return CameraBroadcastService.this;
        }
    }

    /**
     * Settings the main screen changes while frames flow; onFrame and sendFrame read them on the
     * camera or binder thread.
     */
    public class VideoController {
        /**
         * Bytes written to the packetizer's pipe and not yet read from it.
         */
        public AtomicInteger pipeLimit = new AtomicInteger();

        /**
         * A copy-on-write set lets onFrame iterate while the UI adds or removes listeners, with no
         * lock.
         */
        private final Set<BitmapListener> bitmapListeners = new CopyOnWriteArraySet<>();
        private final StateVariable<Long> kbpsState = new StateVariable<>(0L, 0L, true, true);
        private final StateVariable<Boolean> rotateVideoState =
                new StateVariable<>(false, false, true, true);
        /**
         * Null until setQuality is called; until then currentQuality falls back to the client's
         * quality.
         */
        private VideoQuality quality;

        public void addBitmapListener(BitmapListener listener) {
            bitmapListeners.add(listener);
        }

        public void removeBitmapListener(BitmapListener listener) {
            bitmapListeners.remove(listener);
        }

        public void toggleRotateVideo() {
            rotateVideoState.setValue(!rotateVideoState.getValue());
        }

        /**
         * A running encoder is set up again for the new quality, and the SDP goes out again with
         * its new parameter sets.
         */
        public void setQuality(VideoQuality quality) {
            // The field is set even with no encoder, so the next stream and the next camera
            // opening use it. An open camera keeps its preview size, and onFrame scales to the new
            // resolution. Clearing sps and pps makes the next frame with parameter sets return
            // true from sendFrame, which wakes the session loop to offer the new SDP.
            this.quality = quality;
            synchronized (streamLock) {
                if (encoder != null) {
                    encoder.setQuality(quality);
                    sps = null;
                    pps = null;
                    sdpSent = false;
                }
            }
        }

        public AbstractStateVariable<Long> getKbpsState() {
            return kbpsState;
        }

        public AbstractStateVariable<Boolean> getRotateVideoState() {
            return rotateVideoState;
        }

        /**
         * Called off the UI thread for every processed frame.
         */
        public interface BitmapListener {
            /**
             * onFrame always passes 0 as bitmapRotation, since the bitmap is already turned.
             */
            void onFrameReady(Bitmap image, int bitmapRotation);
        }
    }

    private final Binder binder = new Binder();
    private final VideoController videoController = new VideoController();
    /**
     * toggleStreaming, keepSession and updateStats change it under sessionLock; SessionLoop sets
     * it directly after a lost session and on exit.
     */
    private final StateVariable<Status> status =
            new StateVariable<>(Status.DISCONNECTED, Status.DISCONNECTED, true, true);
    private final StateVariable<Boolean> streamingEnabled =
            new StateVariable<>(false, false, true, true);
    private final StateVariable<Boolean> soundOn = new StateVariable<>(false, false, true, true);

    /**
     * Guards streamingEnabled toggles, connectionRequested and status transitions, and is the
     * monitor SessionLoop waits on. toggleStreaming and a frame that completes the parameter sets
     * notify it, so the loop acts before the heartbeat interval runs out.
     */
    private final Object sessionLock = new Object();
    private Client client;
    private Thread sessionThread;
    /**
     * True once the server granted a connection and startStream ran. It is cleared by
     * toggleStreaming and when the client reconnects, so keepSession asks again.
     */
    private boolean connectionRequested;
    private LocationManager locationManager;

    /** Encoder, pipe and packetizer of the running stream, null while none runs. */
    private final Object streamLock = new Object();
    private OpenH264Encoder encoder;
    private Pipe pipe;
    private H264Packetizer packetizer;
    private ClientConnection connection;
    /**
     * Time base for the encoder's timestamps and the packetizer's frameTime.
     */
    private Instant streamStart;
    /**
     * The latest SPS and PPS NAL units the encoder produced, copied in sendFrame. They are nulled
     * whenever the encoder is new or reconfigured, so pendingSdp waits for fresh ones.
     */
    private byte[] sps;
    private byte[] pps;
    /**
     * Set by the session thread after the server accepted the offer, so pendingSdp offers each
     * parameter set pair once.
     */
    private boolean sdpSent;

    /** The local recording while streaming, null while none runs. */
    private final Object recordLock = new Object();
    private VideoRecorder recorder;
    private MediaCodecEncoder recordEncoder;
    private AudioEncoder audioEncoder;
    private Instant recordingStart;

    private HandlerThread cameraThread;
    /**
     * Every camera open and close is posted here, so they run one at a time in posting order.
     */
    private Handler cameraHandler;
    /** Open while streaming; preview callbacks arrive on the camera thread. */
    volatile Camera camera;
    /**
     * Written by openCamera and read by previewCallback, both on the camera thread because the
     * camera was opened there.
     */
    private Resolution previewSize;
    private int previewFormat;
    private int cameraRotation;
    /**
     * Frame time of the last frame let through by the hard frame-rate limit.
     */
    private long lastFrameMillis;
    /**
     * Frame time and packetizer byte count of the last kbps update.
     */
    private long lastStatsMillis;
    private long lastBytesSent;

    /**
     * A new source while streaming goes through startCapture, whose openCamera first closes the
     * old camera or remote service.
     */
    private final AbstractStateVariable.StateVariableChangeListener<FrameAcquisitionMethod> sourceListener =
            new AbstractStateVariable.StateVariableChangeListener<FrameAcquisitionMethod>() {
                @Override
                public void onChanged(FrameAcquisitionMethod value) {
                    if (streamingEnabled.getValue()) {
                        startCapture();
                    }
                }
            };

    /**
     * The buffer goes back to the camera only after onFrame has returned, so the camera cannot
     * refill it during the conversion.
     */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera previewCamera) {
            onFrame(new FrameState(data, previewSize.width, previewSize.height, cameraRotation,
                    Instant.now()), previewFormat);
            previewCamera.addCallbackBuffer(data);
        }
    };

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Delivered on the main looper given to requestLocationUpdates in onCreate.
            client.setLocation(location);
        }
    };

    /** The network RTSP camera's process, bound while it is the source. */
    private IRemoteRTSPProcess rtspProcess;
    /**
     * What bindService returned. closeCamera unbinds only when it is true, whether or not the
     * process field was ever set.
     */
    private boolean rtspBound;
    /**
     * Guarded by streamLock; startStream creates it only for the remote sources with external
     * audio on.
     */
    private ExternalAudioSender audioSender;
    /** The action camera's process, bound while it is the source. */
    private IRemoteGoProProcess goproProcess;
    private boolean goproBound;

    /**
     * rtspProcess is set only after all three calls succeeded, so after a RemoteException it stays
     * null. closeCamera then skips stop but still unbinds.
     */
    private final ServiceConnection rtspConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            IRemoteRTSPProcess process = IRemoteRTSPProcess.Stub.asInterface(service);
            ClientSettings settings = client.getSettings();
            try {
                process.registerCallback(remoteCallback);
                // The remote process gets the current mute state at once; later changes come
                // through muteListener.
                process.setMuted(!soundOn.getValue());
                process.startStream(settings.getRtspPath().getValue(),
                        settings.getForce3g().getValue(), settings.getExternalAudio().getValue(),
                        settings.getForceAlaw().getValue());
                rtspProcess = process;
            } catch (RemoteException e) {
                Log.w(TAG, "RTSP camera not started", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            rtspProcess = null;
        }
    };

    private final ServiceConnection goproConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            IRemoteGoProProcess process = IRemoteGoProProcess.Stub.asInterface(service);
            ClientSettings settings = client.getSettings();
            try {
                process.registerCallback(goproCallback);
                process.setMuted(!soundOn.getValue());
                process.startStreaming(settings.getGoproSsid().getValue(),
                        settings.getGoproPassword().getValue(), settings.getExternalAudio().getValue(),
                        settings.getForceAlaw().getValue());
                goproProcess = process;
            } catch (RemoteException e) {
                Log.w(TAG, "Action camera not started", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            goproProcess = null;
        }
    };

    /** Frames and audio of the remote sources, converted from BGR24 and sent like the camera's. */
    private final IRemoteRTSPProcessCallback.Stub remoteCallback =
            new IRemoteRTSPProcessCallback.Stub() {
                @Override
                public void onVideoWrapper(FrameWrapperVideo video) {
                    // Remote frames carry rotation 0, so onFrame applies only the rotate-video
                    // toggle to them.
                    FrameState frame = new FrameState(video, 0, Instant.now());
                    // With the payload replaced by NV21, onFrame handles the frame like a camera
                    // frame in that format, on the calling binder thread.
                    frame.original.data = PixelFormat.bgrToNv21(video.payload, video.width,
                            video.height);
                    onFrame(frame, ImageFormat.NV21);
                }

                @Override
                public void onAudioWrapper(FrameWrapperAudio audio) {
                    // Under streamLock, so samples never reach a sender that stopStream is tearing
                    // down.
                    synchronized (streamLock) {
                        if (audioSender != null) {
                            audioSender.queueSamples(audio.payload, audio.timestamp);
                        }
                    }
                }

                @Override
                public void onStatus(int code) {
                    Log.w(TAG, "RTSP camera status " + code);
                }
            };

    /**
     * Forwards to remoteCallback, so both remote sources share one conversion and audio path.
     */
    private final IRemoteGoProProcessCallback.Stub goproCallback =
            new IRemoteGoProProcessCallback.Stub() {
                @Override
                public void onVideoFrame(FrameWrapperVideo video) throws RemoteException {
                    remoteCallback.onVideoWrapper(video);
                }

                @Override
                public void onAudioFrame(FrameWrapperAudio audio) throws RemoteException {
                    remoteCallback.onAudioWrapper(audio);
                }
            };

    private final AbstractStateVariable.StateVariableChangeListener<Boolean> muteListener =
            new AbstractStateVariable.StateVariableChangeListener<Boolean>() {
                @Override
                public void onChanged(Boolean soundOn) {
                    // Copied to locals because onServiceDisconnected or closeCamera can null the
                    // fields between the check and the call.
                    IRemoteRTSPProcess process = rtspProcess;
                    IRemoteGoProProcess gopro = goproProcess;
                    try {
                        if (process != null) {
                            process.setMuted(!soundOn);
                        }
                        if (gopro != null) {
                            gopro.setMuted(!soundOn);
                        }
                    } catch (RemoteException e) {
                        Log.w(TAG, "Mute not passed on", e);
                    }
                }
            };

    /**
     * Static, so a caller needs only a Context, not a bound service.
     */
    public static void cancelNotification(Context context) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        client = ((TmlApplication) getApplication()).client;
        // A fresh Statistics each time the service is created.
        Statistics.instance = new Statistics();
        // Sound on, as the main screen keeps it when the mute button is pressed.
        soundOn.setValue(!client.getSettings().isMuted());
        // The camera thread and its handler exist before sourceListener is added, since that
        // listener may post to it.
        cameraThread = new HandlerThread("Camera");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
        client.getSettings().getFrameAcquisitionMethod().addChangeListener(sourceListener);
        soundOn.addChangeListener(muteListener);
        showNotification();
        // GPS fixes come every 5000 ms at most, with no distance threshold. A missing permission
        // (SecurityException) or provider (IllegalArgumentException) only loses location updates.
        if (client.getSettings().getShouldUseGps().getValue()) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0,
                        locationListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "No location updates", e);
            }
        }
        // Started last, after the client, listeners and camera thread it relies on exist.
        sessionThread = new Thread(new SessionLoop(), "Session");
        sessionThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // itself is not read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The interrupt ends the loop's wait or sleep. join waits at most 2000 ms, so a loop stuck
        // in a network call cannot hold up onDestroy longer.
        sessionThread.interrupt();
        try {
            sessionThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        client.getSettings().getFrameAcquisitionMethod().removeChangeListener(sourceListener);
        // stopStream and stopRecording run here, while stopCapture only posts closeCamera.
        // quitSafely still runs that posted task before the camera thread ends.
        stopStream();
        stopCapture();
        stopRecording();
        cameraThread.quitSafely();
        cancelNotification(this);
        super.onDestroy();
    }

    public VideoController getVideoController() {
        return videoController;
    }

    public AbstractStateVariable<Boolean> getSoundOn() {
        return soundOn;
    }

    public AbstractStateVariable<Boolean> getStreamingEnabled() {
        return streamingEnabled;
    }

    public AbstractStateVariable<Status> getStatus() {
        return status;
    }

    public void toggleStreaming() {
        // Under sessionLock, SessionLoop never sees streamingEnabled and connectionRequested half
        // changed. Clearing connectionRequested makes the next turn request a new connection, and
        // notifyAll makes that turn come at once. Until startStream runs, sendFrame drops frames
        // because encoder is null, while recordFrame still records them.
        synchronized (sessionLock) {
            streamingEnabled.setValue(!streamingEnabled.getValue());
            connectionRequested = false;
            if (streamingEnabled.getValue()) {
                startCapture();
                startRecording();
            } else {
                stopStream();
                stopCapture();
                stopRecording();
            }
            // When disconnected, status is left to SessionLoop.
            if (client.isConnected()) {
                status.setValue(streamingEnabled.getValue() ? Status.ESTABLISHING_STREAM
                        : Status.CONNECTED);
            }
            sessionLock.notifyAll();
        }
    }

    private void showNotification() {
        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Notification channels exist from API 26; older versions build without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        manager.notify(NOTIFICATION_ID, builder.setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentTitle(getString(R.string.app_name)).setOngoing(true).build());
    }

    /**
     * The quality the main screen chose, else the client's.
     */
    private VideoQuality currentQuality() {
        // The main screen's choice wins over the client's; the field is read without a lock.
        VideoQuality quality = videoController.quality;
        return quality != null ? quality : client.getVideoQuality();
    }

    /**
     * Bytes the pipe may hold before frames are dropped: the buffer size of the development
     * settings (DevelopmentFragment.defaultBufferSize, 10240 by default).
     */
    static int pipeLimitSetting() {
        // Read for every frame, so a changed setting applies at the next one.
        return DevelopmentFragment.defaultBufferSize;
    }

    /**
     * Sets up encoder, pipe and packetizer for the ports the server gave.
     */
    private void startStream(ClientConnection connection) throws IOException {
        // The host lookup may block, so it is done before taking streamLock.
        InetAddress server = InetAddress.getByName(client.getSettings().getServerIp().getValue());
        synchronized (streamLock) {
            // streamLock is reentrant, so stopStream tears down any previous stream inside the
            // same critical section.
            stopStream();
            this.connection = connection;
            encoder = new OpenH264Encoder(currentQuality(), new Properties(),
                    client.getSettings().isForceBitrate(), client.getSettings().isRemoveNoise());
            // sendFrame writes encoded frames into the sink, and the packetizer reads the source.
            pipe = Pipe.open();
            packetizer = new H264Packetizer(this);
            packetizer.setDestination(server);
            packetizer.setPorts(connection.video.rtp.port, connection.video.rtcp.port);
            packetizer.setInputChannel(pipe.source());
            // The new pipe is empty, so the backlog count starts at 0.
            if (videoController.pipeLimit != null) {
                videoController.pipeLimit.set(0);
            }
            streamStart = Instant.now();
            // Cleared so the new encoder's first parameter sets trigger an SDP offer.
            sps = null;
            pps = null;
            sdpSent = false;
            packetizer.start();
            FrameAcquisitionMethod method = client.getSettings().getFrameAcquisitionMethod().getValue();
            // Only the remote sources deliver audio, through remoteCallback, so only they get a
            // sender on the audio ports the server gave.
            if (client.getSettings().getExternalAudio().getValue()
                    && (method == FrameAcquisitionMethod.RTSP_CAMERA
                    || method == FrameAcquisitionMethod.GOPRO_CAMERA)) {
                audioSender = new ExternalAudioSender(packetizer,
                        client.getSettings().getForceAlaw().getValue());
                audioSender.setDestination(server);
                audioSender.setPorts(connection.audio.rtp.port, connection.audio.rtcp.port);
                audioSender.startSending();
            }
        }
    }

    private void stopStream() {
        // Each part is nulled once stopped, so a second call does nothing and sendFrame and
        // pendingSdp return early. sps, pps and sdpSent are left as they are; startStream resets
        // them.
        synchronized (streamLock) {
            if (audioSender != null) {
                audioSender.stopSending();
                audioSender.getRtpSocket().close();
                audioSender = null;
            }
            if (packetizer != null) {
                packetizer.stop();
                packetizer.getRtpSocket().close();
                packetizer = null;
            }
            if (pipe != null) {
                try {
                    pipe.sink().close();
                    pipe.source().close();
                } catch (IOException e) {
                    Log.w(TAG, "Pipe not closed", e);
                }
                pipe = null;
            }
            if (encoder != null) {
                encoder.release();
                encoder = null;
            }
        }
    }

    /**
     * The SDP of the running stream once its parameter sets are known and until it is sent: H.264
     * (PT 96, 90 kHz) on the video port, G.711 (PT 97, 8 kHz) on the audio port.
     */
    private String pendingSdp() {
        synchronized (streamLock) {
            // Null when no stream runs, the offer was already accepted, or either parameter set is
            // still missing.
            if (packetizer == null || sdpSent || sps == null || pps == null) {
                return null;
            }
            // MP4Config supplies profile-level-id and the base64 sprop-parameter-sets from the
            // stored SPS and PPS.
            MP4Config config = new MP4Config(sps, pps);
            // The audio codec name follows the same force A-law setting the audio sender uses:
            // PCMA when it is on, PCMU otherwise.
            return "v=0\r\n"
                    + "o=- 0 0 IN IP4 127.0.0.1\r\n"
                    + "s=" + getString(R.string.app_name) + "\r\n"
                    + "c=IN IP4 " + client.getSettings().getServerIp().getValue() + "\r\n"
                    + "t=0 0\r\n"
                    + "m=video " + connection.video.rtp.port + " RTP/AVP 96\r\n"
                    + "a=rtpmap:96 H264/90000\r\n"
                    + "a=fmtp:96 packetization-mode=1;profile-level-id=" + config.getProfileLevelId()
                    + ";sprop-parameter-sets=" + config.getSpsBase64() + "," + config.getPpsBase64() + "\r\n"
                    + "m=audio " + connection.audio.rtp.port + " RTP/AVP 97\r\n"
                    + "a=rtpmap:97 " + (client.getSettings().getForceAlaw().getValue() ? "PCMA" : "PCMU")
                    + "/8000\r\n";
        }
    }

    private void startCapture() {
        // Posted rather than run, so the caller never blocks on the camera. Repeated posts queue,
        // and each openCamera closes what the previous one opened.
        cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                openCamera();
            }
        });
    }

    private void stopCapture() {
        cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                closeCamera();
                // kbps drops to 0 once capture has stopped.
                videoController.kbpsState.setValue(0L);
            }
        });
    }

    /**
     * BACK and FRONT are the first cameras facing that way, USB_CAMERA the first camera beyond
     * those two; -1 when there is none, or for the other sources.
     */
    static int cameraId(FrameAcquisitionMethod method) {
        // Example: cameras 0 back, 1 front, 2 back give back 0, front 1 and other 2. The second
        // back camera falls through to the last branch, and any facing other than back or front
        // lands there too.
        int back = -1;
        int front = -1;
        int other = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && back < 0) {
                back = id;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && front < 0) {
                front = id;
            } else if (other < 0) {
                other = id;
            }
        }
        switch (method) {
            case BACK_ANDROID_CAMERA:
                return back;
            case FRONT_ANDROID_CAMERA:
                return front;
            case USB_CAMERA:
                return other;
            default:
                return -1;
        }
    }

    /**
     * Opens the camera of the chosen source (closing any open one) with the preview size nearest
     * above the quality and a frame rate range reaching the quality's.
     */
    private void openCamera() {
        closeCamera();
        FrameAcquisitionMethod method = client.getSettings().getFrameAcquisitionMethod().getValue();
        // Remote sources are only bound here; their stream starts in the ServiceConnection once
        // the service is connected.
        if (method == FrameAcquisitionMethod.RTSP_CAMERA) {
            rtspBound = bindService(new Intent(this, RTSPClientService.class), rtspConnection,
                    BIND_AUTO_CREATE);
            return;
        }
        if (method == FrameAcquisitionMethod.GOPRO_CAMERA) {
            goproBound = bindService(new Intent(this, GoProStreamingService.class), goproConnection,
                    BIND_AUTO_CREATE);
            return;
        }
        int id = cameraId(method);
        if (id < 0) {
            Log.w(TAG, "No camera for " + method);
            return;
        }
        Camera opened = null;
        try {
            opened = Camera.open(id);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            // getRotation gives a quarter-turn index, so 90 times it is the display rotation in
            // degrees.
            int display = 90 * ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE))
                    .getDisplay(Display.DEFAULT_DISPLAY).getRotation();
            // Example, back camera with orientation 90 and display 90: (90 - 90 + 360) % 360 = 0.
            // Front camera with orientation 270 and display 90: (270 + 90) % 360 = 0. The + 360
            // keeps the back-camera result non-negative.
            cameraRotation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (info.orientation + display) % 360 : (info.orientation - display + 360) % 360;

            VideoQuality quality = currentQuality();
            // At 90 or 270 degrees the frame is turned, so width and height swap: a 1280 x 720
            // quality needs a preview at least 720 wide and 1280 high.
            boolean turned = cameraRotation % 180 != 0;
            int minWidth = turned ? quality.resolution.height : quality.resolution.width;
            int minHeight = turned ? quality.resolution.width : quality.resolution.height;
            Camera.Parameters parameters = opened.getParameters();
            Camera.Size best = null;
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            if (sizes != null) {
                // Picks the smallest area among sizes that cover the minimum; if none does, the
                // camera's default size stays.
                for (Camera.Size size : sizes) {
                    if (size.width >= minWidth && size.height >= minHeight
                            && (best == null || size.width * size.height < best.width * best.height)) {
                        best = size;
                    }
                }
            }
            if (best != null) {
                parameters.setPreviewSize(best.width, best.height);
            }
            int[] range = null;
            List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
            if (ranges != null) {
                for (int[] r : ranges) {
                    // Ranges are in frames per second times 1000, and the one with the lowest
                    // maximum that reaches the quality wins. Example: quality 30 with [15000,
                    // 30000] and [30000, 60000] picks the first.
                    if (r[1] >= quality.frameRate * 1000 && (range == null || r[1] < range[1])) {
                        range = r;
                    }
                }
            }
            if (range != null) {
                parameters.setPreviewFpsRange(range[0], range[1]);
            }
            // YV12 is kept when already set; any other format is replaced by NV21, so frames
            // arrive in one of these two.
            if (parameters.getPreviewFormat() != ImageFormat.YV12) {
                parameters.setPreviewFormat(ImageFormat.NV21);
            }
            opened.setParameters(parameters);

            // Read back because the camera may not apply exactly what was set; preview size and
            // format come from what it reports.
            parameters = opened.getParameters();
            previewSize = new Resolution(parameters.getPreviewSize().width,
                    parameters.getPreviewSize().height);
            previewFormat = parameters.getPreviewFormat();
            // YV12 pads the Y plane and the half-width chroma planes to multiples of 16, and its
            // two half-height chroma planes together take height rows. Example, 176 x 144: 144 *
            // (176 + 96) = 39168, against 38016 for NV21's width * height * 3 / 2.
            int bufferSize = previewFormat == ImageFormat.YV12
                    ? previewSize.height * (((previewSize.width + 15) & ~15) + ((previewSize.width / 2 + 15) & ~15))
                    : previewSize.width * previewSize.height * 3 / 2;
            // startPreview needs a preview target; frames are taken from the callback, and the
            // texture shows nothing.
            opened.setPreviewTexture(new SurfaceTexture(0));
            opened.setPreviewCallbackWithBuffer(previewCallback);
            for (int i = 0; i < PREVIEW_BUFFERS; i++) {
                opened.addCallbackBuffer(new byte[bufferSize]);
            }
            opened.startPreview();
            // Published only after startPreview succeeded, so a failed opening leaves camera null.
            camera = opened;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Camera " + id + " not opened", e);
            // Releasing on failure frees the device for the next attempt.
            if (opened != null) {
                opened.release();
            }
        }
    }

    private void closeCamera() {
        // The remote stream is stopped before unbinding, and the fields are cleared so the next
        // opening starts unbound.
        if (rtspBound) {
            try {
                if (rtspProcess != null) {
                    rtspProcess.stop();
                }
            } catch (RemoteException e) {
                Log.w(TAG, "RTSP camera not stopped", e);
            }
            unbindService(rtspConnection);
            rtspBound = false;
            rtspProcess = null;
        }
        if (goproBound) {
            try {
                if (goproProcess != null) {
                    goproProcess.stopStreaming();
                }
            } catch (RemoteException e) {
                Log.w(TAG, "Action camera not stopped", e);
            }
            unbindService(goproConnection);
            goproBound = false;
            goproProcess = null;
        }
        // The field is cleared first, so other threads reading the volatile field no longer get
        // this camera. The callback is removed before stopPreview so no frame arrives during
        // release.
        Camera opened = camera;
        if (opened != null) {
            camera = null;
            opened.setPreviewCallbackWithBuffer(null);
            opened.stopPreview();
            opened.release();
        }
    }

    /**
     * Drops the frame when the hard frame-rate limit is on and it came too soon after the last;
     * else rotates and scales it to the quality as I420, hands its bitmap to the listeners and
     * sends it.
     */
    private void onFrame(FrameState frame, int format) {
        // Runs on the camera thread for device cameras and on binder threads for remote ones.
        VideoQuality quality = currentQuality();
        if (client.getSettings().getHardLimitFps().getValue()) {
            long now = frame.original.acquisitionTime.getMillis();
            // 1000 / frameRate is integer milliseconds. At 30 fps a frame 20 ms after the last
            // passed one is dropped, and one 33 ms after it goes through. Dropped frames do not
            // move lastFrameMillis.
            if (now - lastFrameMillis < 1000 / quality.frameRate) {
                return;
            }
            lastFrameMillis = now;
        }
        // Example: a camera rotation of 90 with rotate video on gives 270.
        int rotation = ((int) frame.original.rotationDegrees
                + (videoController.rotateVideoState.getValue() ? 180 : 0)) % 360;
        Resolution size = quality.resolution;
        byte[] i420 = PixelFormat.toI420(frame.original.data, frame.original.resolution.width,
                frame.original.resolution.height, format, rotation, size.width, size.height);
        // A bitmap is built only when someone listens.
        Bitmap bitmap = videoController.bitmapListeners.isEmpty() ? null
                : PixelFormat.toBitmap(i420, size.width, size.height);
        // The bitmap already shows the frame as it is sent.
        frame.processed = new FrameState.ProcessedFrame(i420, bitmap, size.width, size.height, 0);
        for (VideoController.BitmapListener listener : videoController.bitmapListeners) {
            listener.onFrameReady(bitmap, frame.processed.orientation);
        }
        // sendFrame returns true only for the frame that completed the parameter sets, so the
        // session loop is woken once to send the SDP.
        if (sendFrame(frame)) {
            synchronized (sessionLock) {
                sessionLock.notifyAll();
            }
        }
        // Recording gets every frame the limiter passed, even those sendFrame skipped for backlog
        // or because no stream runs.
        recordFrame(frame);
        long now = frame.original.acquisitionTime.getMillis();
        // Stats advance with frame time, so no frames means no kbps updates.
        if (now - lastStatsMillis >= STATS_INTERVAL_MS) {
            updateStats(now);
        }
    }

    /**
     * kbps from the bytes the packetizer sent since the last update, and STREAMING once they flow.
     */
    private void updateStats(long now) {
        long sent;
        synchronized (streamLock) {
            sent = packetizer != null ? packetizer.getRtpSocket().getBytesSent() : 0;
        }
        // A smaller count means the packetizer and its socket were replaced, so the whole new
        // count is taken as the delta. Example: 125000 bytes over 1000 ms stores 125000 * 8 * 1000
        // / 1000 = 1000000.
        long delta = sent >= lastBytesSent ? sent - lastBytesSent : sent;
        videoController.kbpsState.setValue(delta * 8 * 1000 / (now - lastStatsMillis));
        synchronized (sessionLock) {
            // STREAMING is reached only from ESTABLISHING_STREAM, only while streaming is on and
            // only after bytes have flowed.
            if (delta > 0 && streamingEnabled.getValue()
                    && status.getValue() == Status.ESTABLISHING_STREAM) {
                status.setValue(Status.STREAMING);
            }
        }
        lastBytesSent = sent;
        lastStatsMillis = now;
    }

    /**
     * Unless the pipe holds more than the pipe limit, encodes the frame, writes it length indexed
     * into the packetizer's pipe and sets the packetizer's frame time. Returns true when the frame
     * brought the parameter sets the SDP waits for.
     */
    boolean sendFrame(FrameState frame) {
        synchronized (streamLock) {
            AtomicInteger pending = videoController.pipeLimit;
            // A backlog above the limit skips the frame before encoding. Example, limit 10240:
            // 12000 pending bytes skip it, while exactly 10240 still lets it through.
            if (encoder == null || (pending != null && pending.get() > pipeLimitSetting())) {
                return false;
            }
            byte[] data = encoder.encodeFrame(frame, streamStart);
            if (data == null) {
                // Null from the encoder means no output for this frame, so nothing is written or
                // counted.
                return false;
            }
            frame.video = new FrameState.VideoFrame(data, false);
            frame.video.setNalLengths();
            // Records whether the pair was incomplete before this frame, for the return value.
            boolean newParameterSets = sps == null || pps == null;
            // The loop reads data as 4-byte big-endian lengths, each followed by a NAL unit whose
            // header's low five bits give its type: 7 is an SPS, 8 a PPS. Copies start at the
            // header, and later sets overwrite earlier ones.
            for (int i = 0; i + 4 < data.length; ) {
                int length = ByteBuffer.wrap(data, i, 4).getInt();
                int type = data[i + 4] & 0x1F;
                if (type == 7) {
                    sps = Arrays.copyOfRange(data, i + 4, i + 4 + length);
                } else if (type == 8) {
                    pps = Arrays.copyOfRange(data, i + 4, i + 4 + length);
                }
                i += 4 + length;
            }
            // frameTime is measured from streamStart, the same base the encoder got.
            packetizer.frameTime = frame.original.elapsedSince(streamStart);
            packetizer.lastFrameTime = Instant.now();
            // The backlog grows by the bytes written; this method never lowers it.
            if (pending != null) {
                pending.addAndGet(data.length);
            }
            try {
                // A failed write is logged and the frame lost; the stream keeps running.
                pipe.sink().write(ByteBuffer.wrap(data));
            } catch (IOException e) {
                Log.w(TAG, "Frame not written", e);
            }
            return newParameterSets && sps != null && pps != null;
        }
    }

    /**
     * With local recording on in the settings, records what is streamed as MP4 parts in
     * RecordingAuthority's folder: H.264 at the settings' camera quality and, unless muted, the
     * microphone as AAC.
     */
    private void startRecording() {
        ClientSettings settings = client.getSettings();
        // Without local recording in the settings, nothing is started.
        if (!settings.getShouldRecordLocally().getValue()) {
            return;
        }
        synchronized (recordLock) {
            // Any earlier recording is stopped first; recordLock is reentrant, so this happens in
            // the same critical section.
            stopRecording();
            // The recording uses the settings' camera quality and its bit rate, independent of the
            // streaming quality.
            VideoQuality quality = settings.getCameraQuality();
            try {
                recordEncoder = new MediaCodecEncoder(quality, quality.bitRate);
                // Reads the muted setting, not the soundOn state.
                if (!settings.isMuted()) {
                    audioEncoder = new AudioEncoder(this);
                    audioEncoder.start();
                }
                recordingStart = Instant.now();
                recorder = new VideoRecorder();
                recorder.start((TmlApplication) getApplication(), recordEncoder, audioEncoder,
                        () -> Log.i(TAG, "Recording part cut"));
            } catch (IOException | RuntimeException e) {
                // A failure part way tears down whatever was already built, leaving all three
                // fields null.
                Log.e(TAG, "Recording not started", e);
                stopRecording();
            }
        }
    }

    private void stopRecording() {
        synchronized (recordLock) {
            // The recorder is stopped before the encoders it was given are stopped and released.
            if (recorder != null) {
                recorder.stop();
                recorder = null;
            }
            if (audioEncoder != null) {
                audioEncoder.stop();
                audioEncoder = null;
            }
            if (recordEncoder != null) {
                recordEncoder.release();
                recordEncoder = null;
            }
        }
    }

    /**
     * Hands the frame to the recording's encoder: the raw camera frame when the settings ask for
     * it, else the processed one.
     */
    private void recordFrame(FrameState frame) {
        synchronized (recordLock) {
            if (recordEncoder != null) {
                // Runs for every passed frame on the frame's thread, under recordLock so
                // stopRecording cannot release the encoder mid-frame.
                recordEncoder.encodeFrame(frame, recordingStart,
                        client.getSettings().getRecordRawCamera().getValue());
            }
        }
    }

    /**
     * Connects and registers, then sends a heartbeat, the pending quality and, while streaming is
     * on, the connection request at every turn. A lost session is closed and opened again.
     */
    private class SessionLoop implements Runnable {
        @Override
        public void run() {
            // An interrupt seen during wait or sleep ends the loop through InterruptedException;
            // one set during a blocking call ends it at the next isInterrupted check.
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        keepSession();
                        synchronized (sessionLock) {
                            // Waits at most HEARTBEAT_INTERVAL_MS; a notifyAll on sessionLock
                            // starts the next turn sooner.
                            sessionLock.wait(HEARTBEAT_INTERVAL_MS);
                        }
                    } catch (IOException | JSONRPCException e) {
                        Log.w(TAG, "Session lost: " + e.getMessage());
                        // A lost session also loses the stream's ports, so the stream is torn
                        // down; keepSession builds a new one after reconnecting.
                        stopStream();
                        client.disconnect();
                        status.setValue(streamingEnabled.getValue() ? Status.RECONNECTING
                                : Status.DISCONNECTED);
                        Thread.sleep(RECONNECT_DELAY_MS);
                    }
                }
            } catch (InterruptedException e) {
                // Service destroyed.
            }
            // Reached only once the thread was interrupted.
            client.disconnect();
            status.setValue(Status.DISCONNECTED);
        }

        private void keepSession() throws IOException, JSONRPCException, InterruptedException {
            // A new session has no granted connection yet, so connectionRequested is cleared
            // before connecting.
            if (!client.isConnected()) {
                synchronized (sessionLock) {
                    connectionRequested = false;
                }
                client.connectDefault();
                if (!client.register()) {
                    // Refusals become IOException, so SessionLoop's reconnect path handles them
                    // like network errors.
                    throw new IOException("Registration refused");
                }
            }
            if (!client.sendHeartbeat()) {
                throw new IOException("Heartbeat refused");
            }
            // Runs every turn, after a successful heartbeat.
            client.syncVideoQuality();
            synchronized (sessionLock) {
                if (streamingEnabled.getValue() && !connectionRequested) {
                    // A refused request leaves the flag false, so the next turn asks again.
                    // startStream runs under sessionLock, so toggleStreaming waits until the
                    // stream is built, and an IOException from it restarts the session.
                    connectionRequested = client.requestConnection();
                    if (connectionRequested) {
                        startStream(client.getConnection());
                    }
                }
                // A refused offer leaves sdpSent false, so it is offered again next turn.
                String sdp = pendingSdp();
                if (sdp != null && client.sendSdpOffer(sdp)) {
                    synchronized (streamLock) {
                        sdpSent = true;
                    }
                }
                // Status follows streamingEnabled each turn: CONNECTED when off, otherwise
                // ESTABLISHING_STREAM until updateStats has set STREAMING.
                Status current = status.getValue();
                if (!streamingEnabled.getValue()) {
                    status.setValue(Status.CONNECTED);
                } else if (current != Status.STREAMING) {
                    status.setValue(Status.ESTABLISHING_STREAM);
                }
            }
        }
    }
}

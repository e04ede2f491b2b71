package com.zenlafen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.zenlafen.jsonrpc.data.VideoQuality;
import com.zenlafen.util.AbstractStateVariable;
import com.zenlafen.util.StateVariable;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import org.zalnerio.jsonrpc.JSONRPCException;

/**
 * Drives the app: keeps the session with the streaming server on a background thread and turns
 * streaming on and off. The main screen starts it, binds it and mirrors its state.
 */
public class CameraBroadcastService extends Service {
    private static final String TAG = CameraBroadcastService.class.getSimpleName();

    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL = "broadcast";

    /**
     * Heartbeats go out well within the 11 s after which Client counts the last one as stale.
     */
    static final long HEARTBEAT_INTERVAL_MS = 3000;
    static final long RECONNECT_DELAY_MS = 2000;

    public enum FrameAcquisitionMethod {
        BACK_ANDROID_CAMERA, FRONT_ANDROID_CAMERA, USB_CAMERA, RTSP_CAMERA, GOPRO_CAMERA
    }

    public enum Status {
        DISCONNECTED, CONNECTED, ESTABLISHING_STREAM, RECONNECTING, STREAMING
    }

    public class Binder extends android.os.Binder {
        public CameraBroadcastService getService() {
            return CameraBroadcastService.this;
        }
    }

    public class VideoController {
        /**
         * Bytes written to the packetizer's pipe and not yet read from it.
         */
        public AtomicInteger pipeLimit = new AtomicInteger();

        private final Set<BitmapListener> bitmapListeners = new CopyOnWriteArraySet<>();
        private final StateVariable<Long> kbpsState = new StateVariable<>(0L, 0L, true, true);
        private final StateVariable<Boolean> rotateVideoState =
                new StateVariable<>(false, false, true, true);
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

        public void setQuality(VideoQuality quality) {
            this.quality = quality;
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
            void onFrameReady(Bitmap image, int bitmapRotation);
        }
    }

    private final Binder binder = new Binder();
    private final VideoController videoController = new VideoController();
    private final StateVariable<Status> status =
            new StateVariable<>(Status.DISCONNECTED, Status.DISCONNECTED, true, true);
    private final StateVariable<Boolean> streamingEnabled =
            new StateVariable<>(false, false, true, true);
    private final StateVariable<Boolean> localOnly = new StateVariable<>(false, false, true, true);

    private final Object sessionLock = new Object();
    private Client client;
    private Thread sessionThread;
    private boolean connectionRequested;
    private LocationManager locationManager;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            client.setLocation(location);
        }
    };

    public static void cancelNotification(Context context) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        client = ((TmlApplication) getApplication()).client;
        showNotification();
        if (client.getSettings().getShouldUseGps().getValue()) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0,
                        locationListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "No location updates", e);
            }
        }
        sessionThread = new Thread(new SessionLoop(), "Session");
        sessionThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        sessionThread.interrupt();
        try {
            sessionThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        cancelNotification(this);
        super.onDestroy();
    }

    public VideoController getVideoController() {
        return videoController;
    }

    public AbstractStateVariable<Boolean> getLocalOnly() {
        return localOnly;
    }

    public AbstractStateVariable<Boolean> getStreamingEnabled() {
        return streamingEnabled;
    }

    public AbstractStateVariable<Status> getStatus() {
        return status;
    }

    public void toggleStreaming() {
        synchronized (sessionLock) {
            streamingEnabled.setValue(!streamingEnabled.getValue());
            connectionRequested = false;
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
     * Connects and registers, then sends a heartbeat, the pending quality and, while streaming is
     * on, the connection request at every turn. A lost session is closed and opened again.
     */
    private class SessionLoop implements Runnable {
        @Override
        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        keepSession();
                        synchronized (sessionLock) {
                            sessionLock.wait(HEARTBEAT_INTERVAL_MS);
                        }
                    } catch (IOException | JSONRPCException e) {
                        Log.w(TAG, "Session lost: " + e.getMessage());
                        client.disconnect();
                        status.setValue(streamingEnabled.getValue() ? Status.RECONNECTING
                                : Status.DISCONNECTED);
                        Thread.sleep(RECONNECT_DELAY_MS);
                    }
                }
            } catch (InterruptedException e) {
                // Service destroyed.
            }
            client.disconnect();
            status.setValue(Status.DISCONNECTED);
        }

        private void keepSession() throws IOException, JSONRPCException, InterruptedException {
            if (!client.isConnected()) {
                synchronized (sessionLock) {
                    connectionRequested = false;
                }
                client.connectDefault();
                if (!client.register()) {
                    throw new IOException("Registration refused");
                }
            }
            if (!client.sendHeartbeat()) {
                throw new IOException("Heartbeat refused");
            }
            client.syncVideoQuality();
            synchronized (sessionLock) {
                if (streamingEnabled.getValue() && !connectionRequested) {
                    connectionRequested = client.requestConnection();
                }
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

/*
 * Connects a camera over the request's connectables one by one, collecting one command sender and
 * one status updater per network type. The camera definition is fetched over the first sender that
 * yields one. The connector then builds a GoProCamera, registers it in the shared CameraCollection
 * and returns it in a GpConnectionResponse. Listener callbacks are reposted to the main thread.
 * connect blocks and belongs on a worker thread, while disconnect and connectWifi only delegate.
 */
package com.torterex.wsdk.domain.camera.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.connect.model.CameraDefinition;
import com.torterex.wsdk.domain.camera.connect.model.GpConnectionRequest;
import com.torterex.wsdk.domain.camera.connect.model.GpConnectionResponse;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectable;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectionListener;
import com.torterex.wsdk.domain.camera.discover.contract.IWifiPairingHelper;
import com.torterex.wsdk.domain.camera.network.CameraWifiManager;
import com.torterex.wsdk.domain.camera.network.wifi.ConnectionResult;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.sender.CommandSenderManager;
import com.torterex.wsdk.domain.camera.sender.ICameraCommandSender;
import com.torterex.wsdk.domain.camera.setting.ILabelLookup;
import com.torterex.wsdk.domain.camera.status.IStatusUpdater;
import com.torterex.wsdk.domain.camera.status.StatusUpdaterManager;

import java.util.Map;

/**
 * Manages the connection to the camera. Use a GpConnectionRequest to submit a connection and
 * receive the result as a GpConnectionResponse.
 */
public class GpCameraConnector {
    public static final String LOG_TAG = GpCameraConnector.class.getSimpleName();

    /**
     * The application context is kept rather than the caller's, so a short-lived Activity is not
     * held by the camera or the Wi-Fi manager.
     */
    private final Context appContext;

    private final CameraWifiManager wifiManager;

    private final ILabelLookup labelLookup;

    public GpCameraConnector(Context context) {
        this(context, ILabelLookup.EMPTY);
    }

    public GpCameraConnector(Context context, @Nullable ILabelLookup labelLookup) {
        appContext = context.getApplicationContext();
        wifiManager = new CameraWifiManager(appContext);
        // A null lookup becomes ILabelLookup.EMPTY, so later code never checks for null.
        this.labelLookup = (labelLookup == null) ? ILabelLookup.EMPTY : labelLookup;
    }

    /**
     * Connects to the camera over each of the request's connectables and creates the camera.
     *
     * @param request  to make.
     * @param listener for events dealing with connectivity.
     * @return the response.
     */
    @NonNull
    @WorkerThread
    public GpConnectionResponse connect(GpConnectionRequest request, @NonNull IConnectionListener listener)
            throws InterruptedException {
        Map<GpNetworkType, ICameraCommandSender> senders = null;
        Map<GpNetworkType, IStatusUpdater> statusUpdaters = null;
        GpConnectionResponse response;
        CameraDefinition definition = null;

        // From here on, every callback a connectable makes is posted to the main looper. Callbacks
        // therefore run asynchronously and may arrive after connect has returned.
        listener = new MainThreadConnectionListener(new Handler(Looper.getMainLooper()), listener);

        senders = new ArrayMap<>();
        statusUpdaters = new ArrayMap<>();

        // Connectables are handled in request order. The first failure returns at once with that
        // connection's status and message, and later connectables are not tried.
        for (IConnectable connectable : request.getConnectables()) {
            Log.d(LOG_TAG, "connecting to: " + connectable.toString());
            GpNetworkType networkType = connectable.getNetworkType();

            ConnectionResult connectionResult = connectable.connect(listener);
            if (!connectionResult.isSuccess()) {
                return createFailureResponse(connectionResult, request);
            }

            ICameraCommandSender sender = connectionResult.getCommandSender();
            Log.d(LOG_TAG, "connected, we've figured out camera protocol and handled pairing - "
                    + (sender != ICameraCommandSender.NO_OP) + ", on thread: "
                    + Thread.currentThread().getName());

            // need a camera definition to create a GoProCamera object
            if (definition == null) {
                // Only attempted while no definition exists. If the first sender's init fails, the
                // next connectable's sender tries again.
                definition = initCamera(sender, labelLookup);
                // The legacy sender needs the model number from the definition before it is used
                // further.
                if (definition != null && sender instanceof LegacyCameraCommandSender) {
                    ((LegacyCameraCommandSender) sender).setCameraModel(
                            definition.getCameraInfo().getModelNumber());
                }
            }

            // Keyed by network type, so two connectables with the same type keep only the later
            // sender and updater.
            senders.put(networkType, sender);
            statusUpdaters.put(networkType, connectionResult.getStatusUpdater());
        }

        Log.d(LOG_TAG, "creating camera");

        // A request with no connectables, or one where every init failed, reaches the else branch
        // with status 0.
        if (definition != null) {
            CommandSenderManager commandSender = new CommandSenderManager(senders);
            // The definition's supported commands are applied to the combined sender before the
            // camera is built.
            commandSender.updateSupportedCommands(definition);
            GoProCamera newCamera = new GoProCamera(appContext, commandSender,
                    new StatusUpdaterManager(appContext, statusUpdaters), definition);
            // The camera is registered globally before the response is returned.
            CameraCollection.getInstance().addCamera(newCamera);
            Log.d(LOG_TAG, "camera added, returning");
            response = new GpConnectionResponse(newCamera, request);
        } else {
            Log.w(LOG_TAG, "camera not added...error");
            response = new GpConnectionResponse(false, 0, "Unknown error", request);
        }

        return response;
    }

    /**
     * Disconnects each of the request's connectables.
     */
    public GpConnectionResponse disconnect(GpConnectionRequest request, @NonNull IConnectionListener listener) {
        // The listener is not used here, and the response always reports success with status 0.
        for (IConnectable connectable : request.getConnectables()) {
            connectable.disconnect();
        }

        return new GpConnectionResponse(true, 0, null, request);
    }

    /**
     * Connect to a wifi network without performing a connection to a camera.
     */
    public void connectWifi(String ssid, String password) {
        // Passes the arguments to the Wi-Fi manager in password, ssid order. No camera setup
        // follows.
        wifiManager.configureNetwork(password, ssid);
    }

    private GpConnectionResponse createFailureResponse(ConnectionResult connectionResult, GpConnectionRequest request) {
        return new GpConnectionResponse(false, connectionResult.getStatus(), connectionResult.getMessage(), request);
    }

    /**
     * Runs InitCameraCommand through the given sender. A failed result gives null, even though the
     * failure result carries CameraDefinition.DEFAULT.
     */
    private CameraDefinition initCamera(ICameraCommandSender commandSender, ILabelLookup labelLookup) {
        Log.d(LOG_TAG, "initing camera...");
        CameraCommandResult<CameraDefinition> result =
                commandSender.execute(new InitCameraCommand(appContext, labelLookup));
        CameraDefinition definition = result.isSuccess() ? result.getData() : null;
        Log.d(LOG_TAG, "success - " + (definition != null));
        return definition;
    }

    /**
     * Wraps a listener so that each callback is posted to the handler instead of running on the
     * calling thread. Arguments are captured as final values at call time.
     */
    static class MainThreadConnectionListener implements IConnectionListener {
        final Handler handler;
        final IConnectionListener listener;

        public MainThreadConnectionListener(Handler handler, IConnectionListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        @Override
        public void onConnectionStatus(final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnectionStatus(status);
                }
            });
        }

        @Override
        public void onWifiPairing(final IWifiPairingHelper pairingHelper, final int attempt) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onWifiPairing(pairingHelper, attempt);
                }
            });
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            MainThreadConnectionListener that = (MainThreadConnectionListener) o;

            if (handler != null ? !handler.equals(that.handler) : that.handler != null) {
                return false;
            }
            return !(listener != null ? !listener.equals(that.listener) : that.listener != null);

        }

        @Override
        public int hashCode() {
            int result = handler != null ? handler.hashCode() : 0;
            result = 31 * result + (listener != null ? listener.hashCode() : 0);
            return result;
        }
    }
}

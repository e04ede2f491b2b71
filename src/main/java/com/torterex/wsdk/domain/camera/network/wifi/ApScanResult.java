/*
 * Represents one camera access point and connects the phone to it. If the SSID is already joined,
 * connect() goes straight to probing. Otherwise it enables Wi-Fi, registers a WifiStateReceiver on
 * a dedicated HandlerThread, requests the SSID and blocks on a latch. When the supplicant
 * completes on the matching SSID, the receiver runs connectWithReceiver: CameraProbe wakes the
 * camera and queries bacpac/cv to choose a legacy or gpControl sender, and for gpControl cameras
 * awaitPairing may block until the client supplies a PIN through PairingHelper. The result comes
 * back through ConnectionResultWaiter, and connect's finally block unregisters the receiver and
 * quits the thread.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.torterex.common.GPCommon;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.HttpResponse;
import com.torterex.wsdk.domain.camera.IDisconnectionMonitor;
import com.torterex.wsdk.domain.camera.SingleConnectionHttpClient;
import com.torterex.wsdk.domain.camera.WifiDisconnectionListener;
import com.torterex.wsdk.domain.camera.connect.model.GpWifiNetworkConfiguration;
import com.torterex.wsdk.domain.camera.discover.GpScanRecord;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectionListener;
import com.torterex.wsdk.domain.camera.discover.contract.IWifiPairingHelper;
import com.torterex.wsdk.domain.camera.network.CameraWifiManager;
import com.torterex.wsdk.domain.camera.network.wifipair.WifiPairingHelper;
import com.torterex.wsdk.domain.camera.operation.control.GpControlGateway;
import com.torterex.wsdk.domain.camera.sender.ICameraCommandSender;
import com.torterex.wsdk.domain.contract.ICameraNetworkMonitor;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * A scanned camera access point. connect() joins its SSID, probes the camera for its protocol and,
 * for non-legacy cameras, runs Wi-Fi pairing.
 */
public class ApScanResult implements GpScanRecord {
    public static final String TAG = ApScanResult.class.getSimpleName();
    /**
     * Attempt number passed to onWifiPairing. getAndIncrement gives 1 on the first pairing wait
     * and 2 on the next, and a successful pairing resets it to 1. It is an instance field, so the
     * count carries across connect calls on the same record.
     */
    private AtomicInteger pairingAttempts = new AtomicInteger(1);

    private WifiStateReceiver wifiStateReceiver;
    private final Context context;
    private final String ssid;
    private final String macAddress;
    private final String ipAddress;
    private final boolean skipConnect;
    private final CameraWifiManager wifiManager;
    private final CameraProbe cameraProbe;
    private final WifiPairingHelper pairingHelper;
    /**
     * Last supplicant state seen by WifiStateReceiver, so that an authentication error is reported
     * only when the state has really changed; it persists across connects on this instance.
     */
    private SupplicantState supplicantState = SupplicantState.UNINITIALIZED;
    private final ICameraNetworkMonitor networkMonitor;
    private final IDisconnectionMonitor disconnectionMonitor;

    private ApScanResult(Builder builder) {
        context = builder.context;
        ssid = builder.ssid;
        ipAddress = builder.ipAddress;
        skipConnect = builder.skipConnect;
        wifiManager = new CameraWifiManager(context);
        cameraProbe = new CameraProbe();
        pairingHelper = new WifiPairingHelper(context);
        macAddress = builder.macAddress;
        // When no monitors are supplied, both defaults are built from the builder's context, and
        // the disconnection monitor is also built from the SSID.
        disconnectionMonitor = builder.disconnectionMonitor != null ? builder.disconnectionMonitor : new WifiDisconnectionListener(builder.context, builder.ssid);
        // The fallback network monitor reports the network as available in every case and judges
        // the camera connection by whether the phone is on a camera network.
        networkMonitor = builder.networkMonitor != null ? builder.networkMonitor : new ICameraNetworkMonitor() {
            private CameraWifiManager wifiManager = new CameraWifiManager(context);
            @Override
            public boolean isNetworkAvailable() {
                return true;
            }

            @Override
            public boolean isCameraConnected() {
                return wifiManager.isConnectedToCamera();
            }
        };
    }

    @Override
    public GpNetworkType getNetworkType() {
        return GpNetworkType.WIFI;
    }

    @Override
    public ConnectionResult connect(IConnectionListener connectionListener) throws InterruptedException {
        if (skipConnect || TextUtils.equals(ssid, wifiManager.getConnectedSsid())) {
            // already connected from scan receiver, skip to on connect
            Log.debug(TAG, "already connected from scan receiver, skipping to on connect");
            connectionListener.onConnectionStatus(1);
            // This path registers no receiver and runs the probe and any pairing wait on the
            // calling thread; null tells connectWithReceiver there is nothing to unregister.
            return connectWithReceiver(connectionListener, null);
        } else {
            wifiManager.setWifiEnabled(true);
            // The receiver's callbacks run on this thread's looper, so the calling thread can
            // block on the latch while broadcasts still arrive; probing and the pairing wait
            // inside onReceive also run here.
            final HandlerThread handlerThread = new HandlerThread("gp_connector");
            handlerThread.start();
            try {
                // Drops a receiver left over from an earlier connect before the field is
                // overwritten with a new one.
                unregisterReceiver(wifiStateReceiver);
                final CountDownLatch latch = new CountDownLatch(1);
                final ConnectionResultWaiter waiter = new ConnectionResultWaiter(latch);
                // The local reference lets the connected flag below be read from this attempt's
                // receiver even after the field changes.
                final WifiStateReceiver receiver = wifiStateReceiver = new WifiStateReceiver(connectionListener, waiter);

                final IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
                context.registerReceiver(wifiStateReceiver, intentFilter, null, new Handler(handlerThread.getLooper()));
                // Status 3 means the connect request itself failed. It becomes 5 when the request
                // went through but no result arrived in time.
                int resultStatus = 3;
                if (wifiManager.connectToSsid(ssid)) {
                    connectionListener.onConnectionStatus(1);
                    // The latch is counted down only by ConnectionResultWaiter.onResult, which the
                    // receiver calls. The 45 seconds are for joining the network; once joined,
                    // probing and pairing run on, and pairing may wait up to three hours for a PIN.
                    if (latch.await(45, TimeUnit.SECONDS)
                            || receiver.connected && latch.await(10800000L, TimeUnit.MILLISECONDS)) {
                        // The result is the one delivered by the receiver, either an
                        // authentication failure with status 4 or the probe and pairing outcome.
                        // Example: the network joins at 20 s and pairing needs a PIN, so the 45 s
                        // wait expires, connected is true, and the long wait returns once onResult
                        // fires.
                        return waiter.getResult();
                    } else {
                        // Reached when no result came within 45 s and either the network was never
                        // joined (connected is false) or the long wait also expired.
                        resultStatus = 5;
                    }
                } else if (!wifiManager.hasConfiguredNetwork(ssid)) {
                    // The connect request failed and no saved configuration exists for the SSID,
                    // so the failure is attributed to a missing password (status 4) instead of the
                    // generic status 3.
                    connectionListener.onConnectionStatus(4);
                    return new ConnectionResult(false, 4,
                            "Missing password for WiFi network: " + ssid + ", set with GpCameraConnector#connectWifi");
                }
                // Reached with status 3 when the request failed although a configuration exists,
                // or with status 5 after a timeout.
                Log.debug(TAG, "failed to request connection to: " + ssid);
                connectionListener.onConnectionStatus(resultStatus);
                return ConnectionResult.FAILED;
            } finally {
                // Runs on every exit, including the returns above and an InterruptedException from
                // await, so the receiver is unregistered and the handler thread is stopped
                // whenever connect leaves.
                disconnect();
                handlerThread.quit();
            }
        }
    }

    @Override
    public void disconnect() {
        unregisterReceiver(wifiStateReceiver);
        // Nulled so a later disconnect or connect doesn't unregister it again.
        wifiStateReceiver = null;
    }

    @Override
    public String toString() {
        return ssid + " - " + macAddress;
    }

    public String getSsid() {
        return ssid;
    }

    public String getMacAddress() {
        return macAddress;
    }

    private void unregisterReceiver(BroadcastReceiver receiver) {
        if (receiver != null) {
            Log.debug(TAG, "APScanResult#onCancel - unregister receiver");
            GPCommon.unregisterQuietly(context, receiver);
        }
    }

    /**
     * Probes the camera and, for gpControl cameras, runs pairing. Passing the receiver unregisters
     * it first, so later Wi-Fi broadcasts can't start a second probe while this one runs.
     */
    private ConnectionResult connectWithReceiver(IConnectionListener connectionListener, BroadcastReceiver receiver) {
        if (receiver != null) {
            GPCommon.unregisterQuietly(context, receiver);
        }
        ConnectionResult connectionResult;
        try {
            connectionResult = cameraProbe.probeCamera(context, disconnectionMonitor, networkMonitor, ipAddress, macAddress);
        } catch (CameraUnresponsiveException e) {
            // A camera that never answered bacpac/cv gives status 0 carrying the exception
            // message, unlike FAILED, whose message is empty.
            return new ConnectionResult(false, 0,
                    e.getMessage());
        }
        // A probe that timed out gives FAILED, with no sender and no camera to pair with.
        if (!connectionResult.isSuccess()) {
            return connectionResult;
        }
        final ICameraCommandSender sender = connectionResult.getCommandSender();
        // Legacy cameras get a power-on command and skip pairing; the probe's successful result is
        // returned unchanged.
        if (sender instanceof LegacyCameraCommandSender) {
            new GpControlGateway(sender).setPower(true);
        } else {
            try {
                Log.debug(TAG, "connected to gpControl camera, checking for pairing mode...");
                // Blocks the current thread, which is the receiver's handler thread on the join
                // path, until pairing finishes or the client's response times out.
                PairingState pairingState = awaitPairing(connectionListener);
                // Only a successful pairing counts as connected, and resets the attempt counter.
                if (pairingState.paired) {
                    pairingAttempts.set(1);
                    connectionListener.onConnectionStatus(2);
                } else {
                    // Pairing reasons map to result statuses: 1 to 7, 2 and 3 to 6. Any other
                    // reason gives status 0 with an empty message.
                    switch (pairingState.reason) {
                    case 1:
                        connectionResult = new ConnectionResult(false, 7, "The PIN entered was incorrect");
                        break;
                    case 2:
                        connectionResult = new ConnectionResult(false, 6, "Unable to establish a secure connection to camera");
                        break;
                    case 3:
                        connectionResult = new ConnectionResult(false, 6, "Timeout while trying to establish secure connection");
                        break;
                    default:
                        connectionResult = new ConnectionResult(false, 0, "");
                    }
                }
            } catch (InterruptedException e) {
                // Being interrupted while waiting for the PIN is reported with status 5, the same
                // status as a client that never responds.
                connectionResult = new ConnectionResult(false, 5,
                        "Timeout while checking if camera is in pairing mode: " + e.getMessage());

            } catch (NoResponseFromClientException e) {
                // wait timeout
                connectionResult = new ConnectionResult(false, 5,
                        e.getMessage());
            }
        }
        return connectionResult;
    }

    /**
     * Sends a pair request with code "0" first. An unauthorized answer means the camera is in
     * pairing mode and needs a PIN from the client; any other answer counts as paired with reason
     * 0.
     */
    private PairingState awaitPairing(IConnectionListener connectionListener) throws InterruptedException, NoResponseFromClientException {
        final WifiPairingHelper.WifiPairingResult pairingResult = pairingHelper.pair("0", macAddress, ipAddress);
        Log.debug(TAG, "got pair result: " + pairingResult.message + ", http status code: " + pairingResult.responseCode);
        final PairingState pairingState;
        if (pairingResult.isUnauthorized()) {
            Log.debug(TAG, "camera in pairing mode, wait for pair");

            final CountDownLatch latch = new CountDownLatch(1);
            final PairingHelper pairingHelper = new PairingHelper(this.pairingHelper, ipAddress, macAddress, latch);
            // The client gets the helper and the attempt number. If the latch isn't released
            // within 10800000 ms (three hours), NoResponseFromClientException is thrown.
            connectionListener.onWifiPairing(pairingHelper, pairingAttempts.getAndIncrement());
            if (latch.await(10800000L, TimeUnit.MILLISECONDS)) {
                // The paired flag and errorReason are written on another thread; they are
                // volatile, so the values read here after the latch releases are current.
                pairingState = new PairingState(pairingHelper.isPaired(), pairingHelper.getErrorReason());
            } else {
                Log.debug(TAG, "pairing: no response from client");
                throw new NoResponseFromClientException();
            }
        } else { // not in pairing mode
            Log.debug(TAG, "not in pairing mode");
            pairingState = new PairingState(true, 0);
        }
        return pairingState;
    }

    /**
     * Handed to the client while the camera waits for a PIN. It holds what a pairing attempt needs
     * (pairing helper, address, MAC) and the outcome fields plus the latch that awaitPairing waits
     * on.
     */
    static class PairingHelper implements IWifiPairingHelper {
        volatile boolean paired;
        // 1: incorrect PIN, 2: no secure connection, 3: secure connection timed out
        volatile int errorReason;
        final WifiPairingHelper wifiPairingHelper;
        final String ipAddress;
        final String macAddress;
        final CountDownLatch latch;

        /**
         * Source-level retention only, so the annotation carries nothing at run time.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface PairingError {}

        public PairingHelper(WifiPairingHelper wifiPairingHelper, String ipAddress, String macAddress, CountDownLatch latch) {
            this.wifiPairingHelper = wifiPairingHelper;
            this.ipAddress = ipAddress;
            this.macAddress = macAddress;
            this.latch = latch;
        }

        public boolean isPaired() {
            return paired;
        }

        public int getErrorReason() {
            return errorReason;
        }

        /**
         * Sends the PIN in the background; the outcome releases the waiting connect attempt.
         */
        @Override
        public void pair(String pin) {
            PairingCodeTask task = new PairingCodeTask();
            task.pairingCode = pin;
            task.pairingHelper = this;
            task.execute();
        }
    }

    /**
     * Outcome of awaitPairing: paired, or not paired with a reason code that connectWithReceiver
     * maps to a result status.
     */
    static class PairingState {
        final boolean paired;
        final int reason;

        public PairingState(boolean paired, int reason) {
            this.paired = paired;
            this.reason = reason;
        }
    }

    public static class Builder {
        /**
         * ipAddress and skipConnect have no setters, so every built instance uses these defaults
         * (the address from GpWifiNetworkConfiguration).
         * SSID and MAC stay empty unless set.
         */
        private String ipAddress = GpWifiNetworkConfiguration.getCameraIpAddress();
        private String ssid = "";
        private String macAddress = "";
        private boolean skipConnect = false;
        private final Context context;
        private IDisconnectionMonitor disconnectionMonitor;
        private ICameraNetworkMonitor networkMonitor;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setSsid(String ssid) {
            this.ssid = ssid;
            return this;
        }

        public Builder setMacAddress(String macAddress) {
            this.macAddress = macAddress;
            return this;
        }

        public ApScanResult build() {
            return new ApScanResult(this);
        }
    }

    /**
     * Lets WifiStateReceiver hand over its outcome without depending on the waiter class.
     */
    interface ConnectionResultCallback {
        void onResult(ConnectionResult connectionResult);
    }

    // stores the result delivered by the receiver and releases the waiting thread
    static class ConnectionResultWaiter implements ConnectionResultCallback {
        /**
         * FAILED is what getResult returns if it is called before onResult has stored anything.
         */
        private ConnectionResult result = ConnectionResult.FAILED;
        private final CountDownLatch latch;

        public ConnectionResultWaiter(CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void onResult(ConnectionResult connectionResult) {
            this.result = connectionResult;
            // The result is stored before countDown, and a returning await on a CountDownLatch
            // sees writes made before the countdown, so the waiting thread reads this result
            // without extra synchronization.
            latch.countDown();
        }

        public ConnectionResult getResult() {
            return result;
        }
    }

    /**
     * Watches network-state and supplicant-state broadcasts during one connect attempt. A
     * completed join to this record's SSID triggers the probe inline, and an authentication error
     * reports status 4; each delivers its ConnectionResult to the callback.
     */
    private class WifiStateReceiver extends BroadcastReceiver {
        final ConnectionResultCallback callback;
        final IConnectionListener connectionListener;
        /** Set once the phone is on the camera's network, before probing and pairing start. */
        volatile boolean connected;

        public WifiStateReceiver(final IConnectionListener connectionListener, final ConnectionResultCallback callback) {
            this.callback = callback;
            this.connectionListener = connectionListener;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                if (wifiInfo != null) {
                    Log.verbose(TAG, "supplicate state: " + wifiInfo.getSupplicantState() + ", ssid: " + wifiInfo.getSSID());
                    if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                        Log.debug(TAG, "connected to: " + wifiManager.getConnectedSsid()
                                + ", " + wifiInfo.getSSID());
                        final String connectedSsid = wifiManager.getConnectedSsid();
                        // A completed join to any other network is ignored, for example when the
                        // phone falls back to a different saved network; only this record's SSID
                        // starts the probe.
                        if (TextUtils.equals(ssid, connectedSsid)) {
                            // Set before probing, so connect's 45 s wait can expire while probing
                            // or pairing is still running and connect then moves to the long wait.
                            connected = true;
                            // Passing this receiver makes connectWithReceiver unregister it, so a
                            // repeated COMPLETED broadcast does not start a second probe.
                            ConnectionResult connectionResult = connectWithReceiver(connectionListener, this);
                            callback.onResult(connectionResult);
                        }
                    }
                }
            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // -1 when the intent carries no error extra, which never matches
                // ERROR_AUTHENTICATING.
                int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                Log.verbose(TAG, "new supplicate state: " + state);
                // check if error code was wrong password
                if (supplicantState != state && error == WifiManager.ERROR_AUTHENTICATING) {
                    Log.debug(TAG, "new supplicate state: received auth error broadcast");
                    connectionListener.onConnectionStatus(4);
                    callback.onResult(new ConnectionResult(false,
                            4,
                            "Received an Auth error trying to connect with the saved password for " + ssid +
                                    ", provide the correct password with GpCameraConnector#connectWifi"));
                } else if (supplicantState == state) {
                    Log.verbose(TAG, "don't check error, state hasn't really changed");
                }
                // Stored in the enclosing instance, so the last state seen also applies to the
                // next connect on this record.
                supplicantState = state;
            }
        }
    }

    public static class CameraUnresponsiveException extends Exception {
        public CameraUnresponsiveException(String message) {
            super(message);
        }
    }

    static class NoResponseFromClientException extends Exception {
            public NoResponseFromClientException() {
                super("Client must provide response within 10800000 millis. Check IConnectionListener#onWifiPairing");
            }
    }

    /**
     * Wakes the camera, then reads the mode from the legacy bacpac/cv endpoint to choose a
     * protocol. Mode 10 or above uses gpControl. Mode 0 uses gpControl only if the gpControl info
     * request answers 200, and otherwise legacy. Any other mode uses legacy.
     */
    static class CameraProbe {
        public ConnectionResult probeCamera(Context context,
                IDisconnectionMonitor disconnectionMonitor, ICameraNetworkMonitor networkMonitor,
                String ipAddress, String macAddress) throws CameraUnresponsiveException {
            ConnectionResult connectionResult;
            final GpControlHttpCommandSender httpSender = new GpControlHttpCommandSender(context, ipAddress, macAddress, SingleConnectionHttpClient.Instance);
            Log.debug(TAG, "sending power on WOL");
            final GpControlGateway gateway = new GpControlGateway(httpSender);
            gateway.setPower(true);
            final LegacyCameraCommandSender legacySender = new LegacyCameraCommandSender(context, ipAddress, 80, SingleConnectionHttpClient.Instance);
            SettingState settingState = null;
            // query bacpac/cv up to 4 times to determine the camera model
            try {
                // Retry trace: a null answer sleeps 1 s and tries again; a timeout resends
                // power-on and tries again, and on the fourth attempt (i == 3) the timeout is
                // rethrown so the outer catch returns FAILED. Four null answers end the loop with
                // settingState still null.
                for (int i = 0; i < 4; i++) {
                    try {
                        if ((settingState = legacySender.getBacPacCv()) != null) {
                            Log.debug(TAG, "model number bacpac/cv: " + settingState.getMode());
                            break;
                        } else {
                            Log.debug(TAG, "bacpac/cv null");
                            Thread.sleep(1000);
                        }
                    } catch (SocketTimeoutException |ConnectTimeoutException e) {
                        Log.debug(TAG, "bacpac/cv timeout, retry power wol");
                        gateway.setPower(true);
                        if (i < 3) {
                            continue;
                        } else {
                            throw e;
                        }
                    } catch (InterruptedException e) {
                    }
                }
            } catch (SocketTimeoutException | ConnectTimeoutException e) {
                Log.debug(TAG, "connected to Unknown: bacpac cv response: " + e.toString());
                return ConnectionResult.FAILED;
            }
            // No mode was read after four attempts; connectWithReceiver turns this exception into
            // a status 0 result.
            if (settingState == null) {
                Log.debug(TAG, "connected to Unknown: bacpac cv was null");
                throw new CameraUnresponsiveException("Camera unresponsive, couldn\u00a1't determine camera model: bacpac/cv was null");
            }
            if (settingState.getMode() >= 10) {
                Log.debug(TAG, "connected to GpControl");
                connectionResult = gpControlConnection(context, disconnectionMonitor, networkMonitor, httpSender, ipAddress);
            } else { // mode == 0 just means either legacy or gp control
                if (settingState.getMode() == 0) {
                    try {
                        // A non-200 answer or an IOException falls through to the legacy sender
                        // below.
                        final HttpResponse httpResponse = httpSender.fetchGpControlInfo();
                        Log.debug(TAG, "gpControl response: " + httpResponse.getResponseCode());
                        if (httpResponse.getResponseCode() == 200) {
                            return gpControlConnection(context, disconnectionMonitor, networkMonitor, httpSender, ipAddress);
                        }
                    } catch (IOException ignore) {
                    }
                }
                Log.debug(TAG, "connected to Legacy, model: " + settingState.getMode());
                connectionResult = new ConnectionResult(legacySender,
                        new LegacyHttpStatusUpdater(context, disconnectionMonitor, legacySender));
            }
            return connectionResult;
        }

        private ConnectionResult gpControlConnection(Context context,
                IDisconnectionMonitor disconnectionMonitor, ICameraNetworkMonitor networkMonitor, final GpControlHttpCommandSender httpSender, String ipAddress) {
            // Both gpControl paths build the same result: the probe's HTTP sender plus a status
            // updater on the shared single-connection client.
            return new ConnectionResult(httpSender,
                    new GpControlHttpStatusUpdater(context, disconnectionMonitor, networkMonitor,
                            ipAddress, SingleConnectionHttpClient.Instance));
        }
    }

}

/*
 * Runs a reconnect driven by platform broadcasts. start registers one receiver for scan results,
 * network state and supplicant state, posts a single timeout on the main looper, and starts a
 * scan. Scan results go to the searcher until it names an SSID, and later scans are ignored. A
 * connected network-state broadcast whose current SSID equals that name reports success. An
 * authentication error reports onSupplicantError. The timeout reports failure unless stop removed
 * it first.
 */
package com.torterex.wsdk.domain.camera.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torterex.common.GPCommon;

import java.util.List;

/**
 * After the phone lost the camera's network: scans until the searcher picks the camera's network
 * from the scan results, joins it, and reports the outcome; gives up after the timeout.
 */
public class WifiReconnectHelper {

    public interface NetworkSearcher {
        /**
         * @return the SSID to reconnect to among the networks in range, or null
         */
        String findCameraSsid(List<ScanResult> inRange);
    }

    public interface ConnectionListener {
        void onConnectionResult(boolean connected, String ssid);

        /**
         * Called at most once per start, when the searcher first returns a non-null SSID.
         */
        void onCameraInRange(String ssid);

        void onSupplicantError(String ssid);
    }

    private final CameraWifiManager wifiManager;
    private final NetworkSearcher searcher;
    private final ConnectionListener listener;
    private final long timeoutMs;
    /**
     * When false, the helper only reports that the camera is in range and leaves joining to the
     * caller.
     */
    private final boolean connectWhenInRange;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String cameraSsid;
    private boolean running;

    public WifiReconnectHelper(Context context, NetworkSearcher searcher, ConnectionListener listener,
                               long timeoutMs, boolean connectWhenInRange) {
        this.wifiManager = new CameraWifiManager(context);
        this.searcher = searcher;
        this.listener = listener;
        this.timeoutMs = timeoutMs;
        this.connectWhenInRange = connectWhenInRange;
    }

    public synchronized void start(Context context) {
        // Stopping first unregisters a receiver left from a previous run and cancels its timeout,
        // so a second start never registers the receiver twice.
        stop(context);
        running = true;
        cameraSsid = null;
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // Registration and unregistration both use the application context, so start and stop may
        // receive different contexts.
        context.getApplicationContext().registerReceiver(receiver, filter);
        handler.postDelayed(timeout, timeoutMs);
        wifiManager.startScan();
    }

    public synchronized void stop(Context context) {
        if (running) {
            running = false;
            handler.removeCallbacks(timeout);
            GPCommon.unregisterQuietly(context.getApplicationContext(), receiver);
        }
    }

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            // cameraSsid is still null here when no scan ever matched.
            listener.onConnectionResult(false, cameraSsid);
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                if (cameraSsid == null) {
                    cameraSsid = searcher.findCameraSsid(wifiManager.getSortedScanResults());
                    if (cameraSsid == null) {
                        // No match yet. The next scan's broadcast brings the next attempt, so this
                        // repeats until the searcher matches or the timeout fires.
                        wifiManager.startScan();
                    } else {
                        listener.onCameraInRange(cameraSsid);
                        if (connectWhenInRange) {
                            // The boolean result is ignored; connectToSsid returns false at once
                            // for a network the phone has no saved configuration for.
                            wifiManager.connectToSsid(cameraSsid);
                        }
                    }
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (cameraSsid != null && info != null && info.isConnected()
                        && TextUtils.equals(cameraSsid, wifiManager.getConnectedSsid())) {
                    listener.onConnectionResult(true, cameraSsid);
                }
            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                // With -1 as the default, a broadcast that carries no error extra never matches
                // ERROR_AUTHENTICATING.
                if (cameraSsid != null && intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1)
                        == WifiManager.ERROR_AUTHENTICATING) {
                    listener.onSupplicantError(cameraSsid);
                }
            }
        }
    };
}

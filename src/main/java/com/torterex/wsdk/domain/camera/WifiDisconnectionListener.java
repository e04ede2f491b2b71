/*
 * Watches Wi-Fi network state and, when the network drops, stops watching and hands off to a
 * WifiReconnectHelper that looks for the remembered SSID among scan results. A successful
 * reconnect registers the watcher again; a failed one or a supplicant error sends a local
 * broadcast whose action matches getIntentFilter. startWatching and stopWatching share the
 * registered flag, and stopWatching also stops the reconnect helper.
 */
package com.torterex.wsdk.domain.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.torterex.common.GPCommon;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.network.CameraWifiManager;
import com.torterex.wsdk.domain.camera.network.WifiReconnectHelper;

import java.util.List;

/**
 * A disconnection monitor which, in the case of disconnection, will attempt to retry the connection for a configured
 * period of time before actually broadcasting a disconnection event through a {@link LocalBroadcastManager}.
 */
public class WifiDisconnectionListener implements IDisconnectionMonitor {

    public static final String TAG = WifiDisconnectionListener.class.getSimpleName();

    private final CameraWifiManager wifiManager;
    private final Context context;
    private final WifiReconnectHelper reconnectHelper;
    private final LocalBroadcastManager broadcastManager;
    /**
     * SSID looked for after a drop; if it is empty, the searcher never picks a network.
     */
    private final String ssid;
    /**
     * Lets stopWatching unregister only a receiver this object registered.
     */
    private boolean registered = false;
    /**
     * Action built from this class name and used both for the sent intent and for the filter
     * handed to listeners.
     */
    private static final String DISCONNECTED_ACTION = WifiDisconnectionListener.class.getName() + "_DISCONNECTED";

    public WifiDisconnectionListener(Context context, String ssidToReconnectTo) {
        // Every registration and helper below uses the application context rather than the one
        // passed in.
        this.context = context.getApplicationContext();
        // The searcher and listener read wifiManager, ssid and reconnectHelper when called rather
        // than when built, which is why those can be assigned after this line.
        reconnectHelper = createReconnectHelper();
        wifiManager = new CameraWifiManager(this.context);
        ssid = ssidToReconnectTo;
        broadcastManager = LocalBroadcastManager.getInstance(this.context);
    }

    @Override
    public void startWatching() {
        Log.debug(TAG, "Auto Reconnect: start");
        registered = true;
        context.registerReceiver(disconnectReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    @Override
    public void stopWatching() {
        Log.debug(TAG, "Auto Reconnect: stop");
        if (registered)
            GPCommon.unregisterQuietly(this.context, disconnectReceiver);
        // The helper is stopped even when no receiver was registered, so this also cancels a
        // reconnect in progress.
        reconnectHelper.stop(this.context);
        registered = false;
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter(DISCONNECTED_ACTION);
    }

    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            NetworkInfo info = i.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                // Only the DISCONNECTED state starts recovery; other states, and intents without
                // network info, are ignored.
                if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                    // Unregistering first keeps the network changes caused by reconnecting from
                    // starting the helper again.
                    stopWatching();
                    reconnectHelper.start(context);
                }
            }
        }
    };

    private WifiReconnectHelper createReconnectHelper() {
        return new WifiReconnectHelper(context, new WifiReconnectHelper.NetworkSearcher() {
            @Override
            public String findCameraSsid(List<ScanResult> inRange) {
                Log.debug(TAG, "Missile Lock: attempting reconnect to network: " + ssid);
                String cameraSsid = null;
                // Searches only when ssid is non-empty and already configured on the device;
                // otherwise null is returned and no network is chosen.
                if(!(TextUtils.isEmpty(ssid) || !wifiManager.hasConfiguredNetwork(ssid))) {
                    for (ScanResult network : inRange) {
                        // Takes the first scan result whose SSID equals the stored one exactly,
                        // case included.
                        if (network.SSID.equals(ssid)) {
                            Log.debug(TAG, "Missile Lock - in range: " + network.SSID);
                            cameraSsid = network.SSID;
                            break;
                        }
                    }
                }
                return cameraSsid;
            }
        }, new WifiReconnectHelper.ConnectionListener() {
            @Override
            public void onConnectionResult(boolean connected, String ssid) {
                // The helper is stopped on both outcomes before acting on the result.
                reconnectHelper.stop(context);
                if(connected) {
                    onReconnected(ssid);
                }
                else {
                    broadcastDisconnected();
                }
            }

            @Override
            public void onCameraInRange(String ssid) {
            }

            @Override
            public void onSupplicantError(String ssid) {
                // A supplicant error reports the disconnection straight away, without stopping the
                // helper here.
                broadcastDisconnected();
            }
        }, 20000L, true);
    }

    private void broadcastDisconnected() {
        // Only receivers in this process registered through LocalBroadcastManager with
        // getIntentFilter get this intent.
        Log.debug(TAG, "Disconnected for realz, no reconnect");
        // Reconnection failed
        broadcastManager.sendBroadcast(createDisconnectIntent());
    }

    /**
     * Unlike stopWatching(), this registers the receiver again through startWatching().
     */
    private void onReconnected(String ssid) {
        Log.debug(TAG, "Missile Lock reconnect to " + ssid + " successful, reregistering disconnect receiver");
        // Registering again sets registered back to true so the next drop is caught.
        startWatching();
    }

    private Intent createDisconnectIntent() {
        return new Intent(DISCONNECTED_ACTION);
    }
}

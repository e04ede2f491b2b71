/*
 * Holds a process-wide, counted request for a Wi-Fi network. The first requestWifiNetwork
 * registers a callback that binds the whole process to the network when it becomes available and
 * unbinds it when the network is lost; later calls only count. The release that brings the count
 * back to zero unregisters the callback and unbinds.
 */
package com.torterex.wsdk.domain.camera.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

/**
 * Keeps the process's traffic on the Wi-Fi network (the camera's network has no internet, so the
 * system may route elsewhere) while any command sender holds a request.
 */
public class ConnectivityManagerHelper {
    private static ConnectivityManagerHelper instance;

    private final ConnectivityManager connectivityManager;
    private int requests;
    private ConnectivityManager.NetworkCallback callback;

    private ConnectivityManagerHelper(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static synchronized ConnectivityManagerHelper getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context so the singleton never holds an Activity alive.
            instance = new ConnectivityManagerHelper(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void requestWifiNetwork() {
        if (requests++ > 0) {
            return;
        }
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                bind(network);
            }

            @Override
            public void onLost(Network network) {
                bind(null);
            }
        };
        connectivityManager.requestNetwork(new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), callback);
    }

    public synchronized void releaseWifiNetwork() {
        // A release with no outstanding request is ignored, so the count never drops below 0. With
        // two requests, the first release leaves 1 and returns, and the second reaches 0 and tears
        // down.
        if (requests == 0 || --requests > 0) {
            return;
        }
        connectivityManager.unregisterNetworkCallback(callback);
        callback = null;
        bind(null);
    }

    @SuppressWarnings("deprecation")
    private void bind(Network network) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 bindProcessToNetwork replaces the deprecated static call. Passing null
            // clears the binding, so the system's default routing applies again.
            connectivityManager.bindProcessToNetwork(network);
        } else {
            ConnectivityManager.setProcessDefaultNetwork(network);
        }
    }
}

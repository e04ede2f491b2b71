/*
 * Contract for a connection target. It gives the network type it is reached over, a connect call
 * that reports progress to a listener, returns a ConnectionResult and may throw
 * InterruptedException, and disconnect.
 */
package com.torterex.wsdk.domain.camera.discover.contract;

import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.network.wifi.ConnectionResult;

/**
 * Something a connection to a camera can be made over (a Wi-Fi access point, a BLE device).
 */
public interface IConnectable {
    GpNetworkType getNetworkType();

    /**
     * Connects and works out how to talk to the camera; blocks the calling thread.
     */
    ConnectionResult connect(IConnectionListener listener) throws InterruptedException;

    void disconnect();
}

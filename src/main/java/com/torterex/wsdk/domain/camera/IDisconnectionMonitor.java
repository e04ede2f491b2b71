package com.torterex.wsdk.domain.camera;

import android.content.IntentFilter;

/**
 * Used to provide callbacks when a network connection is lost or restored.
 */
public interface IDisconnectionMonitor {

    /**
     * Shared do-nothing monitor. Its getIntentFilter returns null, so callers must handle a null
     * filter.
     */
    public static final IDisconnectionMonitor NO_OP = new IDisconnectionMonitor() {
        @Override
        public void onDisconnected() {
            //Left Blank
        }

        @Override
        public void onReconnected() {
            //Left Blank
        }

        @Override
        public IntentFilter getIntentFilter() {
            return null;
        }
    };

    /**
     * Fires when the network disconnection is detected.
     */
    void onDisconnected();

    /**
     * Fires when the network is restored.
     */
    void onReconnected();

    /**
     * Returns the IntentFilter of this monitor.
     */
    IntentFilter getIntentFilter();
}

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
        public void startWatching() {
            //Left Blank
        }

        @Override
        public void stopWatching() {
            //Left Blank
        }

        @Override
        public IntentFilter getIntentFilter() {
            return null;
        }
    };

    /**
     * Starts watching the network for a lost connection.
     */
    void startWatching();

    /**
     * Stops watching the network.
     */
    void stopWatching();

    /**
     * Returns the IntentFilter of this monitor.
     */
    IntentFilter getIntentFilter();
}

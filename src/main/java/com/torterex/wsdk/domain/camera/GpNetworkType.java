package com.torterex.wsdk.domain.camera;

/**
 * Types of network connection. Currently we only have
 * access to BLE and WiFi networks
 */
public enum GpNetworkType {UNKNOWN(0), BLE(1), WIFI(2);

    /**
     * Numeric code kept privately per constant. No accessor exposes it.
     */
    private final int networkType;
    private GpNetworkType(int networkType) {
        this.networkType = networkType;
    }
}

package com.torterex.wsdk.domain.camera.connect.model;

public class GpWifiNetworkConfiguration {

    /**
     * Defaults are a fixed IP address, an empty SSID and password, and disabled.
     */
    public static class Builder {
        private String ipAddress = "10.5.5.9";
        private String ssid = "";
        private String password = "";
        private boolean enabled = false;

    }
}

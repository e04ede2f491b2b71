package com.torterex.wsdk.domain.camera.connect.model;

public class GpWifiNetworkConfiguration {

    /**
     * The camera's fixed address on its own Wi-Fi network.
     */
    public static final String DEFAULT_IP_ADDRESS = "10.5.5.9";

    /**
     * The camera's address: the system property "wsdk.camera.ip" when set (a run points it
     * at a camera stand-in), else DEFAULT_IP_ADDRESS. Every user of the address reads it here.
     */
    public static String getCameraIpAddress() {
        return System.getProperty("wsdk.camera.ip", DEFAULT_IP_ADDRESS);
    }

    /**
     * Defaults are the camera address, an empty SSID and password, and disabled.
     */
    public static class Builder {
        private String ipAddress = getCameraIpAddress();
        private String ssid = "";
        private String password = "";
        private boolean enabled = false;

    }
}

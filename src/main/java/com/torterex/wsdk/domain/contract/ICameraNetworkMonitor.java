package com.torterex.wsdk.domain.contract;

/**
 * Interface defining a service for monitoring the status of the connection between the hero and the wifi interface
 * attached to the application device.
 */
public interface ICameraNetworkMonitor
{
    /**
     * Checks to see if the camera Wifi is enabled and connected.
     * @return "True" if the camera Wifi is enabled/connected; "False" otherwise.
     */
    boolean isCameraConnected();

    /**
     * Checks to see if the device has network connectivity (wifi or internet).
     * @return "True" if the network is connected; "False" otherwise.
     */
    boolean isNetworkAvailable();
}

/*
 * One method that takes the PIN as a string and returns nothing.
 */
package com.torterex.wsdk.domain.camera.discover.contract;

/**
 * Handed to the client when the camera asks for a PIN; the connect attempt waits until a PIN is
 * submitted.
 */
public interface IWifiPairingHelper {
    void pair(String pin);
}

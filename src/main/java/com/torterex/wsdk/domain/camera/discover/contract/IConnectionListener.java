package com.torterex.wsdk.domain.camera.discover.contract;

/**
 * Events of a connection attempt.
 */
public interface IConnectionListener {

    /**
     * @param status 1 connecting, 2 connected, 3 connect request failed, 4 password missing or
     *               wrong, 5 no result in time
     */
    void onConnectionStatus(int status);

    /**
     * The camera asks for a PIN; the client answers through the helper.
     *
     * @param attempt starts at 1 and counts the PIN requests until pairing succeeds
     */
    void onWifiPairing(IWifiPairingHelper pairingHelper, int attempt);
}

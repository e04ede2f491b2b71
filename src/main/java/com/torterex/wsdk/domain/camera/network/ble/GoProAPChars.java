/*
 * Lists five characteristics, each parsing its UUID string when the enum class initializes.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import java.util.UUID;

public enum GoProAPChars implements BleCharacteristic {

    SSID(""),
    Password(""),
    Switch(""),
    State(""),
    HttpPass("");

    private final UUID uuid;

    GoProAPChars(String uuid) {
        this.uuid = UUID.fromString(uuid);
    }
}

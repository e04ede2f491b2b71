/*
 * Lists seven characteristics, each holding a UUID parsed from its string when the enum class
 * initializes.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import java.util.UUID;

public enum DeviceInformationChars implements BleCharacteristic {

    Manufacturer(""),
    ModelNumber(""),
    SerialNumber(""),
    SoftwareRevision(""),
    FirmwareRevision(""),
    HardwareRevision(""),
    SystemId("");

    private final UUID uuid;

    DeviceInformationChars(String uuid) {
        this.uuid = UUID.fromString(uuid);
    }
}

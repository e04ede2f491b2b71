/*
 * Lists eight characteristics, each with a UUID parsed at class initialization. BleCommandSender
 * reads Command, CommandResponse and SetSetting through getUuid.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import java.util.UUID;

public enum GoProCpChars implements BleCharacteristic {

    Command(""),
    CommandResponse(""),
    SetSetting(""),
    SetSettingResponse(""),
    QueryRequest(""),
    QueryResponse(""),
    SensorData(""),
    SensorDataResponse("");

    private final UUID uuid;

    GoProCpChars(String uuid) {
        this.uuid = UUID.fromString(uuid);
    }

    public UUID getUuid() {
        return this.uuid;
    }
}

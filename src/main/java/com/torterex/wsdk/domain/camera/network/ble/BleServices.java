/*
 * Pairs each service with a UUID parsed from its string and with the full array of its
 * characteristic enum values. Only the UUID has a getter; Unknown carries an empty characteristic
 * array.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import java.util.UUID;

public enum BleServices {
    Unknown("", new BleCharacteristic[0]),

    GoProAP("", GoProAPChars.values()),

    GoProCP("", GoProCpChars.values()),

    DeviceInformation("", DeviceInformationChars.values());

    private final UUID serviceUuid;
    private final BleCharacteristic[] characteristics;

    <T extends BleCharacteristic> BleServices(String uuid, T[] characteristics) {
        this.serviceUuid = UUID.fromString(uuid);
        this.characteristics = characteristics;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }
}

/*
 * Receives asynchronous GATT events for a characteristic, each tagged with service and
 * characteristic UUIDs: status codes, read results with data, changed values and descriptor write
 * results.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import java.util.UUID;

/**
 * Listens to async characteristic changes
 */

public interface CharacteristicListener {
    void onCharacteristicStatus(UUID serviceUuid, UUID charUuid, int status);

    void onCharacteristicRead(UUID serviceUuid, UUID charUuid, int status, byte[] data);

    /**
     * Notification of a changed value
     */
    void onCharacteristicChanged(UUID serviceUuid, UUID charUuid, byte[] data);

    void onDescriptorWrite(UUID serviceUuid, UUID charUuid, UUID descId, int status);
}

/*
 * Holds the reply bytes that BleCommandSender's is...Success checks compare against.
 * getSuccessResponse returns the stored array itself, not a copy, so every caller shares one
 * instance and must not modify it.
 */
package com.torterex.wsdk.domain.camera.network.ble;

public enum BleCpCommandResponses {

    SET_SHUTTER_SUCCESS(new byte[] {}),
    CHANGE_CAMERA_MODE_GROUP_SUCCESS(new byte[] {}),
    CHANGE_CAMERA_MODE_SUCCESS(new byte[] {}),
    SET_WIFI_MODE_SUCCESS(new byte[] {}),
    VIDEO_PROTUNE_RESET_SUCCESS(new byte[] {}),
    PHOTO_PROTUNE_RESET_SUCCESS(new byte[] {}),
    MULTISHOT_PROTUNE_RESET_SUCCESS(new byte[] {}),
    SET_LOCATE_ON_SUCCESS(new byte[] {}),
    POWER_OFF_SUCCESS(new byte[] {}),
    SLEEP_SUCCESS(new byte[] {}),
    TAG_SUCCESS(new byte[] {});

    private final byte[] successResponse;

    BleCpCommandResponses(byte[] successResponse) {
        this.successResponse = successResponse;
    }

    public byte[] getSuccessResponse() {
        return successResponse;
    }
}

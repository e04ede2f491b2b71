/*
 * Holds the request byte arrays that BleCommandSender's get...Value methods hand out for sending.
 */
package com.torterex.wsdk.domain.camera.network.ble;

public enum BleCpCommands {

    SHUTTER_ON(new byte[] {}),
    SHUTTER_OFF(new byte[] {}),
    MODE_GROUP_VIDEO(new byte[] {}),
    MODE_GROUP_PHOTO(new byte[] {}),
    MODE_GROUP_MULTISHOT(new byte[] {}),
    MODE_VIDEO_VIDEO(new byte[] {}),
    MODE_VIDEO_TIMELAPSE(new byte[] {}),
    MODE_VIDEO_PHOTO(new byte[] {}),
    MODE_VIDEO_LOOPING(new byte[] {}),
    MODE_PHOTO_SINGLE(new byte[] {}),
    MODE_PHOTO_CONTINUOUS(new byte[] {}),
    MODE_PHOTO_NIGHT(new byte[] {}),
    MODE_MULTISHOT_BURST(new byte[] {}),
    MODE_MULTISHOT_TIMELAPSE(new byte[] {}),
    MODE_MULTISHOT_NIGHTLAPSE(new byte[] {}),
    POWER_OFF_CAMERA(new byte[] { 0x01, 0x04 }),
    SLEEP(new byte[] { 0x01, 0x05 }),
    VIDEO_PROTUNE_RESET(new byte[] {}),
    MULTISHOT_VIDEO_PROTUNE_RESET(new byte[] {}),
    PHOTO_PROTUNE_RESET(new byte[] {}),
    SET_DATE_TIME(new byte[] {}),
    LOCATE_ON(new byte[] {}),
    LOCATE_OFF(new byte[] {}),
    WIFI_ON(new byte[] {}),
    WIFI_OFF(new byte[] {}),
    TAG(new byte[] { 0x01, 0x18 }),
    GET_JSON(new byte[] { 0x01, 0x3b }),
    GET_JSON_VERSION(new byte[] { 0x01, 0x3a }),
    GET_CAMERA_INFO(new byte[] { 0x01, 0x3c });

    private final byte[] commandBytes;

    BleCpCommands(byte[] commandBytes) {
        this.commandBytes = commandBytes;
    }

    /**
     * Returns the stored array itself rather than a copy, so all callers share one instance;
     * writing into it would change the constant everywhere.
     */
    public byte[] getCommandBytes() {
        return commandBytes;
    }
}

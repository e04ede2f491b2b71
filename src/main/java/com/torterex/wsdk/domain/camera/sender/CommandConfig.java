/*
 * Defines two fixed sets of command-name strings, one for BLE and one for WIFI. Each set is built
 * once in a static initializer and exposed through a getter. The BLE set has 21 names and the WIFI
 * set has 62, and 20 names appear in both. Lookups with Set.contains use exact, case-sensitive
 * string equality, so a caller's name must match an entry character for character.
 */
package com.torterex.wsdk.domain.camera.sender;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CommandConfig {



    /**
     * Assigned exactly once, by the first static block below, when the class initializes.
     */
    private static final Set<String> BLE_COMMANDS;

    static {
        // This HashSet is local to the block, so once it is wrapped nothing else holds a
        // modifiable reference and the contents stay fixed.
        final Set<String> commands = new HashSet<>();
        commands.add("GPCAMERA_SHUTTER");
        commands.add("GPCAMERA_MODE");
        commands.add("GPCAMERA_SUBMODE");
        commands.add("GPCAMERA_POWER_ID");
        commands.add("GPCAMERA_SLEEP");
        commands.add("GPCAMERA_VIDEO_PROTUNE_RESET_TO_DEFAULT");
        commands.add("GPCAMERA_MULTISHOT_PROTUNE_RESET_TO_DEFAULT");
        commands.add("GPCAMERA_PHOTO_PROTUNE_RESET_TO_DEFAULT");
        commands.add("GPCAMERA_SET_DATE_AND_TIME_ID");
        commands.add("GPCAMERA_LOCATE_ID");
        // GPCAMERA_AP_CONTROL is the only name in this set that is absent from the WIFI set.
        commands.add("GPCAMERA_AP_CONTROL");
        commands.add("GPCAMERA_INFO_VERSION_ID");
        commands.add("GPCAMERA_NETWORK_VERSION_ID");
        commands.add("GPCAMERA_BATTERY_LEVEL_ID");
        commands.add("GPCAMERA_SDCARD_CAPACITY_ID");
        commands.add("GPCAMERA_TAG_MOMENT");
        commands.add("GPCAMERA_INFO");
        commands.add("GPCAMERA_SET_WIFI_CONFIG");
        commands.add("GPCAMERA_GET_WIFI_CONFIG");
        commands.add("GPCAMERA_CHANGE_SETTING");
        commands.add("GPCAMERA_GENERIC");

        // Because of this wrapper, add or remove on the returned set throws
        // UnsupportedOperationException.
        BLE_COMMANDS = Collections.unmodifiableSet(commands);
    }



    /**
     * Static initializers run in textual order, so this block runs after the BLE block. Neither
     * block reads the other's set.
     */
    private static final Set<String> WIFI_COMMANDS;

    static {
        final Set<String> commands = new HashSet<>();
        commands.add("GPCAMERA_SHUTTER");
        commands.add("GPCAMERA_MODE");
        commands.add("GPCAMERA_SUBMODE");
        commands.add("GPCAMERA_POWER_ID");
        // This entry and the other FWUPDATE entries begin the 42 names this set adds beyond those
        // it shares with BLE. The additions include FACTORY_RESET, the WIRELESS, DELETE, SSID,
        // ANALYTICS, MEDIA, PREVIEW and SENSOR entries, RC_PAIR and LOCAL_WIFI.
        commands.add("GPCAMERA_FWUPDATE_DOWNLOAD_START");
        commands.add("GPCAMERA_FWUPDATE_DOWNLOAD_DONE");
        commands.add("GPCAMERA_FWUPDATE_DOWNLOAD_CANCEL");
        commands.add("GPCAMERA_FACTORY_RESET");
        commands.add("GPCAMERA_SLEEP");
        commands.add("GPCAMERA_USE_CURRENT_WIRELESS_REMOTE_ID");
        commands.add("GPCAMERA_USE_NEW_WIRELESS_REMOTE_ID");
        commands.add("GPCAMERA_CANCEL_PAIR_WIRELESS_REMOTE_ID");
        commands.add("GPCAMERA_CANCEL_PAIR_WIRELESS_ID");
        commands.add("GPCAMERA_VIDEO_PROTUNE_RESET_TO_DEFAULT");
        commands.add("GPCAMERA_MULTISHOT_PROTUNE_RESET_TO_DEFAULT");
        commands.add("GPCAMERA_PHOTO_PROTUNE_RESET_TO_DEFAULT");
        commands.add("GPCAMERA_SET_DATE_AND_TIME_ID");
        commands.add("GPCAMERA_DELETE_LAST_FILE_ID");
        commands.add("GPCAMERA_DELETE_ALL_FILES_ID");
        commands.add("GPCAMERA_DELETE_FILE_ID");
        commands.add("GPCAMERA_DELETE_FILE_GROUP");
        commands.add("GPCAMERA_LOCATE_ID");
        commands.add("GPCAMERA_NETWORK_NAME_ID");
        commands.add("GPCAMERA_INFO_NAME_ID");
        commands.add("GPCAMERA_INFO_VERSION_ID");
        commands.add("GPCAMERA_NETWORK_VERSION_ID");
        commands.add("GPCAMERA_BATTERY_LEVEL_ID");
        commands.add("GPCAMERA_SDCARD_CAPACITY_ID");
        commands.add("GPCAMERA_TAG_MOMENT");
        commands.add("GPCAMERA_RC_PAIR");
        commands.add("GPCAMERA_SSID_SCAN");
        commands.add("GPCAMERA_SSID_LIST");
        commands.add("GPCAMERA_SSID_SELECT");
        commands.add("GPCAMERA_SSID_DELETE");
        commands.add("GPCAMERA_ANALYTICS_FILE_GET");
        commands.add("GPCAMERA_ANALYTICS_FILE_CLEAR");
        commands.add("GPCAMERA_MEDIA_LIST");
        commands.add("GPCAMERA_MEDIA_METADATA");
        commands.add("GPCAMERA_WIFI_RESET_MODULE");
        commands.add("GPCAMERA_HILIGHT_PLAYBACK_MOMENT");
        commands.add("GPCAMERA_INFO");
        commands.add("GPCAMERA_PREVIEW_ENABLED");
        commands.add("GPCAMERA_PREVIEW");
        commands.add("GPCAMERA_PREVIEW_V2");
        commands.add("GPCAMERA_PREVIEW_LEGACY");
        commands.add("GPCAMERA_SET_WIFI_CONFIG");
        commands.add("GPCAMERA_GET_WIFI_CONFIG");
        commands.add("GPCAMERA_CHANGE_SETTING");
        commands.add("GPCAMERA_SENSOR_PAIRING_AVAILABLE");
        commands.add("GPCAMERA_SENSOR_SET_PAIRING_PHASE");
        commands.add("GPCAMERA_SENSOR_SET_AUTOCONNECT");
        commands.add("GPCAMERA_SENSOR_GET_AUTOCONNECT");
        commands.add("GPCAMERA_SENSOR_SCAN");
        commands.add("GPCAMERA_SENSOR_GET_SCAN_RESULTS");
        commands.add("GPCAMERA_SENSOR_PAIR_START");
        commands.add("GPCAMERA_SENSOR_PAIR_STOP");
        commands.add("GPCAMERA_SENSOR_GET_PAIR_STATUS");
        commands.add("GPCAMERA_SENSOR_WHITELIST");
        commands.add("GPCAMERA_SENSOR_WHITELIST_CONFIGURE");
        commands.add("GPCAMERA_SENSOR_WHITELIST_REMOVE");
        commands.add("GPCAMERA_GENERIC");
        // LOCAL_WIFI is the only entry without the GPCAMERA_ prefix, so a lookup must use it
        // exactly as written.
        commands.add("LOCAL_WIFI");
        WIFI_COMMANDS = Collections.unmodifiableSet(commands);
    }

    /**
     * Returns the same unmodifiable instance on every call, so callers can cache it but cannot
     * change it.
     */
    public static Set<String> getBleCommands() {
        return BLE_COMMANDS;
    }

    /**
     * Like getBleCommands, this returns one fixed, unmodifiable instance.
     */
    public static Set<String> getWifiCommands() {
        return WIFI_COMMANDS;
    }

}

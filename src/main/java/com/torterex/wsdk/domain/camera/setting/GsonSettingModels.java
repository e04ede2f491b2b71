/*
 * Gson data classes that mirror the camera's settings JSON, each field bound to its JSON name by
 * @SerializedName. GsonSettingResponse is the root: modes carry settings with their options,
 * commands and display hints reference those settings and commands by id or key, filters blacklist
 * option values, and info and services describe the camera. SettingParser reads one
 * GsonSettingResponse and turns it into model objects. Gson leaves a missing primitive field at 0
 * or false and a missing object, list or array at null.
 */
package com.torterex.wsdk.domain.camera.setting;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Only a namespace for the nested static model classes; it has no state of its own.
 */
public class GsonSettingModels {
    public static class GsonSettingResponse {
        @SerializedName("version")
        public float version;
        @SerializedName("schema_version")
        public float schemaVersion;
        @SerializedName("modes")
        public List<GsonSettingMode> modes;
        @SerializedName("filters")
        public List<GsonSettingFilter> filters;
        @SerializedName("display_hints")
        public List<GsonDisplayHint> displayHints;
        @SerializedName("commands")
        public List<GsonCommand> commands;
        @SerializedName("info")
        public CameraInfo info;
        @SerializedName("services")
        public GsonCameraServices services;
    }

    /**
     * One conditional rule: when every activatedBy criterion holds, the blacklist values of one
     * setting are excluded.
     */
    public static class GsonSettingFilter {
        @SerializedName("activated_by")
        public List<GsonFilterCriteria> activatedBy;
        @SerializedName("blacklist")
        public GsonBlacklist blacklist;
    }

    /**
     * A single condition of the form "setting settingId currently has value settingValue".
     */
    public static class GsonFilterCriteria {
        @SerializedName("setting_id")
        public int settingId;
        @SerializedName("setting_value")
        public int settingValue;
    }

    /**
     * Each mode lists its own settings. The same setting id may appear in several modes.
     */
    public static class GsonSettingMode {
        @SerializedName("value")
        public int value;
        @SerializedName("settings")
        public List<GsonSetting> settings;
    }

    /**
     * The numeric id becomes the setting key as a decimal string, for example 2 becomes "2".
     */
    public static class GsonSetting {
        @SerializedName("id")
        public int settingId;
        @SerializedName("display_name")
        public String displayName;
        @SerializedName("options")
        public List<GsonSettingOption> options;
    }

    public static class GsonSettingOption {
        @SerializedName("display_name")
        public String displayName;
        @SerializedName("value")
        public int value;
    }

    /**
     * Names one setting and the option values of it that a filter excludes.
     */
    public static class GsonBlacklist {
        @SerializedName("setting_id")
        public int settingId;
        @SerializedName("values")
        public int[] values;
    }

    /**
     * Groups setting ids and command keys under one section key for display.
     */
    public static class GsonDisplayHint {
        @SerializedName("key")
        public String key;
        @SerializedName("display_name")
        public String displayName;
        @SerializedName("settings")
        public List<GsonSettingHint> settings;
        @SerializedName("commands")
        public List<GsonCommandHint> commands;
    }

    /**
     * Ties a setting id to the widget it is shown with and its order within the section.
     */
    public static class GsonSettingHint {
        @SerializedName("setting_id")
        public int settingId;
        @SerializedName("widget_type")
        public String widgetType;
        @SerializedName("precedence")
        public int precedence;
    }

    public static class GsonCommandHint {
        @SerializedName("command_key")
        public String commandKey;
        @SerializedName("precedence")
        public int precedence;
    }

    /**
     * A command entry. The parser copies widgetType, regex, minLength and maxLength onto the built
     * command, and reads networkTypes only when the schema version is 2.0 or above.
     */
    public static class GsonCommand {
        @SerializedName("key")
        public String key;
        @SerializedName("display_name")
        public String displayName;
        @SerializedName("url")
        public String url;
        /**
         * Strings such as "wifi" are upper-cased and matched against GpNetworkType constant names.
         */
        @SerializedName("network_types")
        public String[] networkTypes;
        @SerializedName("widget_type")
        public String widgetType;
        @SerializedName("regex")
        public String regex;
        @SerializedName("min_length")
        public int minLength;
        @SerializedName("max_length")
        public int maxLength;
    }

    public static class CameraInfo {
        @SerializedName("model_number")
        public int modelNumber;
        @SerializedName("model_name")
        public String modelName;
        @SerializedName("firmware_version")
        public String firmwareVersion;
        @SerializedName("serial_number")
        public String serialNumber;
        @SerializedName("board_type")
        public String boardType;
        @SerializedName("ap_mac")
        public String apMac;
        @SerializedName("ap_ssid")
        public String apSsid;
        /**
         * Kept as the raw JSON string, not parsed as a boolean.
         */
        @SerializedName("ap_has_default_credentials")
        public String apHasDefaultCredentials;
    }

    /**
     * Each field is null when the JSON omits that service. The parser skips null entries and adds
     * the two analytics entries only as a pair.
     */
    public static class GsonCameraServices {
        @SerializedName("live_stream_start")
        public CameraService liveStreamStart;
        @SerializedName("live_stream_stop")
        public CameraService liveStreamStop;
        @SerializedName("live_stream_start_v2")
        public CameraService liveStreamStartV2;
        @SerializedName("media_list")
        public CameraService mediaList;
        @SerializedName("media_metadata")
        public CameraService mediaMetadata;
        @SerializedName("platform_auth")
        public CameraService platformAuth;

        @SerializedName("fw_update")
        public CameraService fwUpdate;

        @SerializedName("analytics_file_clear")
        public CameraService analyticsFileClear;

        @SerializedName("analytics_file_get")
        public CameraService analyticsFileGet;

        @SerializedName("supports_app_clipping")
        public CameraService supportsAppClipping;
    }

    /**
     * Location of a service endpoint and whether the camera reports it as supported.
     */
    public static class CameraService {
        @SerializedName("url")
        public String url;
        @SerializedName("supported")
        public boolean supported;
    }
}

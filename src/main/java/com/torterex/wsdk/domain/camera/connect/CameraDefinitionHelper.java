/*
 * Turns a camera's settings JSON into a CameraDefinition. The settings are parsed first, and the
 * camera info falls back to a separately queried copy. For a few firmware models, a bundled
 * settings file replaces the camera's settings when its version is newer. Capabilities,
 * per-network supported commands and usable camera modes are then derived from the parsed
 * services, features and mode tables. openUncompressedStream prepares compressed bytes for
 * createCameraDefinition, and the private methods are steps of that one call. The features and
 * supportedCommands maps are made once per call and passed to every SettingParser run, including a
 * bundled file's run whose results are later dropped.
 */
package com.torterex.wsdk.domain.camera.connect;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.torterex.common.GPNumberUtil;
import com.torterex.wsdk.R;
import com.torterex.wsdk.domain.camera.CameraCapability;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.connect.model.CameraDefinition;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.operation.setup.model.CameraHardwareInfo;
import com.torterex.wsdk.domain.camera.setting.GsonSettingModels;
import com.torterex.wsdk.domain.camera.setting.ILabelLookup;
import com.torterex.wsdk.domain.camera.setting.SettingParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

class CameraDefinitionHelper {
    public static final String LOG_TAG = CameraDefinitionHelper.class.getSimpleName();
    /**
     * Shared zero-length array that InitHelperBle returns for a failed JSON fetch, so callers test
     * the length rather than null.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Opens an uncompressed stream over the gzipped bytes starting at the given offset.
     * Returns null on error.
     */
    public GZIPInputStream openUncompressedStream(byte[] json, int offsetBytes) {
        // GZIPInputStream reads the gzip header in its constructor, so a bad header fails here.
        // That failure, or any other, is logged and turns into null. Callers must handle a null
        // stream.
        GZIPInputStream ret = null;
        try {
            ret = new GZIPInputStream(
                    new ByteArrayInputStream(json, offsetBytes, json.length - offsetBytes));
        } catch (Throwable e) {
            Log.e(LOG_TAG, "getSettingsSettingsUncompressedStream: error", e);
        }

        return ret;
    }

    /**
     * Keeps only the modes the camera lists. A mode counts when its group's entry in the settings
     * has an option under setting 68, 69 or 70 whose value equals that mode's command value.
     */
    private EnumSet<CameraModes> getSupportedModes(List<GsonSettingModels.GsonSettingMode> modes) {
        // Candidates are every CameraModes value except Settings, Playback, Unknown and SelfTimer,
        // so those four are never returned.
        EnumSet<CameraModes> toRet = EnumSet.complementOf(
                EnumSet.of(CameraModes.Settings, CameraModes.Playback,
                        CameraModes.Unknown, CameraModes.SelfTimer));

        EnumSet<CameraModes> initCameraModes = EnumSet.noneOf(CameraModes.class);

        // only need to look at ids 68, 69, and 70
        SparseArray<SparseIntArray> settingsAndOptions = new SparseArray<>();
        int res = GPNumberUtil.parseIntOrDefault("68", -1);
        int res2 = GPNumberUtil.parseIntOrDefault("69", -1);
        int res3 = GPNumberUtil.parseIntOrDefault("70", -1);

        // A mode value that appears twice shares one SparseIntArray, so options from both entries
        // merge.
        for (GsonSettingModels.GsonSettingMode mode : modes) {
            if (settingsAndOptions.get(mode.value) == null) {
                settingsAndOptions.put(mode.value, new SparseIntArray());
            }
            for (GsonSettingModels.GsonSetting setting : mode.settings) {
                if (setting.settingId == res || setting.settingId == res2
                        || setting.settingId == res3) {
                    for (GsonSettingModels.GsonSettingOption option : setting.options) {
                        settingsAndOptions.get(mode.value).put(option.value, option.value);
                    }
                }
            }
        }

        // Group and mode numbers come from the same mapping the HTTP sender uses. For example, a
        // candidate whose group maps to 1 and mode to 2 is kept only if group 1 listed option 2.
        for (CameraModes mode : toRet) {
            int group = GpControlHttpCommandSender.getGroupValue(mode.getGroup());
            int cmode = GpControlHttpCommandSender.getModeValue(mode);

            SparseIntArray resModes = settingsAndOptions.get(group);
            if (resModes != null) {
                // The stored value equals the key, so an absent option (-1) and a negative option
                // value are both rejected.
                if (resModes.get(cmode, -1) >= 0) {
                    initCameraModes.add(mode);
                }
            }
        }

        return initCameraModes;
    }

    /**
     * Parse version number.
     * @param version 1 or 1.1
     * @return Pair of integers representing major/minor
     */
    private Pair<Integer, Integer> parseVersion(float version) {
        // Float.toString gives forms such as "2.1", so 2.1f splits into ["2","1"] and yields
        // (2,1). 1.0f yields (1,0), and an unparsable part falls back to the truncated float or 0.
        String v = Float.toString(version);
        Pair<Integer, Integer> result;
        if (v.indexOf(".") == -1) {
            result = new Pair<>((int) version, 0);
        } else {
            String[] split = TextUtils.split(v, "\\.");
            result = new Pair<>(GPNumberUtil.parseIntOrDefault(split[0], (int) version),
                    GPNumberUtil.parseIntOrDefault(split[1], 0));
        }

        return result;
    }

    /**
     * Maps a model's short firmware name and settings version to a bundled raw settings file. It
     * returns 0 when no file applies, and the caller reads 0 as none.
     */
    private int getSettingsResourceId(String model, int major, int minor) {
        int resourceId = 0;
        if (model.equals("HD4.01")) {
            switch (major) {
                case 1:
                    resourceId = R.raw.hd4_01_1_settings;
                    break;
            }
        } else if (model.equals("HD4.02")) {
            switch (major) {
                case 1:
                    resourceId = R.raw.hd4_02_1_settings;
                    break;
            }
        } else if (model.equals("HD3.22")) {
            switch (major) {
                case 2:
                    // The bundled file serves only older versions. HD3.22 at 2.0 or 2.1 gets
                    // hd3_22_2_2_settings, while 2.2 and later get 0.
                    if (minor < 2) {
                        resourceId = R.raw.hd3_22_2_2_settings;
                    }
                    break;
            }
        } else if (model.equals("HX1.01")) {
            switch (major) {
                case 2:
                    if (minor < 1) {
                        resourceId = R.raw.hx1_01_2_1_settings;
                    }
                    break;
            }
        } else if (model.equals("HD3.21")) {
            switch (major) {
                case 2:
                    if (minor < 1) {
                        resourceId = R.raw.hd3_21_2_1_settings;
                    }
                    break;
            }
        }
        return resourceId;
    }

    /**
     * Creates a camera definition from a given camera InputStream.
     *
     * @param context Reference to application context.
     * @param in      Camera settings stream.
     * @param info    The result of GPCAMERA_INFO query. Can be null.
     * @return The CameraDefinition object.
     */
    public CameraDefinition createCameraDefinition(Context context,
                                                   InputStream in, ILabelLookup labelLookup, GsonSettingModels.CameraInfo info) throws NeedsRetryException {
        Log.d(LOG_TAG, "createCameraDefinition");
        // ArrayMap keeps these small, and both maps are filled through the parser calls below.
        Map<String, String> features = new ArrayMap<>();
        Map<GpNetworkType, Set<String>> supportedCommands = new ArrayMap<>();

        // Parsing happens before the info check, so a stream that fails to parse throws before
        // NeedsRetryException is considered.
        SettingParser.SettingParseResults parseResults =
                new SettingParser(labelLookup).parse(in, features, supportedCommands);

        // The settings may not contain the camera info, which is required. In that case use the
        // info received via the camera info query.
        if (parseResults.cameraInfo == null) {
            if (info == null) {
                throw new NeedsRetryException();
            } else {
                parseResults.cameraInfo = info;
            }
        }

        // The bundled-file lookup uses the short firmware name from the camera info, so a fallback
        // info object must carry a firmware version.
        String model = CameraDefinition.parseVersion(parseResults.cameraInfo.firmwareVersion).shortVersion;
        Pair<Integer, Integer> version = parseVersion(parseResults.version);
        int localResId = getSettingsResourceId(model, version.first, version.second);

        if (localResId > 0) {
            InputStream resources = context.getResources().openRawResource(localResId);
            if (resources != null) {
                SettingParser.SettingParseResults localParseResults =
                        new SettingParser(labelLookup).parse(resources, features, supportedCommands);
                // The local file wins only when its version is strictly higher. It inherits the
                // camera info because that info describes the connected device, not the bundled
                // file.
                if (localParseResults.version > parseResults.version) {
                    Log.d("CameraDefinition", "Using local JSON file.");
                    localParseResults.cameraInfo = parseResults.cameraInfo;
                    parseResults = localParseResults;
                }
            }
        }

        // These three capabilities, plus PAIRABLE below, are always present. The rest depend on
        // features and services.
        EnumSet<CameraCapability> capabilities = EnumSet.of(
                CameraCapability.CAMERA_ROLL,
                CameraCapability.HAS_LTP,
                CameraCapability.OTA_UPDATABLE);

        if (features.containsKey("GPCAMERA_TAG_MOMENT")) {
            capabilities.add(CameraCapability.HI_LIGHT);
        }

        if (parseResults.services.containsKey("live_stream_stop_v2")) {
            capabilities.add(CameraCapability.VARIABLE_LENGTH_LTP);
        }

        GsonSettingModels.CameraService clipService =
                parseResults.services.get("supports_app_clipping");
        // Clipping counts when the service is present and either gives a URL or is marked
        // supported. A bare entry with neither flag does not count.
        if (clipService != null && (clipService.url != null || clipService.supported)) {
            capabilities.add(CameraCapability.CLIPPING);
        }

        capabilities.add(CameraCapability.PAIRABLE);

        // From schema 2.0 on, commands come only from what the parser put into supportedCommands.
        // Below 2.0, they are synthesised from the services map.
        if (parseResults.schemaVersion < 2.0f) {
            addSupportedCommands(parseResults.services, supportedCommands);
        }
        // The WIFI set exists here for schemas older than 2.0 (addSupportedCommands makes it when
        // the camera lists no command) and, from 2.0, once the camera lists a command for Wi-Fi.
        supportedCommands.get(GpNetworkType.WIFI).add("LOCAL_WIFI");

        long defaultLtpRate = 100000L;

        CameraHardwareInfo infoModel = new CameraHardwareInfo.Builder()
                .setFirmwareVersion(parseResults.cameraInfo.firmwareVersion)
                .setModelNumber(parseResults.cameraInfo.modelNumber)
                .setSsid(parseResults.cameraInfo.apSsid)
                .setWifiMacAddress(parseResults.cameraInfo.apMac)
                .setDefaultCredentials(TextUtils.equals(parseResults.cameraInfo.apHasDefaultCredentials, "1"))
                .setSerialNumber(parseResults.cameraInfo.serialNumber)
                .build();

        // The modes come from the chosen results, which are the local file's when it won the
        // version check.
        CameraDefinition def = new CameraDefinition(infoModel, features,
                supportedCommands, getSupportedModes(parseResults.modes),
                capabilities, defaultLtpRate);
        // Keeps the full parse output on the definition, so later code can reach settings beyond
        // the fields copied above.
        def.settingParseResults = parseResults;
        return def;
    }

    /**
     * Builds the Wi-Fi command set for pre-2.0 schemas. It reuses the WIFI set if the parser
     * already made one, so the entries below add to the camera's own. The HashSet ignores
     * duplicates.
     */
    private void addSupportedCommands(Map<String, GsonSettingModels.CameraService> settingsServices, Map<GpNetworkType, Set<String>> supportedCommands) {
        Set<String> supportedWifiCommands = supportedCommands.get(GpNetworkType.WIFI);
        if (supportedWifiCommands == null) {
            supportedWifiCommands = new HashSet<>();
            supportedCommands.put(GpNetworkType.WIFI, supportedWifiCommands);
        }

        // Start with generic commands
        supportedWifiCommands.add("GPCAMERA_GENERIC");
        supportedWifiCommands.add("GPCAMERA_CHANGE_SETTING");
        supportedWifiCommands.add("GPCAMERA_INFO");
        supportedWifiCommands.add("GPCAMERA_INFO_NAME_ID");
        supportedWifiCommands.add("GPCAMERA_SET_WIFI_CONFIG");
        supportedWifiCommands.add("GPCAMERA_WIFI_RESET_MODULE");
        supportedWifiCommands.add("GPCAMERA_HILIGHT_PLAYBACK_MOMENT");
        supportedWifiCommands.add("GPCAMERA_PREVIEW_ENABLED");

        // Each optional command is added only when the matching service key exists. The value of
        // the service entry is not examined.
        if (settingsServices.containsKey("live_stream_stop_v2")) {
            supportedWifiCommands.add("GPCAMERA_PREVIEW_V2");
        }
        if (settingsServices.containsKey("live_stream_start")) {
            supportedWifiCommands.add("GPCAMERA_PREVIEW");
        }
        if (settingsServices.containsKey("analytics_file_clear")) {
            supportedWifiCommands.add("GPCAMERA_ANALYTICS_FILE_CLEAR");
        }
        if (settingsServices.containsKey("analytics_file_get")) {
            supportedWifiCommands.add("GPCAMERA_ANALYTICS_FILE_GET");
        }
        if (settingsServices.containsKey("supports_app_clipping")) {
        }
        if (settingsServices.containsKey("media_list")) {
            supportedWifiCommands.add("GPCAMERA_MEDIA_LIST");
        }
        if (settingsServices.containsKey("media_metadata")) {
            supportedWifiCommands.add("GPCAMERA_MEDIA_METADATA");
        }
    }

    /**
     * Thrown by createCameraDefinition when neither the settings nor the caller supply camera
     * info. InitHelperBle catches it like any other error and retries.
     */
    public static class NeedsRetryException extends Exception {}
}

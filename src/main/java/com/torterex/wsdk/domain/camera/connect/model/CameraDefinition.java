/*
 * Holds a camera's hardware info, command maps, supported modes and capabilities, a buffering
 * threshold and parsed setting results, and parses dotted version strings. Instances are filled
 * once by the constructors and read through getters. All instance fields except
 * settingParseResults are final. The maps and sets are kept and returned as the same objects the
 * caller passed, so changes to them are seen by every holder. DEFAULT is an empty instance whose
 * settingParseResults is filled by the static block at class load.
 */
package com.torterex.wsdk.domain.camera.connect.model;

import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torterex.wsdk.domain.camera.CameraCapability;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.GpVersion;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.operation.setup.model.CameraHardwareInfo;
import com.torterex.wsdk.domain.camera.setting.SettingParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Exposes various information about the camera
 */
public class CameraDefinition {

    /**
     * Null when the six-argument constructor is used.
     */
    private final Map<String, String> legacySettingIdMap;

    /**
     * Built with empty maps, no modes, no capabilities and a threshold of 100000; it is declared
     * before the static block, so the block finds it already created.
     */
    public static CameraDefinition DEFAULT = new CameraDefinition(new CameraHardwareInfo.Builder().build(),
            new ArrayMap<>(), new ArrayMap<>(), EnumSet.noneOf(CameraModes.class), EnumSet.noneOf
            (CameraCapability.class), 100000);

    /**
     * Primary data structures
     */
    private final CameraHardwareInfo cameraInfo;
    private final long bufferingThreshold;
    private final EnumSet<CameraModes> modes;
    private final EnumSet<CameraCapability> capabilities;
    private final Map<String, String> commandMap;
    private final Map<GpNetworkType, Set<String>> supportedCommandMap;

    /**
     * The constructors leave this null; the static block sets it only for DEFAULT.
     */
    public SettingParser.SettingParseResults settingParseResults;

    /**
     * Builds a definition with no legacy setting id map.
     */
    public CameraDefinition(@NonNull CameraHardwareInfo cameraInfo,
                            @NonNull Map<String, String> commandMap,
                            @NonNull Map<GpNetworkType, Set<String>> supportedCommandMap,
                            @NonNull EnumSet<CameraModes> modes,
                            EnumSet<CameraCapability> capabilities,
                            long bufferingThreshold) {
        this(cameraInfo, commandMap, supportedCommandMap, modes, capabilities, bufferingThreshold, null);
    }

    public CameraDefinition(@NonNull CameraHardwareInfo cameraInfo,
                            @NonNull Map<String, String> commandMap,
                            @NonNull Map<GpNetworkType, Set<String>> supportedCommandMap,
                            @NonNull EnumSet<CameraModes> modes,
                            EnumSet<CameraCapability> capabilities,
                            long bufferingThreshold,
                            Map<String, String> legacySettingIdMap) {
        // Only cameraInfo is checked at runtime; the other arguments are stored exactly as given,
        // null included.
        if (cameraInfo == null) {
            throw new IllegalArgumentException("CameraInfo is a required field, can't be null");
        }

        //Set immutable fields
        this.legacySettingIdMap = legacySettingIdMap;
        this.commandMap = commandMap;
        this.supportedCommandMap = supportedCommandMap;
        this.modes = modes;
        this.capabilities = capabilities;
        this.cameraInfo = cameraInfo;
        this.bufferingThreshold = bufferingThreshold;
    }


    public CameraHardwareInfo getCameraInfo() {
        return this.cameraInfo;
    }

    public EnumSet<CameraCapability> getCapabilities() {
        return this.capabilities;
    }

    public Map<String, String> getCommandMap() {
        return commandMap;
    }

    /**
     * Falls back to an immutable empty set when there is no map or no entry for the network type,
     * so callers never get null.
     */
    public Set<String> getSupportedCommands(GpNetworkType networkType) {
        if (supportedCommandMap != null) {
            Set<String> supportedCommands = supportedCommandMap.get(networkType);
            if (supportedCommands != null) {
                return supportedCommands;
            }
        }
        return Collections.emptySet();
    }

    public Map<String, String> getLegacySettingIdMap() {
        return legacySettingIdMap;
    }

    public EnumSet<CameraModes> getModes() {
        return this.modes;
    }

    /**
     * Needs at least four dot-separated parts: parts one and two form shortVersion, and parts
     * three to five become the GpVersion numbers, with a missing fifth part read as 0. Extra parts
     * are ignored. Example: "a.b.3.4" gives shortVersion "a.b" and GpVersion(3, 4, 0). Null, empty
     * or three-part input returns null. Non-numeric parts three to five throw
     * NumberFormatException.
     */
    public static VersionParseResult parseVersion(String version) {
        if (TextUtils.isEmpty(version)) {
            return null;
        }
        // The regex [.] matches a literal dot, whereas a bare "." would match every character.
        String split[] = TextUtils.split(version, "[.]");
        if (split == null || split.length == 0 || split.length <= 3) {
            return null;
        }
        VersionParseResult result = new VersionParseResult();
        result.shortVersion = split[0] + "." + split[1];
        result.version = new GpVersion(Integer.parseInt(split[2]),
                                       Integer.parseInt(split[3]),
                                       (split.length >= 5) ? Integer.parseInt(split[4]) : 0);
        return result;
    }

    public static class VersionParseResult {
        public String shortVersion;
        public GpVersion version;
    }

    static {
        // Runs at class load after DEFAULT exists. It gives DEFAULT immutable empty settings and
        // sections lists, and an ArrayList for blacklists that can still be added to.
        CameraDefinition.DEFAULT.settingParseResults = new SettingParser.SettingParseResults();
        CameraDefinition.DEFAULT.settingParseResults.settings = Collections.emptyList();
        CameraDefinition.DEFAULT.settingParseResults.sections = Collections.emptyList();
        CameraDefinition.DEFAULT.settingParseResults.blacklists = new ArrayList<>();
    }
}

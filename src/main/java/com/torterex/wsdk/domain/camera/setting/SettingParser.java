/*
 * Converts the camera's settings JSON into setting, command and section model objects, filter
 * blacklists and a map of services. parse reads the stream with Gson and builds settings and their
 * options from every mode, then commands, then sections from display hints, so a hint can only
 * refer to a setting or command that is already built. Labels come from the optional ILabelLookup
 * first and otherwise from the JSON display names. The private DefaultSettingFactory creates the
 * model objects, and parse records supported command keys and command URLs into maps owned by the
 * caller.
 */
package com.torterex.wsdk.domain.camera.setting;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.constants.CameraSettingOptionEnum;
import com.torterex.wsdk.domain.camera.constants.CameraSettingSectionEnum;
import com.torterex.wsdk.domain.camera.setting.model.GoProSetting;
import com.torterex.wsdk.domain.camera.setting.model.GpCommand;
import com.torterex.wsdk.domain.camera.setting.model.SettingBlackList;
import com.torterex.wsdk.domain.camera.setting.model.SettingOption;
import com.torterex.wsdk.domain.camera.setting.model.SettingSection;
import com.torterex.wsdk.domain.camera.setting.model.WidgetType;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SettingParser {

    private final Gson gson = new Gson();

    /**
     * May be null when the no-argument constructor is used. Both label helpers check for null
     * before calling it.
     */
    private final ILabelLookup labelLookup;
    private final DefaultSettingFactory factory = new DefaultSettingFactory();


    public SettingParser(ILabelLookup labelLookup) {
        this.labelLookup = labelLookup;
    }

    /**
     * With no lookup, every label is the display name from the JSON.
     */
    public SettingParser() {
        this(null);
    }

    /**
     * The JSON must contain modes, commands, display_hints, filters and services, because each is
     * iterated or dereferenced without a null check. Both maps belong to the caller and are
     * written into. Sets already present in supportedCommandKeys are extended, not replaced, so
     * repeated calls add up their keys.
     */
    public SettingParseResults parse(InputStream jsonGpControlData, Map<String, String> commandUrlsById, Map<GpNetworkType, Set<String>> supportedCommandKeys) {
        GsonSettingModels.GsonSettingResponse gsonSettingResponse = this.gson.fromJson(new InputStreamReader(jsonGpControlData), GsonSettingModels.GsonSettingResponse.class);
        // schemaVersion, not version, chooses how commands are mapped to network types below.
        float version = gsonSettingResponse.schemaVersion;

        Map<String, GoProSetting> settingsById = new ArrayMap<>();
        Map<String, GpCommand> commandsByKey = new ArrayMap<>();

        Collection<SettingSection> categories = new ArrayList<>();

        //Populate settings then commands
        for (GsonSettingModels.GsonSettingMode mode : gsonSettingResponse.modes) {
            // A setting id that appears in several modes is rebuilt for each occurrence, and each
            // put replaces the earlier object. For example, if id 2 appears in modes 0 and 1, only
            // the object built from mode 1 and its options remains.
            for (GsonSettingModels.GsonSetting gsonSetting : mode.settings) {
                String rawSettingId = String.valueOf(gsonSetting.settingId);
                // The write URL is derived from the id, for example id 2 gives "/setting/2".
                GoProSetting goProSetting = factory.createSetting(rawSettingId, "/setting/" + rawSettingId, getSettingLabel(rawSettingId, gsonSetting.displayName));
                settingsById.put(rawSettingId, goProSetting);

                for (GsonSettingModels.GsonSettingOption option : gsonSetting.options) {
                    // The factory adds the option to goProSetting itself, so the return value is
                    // not needed here.
                    factory.createOption(goProSetting, option.value, getOptionLabel(rawSettingId, option.value, option.displayName));
                }
            }
        }

        for (GsonSettingModels.GsonCommand command : gsonSettingResponse.commands) {
            // For example, with schema 2.0 and network_types ["wifi"], the key goes into the WIFI
            // set. With schema 1.0, the else branch files every command under WIFI.
            if (version >= 2.0f) {
                for (String networkTypeString : command.networkTypes) {
                    GpNetworkType networkType = GpNetworkType.UNKNOWN;
                    try {
                        // valueOf throws for a name with no matching constant, and toUpperCase
                        // throws on a null entry. Both are caught and leave UNKNOWN, so that entry
                        // is skipped.
                        networkType = GpNetworkType.valueOf(networkTypeString.toUpperCase());
                    } catch (Throwable t) {
                        //if we get an unknown network type, do not add it
                    }
                    if (networkType != GpNetworkType.UNKNOWN) {
                        // The set for each network type is created on first use and shared by all
                        // later commands for that type.
                        Set<String> commandKeys = supportedCommandKeys.get(networkType);
                        if (commandKeys == null) {
                            commandKeys = new HashSet<>();
                            supportedCommandKeys.put(networkType, commandKeys);
                        }
                        commandKeys.add(command.key);
                    }
                }
            } else { //Legacy version
                Set<String> commandKeys = supportedCommandKeys.get(GpNetworkType.WIFI);
                if (commandKeys == null) {
                    commandKeys = new HashSet<>();
                    supportedCommandKeys.put(GpNetworkType.WIFI, commandKeys);
                }
                commandKeys.add(command.key);
            }
            // The widget type comes from the command entry itself, while precedence is set later
            // from the display hints.
            GpCommand gpCommand = factory.createCommand(command.key, getSettingLabel(command.key, command.displayName), WidgetType.fromString(command.widgetType));
            gpCommand.setMinLength(command.minLength);
            gpCommand.setMaxLength(command.maxLength);
            gpCommand.setValidationRegex(command.regex);
            // For these two keys the URL from the JSON is replaced by a fixed path before it is
            // stored, so the JSON url has no effect for them.
            if (TextUtils.equals(command.key, "GPCAMERA_USE_NEW_WIRELESS_REMOTE_ID")) {
                command.url = "/command/wireless/rc/pair";
            }

            if (TextUtils.equals(command.key, "GPCAMERA_USE_CURRENT_WIRELESS_REMOTE_ID")) {
                command.url = "/setting/63/2";
            }
            // Keyed by command key, so a key repeated in the JSON keeps the last URL and the last
            // command object.
            commandUrlsById.put(command.key, command.url);
            commandsByKey.put(gpCommand.getKey(), gpCommand);
        }

        //Put settings and commands in categories
        for (GsonSettingModels.GsonDisplayHint gsonDisplayHint : gsonSettingResponse.displayHints) {
            SettingSection category = factory.createCategory(gsonDisplayHint.key, getSettingLabel(gsonDisplayHint.key, gsonDisplayHint.displayName));
            for (GsonSettingModels.GsonSettingHint gsonSettingHint : gsonDisplayHint.settings) {
                // Every setting id named by a hint must have been built from the modes. Otherwise
                // get returns null and the next call throws NullPointerException.
                GoProSetting goProSetting = settingsById.get(String.valueOf(gsonSettingHint.settingId));
                goProSetting.setWidgetType(WidgetType.fromString(gsonSettingHint.widgetType));
                goProSetting.setPrecedence(gsonSettingHint.precedence);
                // The section holds keys only, and the objects stay in settingsById. A setting
                // listed under several hints takes the widget type and precedence of the last one.
                category.addSettingKey(goProSetting.getKey());
            }

            for (GsonSettingModels.GsonCommandHint gsonCommandHint : gsonDisplayHint.commands) {
                // Likewise, a hinted command key that is not among the commands gives null here
                // and throws on the next line.
                GpCommand gpCommand = commandsByKey.get(gsonCommandHint.commandKey);
                gpCommand.setPrecedence(gsonCommandHint.precedence);
                category.addCommandKey(gpCommand.getKey());
            }

            categories.add(category);
        }

        ArrayList<SettingBlackList> settingFilters = new ArrayList<>();

        //Filter settings out when applicable
        for (GsonSettingModels.GsonSettingFilter gsonSettingFilter : gsonSettingResponse.filters) {
            SettingBlackList filter = new SettingBlackList();

            for (GsonSettingModels.GsonFilterCriteria filterCriteria : gsonSettingFilter.activatedBy) {
                filter.putRequiredValue(String.valueOf(filterCriteria.settingId), filterCriteria.settingValue);
            }

            String settingId = String.valueOf(gsonSettingFilter.blacklist.settingId);
            for (int blackValue : gsonSettingFilter.blacklist.values) {
                filter.addBlackValue(settingId, blackValue);
            }

            settingFilters.add(filter);
        }

        // Services the JSON omits are left out of this map, not stored as null.
        Map<String, GsonSettingModels.CameraService> services = new ArrayMap<>();
        putIfPresent(services, "live_stream_start", gsonSettingResponse.services.liveStreamStart);
        putIfPresent(services, "live_stream_stop", gsonSettingResponse.services.liveStreamStop);
        putIfPresent(services, "live_stream_stop_v2", gsonSettingResponse.services.liveStreamStartV2);
        putIfPresent(services, "media_list", gsonSettingResponse.services.mediaList);
        putIfPresent(services, "media_metadata", gsonSettingResponse.services.mediaMetadata);
        putIfPresent(services, "platform_auth", gsonSettingResponse.services.platformAuth);
        putIfPresent(services, "fw_update", gsonSettingResponse.services.fwUpdate);
        putIfPresent(services, "supports_app_clipping", gsonSettingResponse.services.supportsAppClipping);

        // The two analytics services are added only when both are present. If one is missing,
        // neither is added.
        if (gsonSettingResponse.services.analyticsFileClear != null && gsonSettingResponse.services.analyticsFileGet != null) {
            services.put("analytics_file_clear", gsonSettingResponse.services.analyticsFileClear);
            services.put("analytics_file_get", gsonSettingResponse.services.analyticsFileGet);
        }

        SettingParseResults settingParseResults = new SettingParseResults();
        settingParseResults.blacklists = settingFilters;
        settingParseResults.sections = categories;
        // Map.values() returns a view backed by settingsById, not a separate list.
        settingParseResults.settings = settingsById.values();
        settingParseResults.cameraInfo = gsonSettingResponse.info;
        settingParseResults.services = services;
        // The raw Gson mode objects are passed through unchanged alongside the built settings.
        settingParseResults.modes = gsonSettingResponse.modes;
        settingParseResults.version = gsonSettingResponse.version;
        settingParseResults.schemaVersion = gsonSettingResponse.schemaVersion;
        settingParseResults.commands = commandsByKey;

        return settingParseResults;
    }

    /**
     * Adds a map entry only for a non-null value, so callers can test with containsKey.
     */
    private <T> void putIfPresent(Map<String, T> services, String key, T value) {
        if (value != null) {
            services.put(key, value);
        }
    }

    /**
     * An inner class, so it could use the parser's state, although none of its methods do.
     * setLabel and setHint are no-ops because labels are resolved before createSetting is called.
     */
    private class DefaultSettingFactory implements ISettingFactory<SettingSection, GoProSetting, SettingOption> {

        @Override
        public void setLabel(GoProSetting goProSetting, String label) {
            //Unused in this case
        }

        @Override
        public SettingOption createOption(GoProSetting goProSetting, int value, String displayName) {
            SettingOption option = new SettingOption(displayName, value);
            // The option copies its setting's operation, so the setting must exist before any of
            // its options are created.
            option.setOperation(goProSetting.getOperation());

            goProSetting.addOption(option);
            return option;
        }

        @Override
        public SettingSection createCategory(String key, String displayName) {
            // The hint key is resolved to a section constant through CameraSettingSectionEnum, and
            // the display name is kept alongside it.
            return new SettingSection(CameraSettingSectionEnum.lookupSection(key), displayName);
        }

        @Override
        public GoProSetting createSetting(String key, String url, String displayName) {
            return new GoProSetting(key, displayName, url, 0);
        }

        @Override
        public void setHint(GoProSetting settingOption, String hint) {
            //Unused in this case
        }

        /**
         * Not part of ISettingFactory, and called directly for each JSON command.
         */
        public GpCommand createCommand(String key, String displayName, WidgetType widgetType) {
            GpCommand command = new GpCommand(key, displayName);
            command.setWidgetType(widgetType);
            return command;
        }
    }

    /**
     * Used for setting ids, command keys and display-hint keys alike. A non-null label from the
     * lookup wins; otherwise defaultLabel is returned, and that may itself be null. The lookup is
     * queried twice for a hit.
     */
    private String getSettingLabel(String rawSettingId, String defaultLabel) {
        if (rawSettingId != null && labelLookup != null && labelLookup.getSettingLabel(rawSettingId) != null) {
            return labelLookup.getSettingLabel(rawSettingId);
        }
        return defaultLabel;
    }

    /**
     * The setting id and option value are first turned into an option id through
     * CameraSettingOptionEnum. If that returns null, or the lookup has no label for it, the JSON
     * display name is kept.
     */
    private String getOptionLabel(String rawSettingId, int value, String defaultLabel) {
        String settingOptionId;
        if (rawSettingId != null) {
            settingOptionId = CameraSettingOptionEnum.lookupOption(rawSettingId, value);
            if (settingOptionId != null && labelLookup != null && labelLookup.getOptionLabel(settingOptionId) != null) {
                return labelLookup.getOptionLabel(settingOptionId);
            }
        }
        return defaultLabel;
    }

    /**
     * Plain holder filled once at the end of parse. sections holds only keys, which refer into
     * settings and commands.
     */
    public static class SettingParseResults {
        public Collection<SettingSection> sections;
        public Collection<GoProSetting> settings;
        public Map<String, GpCommand> commands;
        public ArrayList<SettingBlackList> blacklists;
        public List<GsonSettingModels.GsonSettingMode> modes;
        public GsonSettingModels.CameraInfo cameraInfo;
        public Map<String, GsonSettingModels.CameraService> services;
        public float version;
        public float schemaVersion;
    }
}

/*
 * Builds a CameraDefinition for a legacy Wi-Fi camera from replies obtained through a
 * LegacyCameraCommandSender. Backpack info comes first, with up to three attempts, and fills a
 * CameraHardwareInfo.Builder with network details and a default-credentials flag. Camera info
 * follows, with up to five attempts and a growing pause between them; each attempt adds firmware
 * and model to that same builder and builds the definition. The definition carries fixed command
 * and status path tables, a Wi-Fi command set widened by reported capabilities, supported modes,
 * and settings from LegacySettingParser split into commands and plain settings. Each retry is a
 * recursive call with an attempt counter, and a null result means the attempts ran out.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.torterex.wsdk.domain.camera.CameraCapability;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.connect.InitCameraCommand;
import com.torterex.wsdk.domain.camera.connect.model.CameraDefinition;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.operation.setup.model.CameraHardwareInfo;
import com.torterex.wsdk.domain.camera.setting.SettingParser;
import com.torterex.wsdk.domain.camera.setting.model.GoProSetting;
import com.torterex.wsdk.domain.camera.setting.model.GpCommand;
import com.torterex.wsdk.domain.camera.setting.model.SettingSection;
import com.torterex.wsdk.domain.camera.setting.model.WidgetType;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.conn.ConnectTimeoutException;

public class InitHelperLegacy
{

    /**
     * Used only to construct the LegacySettingParser for each camera-info attempt.
     */
    private final Context context;

    public InitHelperLegacy(Context context)
    {
        this.context = context;
    }

    /**
     * Backpack info is fetched once, before the camera-info retries, and that one builder is
     * handed to every attempt. Returns null if backpack info or camera info never arrives.
     */
    public CameraDefinition fetchCameraDefinition(LegacyCameraCommandSender commandSender)
    {
        CameraHardwareInfo.Builder hardwareInfoBuilder = fetchHardwareInfo(commandSender, 1);
        return hardwareInfoBuilder == null ? null : retryCameraDefinition(commandSender, hardwareInfoBuilder, 1);
    }

    private CameraHardwareInfo.Builder fetchHardwareInfo(LegacyCameraCommandSender commandSender, int retry)
    {
        // Calls start at 1, so attempts 1, 2 and 3 run and the call with 4 gives up with null.
        if (retry > 3){
            Log.w(InitCameraCommand.LOG_TAG, "DIDN'T RECEIVE BACKPACK INFO - LEGACY");
            return null;
        }
        CameraHardwareInfo.Builder hardwareInfoBuilder;
        try
        {
            hardwareInfoBuilder = fetchBackpackInfo(commandSender);
        } catch (ConnectTimeoutException | SocketTimeoutException | NeedsRetryException e)
        {
            // Timeouts and a missing reply are all retried the same way; the result of the deepest
            // successful call, or null, passes back up unchanged.
            hardwareInfoBuilder = fetchHardwareInfo(commandSender, retry + 1);
        }
        return hardwareInfoBuilder;
    }

    private CameraHardwareInfo.Builder fetchBackpackInfo(final LegacyCameraCommandSender commandSender) throws ConnectTimeoutException, SocketTimeoutException, NeedsRetryException
    {
        /////////////////////////////////////////////////////////////////////////////////////////////////
        // REQUEST BACPAC CONNECTION INFORMATION
        /////////////////////////////////////////////////////////////////////////////////////////////////

        SettingState response = commandSender.getBacPacCv();
        // A null reply is turned into NeedsRetryException so the caller's retry loop handles it
        // together with the timeouts.
        if (response == null){
            throw new NeedsRetryException("BackPackInfo failed");
        }
        String version = String.format("%s.%s.%s.%s", response.getVersionMajor(), response.getVersionMinor(),
                response.getVersionPatch(), response.getVersionBuild());

        // The token lookup retries on its own and never throws here, so a failed token still
        // yields a builder. A null token compares unequal to the fixed string, which leaves the
        // default-credentials flag false.
        CameraHardwareInfo.Builder hardwareInfoBuilder = new CameraHardwareInfo.Builder()
                .setSerialNumber("")
                .setWifiFirmwareVersion(version)
                .setSsid(response.getSsid())
                .setDefaultCredentials(TextUtils.equals(fetchBackpackToken(commandSender, 1), "goprohero"))
                .setWifiMacAddress(response.getMacAddress());
        return hardwareInfoBuilder;
    }

    private String fetchBackpackToken(final LegacyCameraCommandSender commandSender, int retry)
    {
        // Same three-attempt limit as the backpack info; the null returned here only clears the
        // default-credentials flag.
        if (retry > 3){
            Log.w(InitCameraCommand.LOG_TAG, "DIDN'T RECEIVE BACKPACK TOKEN - LEGACY");
            return null;
        }

        String token;
        try
        {
            token = requestToken(commandSender);
        } catch (NeedsRetryException e)
        {
            // Only a null token is retried; any exception other than NeedsRetryException is not
            // caught here.
            token = fetchBackpackToken(commandSender, retry + 1);
        }
        return token;
    }

    private String requestToken(final LegacyCameraCommandSender commandSender) throws NeedsRetryException
    {
        String token = commandSender.getSessionToken();
        // Converts a null token into the checked exception that fetchBackpackToken catches.
        if (token == null){
            throw new NeedsRetryException("failed to get token");
        }
        return token;
    }

    private CameraDefinition retryCameraDefinition(LegacyCameraCommandSender commandSender, CameraHardwareInfo.Builder hardwareInfoBuilder, int retry)
    {
        // Attempts 1 through 5 run, and the call with 6 gives up.
        if (retry > 5){
            Log.w(InitCameraCommand.LOG_TAG, "DIDN'T RECEIVE CAMERA INFO - LEGACY");
            return null;
        }
        CameraDefinition cameraDefinition;
        try
        {
            cameraDefinition = buildCameraDefinition(commandSender, hardwareInfoBuilder);
        } catch (NeedsRetryException e)
        {
            Log.d(InitCameraCommand.LOG_TAG, "failed to get camera definition: " + e.getMessage() + ", attempt: " + retry);
            try
            {
                // The pause grows with the attempt number: 1 s after the first failure, up to 5 s
                // after the fifth, about 15 s in all before null is returned.
                Thread.sleep(retry * 1000L);
            } catch (InterruptedException e1)
            {

            }
            // The same builder goes to the next attempt, so firmware and model from a failed
            // attempt are simply overwritten.
            cameraDefinition = retryCameraDefinition(commandSender, hardwareInfoBuilder, retry + 1);
        }
        return cameraDefinition;
    }

    private CameraDefinition buildCameraDefinition(final LegacyCameraCommandSender commandSender, final CameraHardwareInfo.Builder hardwareInfoBuilder) throws NeedsRetryException
    {
        final CamFields info = commandSender.getCameraInfo();
        // No camera info is the only failure this method reports; every later step works with
        // whatever it receives.
        if (info == null){
            throw new NeedsRetryException("info response was null");
        }

        EnumSet<CameraCapability> allCapabilities = EnumSet.noneOf(CameraCapability.class);

        // Capabilities are requested only for model 1 or protocol version above 1. Otherwise, or
        // if the request returns null, the set stays empty, and getWifiCommands then adds no
        // media-list or firmware-update keys.
        if (info.getModelNumber() == 1 || info.getProtocolVersion() > 1){
            EnumSet<CameraCapability> getCapabilities = commandSender.getCapabilities();
            if (getCapabilities != null){
                allCapabilities = getCapabilities;
            }
        }

        // Mutates the builder shared across attempts; build() is called only after firmware
        // version and model number are set.
        hardwareInfoBuilder.setFirmwareVersion(info.getFirmwareVersion()).setModelNumber(info.getModelNumber());
        CameraDefinition.VersionParseResult versionResult = CameraDefinition.parseVersion(info.getFirmwareVersion());
        CameraDefinition cameraDefinition = new CameraDefinition(hardwareInfoBuilder.build(), getCommandPaths(),
                getWifiCommands(allCapabilities), getSupportedModes(info.getModelNumber()), allCapabilities, 266664L, getStatusPaths());

        // The parser is chosen by model number and by the version parsed from the firmware string,
        // so both must come from the same camera-info reply.
        LegacySettingParser parser = new LegacySettingParser(context, info.getModelNumber(), versionResult.version);
        Map<SettingSection, ArrayList<GoProSetting>> sectionMap = parser.getSettings();
        SettingParser.SettingParseResults settingParseResults = new SettingParser.SettingParseResults();
        // collectSections adds keys to the SettingSection objects in the map, so the sections
        // returned here carry those keys while the same map is flattened and turned into commands.
        settingParseResults.sections = collectSections(sectionMap);
        settingParseResults.settings = parser.flattenSettings(sectionMap);
        settingParseResults.blacklists = parser.getBlackList();
        settingParseResults.commands = createCommands(sectionMap);
        cameraDefinition.settingParseResults = settingParseResults;
        return cameraDefinition;
    }

    /**
     * Makes a GpCommand for each setting that isCommandSetting accepts, keyed by the setting key.
     * If two sections hold the same key, the later one in map order replaces the earlier.
     */
    private Map<String, GpCommand> createCommands(Map<SettingSection, ArrayList<GoProSetting>> sectionMapMap)
    {
        Map<String, GpCommand> commands = new ArrayMap<>();
        for (SettingSection section : sectionMapMap.keySet()){
            for (GoProSetting setting : sectionMapMap.get(section)){
                // The test looks at the setting's operation and options, while the command built
                // below is keyed by getKey.
                if (isCommandSetting(setting)){
                    GpCommand command;
                    final String key = setting.getKey();
                    switch (key)
                    {
                        case "GPCAMERA_DELETE_ALL_FILES_ID":
                            command = new GpCommand("GPCAMERA_DELETE_ALL_FILES_ID", setting.getDisplayName());
                            break;
                        case "GPCAMERA_DELETE_LAST_FILE_ID":
                            command = new GpCommand("GPCAMERA_DELETE_LAST_FILE_ID", setting.getDisplayName());
                            break;
                        case "GPCAMERA_VIDEO_PROTUNE_RESET_TO_DEFAULT":
                            command = new GpCommand("GPCAMERA_VIDEO_PROTUNE_RESET_TO_DEFAULT", setting.getDisplayName());
                            break;
                        default:
                            command = new GpCommand(setting.getKey(), setting.getDisplayName());
                            break;
                    }
                    // Carries the widget type over, so the command is shown with the same control
                    // as the setting.
                    command.setWidgetType(setting.getWidgetType());
                    commands.put(command.getKey(), command);
                }
            }
        }
        return commands;
    }

    /**
     * Sorts the keys of each section's settings into command keys and setting keys.
     */
    private Collection<SettingSection> collectSections(Map<SettingSection, ArrayList<GoProSetting>> sectionMap)
    {
        Collection<SettingSection> settingSections = new ArrayList<>();
        // Every section is added to the result, including one whose settings list is empty.
        for (SettingSection section : sectionMap.keySet()) {
            for (GoProSetting setting : sectionMap.get(section)){
                // Each key goes to exactly one list, decided by isCommandSetting; the test is the
                // same as the one createCommands uses.
                if (isCommandSetting(setting)){
                    section.addCommandKey(setting.getKey());
                } else {
                    section.addSettingKey(setting.getKey());
                }
            }
            settingSections.add(section);
        }
        return settingSections;
    }

    /**
     * A setting counts as a command when its operation matches one of four fixed operations. It
     * also counts when it has no options or blacklisted values and its widget is a button, text
     * field, read-only field or child entry.
     */
    private boolean isCommandSetting(GoProSetting setting){
        boolean isCommand;
        if (TextUtils.equals(setting.getOperation(), "GPCAMERA_DELETE_LAST_FILE_ID")
                || TextUtils.equals(setting.getOperation(), "GPCAMERA_DELETE_ALL_FILES_ID")
                || TextUtils.equals(setting.getOperation(), "GPCAMERA_VIDEO_PROTUNE_RESET_TO_DEFAULT")
                || TextUtils.equals(setting.getOperation(), "GPCAMERA_LOCATE_ID")) {
            isCommand = true;
        } else if (hasNoOptions(setting)){
            WidgetType widgetType = setting.getWidgetType();
            isCommand = widgetType == WidgetType.Button
                       || widgetType == WidgetType.EditText
                       || widgetType == WidgetType.Readonly
                       || widgetType == WidgetType.Child;
        } else {
            isCommand = false;
        }
        return isCommand;
    }

    private boolean hasNoOptions(GoProSetting setting)
    {
        // Both lists must be empty; a setting whose only content is one blacklisted value still
        // counts as having options.
        return setting.getAvailableOptions().size() == 0 && setting.getBlackValues().size() == 0;
    }

    private EnumSet<CameraModes> getSupportedModes(int modelNumber)
    {
        EnumSet<CameraModes> supportedModes = EnumSet.noneOf(CameraModes.class);
        // Model 1 gets SelfTimer in addition to the four modes that every other model number gets.
        switch (modelNumber){
            case 1:
                supportedModes.add(CameraModes.Video);
                supportedModes.add(CameraModes.Photo);
                supportedModes.add(CameraModes.Burst);
                supportedModes.add(CameraModes.TimeLapse);
                supportedModes.add(CameraModes.SelfTimer);
                break;
            default:
                supportedModes.add(CameraModes.Video);
                supportedModes.add(CameraModes.Photo);
                supportedModes.add(CameraModes.Burst);
                supportedModes.add(CameraModes.TimeLapse);
                break;
        }

        return supportedModes;
    }

    private Map<String, String> getCommandPaths()
    {
        // Maps command keys to request paths relative to the camera or the backpack.
        Map<String, String> commandPaths = new ArrayMap<>();
        commandPaths.put("GPCAMERA_SET_DATE_AND_TIME_ID", "camera/TM");
        commandPaths.put("GPCAMERA_SHUTTER", "bacpac/SH");
        commandPaths.put("GPCAMERA_MODE", "camera/CM");
        commandPaths.put("GPCAMERA_BATTERY_LEVEL_ID", "camera/blx");
        commandPaths.put("GPCAMERA_WIFI_BACPAC_BATTERY_LEVEL_ID", "bacpac/blx");
        commandPaths.put("GPCAMERA_DELETE_ALL_FILES_ID", "camera/DA");
        commandPaths.put("GPCAMERA_DELETE_LAST_FILE_ID", "camera/DL");
        commandPaths.put("GPCAMERA_DELETE_FILE_ID", "camera/DF");
        commandPaths.put("GPCAMERA_INFO_NAME_ID", "camera/CN");
        commandPaths.put("GPCAMERA_INFO_VERSION_ID", "camera_version");
        commandPaths.put("GPCAMERA_LOCATE_ID", "camera/LL");
        commandPaths.put("GPCAMERA_VIDEO_PROTUNE_RESET_TO_DEFAULT", "camera/PT");
        commandPaths.put("GPCAMERA_NETWORK_NAME_ID", "bacpac_ssid");
        commandPaths.put("GPCAMERA_NETWORK_VERSION_ID", "bacpac_version");
        commandPaths.put("GPCAMERA_POWER_ID", "bacpac/PW");
        commandPaths.put("GPCAMERA_WIFI_RESET_MODULE", "bacpac/RS");
        // Both wireless-remote commands share one path.
        commandPaths.put("GPCAMERA_USE_CURRENT_WIRELESS_REMOTE_ID", "bacpac/WI");
        commandPaths.put("GPCAMERA_USE_NEW_WIRELESS_REMOTE_ID", "bacpac/WI");
        commandPaths.put("GPCAMERA_FWUPDATE_DOWNLOAD_DONE", "camera/OF");
        commandPaths.put("GPCAMERA_FWUPDATE_DOWNLOAD_CANCEL", "camera/OM");
        return commandPaths;
    }


    /**
     * Returns a map with a single entry under WIFI. It holds a fixed base set plus keys that
     * depend on capabilities, and the capability set may be empty.
     */
    private Map<GpNetworkType, Set<String>> getWifiCommands(final EnumSet<CameraCapability> capabilities)
    {
        Map<GpNetworkType, Set<String>> commands = new ArrayMap<>();
        Set<String> allCommands = new HashSet<>();

        allCommands.add("GPCAMERA_GENERIC");
        allCommands.add("LOCAL_WIFI");
        allCommands.add("GPCAMERA_CHANGE_SETTING");

        allCommands.add("GPCAMERA_INFO_NAME_ID");
        allCommands.add("GPCAMERA_GET_WIFI_CONFIG");
        allCommands.add("GPCAMERA_WIFI_RESET_MODULE");
        allCommands.add("GPCAMERA_PREVIEW_ENABLED");

        allCommands.add("GPCAMERA_SET_DATE_AND_TIME_ID");
        allCommands.add("GPCAMERA_SHUTTER");
        allCommands.add("GPCAMERA_SUBMODE");
        allCommands.add("GPCAMERA_BATTERY_LEVEL_ID");
        allCommands.add("GPCAMERA_WIFI_BACPAC_BATTERY_LEVEL_ID");
        allCommands.add("GPCAMERA_DELETE_ALL_FILES_ID");
        allCommands.add("GPCAMERA_DELETE_LAST_FILE_ID");
        allCommands.add("GPCAMERA_DELETE_FILE_ID");
        allCommands.add("GPCAMERA_INFO_VERSION_ID");
        allCommands.add("GPCAMERA_LOCATE_ID");
        allCommands.add("GPCAMERA_VIDEO_PROTUNE_RESET_TO_DEFAULT");
        allCommands.add("GPCAMERA_NETWORK_NAME_ID");
        allCommands.add("GPCAMERA_NETWORK_VERSION_ID");
        allCommands.add("GPCAMERA_POWER_ID");
        allCommands.add("GPCAMERA_PREVIEW_LEGACY");
        allCommands.add("GPCAMERA_USE_CURRENT_WIRELESS_REMOTE_ID");
        allCommands.add("GPCAMERA_USE_NEW_WIRELESS_REMOTE_ID");
        allCommands.add("GPCAMERA_SET_WIFI_CONFIG");
        allCommands.add("GPCAMERA_MEDIA_METADATA");

        // The media list is offered only when the camera reports CAMERA_ROLL.
        if (capabilities.contains(CameraCapability.CAMERA_ROLL)){
            allCommands.add("GPCAMERA_MEDIA_LIST");
        }

        // The three firmware-update keys come in together, and only with OTA_UPDATABLE.
        if (capabilities.contains(CameraCapability.OTA_UPDATABLE)) {
            allCommands.add("GPCAMERA_FWUPDATE_DOWNLOAD_DONE");
            allCommands.add("GPCAMERA_FWUPDATE_DOWNLOAD_CANCEL");
            allCommands.add("GPCAMERA_FWUPDATE_DOWNLOAD_START");
        }
        commands.put(GpNetworkType.WIFI, allCommands);
        return commands;
    }

    /* maps status ids to their relative request paths */
    private Map<String, String> getStatusPaths()
    {
        // Status ids are kept as strings, so lookups must use the decimal text of the id.
        Map<String, String> allStatuses = new ArrayMap<>();
        allStatuses.put("29", "camera/BU");
        allStatuses.put("2", "camera/VV");
        allStatuses.put("30", "camera/TI");
        allStatuses.put("18", "camera/CS");
        allStatuses.put("17", "camera/PR");
        // Ids 20, 9 and 33 all read the same request path.
        allStatuses.put("20", "camera/EX");
        allStatuses.put("9", "camera/EX");
        allStatuses.put("33", "camera/EX");
        allStatuses.put("4", "camera/FV");
        allStatuses.put("3", "camera/FS");
        allStatuses.put("6", "camera/LO");
        allStatuses.put("8", "camera/LW");
        allStatuses.put("7", "camera/PN");
        allStatuses.put("10", "camera/PT");
        allStatuses.put("12", "camera/CO");
        allStatuses.put("15", "camera/EV");
        allStatuses.put("13", "camera/GA");
        allStatuses.put("14", "camera/SP");
        allStatuses.put("11", "camera/WB");
        allStatuses.put("57", "camera/VM");
        allStatuses.put("52", "camera/UP");
        return allStatuses;
    }

    /**
     * A checked exception that marks a missing reply worth asking again. Each retry wrapper
     * catches it, so it never reaches callers of fetchCameraDefinition.
     */
    static class NeedsRetryException extends Exception
    {
        public NeedsRetryException(final String detailMessage)
        {
            super(detailMessage);
        }
    }
}

/*
 * Holds the live state of one connected camera and is the point through which commands, status
 * polling and setting changes pass. Status updates arrive through updateSettings and the setters;
 * they fill a raw map of setting values, keep the typed setting objects in step, and re-run
 * blacklists and protune-reset visibility. Small state objects broadcast battery and wifi
 * threshold crossings through the local broadcast manager. Commands go through execute, which
 * refuses them once finish has run or when the bouncer rejects them, and otherwise hands them to
 * the injected sender. Polling stays requested while at least one guid from startPolling is still
 * open.
 */
package com.torterex.wsdk.domain.camera;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CheckResult;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torterex.common.Log;
import com.torterex.common.SafeStateObservable;
import com.torterex.wsdk.domain.camera.connect.model.CameraDefinition;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.ICameraCommand;
import com.torterex.wsdk.domain.camera.operation.IpAddressLookupCommand;
import com.torterex.wsdk.domain.camera.operation.control.GpControlGateway;
import com.torterex.wsdk.domain.camera.operation.internal.BlePairStatus;
import com.torterex.wsdk.domain.camera.operation.media.GpMediaGateway;
import com.torterex.wsdk.domain.camera.operation.setting.GpSettingGateway;
import com.torterex.wsdk.domain.camera.operation.setup.GpSetupGateway;
import com.torterex.wsdk.domain.camera.operation.setup.model.CameraHardwareInfo;
import com.torterex.wsdk.domain.camera.sender.ICameraCommandSender;
import com.torterex.wsdk.domain.camera.setting.ISettingObserver;
import com.torterex.wsdk.domain.camera.setting.model.GoProSetting;
import com.torterex.wsdk.domain.camera.setting.model.GpCommand;
import com.torterex.wsdk.domain.camera.setting.model.SettingBlackList;
import com.torterex.wsdk.domain.camera.setting.model.SettingOption;
import com.torterex.wsdk.domain.camera.setting.model.SettingSection;
import com.torterex.wsdk.domain.camera.status.IStatusUpdater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoProCamera extends SafeStateObservable<CameraObserver> implements ICameraCommandSender {

    public static final String LOG_TAG = GoProCamera.class.getSimpleName();
    /**
     * A random id made once per instance; equals and hashCode use only this, so two objects built
     * for the same physical camera never compare equal.
     */
    private final String instanceId = UUID.randomUUID().toString();
    private GpVersion gpVersion;
    private int httpPort = 80;
    private int rtspPort = 8554;

    public enum ProtocolVersion {Unknown, Legacy, Hawaii}

    ;

    /**
     * Replaced in the constructor by a copy of the definition's capabilities; the hasLtp, hasHls
     * and hasVariableLengthLtp checks read only this set.
     */
    EnumSet<CameraCapability> capabilities = EnumSet.noneOf(CameraCapability.class);

    /**
     * Set only by finish and never cleared, so once true every later execute call returns a
     * refusal result instead of reaching the sender.
     */
    private volatile boolean finished = false;

    private volatile CameraModes mode = CameraModes.Unknown;

    private volatile long playbackPosition = 0L;
    private volatile long multiShotCountdown = 0L;

    private volatile boolean shutterOn;
    private volatile boolean cameraBusy;
    private volatile boolean sdError = false;
    private volatile boolean sdMissing = false;
    private volatile boolean sdFull = false;
    private volatile boolean sdBusy = false;
    private volatile boolean loopingOn = false;
    private volatile boolean cameraOn = false;
    private volatile boolean cameraAttached = false;     // true if the camera is mounted
    private volatile boolean cameraReady = false;
    private volatile boolean bossReady = false;

    private volatile boolean supported = true;

    private volatile int hiLightCount;

    private volatile int bacPacBatteryLevel = 0;
    private volatile int cameraBatteryLevel = -1;
    private volatile int wifiLevel = 0;
    private volatile int nextPollMs = 500;
    private volatile long photosOnCard;
    private volatile long photosAvailable;
    private volatile long videoOnCard;
    private volatile long videoAvailable;
    private volatile String cameraVersion = "";
    private volatile String versionName = "";
    private volatile String serialNumber = "";
    private volatile boolean protuneDefaultVideo = false;
    private volatile boolean protuneDefaultPhoto = false;
    private volatile boolean protuneDefaultMultishot = false;
    private volatile boolean keepAwake = false;
    private volatile boolean inOtaMode = false;
    /**
     * Both pair fields start at -1, so the first update with any other value reports a change.
     */
    private volatile int wirelessPairType = -1;
    private volatile int wirelessPairState = -1;
    /**
     * Not volatile, unlike the fields around it; it is read and written only inside
     * updateReadyState.
     */
    private int readyState = 0;
    private volatile Date time = new Date();
    private long sessionTimeoutMs = 266664L;

    private volatile BlePairStatus.State blePairState;

    /**
     * Each threshold is tracked by two of these objects, one per side. The current object checks
     * whether the level has crossed to the other side, swaps the field that holds the current
     * object, and sends that side's intent action as a broadcast.
     */
    private interface StatusAction {
        void checkAndApply();

        String getAction();
    }

    private class BatteryLowAction implements StatusAction {
        @Override
        public void checkAndApply() {
            // Stays low until the battery level gets back to 2 or more. The swap to the okay
            // object and its broadcast happen once per crossing, not on every reading.
            if (batteryHelper.getLevel() >= 2) {
                batteryAction = batteryOkayAction;
                sendBroadcast(batteryAction);
            }
        }

        @Override
        public String getAction() {
            return "gopro.intent.action.BATTERY_LOW";
        }
    }

    private class BatteryOkayAction implements StatusAction {
        @Override
        public void checkAndApply() {
            // The okay state switches to low only when the helper reports the battery depleted.
            // Because the two sides test different conditions, a reading that is neither depleted
            // nor 2 or more changes nothing.
            if (batteryHelper.isDepleted()) {
                batteryAction = batteryLowAction;
                sendBroadcast(batteryAction);
            }
        }

        @Override
        public String getAction() {
            return "gopro.intent.action.BATTERY_OKAY";
        }
    }

    private final StatusAction batteryLowAction = new BatteryLowAction();
    private final StatusAction batteryOkayAction = new BatteryOkayAction();
    /**
     * Starts on the okay side, so the first broadcast a listener can see is a low-battery one.
     */
    private StatusAction batteryAction = batteryOkayAction;

    private class SecondaryBatteryLowAction implements StatusAction {
        @Override
        public void checkAndApply() {
            // getSecondaryBatteryLevel returns -1 when the value is missing or its setting is
            // hidden, so an unknown level never moves this back to okay.
            if (getSecondaryBatteryLevel() >= 2) {
                secondaryBatteryAction = secondaryBatteryOkayAction;
                sendBroadcast(secondaryBatteryAction);
            }
        }

        @Override
        public String getAction() {
            return "gopro.intent.action.SECONDARY_BATTERY_LOW";
        }
    }

    private class SecondaryBatteryOkayAction implements StatusAction {
        @Override
        public void checkAndApply() {
            // Depletion is judged by the battery helper, not by reading the secondary level here.
            if (batteryHelper.isSecondaryDepleted()) {
                secondaryBatteryAction = secondaryBatteryLowAction;
                sendBroadcast(secondaryBatteryAction);
            }
        }

        @Override
        public String getAction() {
            return "gopro.intent.action.SECONDARY_BATTERY_OKAY";
        }
    }

    private final StatusAction secondaryBatteryLowAction = new SecondaryBatteryLowAction();
    private final StatusAction secondaryBatteryOkayAction = new SecondaryBatteryOkayAction();
    private StatusAction secondaryBatteryAction = secondaryBatteryOkayAction;

    private class WifiLowAction implements StatusAction {
        @Override
        public void checkAndApply() {
            // The wifi pair has a gap: it goes low at 1 or below and returns to okay only at 3 or
            // more. For example, levels 3, 1, 2, 3 broadcast low at 1, nothing at 2 and okay at
            // the second 3, so a level sitting at 2 does not cause repeated broadcasts.
            if (getWifiLevel() >= 3) {
                wifiAction = wifiOkayAction;
                sendBroadcast(wifiAction);
            }
        }

        @Override
        public String getAction() {
            return "gopro.intent.action.WIFI_LOW";
        }
    }

    private class WifiOkayAction implements StatusAction {
        @Override
        public void checkAndApply() {
            if (getWifiLevel() <= 1) {
                wifiAction = wifiLowAction;
                sendBroadcast(wifiAction);
            }
        }

        @Override
        public String getAction() {
            return "gopro.intent.action.WIFI_OKAY";
        }
    }

    private final StatusAction wifiLowAction = new WifiLowAction();
    private final StatusAction wifiOkayAction = new WifiOkayAction();
    /**
     * setWifiLevel calls checkAndApply on whichever object is current, and only when the level
     * actually changes.
     */
    private StatusAction wifiAction = wifiOkayAction;

    /**
     * A concurrent set of the guids handed out by startPolling. Polling is asked to stop only when
     * the last one is removed.
     */
    private Set<String> pollingGuids = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private final CameraBatteryChecker batteryHelper;
    private final IStatusUpdater statusUpdater;
    private final ICameraCommandSender commandSender;
    private final CameraFacade facade;
    private final boolean wifiCapable;

    private final Collection<SettingSection> settingSections;

    private final Collection<GoProSetting> settings;

    private final List<SettingBlackList> settingBlackLists;

    private final Map<String, String> settingIdMap;
    private final Map<String, String> settingAliases;

    /**
     * The raw values from updateSettings, keyed exactly as they arrived. This map is separate from
     * the typed setting objects, and the enabled checks, optional ints and blacklists read it.
     */
    private Map<String, Number> settingValues = new ConcurrentHashMap<>();

    private final EnumSet<CameraModes> supportedModes;

    private final Context appContext;

    private String bacPacSsid;

    private String wifiFwVersion;

    private String macAddress;

    private volatile String cameraName;

    private volatile int model;

    private final Map<String, GpCommand> commands;

    /**
     * Decides, from the state exposed through the facade, whether a named command may be sent
     * right now.
     */
    private final CommandBouncerDefault commandBouncer = new CommandBouncerDefault();

    // Commands
    private final IpAddressLookupCommand ipLookupCommand = new IpAddressLookupCommand();

    // gateways
    private final GpControlGateway controlGateway;
    private final GpMediaGateway mediaGateway;
    private final GpSettingGateway settingGateway;
    private final GpSetupGateway setupGateway;

    @Override
    public void registerObserver(CameraObserver observer) {
        addCameraObserver(observer);
    }

    @Override
    public void unregisterObserver(CameraObserver observer) {
        removeCameraObserver(observer);
    }

    public GoProCamera(Context appContext,
                       ICameraCommandSender commandSender,
                       IStatusUpdater statusUpdater,
                       CameraDefinition definition) {
        // Keeps the application context rather than the caller's, so a short-lived context given
        // here is not held for the life of this object.
        this.appContext = appContext.getApplicationContext();
        // The helper is given this object while the constructor is still running. The battery
        // state objects later ask it about levels.
        this.batteryHelper = new CameraBatteryChecker(this);
        this.statusUpdater = statusUpdater;
        this.commandSender = commandSender;
        // Sections, settings and blacklists are wrapped as unmodifiable views. The setting objects
        // inside them can still change their own selection and visibility.
        this.settingSections = Collections.unmodifiableCollection(definition.settingParseResults.sections);
        this.settings = Collections.unmodifiableCollection(definition.settingParseResults.settings);
        this.settingBlackLists = Collections.unmodifiableList(definition.settingParseResults.blacklists);
        this.settingIdMap = Collections.unmodifiableMap(definition.getCommandMap());
        this.supportedModes = EnumSet.copyOf(definition.getModes());
        this.capabilities = EnumSet.copyOf(definition.getCapabilities());
        // Unlike the collections above, the commands map is stored without an unmodifiable
        // wrapper.
        this.commands = definition.settingParseResults.commands;

        CameraHardwareInfo hwInfo = definition.getCameraInfo();

        // The wifi-capable flag is taken from the hardware info's default-credentials flag.
        this.wifiCapable = hwInfo.isDefaultCredentials();
        setMacAddress(hwInfo.getWifiMacAddress());
        setCameraVersion(hwInfo.getFirmwareVersion());
        setSerialNumber(hwInfo.getSerialNumber());
        setBacPacSsid(hwInfo.getSsid());
        // The camera name starts out as the SSID read just above; setCameraName can replace it
        // later.
        setCameraName(getBacPacSsid());
        setModel(hwInfo.getModelNumber());
        setWifiFwVersion(hwInfo.getWifiFirmwareVersion());

        // Without legacy aliases an empty map is used, so resolveSettingId can always look up a
        // key without a null check.
        if (definition.getLegacySettingIdMap() != null) {
            this.settingAliases = definition.getLegacySettingIdMap();
        } else {
            this.settingAliases = new ArrayMap<>();
        }

        // The facade and the gateways get this object and are built last, after all the state they
        // may read is in place.
        this.facade = new CameraFacade(this.appContext, this);

        // initialize gateways
        this.controlGateway = new GpControlGateway(this);
        this.mediaGateway = new GpMediaGateway(this);
        this.settingGateway = new GpSettingGateway(this);
        this.setupGateway = new GpSetupGateway(this);
    }

    /**
     * The super call registers the observer first. A one-off executor then sends the initial field
     * set on a separate thread, so this method returns before the observer has heard anything.
     */
    public void addCameraObserver(final CameraObserver observer) {
        super.registerObserver(observer);
        ExecutorService executor = Executors.newCachedThreadPool();
        executor.submit(new Runnable() {

            @Override
            public void run() {
                EnumSet<CameraFields> allFields = EnumSet.of(CameraFields.BatteryLevelsAndTime,
                        CameraFields.Mode, CameraFields.General, CameraFields.GeneralExtended,
                        CameraFields.CameraPower);
                // CameraReady is added only when the camera is ready at the moment the task runs,
                // not when the observer was added.
                if (isCameraReady()) allFields.add(CameraFields.CameraReady);
                observer.onFieldsChanged(allFields);
            }


        });
        // shutdown lets the task already submitted finish; it only stops this executor from
        // accepting more work.
        executor.shutdown();
    }

    public void removeCameraObserver(CameraObserver observer) {
        super.unregisterObserver(observer);
    }


    /**
     * Commands are refused after finish has marked this camera finished, and also when the
     * bouncer rejects them for the current state. Either way, the returned result carries the
     * reason message instead of data.
     */
    @Override
    public <T> CameraCommandResult<T> execute(ICameraCommand<T> command) {

        CameraCommandResult<T> result;

        // The finished check comes first, so a finished camera never asks the bouncer or the
        // sender about anything.
        if (finished) {
            result = new CameraCommandResult<T>(
                    "Already called #finish on this GoProCamera. Can't send commands from a finished GoProCamera.");
        } else {
            // The bouncer is asked by the command's name and the facade; a bounced command is
            // logged and its message becomes the failed result.
            CommandBouncerDefault.BouncerResult bouncerResult = commandBouncer.bounce(command.getName(),
                    facade);
            if (bouncerResult.isBounced) {
                Log.info(LOG_TAG, "Command not sent, reason: " + bouncerResult.message);
                result = new CameraCommandResult<T>(bouncerResult.message);
            } else {
                result = commandSender.execute(command);
            }
        }
        return result;
    }

    @CheckResult
    public String startPolling() {
        // Each call returns a new guid and asks the status updater to poll again. For example, two
        // callers hold two guids, and polling is asked to stop only after both have been passed to
        // stopPolling.
        String guid = UUID.randomUUID().toString();
        Log.debug(LOG_TAG, "start polling guid, " + guid);
        pollingGuids.add(guid);
        statusUpdater.updateStatus(1, this);
        return guid;
    }

    /**
     * A null or empty guid is ignored. An unknown guid changes nothing in the set, but if the set
     * is already empty the stop request is still sent.
     */
    public void stopPolling(String statusGuid) {
        Log.info(LOG_TAG, "stop polling guid, " + statusGuid);
        if (!TextUtils.isEmpty(statusGuid)) {
            pollingGuids.remove(statusGuid);
            // if there are no more guids request remove poll
            if (pollingGuids.isEmpty()) {
                statusUpdater.notifyStatusChanged(1);
            }
        }
    }

    // Settings
    public void addSettingObserver(ISettingObserver settingObserver) {
        // One wrapper is shared by every setting and command, and it posts each callback through a
        // main-looper handler, so the observer is always called on the main thread.
        if (settingObserver != null) {
            ISettingObserver observer = new SettingObserverWrapper(settingObserver, new Handler(Looper.getMainLooper()));
            for (GoProSetting setting : settings) {
                setting.registerObserver(observer);
            }
            for (GpCommand command : commands.values()) {
                command.registerObserver(observer);
            }

        }
    }

    public void removeSettingObserver(ISettingObserver settingObserver) {
        if (settingObserver != null) {
            // The wrapper used here has no handler. It still finds the one registered earlier
            // because wrapper equality and hash depend only on the wrapped observer.
            ISettingObserver observer = new SettingObserverWrapper(settingObserver, null);
            for (GoProSetting setting : settings) {
                // Unregistering from a setting or command this observer was never added to throws
                // IllegalStateException, which is swallowed so the loop reaches every item.
                try {
                    setting.unregisterObserver(observer);
                } catch (IllegalStateException e) {
                    // no observers in the list do nothing
                }
            }
            for (GpCommand command : commands.values()) {
                try {
                    command.unregisterObserver(observer);
                } catch (IllegalStateException e) {
                    // no observers in the list do nothing
                }
            }
        }
    }

    // Cleanup
    @Override
    public void finish() {
        // The flag is set first so that execute refuses new commands while the status updater and
        // sender are being released.
        this.finished = true;
        this.statusUpdater.release();
        this.commandSender.finish();
        // Removing this camera from the shared collection is the last step.
        CameraCollection.getInstance().removeCamera(this);
    }

    public GpControlGateway getControlGateway() {
        return this.controlGateway;
    }

    public GpSetupGateway getSetupGateway() {
        return this.setupGateway;
    }

    public GpSettingGateway getSettingGateway() {
        return this.settingGateway;
    }

    public GpMediaGateway getMediaGateway() {
        return this.mediaGateway;
    }

    /**
     * Legacy aliases are resolved first, so an old id and its new id return the same setting
     * object; an unknown key gives null.
     */
    public GoProSetting getSetting(String key) {
        key = resolveSettingId(key);
        return findSetting(key);
    }

    /**
     * Commands are looked up by exact id with no alias resolution; an unknown id gives null.
     */
    public GpCommand getCommand(String id) {
        return commands.get(id);
    }

    /**
     * Legacy mapping between production id's and attribute id's
     *
     * @param key The identifier
     * @return The NEW identifier
     */
    String resolveSettingId(String key) {
        // For example, if the aliases map "a" to "b", asking for "a" returns "b", while any key
        // without an alias is returned as given.
        if (this.settingAliases.containsKey(key)) {
            return this.settingAliases.get(key);
        }
        return key;
    }

    /**
     * A linear scan using TextUtils.equals, so a null key matches only a setting whose key is
     * null. The first match wins.
     */
    private GoProSetting findSetting(String key) {
        GoProSetting setting = null;
        for (GoProSetting s : this.settings) {
            if (TextUtils.equals(s.getKey(), key)) {
                setting = s;
                break;
            }
        }
        return setting;
    }

    /**
     * Returns the display value, or an empty string when no setting matches after alias
     * resolution.
     */
    String getSettingValue(String key) {
        String result = "";
        GoProSetting setting = getSetting(key);
        if (setting != null) {
            result = setting.getDisplayValue();
        }
        return result;
    }

    /**
     * Returns the selected value, or 0 when no setting matches, so a missing setting cannot be
     * told apart from a selected 0.
     */
    int getSettingIntValue(String key) {
        int result = 0;
        GoProSetting setting = getSetting(key);
        if (setting != null) {
            result = setting.getSelectedValue();
        }
        return result;
    }

    List<SettingBlackList> getSettingBlackLists() {
        return settingBlackLists;
    }

    /**
     * Internal camera method do not use in application code.
     *
     * @param key   setting key
     * @param value setting value
     */
    public void setSettingValue(String key, int value) {

        // The key is matched directly with no alias resolution, so callers must pass the current
        // id.
        GoProSetting setting = findSetting(key);
        if (setting != null) {
            setting.selectByValue(value);
        }
    }

    void applySettingBlackLists() {
        // Now that all settings are set,
        // Look for settings id's that need to be blacklisted
        if (settingBlackLists != null) {
            for (GoProSetting setting : settings) {
                // The options are captured before every blacklist is applied so that listeners
                // hear of a change only when the list differs by equals.
                ArrayList<SettingOption> oldList = setting.getAvailableOptions();
                for (SettingBlackList blackList : settingBlackLists) {
                    blackList.apply(setting, settingValues);
                }
                // Visibility is updated only when the options changed; a setting whose options
                // stay the same keeps its current visibility.
                if (!oldList.equals(setting.getAvailableOptions())) {
                    setting.notifyOptionsChanged();
                    setting.updateVisibility();
                }
            }
        }

    }

    public String getBacPacSsid() {
        return bacPacSsid;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    @Deprecated
    public int getModel() {
        return model;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public boolean isCameraBusy() {
        return cameraBusy;
    }

    /**
     * @return True if preview is available.
     */
    public boolean isPreviewAvailable() {
        // Reads the raw value map, so this is true only while a visible or unknown setting with
        // this key holds a value above 0.
        return isSettingEnabled("is_preview_available");
    }

    public boolean isSupported() {
        return supported;
    }

    public boolean isCameraOn() {
        return cameraOn;
    }

    public boolean isCameraReady() {
        return cameraReady;
    }

    public boolean isBossReady() {
        return bossReady;
    }

    public boolean isCameraAttached() {
        return cameraAttached;
    }

    public void setCameraAttached(boolean cameraAttached) {
        this.cameraAttached = cameraAttached;
    }

    public boolean isShutterOn() {
        return shutterOn;
    }

    public int getBacPacBatteryLevel() {
        return bacPacBatteryLevel;
    }

    public int getCameraBatteryLevel() {
        return cameraBatteryLevel;
    }

    public int getWifiLevel() {
        return wifiLevel;
    }

    /**
     * Goes straight to the sender, bypassing execute. This call is therefore neither bounced nor
     * refused after finish.
     */
    public String getIpAddress() {
        CameraCommandResult<String> ipResult = commandSender.execute(ipLookupCommand);
        String ip = ipResult.getData();
        return ip;
    }

    /**
     * @param cameraName Name of the camera.
     */
    @Deprecated
    public void setCameraName(String cameraName) {
        this.cameraName = cameraName;
    }

    public CameraModes getMode() {
        return mode;
    }

    public void setMode(CameraModes mode) {
        this.mode = mode;
    }

    public long getPhotosOnCard() {
        return photosOnCard;
    }

    public long getPhotosAvailable() {
        return photosAvailable;
    }

    public long getVideoOnCard() {
        return videoOnCard;
    }

    public long getVideoAvailable() {
        return videoAvailable;
    }

    /**
     * @return True if the mode group of the current camera mode is enabled.
     */
    public boolean isCurrentModeEnabled() {
        // The mode's group picks which setting decides; a group outside video, photo and multishot
        // gives false.
        return isModeGroupEnabled(mode.getGroup());
    }

    public boolean isModeGroupEnabled(CameraModes.ModeGroup modeGroup) {
        boolean result;
        switch (modeGroup) {
            case Video:
                // Each group is tied to one setting id, passed through alias resolution so legacy
                // ids still work: video to "10", photo to "21", multishot to "34".
                result = isSettingEnabled(resolveSettingId("10"));
                break;
            case Photo:
                result = isSettingEnabled(resolveSettingId("21"));
                break;
            case Multishot:
                result = isSettingEnabled(resolveSettingId("34"));
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    public boolean isKeepAwake() {
        return keepAwake;
    }

    public void setKeepAwake(boolean keepAwake) {
        this.keepAwake = keepAwake;
    }

    public GpVersion getGpVersion() {
        return gpVersion;
    }

    public int getPlaybackPosition() {
        // Both values are stored as long and cast to int, so anything outside the int range wraps
        // around.
        return (int) playbackPosition;
    }

    public int getMultiShotCountdown() {
        return (int) multiShotCountdown;
    }


    public boolean isPreviewActive() {
        return isSettingEnabled("is_preview_active");
    }

    /**
     * A key with a matching setting counts only while that setting is visible. A key with no
     * setting at all is judged from the raw map alone, and a missing entry reads as false.
     */
    private boolean isSettingEnabled(String keyName) {
        boolean result = false;
        GoProSetting setting = getSetting(keyName);
        // The setting is found through alias resolution, but the raw map is read with the key as
        // given.
        if (setting == null || setting.isVisible()) {
            result = (settingValues.containsKey(keyName) && settingValues.get(keyName).intValue() > 0);
        }
        return result;
    }

    /**
     * Stores 1 or 0 in the raw map only; the typed setting objects, blacklists and observers are
     * not touched.
     */
    public void setSettingEnabled(String keyName, boolean enabled) {
        int value = 0;
        if (enabled) value = 1;
        settingValues.put(keyName, value);
    }

    /**
     * Returns -1 when the key is absent from the raw map or its setting is hidden. For example,
     * with an entry of 0 for a visible setting the result is 0, but with no entry it is -1.
     */
    int getOptionalSettingInt(String keyName) {
        int value = -1;

        GoProSetting setting = getSetting(keyName);
        if (null == setting || setting.isVisible()) {
            if (settingValues.containsKey(keyName)) value = settingValues.get(keyName).intValue();
        }

        return value;
    }

    public boolean isSdError() {
        return sdError;
    }

    public void setSdError(boolean sdError) {
        this.sdError = sdError;
    }

    public boolean isSdMissing() {
        return sdMissing;
    }

    public void setSdMissing(boolean sdMissing) {
        this.sdMissing = sdMissing;
    }

    public boolean isSdFull() {
        return sdFull;
    }

    public void setSdFull(boolean sdFull) {
        this.sdFull = sdFull;
    }

    public boolean isSdBusy() {
        return sdBusy;
    }

    public void setSdBusy(boolean sdBusy) {
        this.sdBusy = sdBusy;
    }

    public boolean isProtuneDefaultVideo() {
        return protuneDefaultVideo;
    }

    public boolean isProtuneDefaultPhoto() {
        return protuneDefaultPhoto;
    }

    public boolean isProtuneDefaultMultishot() {
        return protuneDefaultMultishot;
    }

    public void setProtuneDefaultVideo(boolean protuneDefaultVideo) {
        this.protuneDefaultVideo = protuneDefaultVideo;
    }

    public void setProtuneDefaultPhoto(boolean protuneDefaultPhoto) {
        this.protuneDefaultPhoto = protuneDefaultPhoto;
    }

    public void setProtuneDefaultMultishot(boolean protuneDefaultMultishot) {
        this.protuneDefaultMultishot = protuneDefaultMultishot;
    }

    /**
     * @return True if the camera has LTP
     */
    public boolean hasLtp() {
        return capabilities.contains(CameraCapability.HAS_LTP);
    }

    /**
     * @return True if the camera is going to live media over HLS.
     */
    public boolean hasHls() {
        return capabilities.contains(CameraCapability.HAS_HLS);
    }

    /**
     * @return True if the camera is ready to record 3D
     */
    @Deprecated
    public boolean is3DReady() {
        return isSettingEnabled("camera_3D_ready");
    }

    /**
     * @return True if the camera is incompatible with 3D recording
     */
    @Deprecated
    public boolean is3DIncompatible() {
        return isSettingEnabled("camera_3D_incompatible");
    }

    /**
     * @return True if the camera has LTP variable length.
     */
    public boolean hasVariableLengthLtp() {
        return capabilities.contains(CameraCapability.VARIABLE_LENGTH_LTP);
    }

    /**
     * @return the secondary battery level, or -1 if unknown
     */

    public int getSecondaryBatteryLevel() {
        return getOptionalSettingInt("secondary_camera_battery_level");
    }

    /**
     * @return true if the camera is looping
     */
    public boolean isLoopingOn() {
        return loopingOn;
    }

    public void setLoopingOn(boolean loopingOn) {
        this.loopingOn = loopingOn;
    }

    /**
     * Internal camera method do not use in application code.
     *
     * @param hiLightCount - the number of HiLight tag that the camera wrote most
     *                     recently
     */
    public void setHiLightCount(int hiLightCount) {
        this.hiLightCount = hiLightCount;
    }

    public int getHiLightCount() {
        return hiLightCount;
    }

    /**
     * Internal camera method do not use in application code.
     *
     * @param readyState - ready state
     * @return true if state changed
     */
    public boolean updateReadyState(int readyState) {
        // Reports true only when the stored value differs, so callers can skip notifying observers
        // for a repeated state.
        boolean hasChanged = false;
        if (this.readyState != readyState) {
            this.readyState = readyState;
            hasChanged = true;
        }
        return hasChanged;
    }

    /**
     * Internal camera method do not use in application code.
     *
     * @param wirelessPairState - Wireless pair state
     * @return true if state has changed
     */
    public boolean updateWirelessPairState(int wirelessPairState) {
        boolean hasChanged = false;
        if (this.wirelessPairState != wirelessPairState) {
            this.wirelessPairState = wirelessPairState;
            hasChanged = true;
        }
        return hasChanged;
    }

    /**
     * Internal camera method do not use in application code.
     *
     * @param wirelessPairType - Wireless pair type
     * @return true if state has changed
     */
    public boolean updateWirelessPairType(int wirelessPairType) {
        boolean hasChanged = false;
        if (this.wirelessPairType != wirelessPairType) {
            this.wirelessPairType = wirelessPairType;
            hasChanged = true;
        }
        return hasChanged;
    }

    public void setBlePairState(BlePairStatus.State blePairState) {
        this.blePairState = blePairState;
    }

    /**
     * @return a snapshot copy of the current settings values
     */
    public HashMap<String, Number> getSettingsSnapshot() {
        // The copy is a separate HashMap, so callers can iterate or change it without touching the
        // camera's own values.
        HashMap<String, Number> snapshot;
        synchronized (settingValues) {
            snapshot = new HashMap<>(settingValues);
        }
        return snapshot;
    }

    /**
     * Internal camera method do not use in application code.
     *
     * @return true if there was a setting change
     */
    public boolean updateSettings(Map<String, Number> settings,
                                  EnumSet<CameraFields> changed) {
        // Goes through each incoming key in the order of the map's key set. A key is processed
        // further only when it is new or its value differs from the stored one.
        boolean hasChanged = false;
        boolean changedSetting;
        for (String settingKey : settings.keySet()) {
            changedSetting = false;
            // A key seen for the first time always counts as changed and is stored with its raw
            // value, before any boolean normalisation.
            if (!settingValues.containsKey(settingKey)) changedSetting = true;

            // Every value is cut down to an int here, so fractional or long values lose precision
            // before being compared or stored.
            int value = settings.get(settingKey).intValue();

            // If it already exists and it is currently a different value.
            // Store it in a map
            if (!changedSetting) {
                // For a known boolean key, any positive value becomes 1 before the comparison. For
                // example, a stored 1 and an incoming 7 compare equal, so the key is skipped.
                if (isBooleanSetting(settingKey)) {
                    value = value > 0 ? 1 : 0;
                }
                changedSetting = settingValues.get(settingKey).intValue() != value;
            }

            // If changed, update and proceed
            if (changedSetting) {
                // The raw map is updated before the special cases below, so code they call, such
                // as the secondary battery check, already sees the new value.
                settingValues.put(settingKey, value);
            } else {
                continue;
            }


            // set settings that don't need observers notified
            if ("43".equals(settingKey) ||
                    "42".equals(settingKey) ||
                    "41".equals(settingKey) ||
                    "44".equals(settingKey) ||
                    "46".equals(settingKey) ||
                    "45".equals(settingKey)) continue;

            // If the camera is available, update/store all the available
            // attributes
            if (settingKey.equals("camera/blx")) {
                // The camera battery level goes to its own field, triggers the battery threshold
                // check, and updates the typed battery setting. It does not set hasChanged, so on
                // its own it does not re-run blacklists.
                setCameraBatteryLevel(value);
                setSettingValue("GPCAMERA_BATTERY_LEVEL_ID", value);
                changed.add(CameraFields.BatteryLevelsAndTime);
                continue;
            }

            // Update OTA mode
            if (settingKey.equals("camera/OM")) {
                // This returns at once with true. Keys the map has not yet reached are not
                // processed in this call, and the blacklist and protune-reset pass below does not
                // run.
                this.setInOtaMode(value > 0);
                return true; // we only care about this in ota mode
            }

            // Update OTA cancelled
            if (settingKey.equals("ota_cancelled")) {
                changed.add(CameraFields.OtaCancelled);
                continue;
            }

            // The secondary battery level updates its setting and threshold state but, like the
            // keys skipped above, does not set hasChanged.
            if (settingKey.equals("secondary_camera_battery_level")) {
                secondaryBatteryAction.checkAndApply();
                setSettingValue(settingKey, value);
                continue;
            }

            // Only keys that reach this point mark the update as changed and cause the blacklist
            // and protune-reset pass.
            setSettingValue(settingKey, value);
            hasChanged = true;

        }

        // Blacklists run before the protune resets, so the visibility read there already reflects
        // the newly applied blacklists.
        if (hasChanged) {
            applySettingBlackLists();

            applyProtuneReset("GPCAMERA_VIDEO_PROTUNE_RESET_TO_DEFAULT", "10");
            applyProtuneReset("GPCAMERA_PHOTO_PROTUNE_RESET_TO_DEFAULT", "21");
            applyProtuneReset("GPCAMERA_MULTISHOT_PROTUNE_RESET_TO_DEFAULT", "34");
        }
        return hasChanged;
    }

    /**
     * The reset command is shown only when its setting is visible and has a selected value above
     * 0. If the command or the setting is missing, the command's visibility is left as it was.
     */
    private void applyProtuneReset(String protuneResetCommandId, String isProtuneCustomSettingId) {
        GpCommand c = getCommand(protuneResetCommandId);
        if (c != null) {
            GoProSetting s = getSetting(isProtuneCustomSettingId);
            if (s != null) {
                c.setVisible(s.getSelectedValue() > 0 && s.isVisible());
            }
        }
    }

    public boolean isInOtaMode() {
        return inOtaMode;
    }

    public void setInOtaMode(boolean inOtaMode) {
        this.inOtaMode = inOtaMode;
    }

    public void setBacPacSsid(String bacPacSSID) {
        this.bacPacSsid = bacPacSSID;
    }

    public void setWifiFwVersion(String wiFiFwVersion) {
        this.wifiFwVersion = wiFiFwVersion;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public void setCameraOn(boolean cameraOn) {
        this.cameraOn = cameraOn;
    }

    public void setCameraReady(boolean cameraReady) {
        this.cameraReady = cameraReady;
    }

    public void setSupported(boolean supported) {
        this.supported = supported;
    }

    public void setBossReady(boolean bossReady) {
        this.bossReady = bossReady;
    }

    public void setCameraBusy(boolean cameraBusy) {
        this.cameraBusy = cameraBusy;
    }

    public void setShutterOn(boolean shutterOn) {
        this.shutterOn = shutterOn;
    }

    public void setBacPacBatteryLevel(int bacPacBatteryLevel) {
        this.bacPacBatteryLevel = bacPacBatteryLevel;
    }

    public void setCameraBatteryLevel(int cameraBatteryLevel) {
        this.cameraBatteryLevel = cameraBatteryLevel;
        // The threshold check runs on every call, even when the level is unchanged, but it
        // broadcasts only when a side is crossed.
        batteryAction.checkAndApply();
    }

    public void setWifiLevel(int wifiLevel) {

        // A level equal to the stored one is ignored entirely, so the wifi threshold check runs
        // only on real changes.
        if (this.wifiLevel != wifiLevel) {
            this.wifiLevel = wifiLevel;
            wifiAction.checkAndApply();
        }
    }

    public void setPlaybackPosition(long playbackPosition) {
        this.playbackPosition = playbackPosition;
    }

    public void setMultiShotCountdown(long multiShotCountdown) {
        this.multiShotCountdown = multiShotCountdown;
    }

    public void setCameraVersion(String cameraVersion) {
        this.cameraVersion = cameraVersion;
        // The raw string is always stored. If parsing returns null, the parsed version and short
        // name keep their earlier values, which start as null and an empty string.
        CameraDefinition.VersionParseResult versionParseResult = CameraDefinition.parseVersion(cameraVersion);
        if (versionParseResult != null) {
            this.gpVersion = versionParseResult.version;
            this.versionName = versionParseResult.shortVersion;
        }

    }

    public void setSerialNumber(String cameraSerialNumber) {
        this.serialNumber = cameraSerialNumber;
    }

    public void setPhotosOnCard(long photosOnCard) {
        this.photosOnCard = photosOnCard;
    }

    public void setPhotosAvailable(long photosAvailable) {
        this.photosAvailable = photosAvailable;
    }

    public void setVideoOnCard(long videoOnCard) {
        this.videoOnCard = videoOnCard;
    }

    public void setVideoAvailable(long videoAvailable) {
        this.videoAvailable = videoAvailable;
    }


    public void setNextPollMs(int nextPollMs) {
        this.nextPollMs = nextPollMs;
    }


    public void setTime(Date time) {
        this.time = time;
    }

    public long getSessionTimeoutMs() {
        return this.sessionTimeoutMs;
    }

    public void notifyObservers(EnumSet<CameraFields> fields) {

        // Observers are called one after another on the calling thread while the list is locked,
        // so an observer that blocks delays every observer after it.
        synchronized (mObservers) {
            for (CameraObserver observer : mObservers) {
                observer.onFieldsChanged(fields);
            }
        }

    }


    @Override
    public boolean canHandle(String commandName) {
        // Asks the sender directly, without checking whether finish has run.
        return this.commandSender.canHandle(commandName);
    }

    public boolean hasCameraObserver(CameraObserver observer) {
        boolean result;
        synchronized (mObservers) {
            result = mObservers.contains(observer);
        }

        return result;
    }


    /**
     * Sent through the local broadcast manager, so only receivers registered in this app process
     * get the intent.
     */
    private void sendBroadcast(StatusAction action) {

        Intent intent = new Intent(action.getAction());
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * Relays setting callbacks by posting each one to the handler. Equality deliberately ignores
     * the handler, so a wrapper built only for removal matches the one built for registration.
     */
    private static class SettingObserverWrapper implements ISettingObserver {

        private final ISettingObserver observer;
        private final Handler handler;

        public SettingObserverWrapper(ISettingObserver observer, Handler handler) {
            this.observer = observer;
            this.handler = handler;
        }

        @Override
        public void onSelectionChanged(final String settingKey, final SettingOption option) {
            // Each callback is posted rather than called directly, so the wrapped observer runs
            // later on the handler's thread and not on the thread that changed the setting.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    observer.onSelectionChanged(settingKey, option);
                }
            });
        }

        @Override
        public void onSupportedChanged(final String settingKey, final boolean isSupported) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    observer.onSupportedChanged(settingKey, isSupported);
                }
            });
        }

        @Override
        public void onOptionsChanged(final String settingKey, final List<SettingOption> options) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    observer.onOptionsChanged(settingKey, options);
                }
            });
        }

        /**
         * Hash and equality use only the wrapped observer, which keeps them consistent, so the
         * wrapper can be found in the same hashed collections.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((observer == null) ? 0 : observer.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            SettingObserverWrapper other = (SettingObserverWrapper) obj;
            if (observer == null) {
                if (other.observer != null)
                    return false;
            } else if (!observer.equals(other.observer))
                return false;
            return true;
        }
    }

    /**
     * Equality and hash use only the random instance id, so every camera object equals only
     * itself.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((instanceId == null) ? 0 : instanceId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GoProCamera other = (GoProCamera) obj;
        if (instanceId == null) {
            if (other.instanceId != null)
                return false;
        } else if (!instanceId.equals(other.instanceId))
            return false;
        return true;
    }

    // @formatter:off
    private boolean isBooleanSetting(String settingKey) {
        // Keys are matched ignoring case. For keys in this list that are already stored,
        // updateSettings turns any positive incoming value into 1 before comparing.
        return settingKey.equalsIgnoreCase("camera_3D_incompatible") ||
                settingKey.equalsIgnoreCase("camera_3D_ready") ||
                settingKey.equalsIgnoreCase("bombie_attached") ||
                settingKey.equalsIgnoreCase("camera/BR") ||
                settingKey.equalsIgnoreCase("is_boradcasting") ||
                settingKey.equalsIgnoreCase("camera/UP") ||
                settingKey.equalsIgnoreCase("camera/OM") ||
                settingKey.equalsIgnoreCase("lcd_attached") ||
                settingKey.equalsIgnoreCase("camera/LL") ||
                settingKey.equalsIgnoreCase("camera/LW") ||
                settingKey.equalsIgnoreCase("camera/VM") ||
                settingKey.equalsIgnoreCase("camera/DS") ||
                settingKey.equalsIgnoreCase("ota_cancelled") ||
                settingKey.equalsIgnoreCase("is_preview_available") ||
                settingKey.equalsIgnoreCase("is_protune_custom") ||
                settingKey.equalsIgnoreCase("camera/PT") ||
                settingKey.equalsIgnoreCase("is_sderror") ||
                settingKey.equalsIgnoreCase("secondary_camera_is_sderror") ||
                settingKey.equalsIgnoreCase("bacpac/SH") ||
                settingKey.equalsIgnoreCase("camera/EX") ||
                settingKey.equalsIgnoreCase("is_uploading")
                ;
    }
}

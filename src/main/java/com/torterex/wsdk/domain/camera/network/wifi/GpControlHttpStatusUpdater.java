/*
 * Polls the camera's gpControl status endpoint over HTTP on one scheduled thread and copies the
 * JSON "status" and "settings" values into a GoProCamera. It then notifies observers with the set
 * of field groups that changed. onStart creates the executor and runs StatusPollTask at once. Each
 * run calls pollStatus when observer id 1 is registered and syncBlePairStatus when id 2 is. The
 * task then reschedules itself after pollIntervalMillis, which the camera supplies through status
 * key "60". lastModeGroup, lastCameraTime, failCount and powerOnCount carry state from one poll to
 * the next. onStop nulls pollExecutor, which ends the self-rescheduling chain.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Pair;

import com.torterex.common.GPCommon;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.IDisconnectionMonitor;
import com.torterex.wsdk.domain.camera.IHttpClient;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.constants.CameraFwupdateOtaStatus;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.constants.SdCardStatus;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.internal.BlePairStatus;
import com.torterex.wsdk.domain.camera.operation.internal.BlePairStatusCommand;
import com.torterex.wsdk.domain.contract.IAction;
import com.torterex.wsdk.domain.contract.ICameraNetworkMonitor;

import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONObject;

public class GpControlHttpStatusUpdater extends StatusUpdaterBase {
    public static final String TAG = GpControlHttpStatusUpdater.class.getSimpleName();

    /**
     * Points at port 8080; statusUrl is this plus "/status" and is the only URL polled.
     */
    private final String baseUrl;
    private final String statusUrl;
    private final IHttpClient httpClient;
    private final ICameraNetworkMonitor networkMonitor;

    /**
     * Created lazily by createExecutorIfNeeded and set back to null by onStop; StatusPollTask
     * checks it before rescheduling, so a stopped updater stops polling.
     */
    private ScheduledExecutorService pollExecutor;
    /**
     * Group number from the last status key "43", starting at 0. Key "44" is resolved against it,
     * so until a "43" arrives, mode values are looked up in the group that getGroupValue maps to 0
     * (Video).
     */
    private int lastModeGroup;
    /**
     * Written on the poll thread from status key "60" and read when rescheduling. It starts at 0,
     * so until the camera reports a value each poll is rescheduled with no delay.
     */
    private volatile int pollIntervalMillis;

    /**
     * Last date/time string reported by the camera, so unchanged values are not applied again
     */
    private String lastCameraTime = "%00%00%00%00%00%00";

    /**
     * Created on each onStart and registered only when the network was available at that moment.
     */
    private SignalStrengthReceiver signalReceiver;

    /**
     * Counts status timeouts in a row. Each reply resets it.
     */
    private final AtomicInteger failCount = new AtomicInteger(0);
    /**
     * Counts "on" reports from status key "55" in a row; an "off" report resets it to zero.
     */
    private final AtomicInteger powerOnCount = new AtomicInteger(0);

    /**
     * Only builds the URLs and stores collaborators; no request or thread is started until
     * onStart.
     */
    GpControlHttpStatusUpdater(final Context context, IDisconnectionMonitor parent,
            final ICameraNetworkMonitor cameraNetworkDetector, final String ipAddress,
            final IHttpClient httpClient) {
        super(context, parent, GpNetworkType.WIFI);

        baseUrl = "http://" + ipAddress + ":8080/gp/gpControl";
        statusUrl = baseUrl + "/status";
        this.httpClient = httpClient;
        networkMonitor = cameraNetworkDetector;
    }

    /**
     * Ids 1 and 2 are the same ids StatusPollTask looks for among the registered observers.
     */
    @Override
    public boolean handlesStatus(int statusId) {
        return statusId == 1 || statusId == 2;
    }

    @Override
    protected void onStart(final GoProCamera camera) {
        // This creates the executor when none exists. It has to run before schedule,
        // because onStop sets pollExecutor to null.
        createExecutorIfNeeded();
        // The zero delay runs the first poll right away, but on the poll thread rather than the
        // caller's.
        pollExecutor.schedule(new StatusPollTask(camera), 0, TimeUnit.MILLISECONDS);

        // Setup signal strength polling. Only listen while we are polling status.
        signalReceiver = new SignalStrengthReceiver(camera);
        // The receiver is registered only while the network is available; onStop unregisters it
        // whether or not the network is still there.
        if (networkMonitor.isNetworkAvailable()) {
            // registerReceiver returns the current sticky RSSI intent, or null if there is none;
            // updateSignalStrength ignores null, so the level is seeded only when one exists.
            Intent intent =
                    getContext().registerReceiver(signalReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
            signalReceiver.updateSignalStrength(intent);
        }
    }

    /**
     * shutdownNow interrupts a running poll, and nulling the field makes the task's reschedule
     * check fail, so both steps are needed to stop polling.
     */
    @Override
    protected void onStop() {
        if (signalReceiver != null) {
            GPCommon.unregisterQuietly(getContext(), signalReceiver);
        }
        if (pollExecutor != null) {
            Log.info(TAG, "shutdown polling");
            pollExecutor.shutdownNow();
            pollExecutor = null;
        }
    }

    /**
     * Releasing does exactly what stopping does.
     */
    @Override
    public void release() {
        onStop();
    }

    /**
     * Converts the group and mode values reported by gpControl to a camera mode
     *
     * @param group group value from gpControl
     * @param mode mode value from gpControl
     * @return CameraModes
     */
    private CameraModes toCameraMode(final int group, final int mode) {
        // findMode first maps the group number to a ModeGroup, then searches that group's modes
        // for a matching mode number; any unmatched pair yields CameraModes.Unknown.
        return GpControlHttpCommandSender.findMode(group, mode);
    }

    /**
     * Updates a GoProCamera with the status and settings from the gpControl status response
     */
    private void pollStatus(final GoProCamera camera) {
        // Collected across the whole poll and sent once in the finally block, so flags set before
        // a parse failure are still reported.
        final EnumSet<CameraFields> updatedFields = EnumSet.noneOf(CameraFields.class);
        try {
            // The returned status code is not examined; any reply that comes back resets the
            // timeout streak used by handleStatusFailure.
            final Pair<byte[], Integer> pair = httpClient.requestBytes(statusUrl, 2000);
            failCount.set(0);

            boolean changed;
            int value;
            // Getting a reply at all is taken as proof the camera is ready, attached and on, so
            // these flags are forced true first.
            if (!camera.isCameraReady()) {
                camera.setCameraReady(true);
                updatedFields.add(CameraFields.CameraReady);
            }

            if (!camera.isBossReady()) {
                camera.setBossReady(true);
                updatedFields.add(CameraFields.CameraReady);
            }

            if (!camera.isCameraAttached()) {
                camera.setCameraAttached(true);
                updatedFields.add(CameraFields.CameraPower);
            }

            if (!camera.isCameraOn()) {
                camera.setCameraOn(true);
                updatedFields.add(CameraFields.CameraPower);
            }

            // The preview flags are set without adding to updatedFields, so observers are not told
            // about them directly.
            if (!camera.isPreviewAvailable()) {
                camera.setSettingEnabled("is_preview_available", true);
            }

            if (!camera.isPreviewActive()) {
                camera.setSettingEnabled("is_preview_active", true);
            }

            // Looping is forced off on every successful poll.
            if (camera.isLoopingOn()) {
                camera.setLoopingOn(false);
                updatedFields.add(CameraFields.GeneralExtended);
            }

            //Keep track of settings that were updated
            Map<String, Number> updatedValues = new ArrayMap<>();

            // A body that is not valid JSON throws here and falls to the generic catch, after the
            // flags above have already been set.
            final JSONObject json = new JSONObject(new String(pair.first));
            final JSONObject state = json.optJSONObject("state");
            if (state != null) {
                // A pending shutdown overrides the camera-on flag forced true a few lines earlier
                // in the same poll.
                boolean shutdownPending = state.optBoolean("shutdown_pending");
                if (shutdownPending) {
                    camera.setCameraOn(false);
                    updatedFields.add(CameraFields.CameraPower);
                }
            }
            final JSONObject status = json.optJSONObject("status");
            if (status == null) {
                android.util.Log.v(TAG, "gpControl couldn't find status");
            } else {
                changed = false;
                final JSONArray arrayStatus = status.names();
                int index;
                int length;
                String statusKey;
                // Status entries are keyed by the camera's numeric status ids
                for (index = 0, length = arrayStatus.length(); index < length; index++) {
                    statusKey = arrayStatus.getString(index);
                    if ("40".equals(statusKey)) {
                        // Key "40" is the only string-valued status; it goes through
                        // parseTimestamp only when it differs from the previous poll's string.
                        final String timeStr = status.optString(statusKey);
                        // Check if we changed since last
                        if (!TextUtils.equals(lastCameraTime, timeStr)) {
                            this.lastCameraTime = timeStr;

                            camera.setTime(parseTimestamp(timeStr));
                            updatedFields.add(CameraFields.BatteryLevelsAndTime);
                        }
                    } else {
                        // Non-numeric values read as 0, so flag keys tested with "value > 0" then
                        // count as false.
                        value = status.optInt(statusKey, 0);

                        if ("8".equals(statusKey)) {
                            boolean b = value > 0;
                            if (camera.isCameraBusy() != b) {
                                camera.setCameraBusy(b);
                                changed = true;
                            }
                        } else if ("10".equals(statusKey)) {
                            boolean b = value > 0;
                            if (camera.isShutterOn() != b) {
                                camera.setShutterOn(b);
                                changed = true;
                            }
                        } else if ("43".equals(statusKey)) {
                            // Key "43" sets the group and keeps the current mode's mode value. Key
                            // "44" pairs with lastModeGroup, so if it comes before "43" in
                            // iteration it uses the group from the previous poll.
                            if (lastModeGroup != value) {
                                lastModeGroup = value;
                                int modeEnum =
                                        GpControlHttpCommandSender.getModeValue(camera.getMode());
                                // The current mode's mode number is kept while the group changes.
                                // For example, if the current mode has mode value 1 and group 1
                                // arrives, the new mode is findMode(1, 1).
                                camera.setMode(toCameraMode(value, modeEnum));
                                updatedFields.add(CameraFields.Mode);
                                changed = true;
                            }
                        } else if ("44".equals(statusKey)) {
                            // Mode changes from "44" add Mode but do not set changed, so they
                            // alone do not add General or GeneralExtended.
                            CameraModes cm = toCameraMode(lastModeGroup, value);
                            if (camera.getMode() != cm) {
                                camera.setMode(cm);
                                updatedFields.add(CameraFields.Mode);
                            }
                        } else if ("2".equals(statusKey)) {
                            if (camera.getCameraBatteryLevel() != value) {
                                camera.setCameraBatteryLevel(value);
                                // The battery level is mirrored into the settings map as well as
                                // the camera field.
                                camera.setSettingValue("GPCAMERA_BATTERY_LEVEL_ID", value); //keep the setting up to date
                                updatedFields.add(CameraFields.BatteryLevelsAndTime);
                            }
                        } else if ("38".equals(statusKey)) {
                            long photosOnCard = status.optLong(statusKey, 0L);
                            if (camera.getPhotosOnCard() != photosOnCard) {
                                camera.setPhotosOnCard(photosOnCard);
                                changed = true;
                            }
                        } else if ("39".equals(statusKey)) {
                            long videoOnCard = status.optLong(statusKey, 0L);
                            if (camera.getVideoOnCard() != videoOnCard) {
                                camera.setVideoOnCard(videoOnCard);
                                changed = true;
                            }
                        } else if ("34".equals(statusKey)) {
                            long photosAvailable = status.optLong(statusKey, 0L);
                            if (camera.getPhotosAvailable() != photosAvailable) {
                                camera.setPhotosAvailable(photosAvailable);
                                changed = true;
                            }
                        } else if ("35".equals(statusKey)) {
                            // The raw value is divided by 60 with integer division; for example,
                            // 3599 becomes 59.
                            long videoRemaining = status.optLong(statusKey, 0L) / 60L;
                            if (camera.getVideoAvailable() != videoRemaining) {
                                camera.setVideoAvailable(videoRemaining);
                                changed = true;
                            }
                        } else if ("46".equals(statusKey)) {
                            boolean b = value > 0;
                            if (camera.isProtuneDefaultVideo() != b) {
                                camera.setProtuneDefaultVideo(b);
                                changed = true;
                            }
                        } else if ("13".equals(statusKey)) {
                            long videoMills = status.optLong(statusKey, 0L);
                            // The stored position is compared after an int cast but set as the
                            // full long.
                            if (camera.getPlaybackPosition() != (int) videoMills) {
                                camera.setPlaybackPosition(videoMills);
                                changed = true;
                            }
                        } else if ("47".equals(statusKey)) {
                            boolean b = value > 0;
                            if (camera.isProtuneDefaultPhoto() != b) {
                                camera.setProtuneDefaultPhoto(b);
                                changed = true;
                            }
                        } else if ("48".equals(statusKey)) {
                            boolean b = value > 0;
                            if (camera.isProtuneDefaultMultishot() != b) {
                                camera.setProtuneDefaultMultishot(b);
                                changed = true;
                            }
                        } else if ("49".equals(statusKey)) {
                            long countDown = status.optLong(statusKey, 0L);
                            if (camera.getMultiShotCountdown() != (int) countDown) {
                                camera.setMultiShotCountdown(countDown);
                                changed = true;
                            }
                        } else if ("45".equals(statusKey)) {
                            boolean b = value > 0;
                            if (camera.isKeepAwake() != b) {
                                camera.setKeepAwake(b);
                                changed = true;
                            }
                        } else if ("55".equals(statusKey)) {
                            boolean on = value > 0;
                            // Key "55" changes the camera's supported flag through
                            // updatePowerState, not the camera-on flag.
                            if (updatePowerState(camera, updatedFields, on)) {
                                changed = true;
                            }
                        } else if ("33".equals(statusKey)) {
                            final SdCardStatus sdCardStatus = SdCardStatus.fromValue(value);
                            // Each non-OK state clears all four SD flags before setting its own,
                            // so at most one is set; OK clears them without marking a change, and
                            // unknown states leave them as they are.
                            switch (sdCardStatus) {
                                case Busy:
                                    if (!camera.isSdBusy()) {
                                        clearSdCardFlags(camera);
                                        camera.setSdBusy(true);
                                        changed = true;
                                    }
                                    break;
                                case Error:
                                    if (!camera.isSdError()) {
                                        clearSdCardFlags(camera);
                                        camera.setSdError(true);
                                        changed = true;
                                    }
                                    break;
                                case Full:
                                    if (!camera.isSdFull()) {
                                        clearSdCardFlags(camera);
                                        camera.setSdFull(true);
                                        changed = true;
                                    }
                                    break;
                                case Missing:
                                    if (!camera.isSdMissing()) {
                                        clearSdCardFlags(camera);
                                        camera.setSdMissing(true);
                                        changed = true;
                                    }
                                    break;
                                case OK:
                                    clearSdCardFlags(camera);
                                    break;
                                default:
                                    // no op for other states
                                    break;
                            }
                        } else if ("41".equals(statusKey)) {
                            // OTA mode is true only for the single SMARTY_DOWNLOADING value; every
                            // other value turns it off.
                            boolean inOtaMode = value == CameraFwupdateOtaStatus.SMARTY_DOWNLOADING
                                    .getValue();
                            if (camera.isInOtaMode() != inOtaMode) {
                                camera.setInOtaMode(inOtaMode);
                                changed = true;
                            }
                        } else if ("42".equals(statusKey)) {
                            // OtaCancelled is added on every poll for as long as the camera keeps
                            // reporting a positive value.
                            if (value > 0) {
                                updatedFields.add(CameraFields.OtaCancelled);
                            }
                        } else if ("60".equals(statusKey)) {
                            // Used directly as the delay for the next run, with no range check.
                            pollIntervalMillis = value;
                        } else if ("58".equals(statusKey)) {
                            if (camera.getHiLightCount() != value) {
                                camera.setHiLightCount(value);
                                changed = true;
                            }
                        } else if ("61".equals(statusKey)) {
                            if(camera.updateReadyState(value)) {
                                updatedFields.add(CameraFields.ServiceStatusUpdated);
                            }
                        } else if ("62".equals(statusKey)) {
                            // Reported but not used
                        } else if ("19".equals(statusKey)) {
                            if (camera.updateWirelessPairState(value)) {
                                changed = true;
                            }
                        } else if ("20".equals(statusKey)) {
                            if (camera.updateWirelessPairType(value)) {
                                changed = true;
                            }
                        } else { //Other setting values we will add to updated values to compare with already set settings
                            // Unhandled status keys share this map with the settings added below,
                            // so a settings key with the same name overwrites the status value
                            // before updateSettings sees it.
                            updatedValues.put(statusKey, value);
                        }
                    }
                }

                // Update if anything changed
                if (changed) {
                    updatedFields.add(CameraFields.General);
                    updatedFields.add(CameraFields.GeneralExtended);
                }
            }

            //Update settings
            final JSONObject settingsObj = json.optJSONObject("settings");
            if (settingsObj == null) {
                android.util.Log.v(TAG, "gpControl couldn't find settings");
            } else {
                final JSONArray settingsNames = settingsObj.names();
                for (int j = 0, k = settingsNames.length(); j < k; j++) {
                    String key = settingsNames.getString(j);
                    int val = settingsObj.optInt(key, 0);
                    updatedValues.put(key, val);
                }
            }
            // changed is reassigned here, so General and GeneralExtended are added again only if
            // updateSettings reports a change.
            changed = camera.updateSettings(updatedValues, updatedFields);


            if (changed) {
                updatedFields.add(CameraFields.General);
                updatedFields.add(CameraFields.GeneralExtended);
            }

        } catch (SocketTimeoutException e) {
            handleStatusFailure(camera);
        } catch (ConnectTimeoutException e) {
            handleStatusFailure(camera);
        } catch (Exception ex) {
            android.util.Log.v(TAG, "gpControl status failed, " + ex.getMessage());
        } finally {
            // Always try to send
            if (updatedFields.size() > 0) {
                // Runs even after a timeout or parse error, so partial updates are still
                // delivered.
                camera.notifyObservers(updatedFields);
            }
        }
    }

    /**
     * Parses a date string of seven '%'-separated sections. Sections 1 to 6 are hex values for
     * the year since 2000, month, day, hour, minute and second.
     *
     * @param dateString date string reported by the camera
     * @return the parsed date, or null if the string doesn't have seven sections
     */
    static Date parseTimestamp(final String dateString) {
        // Example: "%12%03%1f%0e%2d%00" splits into seven parts, the first of them empty, giving
        // year 2000+0x12 = 2018, hour 0x0e = 14 and minute 0x2d = 45. Milliseconds keep the
        // current clock's value, and a non-hex section throws NumberFormatException.
        Date result = null;

        String[] parts = TextUtils.split(dateString, "%");
        if (!(parts == null || parts.length != 7)) {
            final Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, 2000 + Integer.parseInt(parts[1], 16));
            calendar.set(Calendar.MONTH, Integer.parseInt(parts[2], 16));
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[3], 16));
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[4], 16));
            calendar.set(Calendar.MINUTE, Integer.parseInt(parts[5], 16));
            calendar.set(Calendar.SECOND, Integer.parseInt(parts[6], 16));
            result = calendar.getTime();
        }

        return result;
    }

    /**
     * Keeps the BLE pair state in sync with our GoProCamera pair state
     *
     * @param camera the gopro camera to update
     */
    private void syncBlePairStatus(final GoProCamera camera) {
        // Runs a BLE pair status command through the camera on the poll thread; a failed command
        // leaves the pair state untouched and sends no notification.
        final CameraCommandResult<BlePairStatus> result = camera.execute(new BlePairStatusCommand());
        if (result.isSuccess()) {
            BlePairStatus data = result.getData();
            camera.setBlePairState(data.getState());
            camera.notifyObservers(EnumSet.of(CameraFields.ServiceStatusUpdated));
        }
    }

    // After three timeouts in a row while the camera network is still connected, the camera is
    // marked off
    private void handleStatusFailure(GoProCamera camera) {
        // The count is only reset by a reply, so once it reaches 3 every later timeout repeats the
        // check. Observers are notified only when the camera was on and is now marked off.
        final int currentCount = failCount.incrementAndGet();
        if (currentCount >= 3) {
            EnumSet<CameraFields> updated = null;
            // While the camera network is reported disconnected, timeouts only raise the count.
            if (networkMonitor.isCameraConnected()) {
                if (camera.isCameraOn()) {
                    camera.setCameraOn(false);
                    updated = EnumSet.noneOf(CameraFields.class);
                    updated.add(CameraFields.CameraPower);
                }

                if (updated != null && updated.size() > 0) {
                    camera.notifyObservers(EnumSet.of(CameraFields.CameraPower));
                }
            }
        }
    }

    // An "on" report applies at once while the camera isn't busy, otherwise after three in a row
    private boolean updatePowerState(GoProCamera camera, EnumSet<CameraFields> updated,
            boolean on) {
        // Example with a busy camera: the first and second "on" reports compute false and can
        // clear the supported flag; the third computes true. When the camera is not busy, an "on"
        // report sets the flag at once. The count is not reset by "on" reports, so after three it
        // stays at or above 3.
        boolean changed;
        if (!on) {
            powerOnCount.set(0);
            changed = updateCameraPower(camera, updated, false);
        } else {
            boolean triggerUpdate;
            triggerUpdate = powerOnCount.incrementAndGet() >= 3;
            changed = updateCameraPower(camera, updated, !camera.isCameraBusy() || triggerUpdate);
        }
        return changed;
    }

    private boolean updateCameraPower(GoProCamera camera, EnumSet<CameraFields> updated,
            boolean on) {
        boolean changed;
        // Adds CameraPower and reports a change only when the flag actually flips.
        if (camera.isSupported() != on) {
            camera.setSupported(on);
            updated.add(CameraFields.CameraPower);
            changed = true;
        } else {
            changed = false;
        }
        return changed;
    }

    private void createExecutorIfNeeded() {
        // Global polling should be a single thread
        if (pollExecutor == null) {
            // A single named thread means polls never overlap, so the unsynchronized fields shared
            // between polls are touched from one thread.
            pollExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(final Runnable r) {
                    return new Thread(r, "gp_status_poll");
                }
            });
        }
    }

    /**
     * Clears all four SD flags so the SD branch can set exactly one afterwards.
     */
    private void clearSdCardFlags(GoProCamera camera) {
        camera.setSdFull(false);
        camera.setSdMissing(false);
        camera.setSdError(false);
        camera.setSdBusy(false);
    }

    /**
     * Updates the camera's wifi signal level from a WifiManager.RSSI_CHANGED_ACTION intent
     */
    private static class SignalStrengthReceiver extends BroadcastReceiver {

        private final GoProCamera camera;

        public SignalStrengthReceiver(GoProCamera camera) {
            this.camera = camera;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            updateSignalStrength(intent);
        }

        private void updateSignalStrength(final Intent intent) {
            if (intent != null) {
                final int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
                final int wifiLevel = WifiManager.calculateSignalLevel(rssi, 5);

                // Update the camera.
                camera.setWifiLevel(wifiLevel);
                camera.notifyObservers(EnumSet.of(CameraFields.CameraPower));
            }
        }
    }

    private class StatusPollTask implements Runnable {
        private final GoProCamera camera;
        private final Map<Integer, IAction<GoProCamera>> actionsByStatus;

        public StatusPollTask(final GoProCamera camera) {
            this.camera = camera;
            actionsByStatus = new ArrayMap<>();
            actionsByStatus.put(1, new IAction<GoProCamera>() {
                public void render(final GoProCamera data) {
                    pollStatus(data);
                }
            });

            actionsByStatus.put(2, new IAction<GoProCamera>() {
                public void render(final GoProCamera data) {
                    syncBlePairStatus(data);
                }
            });
        }

        /**
         * The observer list is read afresh on every run, so registering or removing ids 1 and 2
         * takes effect on the next cycle. A Throwable from either step skips the reschedule below,
         * which ends polling until onStart runs again.
         */
        @Override
        public void run() {
            try {
                List<Integer> observers = statusObservable.getObservers();
                if (observers.contains(1)) {
                    pollStatus(camera);
                }
                if (observers.contains(2)) {
                    syncBlePairStatus(camera);
                }
                // Rescheduling needs no interrupt from shutdownNow and an executor that is still
                // present and not shut down; otherwise the chain ends here.
                if (!Thread.currentThread().isInterrupted()) {
                    if (pollExecutor != null && !pollExecutor.isShutdown()) {
                        pollExecutor.schedule(this, pollIntervalMillis, TimeUnit.MILLISECONDS);
                    }
                }
            } catch (Throwable t) {
                Log.error(TAG, "poll fail", t);
            }
        }
    }
}

/*
 * Keeps a GoProCamera's status current over Wi-Fi by polling the command sender on one background
 * thread. onStart creates the scheduled executor and queues a PollTask, which runs pollStatus and
 * then reschedules itself 500 ms later until onStop or release shuts the executor down. Each poll
 * applies the BacPac connection flags first and then, while the camera is on, picks a
 * CameraStatusStrategy by model number to fetch and apply camera fields. The apply steps compare
 * reply values with the camera's and add the changed field groups to one EnumSet, which goes to
 * the camera's observers once per poll if it is not empty.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.Context;
import android.os.SystemClock;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.IDisconnectionMonitor;
import com.torterex.wsdk.domain.camera.SettingHelper;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.constants.CameraModes;

import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Polls status information on a periodic basis via the HTTP server of the
 * {@link com.torterex.wsdk.domain.camera.GoProCamera}.
 */
public class LegacyHttpStatusUpdater extends StatusUpdaterBase {
    /** Debug logging tag */
    public static final String logTag = LegacyHttpStatusUpdater.class.getSimpleName();

    /**
     * Null until onStart creates it and null again after onStop, so PollTask checks it before
     * rescheduling.
     */
    private ScheduledExecutorService executor;
    private final LegacyCameraCommandSender connection;
    /**
     * True until the first applyExtendedFields call completes; only that method reads or clears
     * it, so the Hero2 path never resets it.
     */
    private boolean firstPoll = true;

    /**
     * Each strategy is built once and reused on every poll; IndonesiaCameraStatus calls
     * mavericksStatus directly instead of making its own.
     */
    private final CameraStatusStrategy hero2Status = new Hero2CameraStatus();
    private final CameraStatusStrategy mavericksStatus = new MavericksCameraStatus();
    private final CameraStatusStrategy indonesiaStatus = new IndonesiaCameraStatus();

    LegacyHttpStatusUpdater(Context context, IDisconnectionMonitor mon, LegacyCameraCommandSender connection) {
        super(context, mon, GpNetworkType.WIFI);
        this.connection = connection;
    }

    @Override
    public boolean handlesStatus(int interestBitmask) {
        // Only a bitmask exactly equal to 1 is accepted; a mask such as 3, with other bits set
        // too, is rejected.
        return interestBitmask == 1;
    }

    @Override
    protected void onStart(GoProCamera camera) {
        createExecutorIfNeeded();
        // A zero delay runs the first poll at once on the executor thread; later polls are
        // scheduled by PollTask itself.
        executor.schedule(new PollTask(camera), 0, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onStop() {
        if (executor != null) {
            Log.info(logTag, "shutdown polling");
            // shutdownNow interrupts a poll in progress, and PollTask's interrupt and executor
            // checks then stop it from scheduling itself again.
            executor.shutdownNow();
            executor = null;
        }
    }

    @Override
    public void release() {
        onStop();
    }

    /**
     * Each run schedules the next one 500 ms after pollStatus returns, so slow replies stretch the
     * interval instead of overlapping polls.
     */
    private class PollTask implements Runnable {
        private final GoProCamera camera;

        public PollTask(GoProCamera camera) {
            this.camera = camera;
        }

        @Override
        public void run() {
            try {
                pollStatus(camera);

                // Both checks are needed: an interrupt from shutdownNow stops the chain, and a
                // null or shut-down executor means onStop already ran.
                if (!Thread.currentThread().isInterrupted()) {
                    if (executor != null && !executor.isShutdown()) {
                        executor.schedule(this, 500L, TimeUnit.MILLISECONDS);
                    }
                }
            } catch (Throwable t) {
                // A Throwable from pollStatus skips the reschedule above, so polling stops until
                // onStart queues a new task.
                Log.error(logTag, "poll fail", t);
            }
        }
    }

    private static boolean isUnsetValue(long value) {
        // Used on the stored photo count: a count of exactly 0xFFFF (65535) marks the SD card as
        // missing.
        return value == 0xFFFF;
    }

    /**
     * Used for the SD-full flag: photos available 0 and video minutes 0 give true, while 0 and 5
     * give false.
     */
    private static boolean bothZero(long first, long second) {
        return first == 0 && second == 0;
    }

    private CameraModes modeFor(GoProCamera camera, int mode) {
        // Codes 0 and 1 each map to one of two modes, depending on what SettingHelper reports for
        // this camera; codes 6 and anything above 8 give Unknown.
        switch (mode) {
            case 0:
                return (SettingHelper.isPnAvailable(camera))
                        ? CameraModes.VideoPlusPhoto
                        : CameraModes.Video;
            case 1:
                return (SettingHelper.isCsAvailable(camera))
                        ? CameraModes.ContinuousShot
                        : CameraModes.Photo;
            case 2:
                return CameraModes.Burst;
            case 3:
                return CameraModes.TimeLapse;
            case 4:
                return CameraModes.SelfTimer;
            case 7:
                return CameraModes.Settings;
            case 5:
                return CameraModes.Playback;
            case 8:
                return CameraModes.DualHero;
            default:
                return CameraModes.Unknown;
        }
    }

    /**
     * Unpacks a duration whose hours, minutes and seconds are held in bytes
     * 3, 2 and 1 of the given value (byte 0 is ignored).
     *
     * @param times 32-bit representation of the time
     * @return Time duration in seconds
     */
    private static int unpackTime(long times) {
        // Worked example: 0x01020300 gives 3 seconds + 2×60 + 1×3600 = 3723 seconds.
        long time = times & 0xFFFFFF00;
        return ((int) (time & 0xFF00) >> 8) +
                ((int) (time & 0xFF0000) >> 16) * 60 +
                ((int) (time & 0xFF000000) >> 24) * 60 * 60;
    }

    private void pollStatus(GoProCamera camera) {
        final EnumSet<CameraFields> changes = EnumSet.noneOf(CameraFields.class);
        // Marked supported on every poll, before any request is made.
        camera.setSupported(true);

        try {
            try {
                applyBacPacStatus(camera, connection.getBacPacSe(), changes);
                // Puts a 10 ms gap between the BacPac request and the camera-specific request.
                SystemClock.sleep(10);
            } catch (Exception e) {
                Log.warn(logTag, "FAIL: BacPac Status not received", e);
                // Returning here skips the camera-specific request, but the finally block still
                // runs and notifies only if changes is non-empty.
                return;
            }

            // Camera-specific status is fetched only while camera.isCameraOn() is true. applyBacPacStatus
            // has just brought camera.isCameraOn() in line with the power flag.
            if (camera.isCameraOn()) {
                // camera-type specific status
                CameraStatusStrategy strategy = strategyFor(camera.getModel());
                strategy.update(camera, changes);
            }
        } finally {
            // Observers get a single notification carrying every group changed during this poll,
            // and none when nothing changed.
            if (changes.size() > 0) {
                camera.notifyObservers(changes);
            }
        }
    }

    /**
     * Synchronized on this updater, like the other apply methods, so updates to the camera's
     * fields are not interleaved. A null reply changes nothing.
     */
    private synchronized void applyBacPacStatus(GoProCamera camera, ConnectionFlags v, EnumSet<CameraFields> changes) {
        if (v != null) {
            boolean changed = false;

            if (v.isCameraAttached() != camera.isCameraAttached()) {
                camera.setCameraAttached(v.isCameraAttached());
                changed = true;
            }

            // Attached, Wi-Fi level and power changes are all reported under the one CameraPower
            // group.
            if (camera.getWifiLevel() != v.getWifiLevel()) {
                camera.setWifiLevel(v.getWifiLevel());
                changed = true;
            }

            boolean power = v.isCameraOn();
            if (power != camera.isCameraOn()) {
                Log.debug(logTag, String.format("Camera Power changed from %s to %s", camera.isCameraOn(), power));
                camera.setCameraOn(power);

                // On power-off the ready flags are cleared before the ready comparison below, so
                // that comparison runs against the reset values: a reply of ready=false for a
                // camera that was ready then adds no CameraReady group.
                if (!power) {
                    camera.setCameraAttached(false);
                    camera.setBossReady(false);
                    camera.setCameraReady(false);
                    camera.setSettingEnabled("is_preview_active", false);
                    camera.setSettingEnabled("is_preview_available", true);
                    camera.setKeepAwake(false);
                }

                changed = true;
            }

            if (changed) {
                Log.debug(logTag, "bacpac fields changed");
                changes.add(CameraFields.CameraPower);
            }

            changed = false;
            if (v.isCameraReady() != camera.isCameraReady()) {
                camera.setCameraReady(v.isCameraReady());
                changed = true;
            }

            if (v.isBossReady() != camera.isBossReady()) {
                camera.setBossReady(v.isBossReady());
                changed = true;
            }

            if (changed) {
                changes.add(CameraFields.CameraReady);
            }

            // Battery changes are reported under BatteryLevelsAndTime, separately from the power
            // and ready groups.
            int battery = v.getBacPacBatteryLevel();
            if (camera.getBacPacBatteryLevel() != battery) {
                camera.setBacPacBatteryLevel(battery);
                changes.add(CameraFields.BatteryLevelsAndTime);
            }


        }
    }

    private synchronized void applyCameraFields(GoProCamera camera, CamFields v, EnumSet<CameraFields> changes) {
        // updateSettings may itself add groups to changes; its return value seeds the General flag
        // used at the end.
        boolean changed = camera.updateSettings(v.getSettingsMap(), changes);

        final CameraModes arg = modeFor(camera, v.getCameraMode());
        if (camera.getMode() != arg) {
            camera.setMode(arg);
            changes.add(CameraFields.Mode);
            changed = true;
        }

        if (v.getSettingsMap().containsKey("is_preview_available")) {
            // A preview value of 0 or less means busy; for example 0 sets busy and 1 clears it.
            // Without the key the busy flag stays as it was.
            boolean busy = v.getSettingsMap().get("is_preview_available").intValue() <= 0;
            if (busy != camera.isCameraBusy()) {
                camera.setCameraBusy(busy);
                changed = true;
            }
        }

        if (camera.isKeepAwake() != v.isKeepAwake()) {
            camera.setKeepAwake(v.isKeepAwake());
            changed = true;
        }

        boolean capturing = v.isCapturing();
        // In Burst mode a busy camera also counts as capturing
        if (camera.getMode() == CameraModes.Burst) {
            // This must follow the busy update above so the Burst rule sees this poll's busy
            // state.
            capturing = capturing || camera.isCameraBusy();
        }
        // This reads camera.getMode() after the mode update above, so the Burst check uses the mode from
        // this poll.
        if (camera.isShutterOn() != capturing) {
            camera.setShutterOn(capturing);
            changed = true;
        }

        if (camera.getPhotosOnCard() != v.getStoredPhotoCount()) {
            camera.setPhotosOnCard(v.getStoredPhotoCount());
            // Reads the value just stored, so a count of 0xFFFF sets SdMissing and any other count
            // clears it.
            camera.setSdMissing(isUnsetValue(camera.getPhotosOnCard()));
            changed = true;
        }

        if (camera.getPhotosAvailable() != v.getAvailablePhotoCount()) {
            camera.setPhotosAvailable(v.getAvailablePhotoCount());
            // Recomputed whenever either capacity changes, using the camera's stored values so the
            // other capacity's latest value is included.
            camera.setSdFull(bothZero(camera.getPhotosAvailable(), camera.getVideoAvailable()));
            changed = true;
        }

        if (camera.getVideoAvailable() != v.getAvailableVideoMinutes()) {
            camera.setVideoAvailable(v.getAvailableVideoMinutes());
            camera.setSdFull(bothZero(camera.getPhotosAvailable(), camera.getVideoAvailable()));
            changed = true;
        }

        if (camera.getVideoOnCard() != v.getStoredVideoCount()) {
            camera.setVideoOnCard(v.getStoredVideoCount());
            changed = true;
        }

        if (changed) {
            // Base-field changes are reported under both General and GeneralExtended.
            changes.add(CameraFields.General);
            changes.add(CameraFields.GeneralExtended);
        }
    }

    /**
     * Applies the base fields first, then the extended ones from the same reply; the settings map
     * must contain "camera/LO", whose value is read without a presence check.
     */
    private synchronized void applyExtendedFields(GoProCamera camera, CamFields v, EnumSet<CameraFields> changes) {
        applyCameraFields(camera, v, changes);

        Map<String, Number> fields = v.getSettingsMap();
        boolean changed = camera.updateSettings(fields, changes);

        if (camera.isProtuneDefaultVideo() != v.isProtuneDefaultVideo()) {
            camera.setProtuneDefaultVideo(v.isProtuneDefaultVideo());
            changed = true;
        }

        // Protune photo and multishot defaults are set to true whatever the reply says; only the
        // video default follows the reply.
        if (!camera.isProtuneDefaultPhoto()) {
            camera.setProtuneDefaultPhoto(true);
            changed = true;
        }

        if (!camera.isProtuneDefaultMultishot()) {
            camera.setProtuneDefaultMultishot(true);
            changed = true;
        }

        // Looping is on when the value is above 0; flipping the current flag works because this
        // branch runs only when it differs from the reply.
        if (camera.isLoopingOn() != (fields.get("camera/LO").intValue() > 0)) {
            camera.setLoopingOn(!camera.isLoopingOn());
            changed = true;
        }

        // The unpacked seconds serve as both the playback position and the multi-shot countdown.
        int bt = unpackTime(v.getPlaybackValue());
        if (camera.getPlaybackPosition() != bt) {
            camera.setPlaybackPosition(bt);
            camera.setMultiShotCountdown(bt);
            changed = true;
        }

        // OtaReconnectFailed can be raised only on the first extended apply, and only if the
        // camera is then in OTA mode.
        if (firstPoll && camera.isInOtaMode()) {
            changes.add(CameraFields.OtaReconnectFailed);
        }

        if (changed) {
            changes.add(CameraFields.GeneralExtended);
        }

        firstPoll = false;
    }

    private synchronized void applySecondaryFields(GoProCamera camera, Map<String, Number> v, EnumSet<CameraFields> changes) {
        // Adds GeneralExtended only when updateSettings reports a change; it may add other groups
        // itself.
        if (camera.updateSettings(v, changes)) {
            changes.add(CameraFields.GeneralExtended);
        }
    }

    private void createExecutorIfNeeded() {
        if (executor == null) {
            // One thread means polls run strictly one after another; the name identifies the
            // thread in logs and thread dumps.
            executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "gp_status_poll_legacy");
                }
            });
        }
    }

    private CameraStatusStrategy strategyFor(int cameraType) {
        // Model 1 uses the Hero2 strategy, models 2 to 4 the Mavericks strategy, and every other
        // model, including 0 and negatives, the Indonesia strategy.
        switch (cameraType) {
            case 1:
                return hero2Status;
            case 2:
            case 3:
            case 4:
                return mavericksStatus;
            default:
                return indonesiaStatus;
        }
    }

    /**
     * Implementations fetch their own reply through connection and add changed groups to the
     * shared set; pollStatus sends the notification.
     */
    public interface CameraStatusStrategy {
        void update(GoProCamera camera, EnumSet<CameraFields> changes);
    }

    /**
     * Strategy for Hero2 based cameras
     */
    public class Hero2CameraStatus implements CameraStatusStrategy {
        @Override
        public void update(GoProCamera camera, EnumSet<CameraFields> changes) {
            final CamFields v;
            try {
                // Hero2 uses getCameraSettings() and applies only the base camera fields, not the extended ones.
                v = connection.getCameraSettings();
                if (v == null)
                    return;
            } catch (Exception e) {
                Log.warn(logTag, "FAIL: Camera Settings not received", e);
                return;
            }

            // A null reply or a failed request returns before this line, leaving the camera
            // untouched for this poll.
            applyCameraFields(camera, v, changes);
        }
    }

    /**
     * Strategy for Mavericks cameras
     */
    public class MavericksCameraStatus implements CameraStatusStrategy {
        @Override
        public void update(GoProCamera camera, EnumSet<CameraFields> changes) {
            final CamFields v;
            try {
                // Uses getCameraStatus rather than getCameraSettings and applies the extended
                // field set.
                v = connection.getCameraStatus();
                if (v == null)
                    return;
            } catch (Exception e) {
                Log.warn(logTag, "FAIL: Camera Settings not received", e);
                return;
            }

            applyExtendedFields(camera, v, changes);
        }
    }

    /**
     * Strategy for Indonesia cameras: the Mavericks status plus secondary settings
     */
    public class IndonesiaCameraStatus implements CameraStatusStrategy {
        private boolean firstRun = true;

        @Override
        public void update(GoProCamera camera, EnumSet<CameraFields> changes) {
            // The Mavericks status is applied first. The secondary settings are requested only
            // when camera.is3DReady() is true, and a null reply leaves the earlier updates in place.
            mavericksStatus.update(camera, changes);

            // The 3D-ready state used here may already have been updated by the Mavericks call
            // just above.
            if (camera.is3DReady()) {
                final Map<String, Number> v;
                try {
                    v = connection.getSecondaryCameraInfo();
                    if (v == null)
                        return;
                } catch (Exception e) {
                    Log.warn(logTag, "FAIL: Secondary Camera Settings not received", e);
                    return;
                }

                // Runs only after a non-null secondary reply; a failed request is logged and
                // leaves the Mavericks updates in place.
                applySecondaryFields(camera, v, changes);

                if (firstRun) {
                    firstRun = false;
                }
            }
        }
    }

    public static class CameraMode {
    }
}

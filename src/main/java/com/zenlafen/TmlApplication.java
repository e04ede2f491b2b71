/*
 * Application entry point that builds the shared Client, fills first-run defaults and wraps the
 * crash handler. onCreate's order matters: crash reporting starts first, and defaults are written
 * before the default video quality and RecordingAuthority read them. The public fields are shared
 * state that activities read through the application.
 */
package com.zenlafen;

import android.app.Application;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.zenlafen.jsonrpc.data.VideoQuality;
import com.zenlafen.util.RecordingAuthority;

import io.fabric.sdk.android.Fabric;

import org.opencv.android.OpenCVLoader;

public class TmlApplication extends Application {
    private static final String TAG = TmlApplication.class.getSimpleName();

    /**
     * Runs once when the class loads and records whether the OpenCV native code loaded.
     */
    public static final boolean openCvLoaded = OpenCVLoader.initDebug();

    public Client client;
    public RecordingAuthority recordingAuthority;

    /**
     * Whether advanced settings are shown.
     */
    public boolean alwaysAdvanced;

    /**
     * Cleared by the crash handler before the process dies. Nothing in this class sets it to true.
     */
    public static boolean appRunning = false;

    /**
     * Crash reporting starts first so startup failures are reported. Defaults must exist before
     * setVideoQuality reads the default quality and before RecordingAuthority is built.
     */
    @Override public void onCreate() {
        super.onCreate();
        initCrashReporting();

        client = new Client(this);

        // Create a default user config
        initDefaultSettings();

        client.setVideoQuality(client.getSettings().getDefaultQuality());

        recordingAuthority = new RecordingAuthority(client.getSettings());

        installCrashHandler();
    }

    /**
     * Installed last, so it wraps whatever default handler exists at that point, including one set
     * during crash reporting setup.
     */
    private void installCrashHandler() {
        final Thread.UncaughtExceptionHandler uncaughtExceptionHandler =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.i(TAG, "Reached uncaught exception handler");
                appRunning = false;
                CameraBroadcastService.cancelNotification(TmlApplication.this);
                // After the app's own cleanup, the crash is passed on to the previous handler, so
                // its normal handling still runs.
                uncaughtExceptionHandler.uncaughtException(thread, ex);
            }
        });
    }

    private void initCrashReporting() {
        final Crashlytics crashlytics = new Crashlytics.Builder().core(
                new CrashlyticsCore.Builder()
                .disabled(false)
                .build()).build();
        Fabric.with(this, crashlytics);
    }

    /**
     * A missing low quality marks a fresh configuration. Only then are the identity fields blanked
     * and every flag set to false. Medium and high qualities are each filled independently
     * whenever missing.
     */
    private void initDefaultSettings() {
        // The advanced flag starts from the same resource that SettingsActivity uses to hide the
        // advanced-settings button.
        alwaysAdvanced = getResources().getBoolean(R.bool.always_advanced);
        ClientSettings clientSettings = client.getSettings();
        if (!clientSettings.hasLowQuality()) {
            clientSettings.setFirstName("");
            clientSettings.setLastName("");
            clientSettings.setTelephone("");
            clientSettings.getShouldRecordLocally().setValue(false);
            clientSettings.getRecordRawCamera().setValue(false);

            VideoQuality lowQuality = new VideoQuality(VideoQuality.PRESETS[1], 5, 250000, 20, 49);
            clientSettings.setLowQuality(lowQuality, false);
            clientSettings.setForceBitrate(false);
            clientSettings.getShowOsdText().setValue(false);
            clientSettings.getHardLimitFps().setValue(false);
            clientSettings.getShouldUseGps().setValue(false);
            clientSettings.getForceAlaw().setValue(false);

            clientSettings.getServerIp().setValue("10.0.0.5");
        }
        if (!clientSettings.hasMediumQuality()) {
            VideoQuality mediumQuality = new VideoQuality(VideoQuality.PRESETS[1],
                    10, 450000, 20, 47);
            clientSettings.setMediumQuality(mediumQuality, false);
        }
        if (!clientSettings.hasHighQuality()) {
            VideoQuality highQuality = new VideoQuality(VideoQuality.PRESETS[1],
                    10, 750000, 20, 45);
            clientSettings.setHighQuality(highQuality, false);
        }
    }

}

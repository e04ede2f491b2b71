/*
 * Runs the main landscape screen: it binds to CameraBroadcastService, draws each frame it delivers
 * into the video frame, and mirrors the service's streaming, connection, bitrate and rotation
 * state through change listeners that hop to the UI thread. onResume starts the service if needed
 * and binds it, and onPause unbinds it. onServiceConnected attaches the listeners and pushes the
 * selected quality; onServiceDisconnected, or an explicit unbind, detaches them and clears
 * cameraService. Two spinners pick the frame acquisition method, kept in step with the shared
 * settings, and a quality preset built from the settings. A background thread refreshes the
 * recording clock every 300 ms until onDestroy.
 */
package com.zenlafen;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnItemSelected;

import com.crashlytics.android.Crashlytics;
import com.zenlafen.jsonrpc.data.Resolution;
import com.zenlafen.jsonrpc.data.VideoQuality;
import com.zenlafen.settingsui.RecordingFragment;
import com.zenlafen.settingsui.SettingsActivity2;
import com.zenlafen.util.AbstractStateVariable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.Instant;
import org.joda.time.Interval;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class MainActivity extends BaseActivity {

    private static final String logTag = MainActivity.class.getSimpleName();
    /**
     * splashShown is saved under this key and restored in onCreate, so a recreated activity does
     * not show the splash again.
     */
    private static final String splashAnimationKey = MainActivity.class.getSimpleName() + ".SPLASH_ANIMATION_EXECUTED";

    @InjectView(R.id.surfaceView_video)
    FrameLayout mSurfaceViewVideo;

    @InjectView(R.id.button_toggleStream)
    ImageView mImageButtonToggleStream;

    @InjectView(R.id.imageView_registerDevice)
    ImageView mButtonSettings;

    @InjectView(R.id.textView_stats)
    TextView mTextViewStats;

    @InjectView(R.id.spinner_qualities)
    Spinner mSpinnerQualities;

    @InjectView(R.id.spinner_cameras)
    Spinner mSpinnerCameras;

    @InjectView(R.id.text_indicator)
    TextView mTextViewIndicator;

    @InjectView(R.id.text_indicator_sub)
    TextView mTextViewSubIndicator;

    @InjectView(R.id.splash_screen)
    RelativeLayout mLayoutSplashScreen;

    @InjectView(R.id.text_clock)
    TextView mTextClock;

    @InjectView(R.id.imageView_sound)
    ImageView mImageViewSound;

    @InjectView(R.id.imageView_rotateToggle)
    ImageView mImageViewRotateToggle;

    @InjectView(R.id.imageView_isRecording)
    ImageView mImageViewIsRecording;

    @InjectView(R.id.layout_videoFrame)
    ViewGroup mLayoutVideoFrame;

    /**
     * Set on the listener's thread when streaming turns on and cleared when it turns off; the
     * timer thread reads it, and null makes it show the default clock label.
     */
    private Instant recordingStartTime;
    private PeriodFormatter durationFormatter;

    private CameraBroadcastService cameraService;
    private Intent serviceIntent;

    /**
     * Cleared in onCreate for portrait, where no layout is set and no views are injected; onResume
     * and onPause check it before touching views or the service.
     */
    private boolean isLandscape = true;
    private boolean timerRunning;
    private AnimatorSet recordingBlinkAnimator;
    private AnimatorSet splashFadeAnimator;

    private AbstractStateVariable.StateVariableChangeListener<CameraBroadcastService.FrameAcquisitionMethod> cameraSelectionListener = new SelectedCameraListener();
    private ServiceConnection serviceConnection = new ServiceConnection();
    /**
     * True from bindService until unbindCameraService, so each bind is unbound at most once even
     * if onPause and an explicit stop both run.
     */
    private boolean serviceBound = false;

    private AbstractStateVariable.StateVariableChangeListener<Boolean> recordingStatusListener = new RecordingStatusListener();
    private AbstractStateVariable.StateVariableChangeListener<CameraBroadcastService.Status> connectionStatusListener = new ConnectionStatusListener();
    private AbstractStateVariable.StateVariableChangeListener<Long> kbpsListener = new KBPSUpdateListener();
    private AbstractStateVariable.StateVariableChangeListener<Boolean> rotateStatusListener = new RotateStatusChangeListener();

    /**
     * Guards splashShown when a service connects, so the fade animation starts only once.
     */
    public final Object serviceLock = new Object();
    public boolean splashShown = false;

    /**
     * Refilled by loadSupportedResolutions on each landscape onCreate.
     */
    public static List<Resolution> supportedResolutions;


    /**
     * Frames can arrive off the UI thread, so each one is handed to showFrame through
     * runOnUiThread.
     */
    private CameraBroadcastService.VideoController.BitmapListener bitmapListener = new CameraBroadcastService.VideoController.BitmapListener() {
        @Override
        public void onFrameReady(final Bitmap image, final int bitmapRotation) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showFrame(image, bitmapRotation);
                }
            });
        }
    };

    /**
     * Moves the frame listener from the old service to the new one, so frames from a service being
     * dropped stop reaching showFrame; passing null only removes it.
     */
    private void setCameraService(CameraBroadcastService value) {
        if (cameraService != null) {
            cameraService.getVideoController().removeBitmapListener(bitmapListener);
        }

        cameraService = value;

        if (cameraService != null) {
            cameraService.getVideoController().addBitmapListener(bitmapListener);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onCameraServiceChanged();
            }
        });
    }

    private CameraBroadcastService getCameraService() {
        return cameraService;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the orientation check, so it also holds for a portrait instance that returns
        // early.
        TmlApplication.appRunning = true;
        if (savedInstanceState != null) {
            splashShown = savedInstanceState.getBoolean(splashAnimationKey);
        }

        // A portrait instance returns before setContentView, leaving every injected view null;
        // isLandscape keeps later callbacks from using them.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = false;
            return;
        }
        setContentView(R.layout.activity_main);

        // Must follow setContentView, because injection looks up the views by id in the inflated
        // layout.
        ButterKnife.inject(this);

        loadSupportedResolutions();

        serviceIntent = new Intent(this, CameraBroadcastService.class);

        // validMethods holds every enum value in declaration order, so an adapter position equals
        // the value's ordinal.
        CameraBroadcastService.FrameAcquisitionMethod[] allMethods = CameraBroadcastService.FrameAcquisitionMethod.values();
        CameraBroadcastService.FrameAcquisitionMethod[] validMethods = new CameraBroadcastService.FrameAcquisitionMethod[allMethods.length];

        int i = 0;
        for (CameraBroadcastService.FrameAcquisitionMethod currentMethod : allMethods) {
            validMethods[i] = currentMethod;
            i++;
        }

        // Override getView and getDropDownView to use optional labels instead of the enum name directly
        final ArrayAdapter<CameraBroadcastService.FrameAcquisitionMethod> selectedCameraAdapter = new ArrayAdapter<CameraBroadcastService.FrameAcquisitionMethod>(this, R.layout.black_bg_list_item, validMethods) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // The label comes from the enum value at this position; the tag lets code read the
                // value back from the row view.
                CameraBroadcastService.FrameAcquisitionMethod acquisitionMethod = (CameraBroadcastService.FrameAcquisitionMethod) mSpinnerCameras.getItemAtPosition(position);
                TextView textView = (TextView) v;

                switch (acquisitionMethod) {
                    case BACK_ANDROID_CAMERA:
                        textView.setText(R.string.cameraSelection_label_back);
                        break;
                    case FRONT_ANDROID_CAMERA:
                        textView.setText(R.string.cameraSelection_label_front);
                        break;
                    case USB_CAMERA:
                        textView.setText(R.string.cameraSelection_label_usb);
                        break;
                    case RTSP_CAMERA:
                        textView.setText(R.string.cameraSelection_label_rtsp);
                        break;
                    case GOPRO_CAMERA:
                        textView.setText(R.string.cameraSelection_label_gopro);
                    default:
                        break;
                }
                textView.setGravity(Gravity.CENTER);
                v.setTag(acquisitionMethod);
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Built from getView's layout, so dropdown rows look like the closed spinner but
                // on a dark grey background.
                TextView v = (TextView) super.getView(position, convertView, parent);
                CameraBroadcastService.FrameAcquisitionMethod acquisitionMethod = (CameraBroadcastService.FrameAcquisitionMethod) mSpinnerCameras.getItemAtPosition(position);
                switch (acquisitionMethod) {
                    case BACK_ANDROID_CAMERA:
                        v.setText(R.string.cameraSelection_label_back);
                        break;
                    case FRONT_ANDROID_CAMERA:
                        v.setText(R.string.cameraSelection_label_front);
                        break;
                    case USB_CAMERA:
                        v.setText(R.string.cameraSelection_label_usb);
                        break;
                    case RTSP_CAMERA:
                        v.setText(R.string.cameraSelection_label_rtsp);
                        break;
                    case GOPRO_CAMERA:
                        v.setText(R.string.cameraSelection_label_gopro);
                    default:
                        break;
                }
                v.setTag(acquisitionMethod);
                v.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
                return v;
            }
        };

        // Prints hours, minutes and seconds, each with at least two digits and the timeSeparator
        // string between them; 1 h 5 min 7 s prints 01, 05 and 07.
        durationFormatter = new PeriodFormatterBuilder()
                .printZeroAlways().minimumPrintedDigits(2).appendHours().appendSeparator(getString(R.string.timeSeparator))
                .appendMinutes().appendSeparator(getString(R.string.timeSeparator)).appendSeconds().toFormatter();

        recordingBlinkAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.fadeoutin);
        splashFadeAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.fadeoutforever);

        timerRunning = true;
        // Polls every 300 ms rather than waiting for events, so the clock advances while recording
        // without any listener firing.
        final Thread timerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (timerRunning) {
                        // Read once into a local so the null check and the interval use the same
                        // value even if a listener changes the field meanwhile.
                        final Instant time = recordingStartTime;
                        if (time == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mTextClock.setText(R.string.recorderTimer_label_default);
                                }
                            });
                        } else {
                            // Example: a start 65 seconds ago gives a period of 1 minute 5
                            // seconds, printed as 00, 01 and 05.
                            final Period period = new Interval(time, Instant.now()).toPeriod();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mTextClock.setText(durationFormatter.print(period));
                                }
                            });
                        }
                        Thread.sleep(300);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }, "Timer");

        mSpinnerCameras.setAdapter(selectedCameraAdapter);
        // The listener is attached before the selection is restored, so a later change to the
        // stored method also moves the spinner.
        getTmlApplication().client.getSettings().getFrameAcquisitionMethod().addChangeListener(cameraSelectionListener);
        mSpinnerCameras.setSelection(selectedCameraAdapter.getPosition(getTmlApplication().client.getSettings().getFrameAcquisitionMethod().getValue()));
        recordingBlinkAnimator.setTarget(mImageButtonToggleStream);
        splashFadeAnimator.setTarget(mLayoutSplashScreen);

        // The speaker icon is activated when sound is on, that is when the setting is not muted.
        mImageViewSound.setActivated(!getTmlApplication().client.getSettings().isMuted());

        // The adapter starts empty; refreshQualityOptions fills it below and again in each
        // onResume.
        mSpinnerQualities.setAdapter(new ArrayAdapter<NamedVideoQuality>(this, R.layout.black_bg_list_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                NamedVideoQuality quality = (NamedVideoQuality) mSpinnerQualities.getItemAtPosition(position);
                ((TextView) v).setGravity(Gravity.CENTER);
                v.setTag(quality);
                // Disabled presets cannot be picked and are drawn in grey.
                v.setEnabled(quality.enabled);
                if (!quality.enabled) {
                    ((TextView) v).setTextColor(Color.rgb(100, 100, 100));
                }

                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);
                NamedVideoQuality quality = (NamedVideoQuality) mSpinnerQualities.getItemAtPosition(position);
                v.setTag(quality);
                v.setEnabled(quality.enabled);
                v.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
                if (!quality.enabled) {
                    v.setTextColor(Color.rgb(100, 100, 100));
                }

                return v;
            }
        });

        // The splash stays visible until the first service connection runs the fade animation.
        if (!splashShown) {
            mLayoutSplashScreen.setVisibility(View.VISIBLE);
        }

        timerThread.start();
        // No service is held yet, so this only posts onCameraServiceChanged.
        setCameraService(null);
        refreshQualityOptions();

        // When another screen has been started in front, this activity closes so the user cannot
        // return to it with back.
        if (redirectToSetupIfNeeded()) {
            finish();
            Log.i(logTag, "Finished main acitivty, first or updated");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(splashAnimationKey, splashShown);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isLandscape) {
            // The recording indicator follows the local-recording setting each time the screen
            // returns.
            mImageViewIsRecording.setVisibility(
                    getTmlApplication().client.getSettings().getShouldRecordLocally().getValue() ? View.VISIBLE : View.GONE
            );
            refreshQualityOptions();
            // Paired with the unbind in onPause, so the service is bound only while this screen is
            // in the foreground.
            bindCameraService();
        }
    }

    @Override
    public void onBackPressed() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button acts; the negative one just dismisses the dialog.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        MainActivity.super.onBackPressed();
                        // The service is stopped only if one is bound, after unbinding from it.
                        CameraBroadcastService service = getCameraService();
                        if (service != null) {
                            // Don't kill service if it wasn't create
                            unbindCameraService();
                            stopService(serviceIntent);
                        }
                        finish();
                        Log.i(logTag, "Finished main acitivty, back pressed");
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.exitQuestion_label)
                .setPositiveButton(android.R.string.yes, dialogClickListener)
                .setNegativeButton(android.R.string.no, dialogClickListener)
                .create().show();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (isLandscape) {
            unbindCameraService();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Ends the timer loop within about 300 ms; the thread is not interrupted.
        timerRunning = false;
        // Added in onCreate; the settings outlive this screen.
        getTmlApplication().client.getSettings().getFrameAcquisitionMethod().removeChangeListener(cameraSelectionListener);
    }

    private void updateConnectionStatus(CameraBroadcastService.Status status) {
        boolean isConnectedToChannel = getTmlApplication().client.isConnectedToChannel();
        int channelId = getTmlApplication().client.getChannel();
        // The -1 defaults are replaced in each branch of the switch; every Status case handled
        // there sets all four values.
        int connectionStatusLabel = -1;
        String connectionStatusSubLabel = "";
        int statusColor = -1;
        int streamToggleIcon = -1;
        int speakerIcon = R.drawable.speaker;

        switch (status) {
            // Note that RECONNECTING modifies the values of these variables later on
            case DISCONNECTED:
                connectionStatusLabel = R.string.connectionStatus_label_notConnected;
                connectionStatusSubLabel = getResources().getString(R.string.connectionStatus_subLabel_notConnected);
                statusColor = R.color.videoStatus_notConnected;
                streamToggleIcon = R.drawable.play_disconnected_complete;
                break;
            case CONNECTED:
                connectionStatusLabel = R.string.connectionStatus_label_connected;
                connectionStatusSubLabel = getResources().getString(R.string.connectionStatus_subLabel_connected);
                statusColor = R.color.videoStatus_connectedToServer;
                streamToggleIcon = R.drawable.play_rdy_complete;
                break;
            case ESTABLISHING_STREAM:
                connectionStatusLabel = R.string.connectionStatus_label_streaming;
                if (isConnectedToChannel) {
                    connectionStatusSubLabel = getString(R.string.connectionStatus_subLabel_streaming) + " (" + channelId + ")";
                } else {
                    connectionStatusSubLabel = getString(R.string.connectionStatus_subLabel_streaming);
                }
                statusColor = R.color.videoStatus_sendingVideo;
                streamToggleIcon = R.drawable.play_wait_complete;
                break;
            // RECONNECTING shares the STREAMING colour, icon and speaker choice, and only its
            // texts are replaced below. Example: connected to channel 7, it shows the interrupted
            // label and the interrupted sub-label followed by (7).
            case RECONNECTING:
            case STREAMING:
                speakerIcon = mImageViewSound.isActivated()
                        ? R.drawable.speaker_sending
                        : R.drawable.speaker;
                if (isConnectedToChannel) {
                    connectionStatusLabel = R.string.connectionStatus_label_transmitting;
                    connectionStatusSubLabel = getString(R.string.connectionStatus_subLabel_transmitting) + " (" + channelId + ")";
                    statusColor = R.color.videoStatus_streaming;
                } else {
                    connectionStatusLabel = R.string.connectionStatus_label_streaming;
                    connectionStatusSubLabel = getString(R.string.connectionStatus_subLabel_transmitting_NC);
                    statusColor = R.color.videoStatus_sendingVideo;
                }
                streamToggleIcon = R.drawable.play_live_complete;
                break;
        }

        if (status == CameraBroadcastService.Status.RECONNECTING) {
            connectionStatusLabel = R.string.connectionStatus_label_interrupted;
            if (isConnectedToChannel) {
                connectionStatusSubLabel = getString(R.string.connectionStatus_subLabel_interrupted) + " (" + channelId + ")";
            } else {
                connectionStatusSubLabel = getString(R.string.connectionStatus_subLabel_interrupted);
            }
        }

        mImageViewSound.setImageDrawable(getDrawableCompat(speakerIcon));
        mTextViewIndicator.setText(connectionStatusLabel);
        mTextViewSubIndicator.setText(connectionStatusSubLabel);
        setFrameBackground(getResources().getColor(statusColor));
        mImageButtonToggleStream.setImageDrawable(getDrawableCompat(streamToggleIcon));
        // Settings can be opened only while not streaming, that is in CONNECTED or DISCONNECTED;
        // otherwise the button is also hidden.
        mButtonSettings.setEnabled(status == CameraBroadcastService.Status.CONNECTED || status == CameraBroadcastService.Status.DISCONNECTED);
        mButtonSettings.setVisibility(mButtonSettings.isEnabled() ? View.VISIBLE : View.INVISIBLE);
    }

    private void setFrameBackground(int drawable) {
        mLayoutVideoFrame.setBackgroundColor(drawable);
    }

    private void onCameraServiceChanged() {

    }

    /**
     * Keeps the screen on while streaming and clears the flag as soon as it stops.
     */
    private void updateRecordingState(boolean status) {
        if (status) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        mImageButtonToggleStream.setContentDescription(getString(status ? R.string.toggleStream_label_stop : R.string.toggleStream_label_start));
        if (!status) {
            // Ending the blink animation and restoring full alpha ensures a stop never leaves the
            // button faded mid-blink.
            if (recordingBlinkAnimator.isRunning()) {
                recordingBlinkAnimator.end();
            }
            mImageButtonToggleStream.setAlpha(1f);
        }
        // Starting only when not already running keeps a repeated true from restarting the blink.
        if (!recordingBlinkAnimator.isRunning() && status) {
            recordingBlinkAnimator.start();
        }
    }

    private void showFrame(Bitmap bitmap, int bitmapRotation) {
        // Example: a rotation of 90 draws the frame rotated by -90 degrees, swapping its width and
        // height.
        if (bitmapRotation != 0) {
            Matrix rotateMatrix = new Matrix();
            rotateMatrix.setRotate(-bitmapRotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateMatrix, true);
        }

        mSurfaceViewVideo.setBackground(new BitmapDrawable(bitmap));
        // Resolution receives the bitmap's height first and width second; updateVideoLayout then
        // sizes the view from these fields.
        updateVideoLayout(new Resolution(bitmap.getHeight(), bitmap.getWidth()));
    }

    private void setRotateActivated(boolean value) {
        mImageViewRotateToggle.setActivated(value);
    }

    /**
     * With bind flags 0 the bind does not create the service, so it is started first; a started
     * service also keeps running after onPause unbinds it.
     */
    private void bindCameraService() {
        if (!isCameraServiceRunning()) {
            startService(serviceIntent);
        }
        bindService(serviceIntent, serviceConnection, 0);
        serviceBound = true;
    }

    /**
     * Detaches the listeners and clears cameraService as well, because onServiceDisconnected is
     * not called for a deliberate unbind. onServiceConnected adds them again at the next bind.
     */
    private void unbindCameraService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            if (cameraService != null)
                serviceConnection.onServiceDisconnected(new ComponentName(this, CameraBroadcastService.class));
            setCameraService(null);
            serviceBound = false;
        }
    }

    /**
     * Checks in order: expiry, terms of use, a missing first name, then no available quality. A
     * true result means another activity was started and the caller should finish; a missing name
     * opens settings but returns false so this screen stays open beneath it.
     */
    private boolean redirectToSetupIfNeeded() {
        Intent i;

        if (VersionOutdater.isExpired()) {
            i = new Intent(this, OutdatedActivity.class);
            startActivity(i);
            Crashlytics.log(Log.INFO, logTag, "App outdated, jumping to outdated activity");
        } else if (!getTmlApplication().client.getSettings().hasAgreedToTou()) {
            i = new Intent(this, TOUActivity.class);
            startActivity(i);
            Crashlytics.log(Log.INFO, logTag, "Jumping to TOU accept activity");
        } else if (getTmlApplication().client.getSettings().getFirstName() == null) {
            Toast.makeText(this, R.string.enterDetails_toast, Toast.LENGTH_SHORT).show();
            OnClickRegisterDevice();
            return false;
        } else if (!getTmlApplication().client.getSettings().isAnyQualityAvailable()) {
            Toast.makeText(this, R.string.enterQualities_toast, Toast.LENGTH_SHORT).show();
            i = new Intent(this, QualitiesActivity.class);
            startActivity(i);
            Crashlytics.log(Log.INFO, logTag, "Jumping to Qualities activity since all qualities are unavailable");
        } else {
            return false;
        }

        return true;
    }

    @OnClick(R.id.imageView_registerDevice)
    void OnClickRegisterDevice() {
        // The service is stopped before settings open, after unbinding, and only if one is bound.
        CameraBroadcastService service = cameraService;
        if (service != null) {
            // Don't kill service if it wasn't create
            unbindCameraService();
            stopService(serviceIntent);
        }
        Intent setupIntent = new Intent(this, SettingsActivity2.class);
        startActivity(setupIntent);
        Crashlytics.log(Log.INFO, logTag, "Moving to settings activity");
    }

    @OnClick(R.id.button_toggleStream)
    void OnClickToggleStream() {
        Crashlytics.log(Log.DEBUG, logTag, "Toggle stream button clicked");
        // Without a bound service the tap does nothing.
        CameraBroadcastService service = getCameraService();
        if (service != null) {
            service.toggleStreaming();
        }
    }

    @OnClick(R.id.imageView_sound)
    void OnClickSound(View v) {
        // The mute setting is toggled first, and the icon and the service are then set from its
        // new value.
        getTmlApplication().client.getSettings().toggleMute();
        v.setActivated(!getTmlApplication().client.getSettings().isMuted());
        CameraBroadcastService service = getCameraService();
        if (service != null) {
            // Keeps the service's sound-on state the inverse of the mute setting.
            service.getSoundOn().setValue(!getTmlApplication().client.getSettings().isMuted());
        }
    }

    @OnClick(R.id.imageView_rotateToggle)
    void OnClickRotateToggle(View view) {
        // A null cameraService raises the caught exception, so a tap while unbound does nothing.
        try {
            cameraService.getVideoController().toggleRotateVideo();
        } catch (NullPointerException e) {
            return;
        }
    }

    @OnItemSelected(R.id.spinner_qualities)
    void OnItemSelectedSpinnerQualities(int position) {
        try {
            // A null item raises the caught exception, which is logged instead of propagating.
            VideoQuality videoQuality = ((NamedVideoQuality) mSpinnerQualities.getItemAtPosition(position)).quality;
            applyQuality(videoQuality);
        } catch (NullPointerException ex) {
            Crashlytics.logException(ex);
        }
    }

    private void applyQuality(VideoQuality videoQuality) {
        // The quality is applied only outside a refresh, after the first refresh, and with a
        // service and controller present; otherwise the selection is kept and onServiceConnected
        // applies it later.
        if (!updatingQualities && qualitiesInitialized && getCameraService() != null && getCameraService().getVideoController() != null) {
            Crashlytics.log(Log.INFO, logTag, "Setting new quality");
            // The client and the service's video controller both receive the same quality.
            getTmlApplication().client.setVideoQuality(videoQuality);
            getCameraService().getVideoController().setQuality(videoQuality);
            Log.i(logTag, "New quality set: " + videoQuality);
        }
    }

    @OnItemSelected(R.id.spinner_cameras)
    void OnItemSelectedSpinnerCameras(int position) {
        // The choice is written to the shared settings; SelectedCameraListener then sees the value
        // already selected and leaves the spinner alone.
        Crashlytics.log(Log.INFO, logTag, "Selected new encoding method");
        CameraBroadcastService.FrameAcquisitionMethod acquistionMethod = (CameraBroadcastService.FrameAcquisitionMethod) mSpinnerCameras.getItemAtPosition(position);
        getTmlApplication().client.getSettings().getFrameAcquisitionMethod().setValue(acquistionMethod);
        Log.i(logTag, "New acquisition method set: " + acquistionMethod);
    }

    /**
     * updatingQualities is true only while refreshQualityOptions rebuilds the adapter, and
     * qualitiesInitialized turns true after its first run; applyQuality checks both.
     */
    boolean updatingQualities = false;
    boolean qualitiesInitialized = false;

    /**
     * Rebuilds the spinner from the enabled presets, then selects the entry matching the
     * client's current quality.
     */
    private void refreshQualityOptions() {
        // Read before the adapter is cleared, so the selection restored below reflects the quality
        // in use before the refresh.
        VideoQuality quality = getTmlApplication().client.getVideoQuality();
        ArrayAdapter<NamedVideoQuality> adapter = (ArrayAdapter<NamedVideoQuality>) mSpinnerQualities.getAdapter();
        updatingQualities = true;
        adapter.clear();

        if (getTmlApplication().client.getSettings().isLowQualityAvailable()) {
            adapter.add(new NamedVideoQuality(getTmlApplication().client.getSettings().getLowQuality(), getString(R.string.quality_label_low), getTmlApplication().client.getSettings().isLowQualityAvailable(), getTmlApplication().client.getSettings().isLowQualityAvailable()));
        }
        if (getTmlApplication().client.getSettings().isMediumQualityAvailable()) {
            adapter.add(new NamedVideoQuality(getTmlApplication().client.getSettings().getMediumQuality(), getString(R.string.quality_label_medium), getTmlApplication().client.getSettings().isMediumQualityAvailable(), getTmlApplication().client.getSettings().isMediumQualityAvailable()));
        }
        if (getTmlApplication().client.getSettings().isHighQualityAvailable()) {
            adapter.add(new NamedVideoQuality(getTmlApplication().client.getSettings().getHighQuality(), getString(R.string.quality_label_high), getTmlApplication().client.getSettings().isHighQualityAvailable(), getTmlApplication().client.getSettings().isHighQualityAvailable()));
        }

        updatingQualities = false;
        qualitiesInitialized = true;

        // Preset 0 if the current quality equals low in every field, 2 if it equals high, otherwise
        // 1. Equality compares resolution, qpMax, qpMin, frameRate and bitRate.
        int position = 1;
        VideoQuality low = getTmlApplication().client.getSettings().getLowQuality();
        VideoQuality medium = getTmlApplication().client.getSettings().getMediumQuality();
        VideoQuality high = getTmlApplication().client.getSettings().getHighQuality();

        if (!quality.resolution.equals(low.resolution)
                || quality.qpMax != low.qpMax
                || quality.qpMin != low.qpMin
                || quality.frameRate != low.frameRate
                || quality.bitRate != low.bitRate) {
            if (quality.resolution.equals(high.resolution)
                    && quality.qpMax == high.qpMax
                    && quality.qpMin == high.qpMin
                    && quality.frameRate == high.frameRate
                    && quality.bitRate == high.bitRate) {
                position = 2;
            } else if (!quality.resolution.equals(medium.resolution)
                    || quality.qpMax != medium.qpMax
                    || quality.qpMin != medium.qpMin
                    || quality.frameRate != medium.frameRate
                    || quality.bitRate != medium.bitRate) {
                position = 1; // Fallback to medium
            } else {
                // Any match other than low or high, including medium itself, gives 1.
                position = 1;
            }
        } else {
            position = 0;
        }

        // The spinner holds only the available presets: those left out before the preset move it
        // up, and a preset left out itself gives the last entry at most.
        if (position == 2 && !getTmlApplication().client.getSettings().isMediumQualityAvailable()) position--;
        if (position > 0 && !getTmlApplication().client.getSettings().isLowQualityAvailable()) position--;
        // Example: with low off and medium and high on, the adapter holds medium and high; a
        // current high quality gives 2, stays 2, then drops to 1, which selects high.
        mSpinnerQualities.setSelection(Math.min(position, adapter.getCount() - 1));
    }

    private boolean isCameraServiceRunning() {
        return isServiceRunning(CameraBroadcastService.class);
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        // Scans every running service the system reports, matching on the fully qualified class
        // name.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void updateVideoLayout(Resolution resolution) {
        if (resolution != null) {
            ViewGroup parent = (ViewGroup) mSurfaceViewVideo.getParent();
            int mWidth = parent.getWidth();
            int mHeight = parent.getHeight();
            RelativeLayout.LayoutParams params;

            // Fits the view inside its parent at the ratio height/width from the resolution.
            // Example: a 1280 by 720 parent with height 480 and width 640 fails the test, since
            // 720 is not above 960, and gets 540 by 720.
            if (mHeight > (resolution.height * mWidth) / resolution.width)
                params = new RelativeLayout.LayoutParams(mWidth, resolution.height * mWidth / resolution.width);
            else
                params = new RelativeLayout.LayoutParams(resolution.height * mHeight / resolution.width, mHeight);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            mSurfaceViewVideo.setLayoutParams(params);
        }
    }

    static void loadSupportedResolutions() {
        List<Camera.Size> sizes;
        int[] fpsRange;

        Camera camera = null;
        try {
            // A failed open is logged; camera then stays null and the presets below are used.
            camera = Camera.open();
        } catch (Exception ex) {
            Log.e("Camera", "Camera is not available (in use or does not exist): " +
                    ex.getLocalizedMessage());
        }

        if (camera != null) {
            sizes = camera.getParameters().getSupportedPreviewSizes();
            fpsRange = new int[2];
            camera.getParameters().getPreviewFpsRange(fpsRange);

            supportedResolutions = new ArrayList<>();

            // Both bounds are strict, so a size equal to the low or high resolution in either
            // dimension is left out.
            for (Camera.Size size : sizes) {
                if (size.width > RecordingFragment.LOW_RESOLUTION.width && size.width < RecordingFragment.HIGH_RESOLUTION.width &&
                        size.height > RecordingFragment.LOW_RESOLUTION.height && size.height < RecordingFragment.HIGH_RESOLUTION.height) {
                    supportedResolutions.add(new Resolution(size.width, size.height));
                }
            }
            // Released at once because only the parameters were needed, which frees the camera for
            // the streaming service.
            camera.release();
        } else {
            supportedResolutions = new ArrayList<>();
            // Without a camera the list is the fixed VideoQuality presets.
            Collections.addAll(supportedResolutions, VideoQuality.PRESETS);
        }
    }

    private class RotateStatusChangeListener implements AbstractStateVariable.StateVariableChangeListener<Boolean> {
        @Override
        public void onChanged(final Boolean value) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Crashlytics.log(Log.INFO, logTag, "Rotate status:" + String.valueOf(value));
                    setRotateActivated(value);
                }
            });
        }
    }

    private class KBPSUpdateListener implements AbstractStateVariable.StateVariableChangeListener<Long> {
        @Override
        public void onChanged(final Long value) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The value is divided by 1024 before formatting; 2048 is shown as 2.0 in the
                    // bitrate label.
                    mTextViewStats.setText(String.format(getString(R.string.bitrateUpdates_label), value / 1024.0f));
                }
            });
        }
    }

    private class SelectedCameraListener implements AbstractStateVariable.StateVariableChangeListener<CameraBroadcastService.FrameAcquisitionMethod> {
        @Override
        public void onChanged(final CameraBroadcastService.FrameAcquisitionMethod value) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CameraBroadcastService.FrameAcquisitionMethod currentCamera = (CameraBroadcastService.FrameAcquisitionMethod) mSpinnerCameras.getSelectedItem();
                    // Selecting only on a difference avoids calling setSelection again for the
                    // change this spinner itself made.
                    if (currentCamera != value) {
                        mSpinnerCameras.setSelection(((ArrayAdapter) mSpinnerCameras.getAdapter()).getPosition(value));
                    }
                }
            });
        }
    }

    private class RecordingStatusListener implements AbstractStateVariable.StateVariableChangeListener<Boolean> {
        @Override
        public void onChanged(final Boolean value) {
            // Set on the notifying thread before posting, so the clock counts from the moment of
            // the change.
            recordingStartTime = value ? Instant.now() : null;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Crashlytics.log(Log.INFO, logTag, "Recording status:" + String.valueOf(value));
                    updateRecordingState(value);
                }
            });
        }
    }

    private class ConnectionStatusListener implements AbstractStateVariable.StateVariableChangeListener<CameraBroadcastService.Status> {
        @Override
        public void onChanged(final CameraBroadcastService.Status value) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateConnectionStatus(value);
                }
            });
        }
    }

    private class ServiceConnection implements android.content.ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only a connection to CameraBroadcastService is handled; any other component is
            // ignored.
            if (name.compareTo(new ComponentName(MainActivity.this, CameraBroadcastService.class)) == 0) {
                setCameraService(((CameraBroadcastService.Binder) service).getService());
                synchronized (serviceLock) {
                    if (!splashShown) {
                        splashFadeAnimator.start();
                        splashShown = true;
                    }
                }
                // Listeners are attached after setCameraService so getCameraService returns the
                // new service.
                getCameraService().getStreamingEnabled().addChangeListener(recordingStatusListener);
                getCameraService().getStatus().addChangeListener(connectionStatusListener);
                getCameraService().getVideoController().getKbpsState().addChangeListener(kbpsListener);
                getCameraService().getVideoController().getRotateVideoState().addChangeListener(rotateStatusListener);

                // Apply the currently selected video quality to the connected service
                OnItemSelectedSpinnerQualities(mSpinnerQualities.getSelectedItemPosition());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (name.compareTo(new ComponentName(MainActivity.this, CameraBroadcastService.class)) == 0) {
                // Listeners are removed from the still-held service before it is cleared; this
                // relies on cameraService being set, which unbindCameraService checks before
                // calling here.
                getCameraService().getVideoController().getRotateVideoState().removeChangeListener(rotateStatusListener);
                getCameraService().getVideoController().getKbpsState().removeChangeListener(kbpsListener);
                getCameraService().getStatus().removeChangeListener(connectionStatusListener);
                getCameraService().getStreamingEnabled().removeChangeListener(recordingStatusListener);
                setCameraService(null);
            }
        }
    }

}

/*
 * Keeps the streaming client's user settings in the app's default SharedPreferences and mirrors
 * most changes into Crashlytics custom keys, so crash reports carry the settings that were active.
 * Simple flags and strings are wrapped in preference-variable objects built once in the
 * constructor; each gets a listener that copies new values into Crashlytics. Other settings, such
 * as the name fields, the mute and terms flags, and the per-tier video qualities, are read and
 * written directly through the shared preferences object. Video quality is kept as three tiers
 * (low, medium, high) plus a camera quality whose resolution a tier can borrow.
 */
package com.zenlafen;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.zenlafen.jsonrpc.data.VideoQuality;
import com.zenlafen.util.AbstractStateVariable;
import com.zenlafen.util.PreferenceVariable.BooleanPreferenceVariable;
import com.zenlafen.util.PreferenceVariable.EnumPreferenceVariable;
import com.zenlafen.util.PreferenceVariable.IntPreferenceVariable;
import com.zenlafen.util.PreferenceVariable.StringPreferenceVariable;

/**
 * A single instance owns one SharedPreferences handle and one set of preference variables; every
 * getter reads storage on each call, so values written by another instance over the same default
 * preferences show up here too.
 */
public class ClientSettings {

	/**
	 * Default for the frame acquisition variable when no camera choice has been stored yet.
	 */
	private static final CameraBroadcastService.FrameAcquisitionMethod defaultFrameAcquisitionMethod =
			CameraBroadcastService.FrameAcquisitionMethod.BACK_ANDROID_CAMERA;

	/**
	 * Every key is the class's canonical name plus a suffix, which keeps these entries apart from
	 * anything else stored in the default preferences file; tier sub-keys add a second suffix to
	 * the tier key, for example highQualityKey + ".WIDTH".
	 */
	private final String ipKey = ClientSettings.class.getCanonicalName() + ".IP_PREF";
    private final String firstNameKey = ClientSettings.class.getCanonicalName() + ".FIRST_NAME_PREF";
    private final String lastNameKey = ClientSettings.class.getCanonicalName() + ".LAST_NAME_PREF";
    private final String telephoneKey = ClientSettings.class.getCanonicalName() + ".TELEPHONE_PREF";
    private final String highQualityKey = ClientSettings.class.getCanonicalName() + ".HIGH_QUALITY_PREF";
	/**
	 * When this flag is true for a tier, that tier's width and height are read from the camera
	 * quality keys instead of the tier's own keys.
	 */
	private final String highQualityOverrideKey = highQualityKey + ".OVERRIDE_RESOLUTION_WITH_CAMERA";
    private final String highQualityWidthKey = highQualityKey + ".WIDTH";
    private final String highQualityHeightKey = highQualityKey + ".HEIGHT";
    private final String highQualityBitrateKey = highQualityKey + ".BITRATE";
	private final String highQualityFpsKey = highQualityKey + ".FPS";
	private final String highQualityMinQpKey = highQualityKey + ".MIN_QP";
	private final String highQualityMaxQpKey = highQualityKey + ".MAX_QP";
    /**
     * Availability flags are separate from the stored quality values; an absent flag reads as
     * available.
     */
    private final String highQualityAvailableKey = highQualityKey + ".IS_AVAILABLE";
    private final String mediumQualityKey = ClientSettings.class.getCanonicalName() + ".MEDIUM_QUALITY_PREF";
	private final String mediumQualityOverrideKey = mediumQualityKey + ".OVERRIDE_RESOLUTION_WITH_CAMERA";
    private final String mediumQualityWidthKey = mediumQualityKey + ".WIDTH";
    private final String mediumQualityHeightKey = mediumQualityKey + ".HEIGHT";
    private final String mediumQualityBitrateKey = mediumQualityKey + ".BITRATE";
	private final String mediumQualityFpsKey = mediumQualityKey + ".FPS";
	private final String mediumQualityMinQpKey = mediumQualityKey + ".MIN_QP";
	private final String mediumQualityMaxQpKey = mediumQualityKey + ".MAX_QP";
    private final String mediumQualityAvailableKey = mediumQualityKey + ".IS_AVAILABLE";
    private final String lowQualityKey = ClientSettings.class.getCanonicalName() + ".LOW_QUALITY_PREF";
	private final String lowQualityOverrideKey = lowQualityKey + ".OVERRIDE_RESOLUTION_WITH_CAMERA";
    private final String lowQualityWidthKey = lowQualityKey + ".WIDTH";
    private final String lowQualityHeightKey = lowQualityKey + ".HEIGHT";
    private final String lowQualityBitrateKey = lowQualityKey + ".BITRATE";
    private final String lowQualityFpsKey = lowQualityKey + ".FPS";
	private final String lowQualityMinQpKey = lowQualityKey + ".MIN_QP";
	private final String lowQualityMaxQpKey = lowQualityKey + ".MAX_QP";
    private final String lowQualityAvailableKey = lowQualityKey + ".IS_AVAILABLE";

	/**
	 * Camera quality keys store width, height, bitrate, max QP and frame rate but no min QP; reads
	 * take the min QP from defaultCameraQuality instead.
	 */
	private final boolean defaultCameraQualityFlag = false;
	private final String cameraQualityKey = ClientSettings.class.getCanonicalName() + ".CAMERA_QUALITY_PREF";
	private final String cameraQualityWidthKey = cameraQualityKey + ".WIDTH";
	private final String cameraQualityHeightKey = cameraQualityKey + ".HEIGHT";
	private final String cameraQualityBitrateKey = cameraQualityKey + ".BITRATE";
	private final String cameraQualityMaxQpKey = cameraQualityKey + ".QPMAX";
	private final String cameraQualityFpsKey = cameraQualityKey + ".FPS";
	/**
	 * Argument order matches getCameraQuality: width 640, height 480, 15 fps, bitrate 450000, min
	 * QP 0, max QP 47, used field by field whenever a camera key is absent.
	 */
	private final VideoQuality defaultCameraQuality = new VideoQuality(640, 480, 15, 450000, 0, 47);

	private final String muteKey = ClientSettings.class.getCanonicalName() + ".MUTE";
    /**
     * Holds the name of the tier getDefaultQuality resolves; the name is compared as a
     * case-sensitive string.
     */
    private final String defaultQualityKey = ClientSettings.class.getCanonicalName() + ".DEFAULT_QUALITY";
    private final String agreedToTouKey = ClientSettings.class.getCanonicalName() + ".AGREED_TO_TOU";
	private final String osdDebugTextKey = ClientSettings.class.getCanonicalName() + ".OSD_DEBUG_TEXT_ON";
	private final boolean defaultOsdDebugTextFlag = false;
	private final String shouldRecordLocallyKey = ClientSettings.class.getCanonicalName() + ".SHOULD_RECORD_LOCALLY";
	private final boolean defaultExternalStorageFlag = false;
	private final boolean defaultExternalStorageAltFlag = false;
	private final String externalStorageKey = ClientSettings.class.getCanonicalName() + ".SHOULD_RECORD_ON_EXTERNAL_STORAGE";
	private final boolean defaultMaxRecordingFlag = false;
	private final String maxRecordingSizeKey = ClientSettings.class.getCanonicalName() + ".MAX_RECORDING_SIZE_IN_MB";
	private final int defaultMaxRecordingSize = 250;
	private final String selectedCameraKey = ClientSettings.class.getCanonicalName() + ".SELECTED_CAMERA";
	/** The raw-camera flag is stored under the same key as externalStorageKey. */
	private final String recordRawCameraKey = ClientSettings.class.getCanonicalName() + ".SHOULD_RECORD_ON_EXTERNAL_STORAGE";
	private final boolean defaultHardLimitFpsFlag = false;
	private final String hardLimitFpsKey = ClientSettings.class.getCanonicalName() + ".HARD_LIMIT_FPS_PREFERENCE_KEY";
	private final boolean defaultForceBitrateFlag = false;
	private final String forceBitrateKey = ClientSettings.class.getCanonicalName() + ".FORCE_BITRATE";
	private final boolean defaultRemoveNoiseFlag = false;
	private final String removeNoiseKey = ClientSettings.class.getCanonicalName() + ".REMOVE_NOISE";
	private final boolean defaultRtspFlag = false;
	private final String rtspIpKey = ClientSettings.class.getCanonicalName() + ".RTSP_IP";
	private final String defaultRtspIp = "10.0.0.16";
	private final String rtspPathKey = ClientSettings.class.getCanonicalName() + ".RTSP_PATH";
	private final String defaultRtspPath = "rtsp://184.72.239.149/vod/mp4:BigBuckBunny_175k.mov";
	private final String goproSsidKey = ClientSettings.class.getCanonicalName() + ".GOPRO_SSID";
	private final String defaultGoproSsid = "";
	private final String goproPasswordKey = ClientSettings.class.getCanonicalName() + ".GOPRO_PASSWORD";
	private final String defaultGoproPassword = "";
	private final String force3gKey = ClientSettings.class.getCanonicalName() + ".FORCE_3G";
	private final boolean defaultForce3gFlag = false;
	private final String externalAudioKey = ClientSettings.class.getCanonicalName() + ".EXTERNAL_AUDIO";
	private final boolean defaultGpsFlag = false;
	private final boolean defaultExternalAudioFlag = false;
	private final String forceAlawKey = ClientSettings.class.getCanonicalName() + ".FORCE_ALAW";
	private final String shouldUseGpsKey = ClientSettings.class.getCanonicalName() + ".SHOULD_USE_GPS";

	/**
	 * Fill in min qp values with this
	 */
	private final int defaultMinQp = 35;

	/**
	 * Assigned first in the constructor; every other member reads or writes through it.
	 */
	private SharedPreferences preferences;

	/**
	 * Each variable is bound to one preference key and is handed out by a getter, so callers share
	 * this exact instance and any listeners attached to it.
	 */
	private StringPreferenceVariable serverIpVariable;
	private EnumPreferenceVariable<CameraBroadcastService.FrameAcquisitionMethod> frameAcquisitionMethodVariable;
	private BooleanPreferenceVariable showOsdTextVariable;
	private BooleanPreferenceVariable shouldRecordLocallyVariable;
	private BooleanPreferenceVariable shouldUseGpsVariable;
	private BooleanPreferenceVariable externalStorageVariable;
	private IntPreferenceVariable maxRecordingSizeVariable;
	private BooleanPreferenceVariable recordRawCameraVariable;
	private BooleanPreferenceVariable hardLimitFpsVariable;
	private BooleanPreferenceVariable forceAlawVariable;
	private StringPreferenceVariable rtspIpVariable;
	private StringPreferenceVariable rtspPathVariable;
	private StringPreferenceVariable goproSsidVariable;
	private StringPreferenceVariable goproPasswordVariable;
	private BooleanPreferenceVariable force3gVariable;
	private BooleanPreferenceVariable externalAudioVariable;

	public ClientSettings(Context context) {
		// The preferences handle must be set before the setAllMinQp call below, which edits it;
		// that call runs on every construction, so each tier's min QP is reset to 35 and every
		// earlier value written by setLowQuality, setMediumQuality or setHighQuality is replaced.
		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		//set min qp for all qualities
		setAllMinQp(defaultMinQp);

		// The default server address comes from an app string resource rather than a constant
		// field, so it can differ per build resource set.
		serverIpVariable = new StringPreferenceVariable(context.getResources().getString(R.string.default_server_ip),
				false, true, ipKey, preferences);
		// Copies each reported change into Crashlytics under the same key string used in
		// preferences.
		serverIpVariable.addChangeListener(new AbstractStateVariable.StateVariableChangeListener<String>() {
			@Override
			public void onChanged(String value) {
				Crashlytics.setString(ipKey, value);
			}
		});

		// Stores the enum under selectedCameraKey; the class object lets the variable map stored
		// values back to FrameAcquisitionMethod constants.
		frameAcquisitionMethodVariable = new EnumPreferenceVariable<>(CameraBroadcastService.FrameAcquisitionMethod.class,
				defaultFrameAcquisitionMethod, false, true, selectedCameraKey, preferences);
		// Crashlytics receives the enum's toString form, since custom keys here hold strings,
		// booleans or ints.
		frameAcquisitionMethodVariable.addChangeListener(new AbstractStateVariable.StateVariableChangeListener<CameraBroadcastService.FrameAcquisitionMethod>() {
			@Override
			public void onChanged(CameraBroadcastService.FrameAcquisitionMethod value) {
				Crashlytics.setString(selectedCameraKey, value.toString());
			}
		});

		// The boolean variables in this constructor all start from false; the default flag fields
		// above hold the same values but are not what is passed in.
		showOsdTextVariable = new BooleanPreferenceVariable(false, false, true,
				osdDebugTextKey, preferences);
		showOsdTextVariable.addChangeListener(new AbstractStateVariable.StateVariableChangeListener<Boolean>() {
			@Override
			public void onChanged(Boolean value) {
				Crashlytics.setBool(osdDebugTextKey, value);
			}
		});

		shouldRecordLocallyVariable = new BooleanPreferenceVariable(false, false, true,
				shouldRecordLocallyKey, preferences);
		shouldRecordLocallyVariable.addChangeListener(new AbstractStateVariable.StateVariableChangeListener<Boolean>() {
			@Override
			public void onChanged(Boolean value) {
				Crashlytics.setBool(shouldRecordLocallyKey, value);
			}
		});

		shouldUseGpsVariable = new BooleanPreferenceVariable(false, false, true, shouldUseGpsKey, preferences);
		shouldUseGpsVariable.addChangeListener(new AbstractStateVariable.StateVariableChangeListener<Boolean>() {
			@Override
			public void onChanged(Boolean value) {
				Crashlytics.setBool(shouldUseGpsKey, value);
			}
		});

		externalStorageVariable = new BooleanPreferenceVariable(false, false, true,
				externalStorageKey, preferences);
		externalStorageVariable.addChangeListener(new AbstractStateVariable.StateVariableChangeListener<Boolean>() {
			@Override
			public void onChanged(Boolean value) {
				Crashlytics.setBool(externalStorageKey, value);
			}
		});

		// 250 matches defaultMaxRecordingSize; the value is a size in megabytes, as the key suffix
		// states.
		maxRecordingSizeVariable = new IntPreferenceVariable(250, false, true,
				maxRecordingSizeKey, preferences);
		maxRecordingSizeVariable.addChangeListener(new AbstractStateVariable.StateVariableChangeListener<Integer>() {
			@Override
			public void onChanged(Integer value) {
				Crashlytics.setInt(maxRecordingSizeKey, value);
			}
		});

		recordRawCameraVariable = new BooleanPreferenceVariable(false, false, true,
				recordRawCameraKey, preferences);
		// This listener and the one on externalStorageVariable write to the same Crashlytics key,
		// so a report shows whichever of them ran last.
		recordRawCameraVariable.addChangeListener(new AbstractStateVariable.StateVariableChangeListener<Boolean>() {
			@Override
			public void onChanged(Boolean value) {
				Crashlytics.setBool(recordRawCameraKey, value);
			}
		});

		hardLimitFpsVariable = new BooleanPreferenceVariable(false, false, true, hardLimitFpsKey, preferences);
		hardLimitFpsVariable.addChangeListener(new AbstractStateVariable.StateVariableChangeListener<Boolean>() {
			@Override
			public void onChanged(Boolean value) {
				Crashlytics.setBool(hardLimitFpsKey, value);
			}
		});

		forceAlawVariable = new BooleanPreferenceVariable(false, false, true, forceAlawKey, preferences);
		forceAlawVariable.addChangeListener(new AbstractStateVariable.StateVariableChangeListener<Boolean>() {
			@Override
			public void onChanged(Boolean value) {
				Crashlytics.setBool(forceAlawKey, value);
			}
		});

		// The RTSP address and path defaults are fixed constants and are used until the user
		// stores something else.
		rtspIpVariable = new StringPreferenceVariable(defaultRtspIp, false, true, rtspIpKey, preferences);
		rtspIpVariable.addChangeListener(new AbstractStateVariable.StateVariableChangeListener<String>() {
			@Override
			public void onChanged(String value) {
				Crashlytics.setString(rtspIpKey, value);
			}
		});

		rtspPathVariable = new StringPreferenceVariable(defaultRtspPath, false, true, rtspPathKey, preferences);
		rtspPathVariable.addChangeListener(new AbstractStateVariable.StateVariableChangeListener<String>() {
			@Override
			public void onChanged(String value) {
				Crashlytics.setString(rtspPathKey, value);
			}
		});

		goproSsidVariable = new StringPreferenceVariable(defaultGoproSsid, false, true, goproSsidKey, preferences);
		goproSsidVariable.addChangeListener(new AbstractStateVariable.StateVariableChangeListener<String>() {
			@Override
			public void onChanged(String value) {
				Crashlytics.setString(goproSsidKey, value);
			}
		});

		goproPasswordVariable = new StringPreferenceVariable(defaultGoproPassword, false, true, goproPasswordKey, preferences);
		// The masking below reports only whether a password is set; null and empty values pass
		// through unchanged.
		goproPasswordVariable.addChangeListener(new AbstractStateVariable.StateVariableChangeListener<String>() {
			@Override
			public void onChanged(String value) {
				// the password itself is masked before being attached to crash reports
				Crashlytics.setString(goproPasswordKey, value != null && !value.isEmpty() ? "********" : value);
			}
		});

		force3gVariable = new BooleanPreferenceVariable(false, false, true, force3gKey, preferences);
		force3gVariable.addChangeListener(new AbstractStateVariable.StateVariableChangeListener<Boolean>() {
			@Override
			public void onChanged(Boolean value) {
				Crashlytics.setBool(force3gKey, value);
			}
		});

		externalAudioVariable = new BooleanPreferenceVariable(false, false, true, externalAudioKey, preferences);
		externalAudioVariable.addChangeListener(new AbstractStateVariable.StateVariableChangeListener<Boolean>() {
			@Override
			public void onChanged(Boolean value) {
				Crashlytics.setBool(externalAudioKey, value);
			}
		});
	}

	/**
	 * Returns the variable object, not its current value; callers read or observe the setting
	 * through it.
	 */
	public AbstractStateVariable<String> getServerIp() {
		return serverIpVariable;
	}

	public AbstractStateVariable<CameraBroadcastService.FrameAcquisitionMethod> getFrameAcquisitionMethod() {
		return frameAcquisitionMethodVariable;
	}

	public AbstractStateVariable<Boolean> getShowOsdText() {
		return showOsdTextVariable;
	}

	public AbstractStateVariable<Boolean> getShouldRecordLocally() {
		return shouldRecordLocallyVariable;
	}

	public AbstractStateVariable<Boolean> getShouldUseGps() {
		return shouldUseGpsVariable;
	}

	public AbstractStateVariable<Integer> getMaxRecordingSize() {
		return maxRecordingSizeVariable;
	}

	public AbstractStateVariable<Boolean> getRecordRawCamera() {
		return recordRawCameraVariable;
	}

	public AbstractStateVariable<Boolean> getHardLimitFps() {
		return hardLimitFpsVariable;
	}

	public AbstractStateVariable<Boolean> getForceAlaw() {
		return forceAlawVariable;
	}

	public AbstractStateVariable<String> getRtspIp() {
		return rtspIpVariable;
	}

	public AbstractStateVariable<String> getRtspPath() {
		return rtspPathVariable;
	}

	public AbstractStateVariable<String> getGoproSsid() {
		return goproSsidVariable;
	}

	public AbstractStateVariable<String> getGoproPassword() {
		return goproPasswordVariable;
	}

	public AbstractStateVariable<Boolean> getForce3g() {
		return force3gVariable;
	}

	public AbstractStateVariable<Boolean> getExternalAudio() {
		return externalAudioVariable;
	}

	/**
	 * Returns null until setFirstName has stored a value, because null is the default passed to
	 * getString.
	 */
	public String getFirstName() {
		return preferences.getString(firstNameKey, null);
	}

	/**
	 * apply() updates the in-memory preferences at once and writes to disk later, so
	 * updateCrashlyticsUserName, which reads the name back, already sees the new first name.
	 */
	public void setFirstName(String firstName) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(firstNameKey, firstName);
		editor.apply();
        Crashlytics.setString(firstNameKey, firstName);
        updateCrashlyticsUserName();
	}

	public String getLastName() {
		return preferences.getString(lastNameKey, null);
	}

	/**
	 * Same order as setFirstName: store, copy the raw value to Crashlytics, then rebuild the
	 * combined user name.
	 */
	public void setLastName(String lastName) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(lastNameKey, lastName);
		editor.apply();
        Crashlytics.setString(lastNameKey, lastName);
        updateCrashlyticsUserName();
	}

	public String getTelephone() {
		return preferences.getString(telephoneKey, null);
	}

	/**
	 * Unlike the name setters, this only records the telephone value under its own Crashlytics key
	 * and leaves the user name alone.
	 */
	public void setTelephone(String telephone) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(telephoneKey, telephone);
		editor.apply();
        Crashlytics.setString(telephoneKey, telephone);
	}

	/**
	 * Returns null unless all six high-tier keys exist; otherwise builds the quality from stored
	 * ints and returns the normalized() form. With the override flag set, width and height come
	 * from the camera keys and read as 0 if setCameraQuality was never called, for example 0x0 at
	 * the tier's stored fps and bitrate.
	 */
	public VideoQuality getHighQuality() {
		VideoQuality highQuality = null;
		if(hasHighQuality()) {
			boolean resolutionIsOverrideByCamera = isHighQualityOverrideResolution();
			highQuality = new VideoQuality(preferences.getInt(resolutionIsOverrideByCamera ? cameraQualityWidthKey : highQualityWidthKey, 0),
					preferences.getInt(resolutionIsOverrideByCamera ? cameraQualityHeightKey : highQualityHeightKey, 0),
					preferences.getInt(highQualityFpsKey, 0),
					preferences.getInt(highQualityBitrateKey, 0),
					preferences.getInt(highQualityMinQpKey, 0),
					preferences.getInt(highQualityMaxQpKey, 0)).normalized();
		}
		return highQuality;
	}

	/**
	 * Writes every field in one editor so a single apply() commits them together. When
	 * overrideWithCameraResolution is true the tier's own width and height are left untouched, so
	 * values stored by an earlier non-override call stay in place.
	 */
	public void setHighQuality(VideoQuality quality, boolean overrideWithCameraResolution) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(highQualityOverrideKey, overrideWithCameraResolution);
		if(!overrideWithCameraResolution) {
			editor.putInt(highQualityWidthKey, quality.resolution.width);
			editor.putInt(highQualityHeightKey, quality.resolution.height);
		}
		editor.putInt(highQualityFpsKey, quality.frameRate);
		// A bitrate of zero or less is stored as 1000; for example, bitRate 0 is written as 1000,
		// while 500000 is kept.
		editor.putInt(highQualityBitrateKey, quality.bitRate > 0 ? quality.bitRate : 1000);
		editor.putInt(highQualityMinQpKey, quality.qpMin);
		editor.putInt(highQualityMaxQpKey, quality.qpMax);
		editor.apply();
        // The Crashlytics value is the quality's toString(), recorded before any bitrate
        // substitution.
        Crashlytics.setString(highQualityKey, quality.toString());
	}

	/**
	 * Checks the tier's own width and height keys even when the override flag is set; a tier only
	 * ever stored with the override on never gets those keys, so this stays false and
	 * getHighQuality returns null.
	 */
	public boolean hasHighQuality() {
		return preferences.contains(highQualityWidthKey) && preferences.contains(highQualityHeightKey) && preferences.contains(highQualityBitrateKey)
				&& preferences.contains(highQualityFpsKey) && preferences.contains(highQualityMinQpKey) && preferences.contains(highQualityMaxQpKey);
	}

	/**
	 * Defaults to true, so a fresh install treats the tier as available until
	 * setHighQualityAvailable(false) is stored.
	 */
	public boolean isHighQualityAvailable() {
		return preferences.getBoolean(highQualityAvailableKey, true);
	}

	public void setHighQualityAvailable(boolean isAvailable) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(highQualityAvailableKey, isAvailable);
		editor.apply();
	}

	/**
	 * Defaults to false, so the tier uses its own resolution until setHighQuality stores the
	 * override flag.
	 */
	public boolean isHighQualityOverrideResolution() {
		return preferences.getBoolean(highQualityOverrideKey, false);
	}

	/**
	 * Same rules as getHighQuality applied to the medium-tier keys: null unless all six keys
	 * exist, camera width and height when the override flag is set.
	 */
	public VideoQuality getMediumQuality() {
		VideoQuality mediumQuality = null;
		if(hasMediumQuality()) {
			boolean resolutionIsOverrideByCamera = isMediumQualityOverrideResolution();
			mediumQuality = new VideoQuality(preferences.getInt(resolutionIsOverrideByCamera ? cameraQualityWidthKey : mediumQualityWidthKey, 0),
					preferences.getInt(resolutionIsOverrideByCamera ? cameraQualityHeightKey : mediumQualityHeightKey, 0),
					preferences.getInt(mediumQualityFpsKey, 0),
					preferences.getInt(mediumQualityBitrateKey, 0),
					preferences.getInt(mediumQualityMinQpKey, 0),
					preferences.getInt(mediumQualityMaxQpKey, 0)).normalized();
		}
		return mediumQuality;
	}

	/**
	 * Same write rules as setHighQuality: one editor, resolution skipped under override, bitrate
	 * of zero or less stored as 1000.
	 */
	public void setMediumQuality(VideoQuality quality, boolean overrideWithCameraResolution) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(mediumQualityOverrideKey, overrideWithCameraResolution);
		if(!overrideWithCameraResolution) {
			editor.putInt(mediumQualityWidthKey, quality.resolution.width);
			editor.putInt(mediumQualityHeightKey, quality.resolution.height);
		}
		editor.putInt(mediumQualityFpsKey, quality.frameRate);
		editor.putInt(mediumQualityBitrateKey, quality.bitRate > 0 ? quality.bitRate : 1000);
		editor.putInt(mediumQualityMinQpKey, quality.qpMin);
		editor.putInt(mediumQualityMaxQpKey, quality.qpMax);
		editor.apply();
        Crashlytics.setString(mediumQualityKey, quality.toString());
	}

	/**
	 * True only when all six medium-tier keys exist; the override flag is not consulted.
	 */
	public boolean hasMediumQuality() {
		return preferences.contains(mediumQualityWidthKey) && preferences.contains(mediumQualityHeightKey) && preferences.contains(mediumQualityBitrateKey)
				&& preferences.contains(mediumQualityFpsKey) && preferences.contains(mediumQualityMinQpKey) && preferences.contains(mediumQualityMaxQpKey);
	}

	/**
	 * Absent flag reads as available, as with the high tier.
	 */
	public boolean isMediumQualityAvailable() {
		return preferences.getBoolean(mediumQualityAvailableKey, true);
	}

	public void setMediumQualityAvailable(boolean isAvailable) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(mediumQualityAvailableKey, isAvailable);
		editor.apply();
	}

	public boolean isMediumQualityOverrideResolution() {
		return preferences.getBoolean(mediumQualityOverrideKey, false);
	}

	/**
	 * Same rules as getHighQuality applied to the low-tier keys.
	 */
	public VideoQuality getLowQuality() {
		VideoQuality quality = null;
		if(hasLowQuality()) {
			boolean resolutionIsOverrideByCamera = isLowQualityOverrideResolution();
			quality = new VideoQuality(preferences.getInt(resolutionIsOverrideByCamera ? cameraQualityWidthKey : lowQualityWidthKey, 0),
					preferences.getInt(resolutionIsOverrideByCamera ? cameraQualityHeightKey : lowQualityHeightKey, 0),
					preferences.getInt(lowQualityFpsKey, 0),
					preferences.getInt(lowQualityBitrateKey, 0),
					preferences.getInt(lowQualityMinQpKey, 0),
					preferences.getInt(lowQualityMaxQpKey, 0)).normalized();
		}
		return quality;
	}

	/**
	 * Same write rules as setHighQuality; note that its min QP also decides what getDefaultMinQp
	 * returns.
	 */
	public void setLowQuality(VideoQuality quality, boolean overrideWithCameraResolution) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(lowQualityOverrideKey, overrideWithCameraResolution);
		if(!overrideWithCameraResolution) {
			editor.putInt(lowQualityWidthKey, quality.resolution.width);
			editor.putInt(lowQualityHeightKey, quality.resolution.height);
		}
		editor.putInt(lowQualityFpsKey, quality.frameRate);
		editor.putInt(lowQualityBitrateKey, quality.bitRate > 0 ? quality.bitRate : 1000);
		editor.putInt(lowQualityMinQpKey, quality.qpMin);
		editor.putInt(lowQualityMaxQpKey, quality.qpMax);
		editor.apply();
        Crashlytics.setString(lowQualityKey, quality.toString());
	}

	/**
	 * True only when all six low-tier keys exist; the override flag is not consulted.
	 */
	public boolean hasLowQuality() {
		return preferences.contains(lowQualityWidthKey) && preferences.contains(lowQualityHeightKey) && preferences.contains(lowQualityBitrateKey)
				&& preferences.contains(lowQualityFpsKey) && preferences.contains(lowQualityMinQpKey) && preferences.contains(lowQualityMaxQpKey);
	}

	public boolean isLowQualityAvailable() {
		return preferences.getBoolean(lowQualityAvailableKey, true);
	}

	public void setLowQualityAvailable(boolean isAvailable) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(lowQualityAvailableKey, isAvailable);
		editor.apply();
	}

	public boolean isLowQualityOverrideResolution() {
		return preferences.getBoolean(lowQualityOverrideKey, false);
	}

	/**
	 * Never returns null: each absent key falls back to the matching field of
	 * defaultCameraQuality, so a fresh install yields 640x480, 15 fps, 450000 bitrate, min QP 0
	 * and max QP 47 before normalized(). Min QP is always the default, since it is never stored.
	 */
	public VideoQuality getCameraQuality() {
		VideoQuality quality = new VideoQuality(preferences.getInt(cameraQualityWidthKey, defaultCameraQuality.resolution.width),
				preferences.getInt(cameraQualityHeightKey, defaultCameraQuality.resolution.height),
				preferences.getInt(cameraQualityFpsKey, defaultCameraQuality.frameRate),
				preferences.getInt(cameraQualityBitrateKey, defaultCameraQuality.bitRate),
				defaultCameraQuality.qpMin,
				preferences.getInt(cameraQualityMaxQpKey, defaultCameraQuality.qpMax)).normalized();
		return quality;
	}

	/**
	 * The tier getters read width and height from these keys when a tier's override flag is set,
	 * so this call changes every overridden tier's resolution as well.
	 */
	public void setCameraQuality(VideoQuality quality) {
		SharedPreferences.Editor editor = preferences.edit();

		editor.putInt(cameraQualityWidthKey, quality.resolution.width);
		editor.putInt(cameraQualityHeightKey, quality.resolution.height);
		editor.putInt(cameraQualityFpsKey, quality.frameRate);
		// Zero or negative bitrate becomes 1000 and zero or negative max QP becomes 10; for
		// example, a quality with qpMax 0 is stored with max QP 10. Min QP is not written.
		editor.putInt(cameraQualityBitrateKey, quality.bitRate > 0 ? quality.bitRate : 1000);
		editor.putInt(cameraQualityMaxQpKey, quality.qpMax > 0 ? quality.qpMax : 10);
		editor.apply();
		Crashlytics.setString(cameraQualityKey, quality.toString());
	}

    /**
     * True only when each tier's has...Quality check passes, meaning all three getters would
     * return a non-null quality.
     */
    public boolean hasAllQualities() {
        return hasHighQuality() && hasMediumQuality() && hasLowQuality();
    }

	/**
	 * Because each availability flag defaults to true, this is true on a fresh install and turns
	 * false only after all three tiers are marked unavailable.
	 */
	public boolean isAnyQualityAvailable() {
		return isHighQualityAvailable() || isMediumQualityAvailable() || isLowQualityAvailable();
	}

	/**
	 * Absent key reads as not muted.
	 */
	public boolean isMuted() {
		return preferences.getBoolean(muteKey, false);
	}

	public void setMuted(boolean mute) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(muteKey, mute);
		editor.apply();
        Crashlytics.setBool(muteKey, mute);
	}

	/**
	 * Reads the stored flag and writes its inverse through setMuted, so the Crashlytics copy is
	 * updated as well.
	 */
	public void toggleMute() {
		setMuted(!isMuted());
	}

    /**
     * Falls back to "Medium" when no default tier name has been stored.
     */
    private String getDefaultQualityName() {
        return preferences.getString(defaultQualityKey, "Medium");
    }

	/**
	 * Maps the stored tier name to that tier's quality. With no stored name this resolves the
	 * medium tier; it still returns null when that tier's keys are incomplete.
	 */
	public VideoQuality getDefaultQuality() {
        String defaultQuality = getDefaultQualityName();
		VideoQuality defaultQualityVider = null;

        // Only the exact strings "Low", "Medium" and "High" match; any other stored name, for
        // example "medium", falls to default and returns null.
        switch (defaultQuality) {
        case "Low":
			defaultQualityVider = getLowQuality();
            break;
        case "Medium":
			defaultQualityVider = getMediumQuality();
            break;
        case "High":
			defaultQualityVider = getHighQuality();
            break;
        default:
            break;
        }
        return defaultQualityVider;
	}

	/**
	 * Absent key reads as not agreed, so hasAgreedToTou is false until this is called with true.
	 */
	public void setAgreedToTou(boolean agreed) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(agreedToTouKey, agreed);
		editor.apply();
        Crashlytics.setBool(agreedToTouKey, agreed);
	}

	public boolean hasAgreedToTou() {
		return preferences.getBoolean(agreedToTouKey, false);
	}

	/**
	 * Stored and mirrored directly rather than through a preference variable; isForceBitrate reads
	 * it back with a default of false.
	 */
	public void setForceBitrate(boolean forceBitrate) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(forceBitrateKey, forceBitrate);
		editor.apply();
		Crashlytics.setBool(forceBitrateKey, forceBitrate);
	}

	/**
	 * Same pattern as setForceBitrate; isRemoveNoise reads it back with a default of false.
	 */
	public void setRemoveNoise(boolean removeNoise) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(removeNoiseKey, removeNoise);
		editor.apply();
		Crashlytics.setBool(removeNoiseKey, removeNoise);
	}
	/**
	 * Absent key reads as false.
	 */
	public boolean isForceBitrate() {
		return preferences.getBoolean(forceBitrateKey, false);
	}
	/**
	 * Absent key reads as false.
	 */
	public boolean isRemoveNoise() {
		return preferences.getBoolean(removeNoiseKey, false);
	}

	/**
	 * Updates Crashlytics user name
	 */
	private void updateCrashlyticsUserName() {
		// Both names are read back from preferences rather than passed in, so the result reflects
		// whichever setter ran last together with the other stored name.
		String firstName = getFirstName();
		String lastName = getLastName();

		// A missing first name becomes empty so the concatenation below never includes the text
		// "null".
		firstName = (firstName != null) ? firstName : "";
		// The separating space is added only when a last name exists, so first "X" with no last
		// name gives "X", while no first name and last "Y" gives " Y" with a leading space.
		lastName = (lastName != null) ? (" " + lastName) : "";

		// Replaces the Crashlytics user name with the joined result each time either name changes.
		Crashlytics.setUserName(firstName + lastName);
	}

	/**
	 * Sets min qp for all qualities to the passed int
	 *
	 * @param minQp Value to set
	 */
	public void setAllMinQp(int minQp) {
		// All three tier min-QP keys go through one editor and one apply(). Camera quality is not
		// affected, because it has no stored min QP.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(lowQualityMinQpKey, minQp);
		editor.putInt(mediumQualityMinQpKey, minQp);
		editor.putInt(highQualityMinQpKey, minQp);
		editor.apply();
	}

	/**
	 * Gets minimum q.p value built into the client's prefs
	 *
	 * @return default minimum qp value
     */
	public int getDefaultMinQp() {
		// Reads only the low tier's min QP, defaulting to 35; since the constructor runs
		// setAllMinQp(35), this is 35 unless setAllMinQp or setLowQuality stored another value
		// afterwards.
		return preferences.getInt(lowQualityMinQpKey, defaultMinQp);
	}
}

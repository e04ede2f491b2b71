/*
 * A plain mutable holder: a reply parser fills it through the setters and readers use the getters.
 * Nothing is checked or derived here.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import java.util.Map;

/**
 * Camera fields read from the legacy camera/cv, camera/se and camera/sx replies.
 */
class CamFields {
    /**
     * Ints and longs start at 0 and booleans at false, so a caller can't tell an unset field from
     * one the reply set to 0.
     */
    private int protocolVersion;
    private int cameraModel;
    private int cameraMode;
    /**
     * Starts non-null so getFirmwareVersion needs no null check before any reply is read;
     * setFirmwareVersion(null) would undo that.
     */
    private String firmwareVersion = "";
    private String cameraName = "";
    /**
     * Null until setSettingsMap is called. The map is stored as given, so the setter's caller and
     * every getSettingsMap caller share one map.
     */
    private Map<String, Number> settingsMap;
    private long availablePhotoCount;
    private long storedPhotoCount;
    private long availableVideoMinutes;
    private long storedVideoCount;
    private long playbackValue;
    private boolean keepAwake;
    private boolean capturing;
    private boolean protuneDefaultVideo;
    private boolean modeBitsClear;

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public void setCameraModel(int cameraModel) {
        this.cameraModel = cameraModel;
    }

    /**
     * Returns the value stored by setCameraModel.
     */
    public int getModelNumber() {
        return cameraModel;
    }

    public void setCameraMode(int cameraMode) {
        this.cameraMode = cameraMode;
    }

    public int getCameraMode() {
        return cameraMode;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setCameraName(String cameraName) {
        this.cameraName = cameraName;
    }

    public void setSettingsMap(Map<String, Number> settingsMap) {
        this.settingsMap = settingsMap;
    }

    public Map<String, Number> getSettingsMap() {
        return settingsMap;
    }

    public void setAvailablePhotoCount(long availablePhotoCount) {
        this.availablePhotoCount = availablePhotoCount;
    }

    public long getAvailablePhotoCount() {
        return availablePhotoCount;
    }

    public void setStoredPhotoCount(long storedPhotoCount) {
        this.storedPhotoCount = storedPhotoCount;
    }

    public long getStoredPhotoCount() {
        return storedPhotoCount;
    }

    public void setAvailableVideoMinutes(long availableVideoMinutes) {
        this.availableVideoMinutes = availableVideoMinutes;
    }

    public long getAvailableVideoMinutes() {
        return availableVideoMinutes;
    }

    public void setStoredVideoCount(long storedVideoCount) {
        this.storedVideoCount = storedVideoCount;
    }

    public long getStoredVideoCount() {
        return storedVideoCount;
    }

    /**
     * Takes a boxed Long and unboxes it into the long field, so passing null throws
     * NullPointerException.
     */
    public void setPlaybackValue(Long playbackValue) {
        this.playbackValue = playbackValue;
    }

    public long getPlaybackValue() {
        return playbackValue;
    }

    /** Bit 6 of the camera/se flag byte; read as the keep-awake state. */
    public void setKeepAwake(boolean keepAwake) {
        this.keepAwake = keepAwake;
    }

    public boolean isKeepAwake() {
        return keepAwake;
    }

    /** Whether the camera is capturing. */
    public void setCapturing(boolean capturing) {
        this.capturing = capturing;
    }

    public boolean isCapturing() {
        return capturing;
    }

    /** Bit 0 of the flag word whose bit 1 is Protune; read as "Protune video at its defaults". */
    public void setProtuneDefaultVideo(boolean protuneDefaultVideo) {
        this.protuneDefaultVideo = protuneDefaultVideo;
    }

    public boolean isProtuneDefaultVideo() {
        return protuneDefaultVideo;
    }

    public void setModeBitsClear(boolean modeBitsClear) {
        this.modeBitsClear = modeBitsClear;
    }
}

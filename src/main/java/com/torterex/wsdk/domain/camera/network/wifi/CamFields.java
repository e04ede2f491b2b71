package com.torterex.wsdk.domain.camera.network.wifi;

import java.util.Map;

/**
 * Camera fields read from the legacy camera/cv, camera/se and camera/sx replies.
 */
class CamFields {
    private int protocolVersion;
    private int cameraModel;
    private int cameraMode;
    private String firmwareVersion = "";
    private String cameraName = "";
    private Map<String, Number> settingsMap;
    private long availablePhotoCount;
    private long storedPhotoCount;
    private long availableVideoMinutes;
    private long storedVideoCount;
    private long playbackValue;
    private boolean statusBit6;
    private boolean postureCapture;
    private boolean statusBit0;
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

    public void setPlaybackValue(Long playbackValue) {
        this.playbackValue = playbackValue;
    }

    public long getPlaybackValue() {
        return playbackValue;
    }

    /** Bit 6 of the camera/se flag byte; read as the keep-awake state. */
    public void setStatusBit6(boolean statusBit6) {
        this.statusBit6 = statusBit6;
    }

    public boolean isStatusBit6() {
        return statusBit6;
    }

    /** Whether the camera is capturing. */
    public void setPostureCapture(boolean postureCapture) {
        this.postureCapture = postureCapture;
    }

    public boolean isPostureCapture() {
        return postureCapture;
    }

    /** Bit 0 of the flag word whose bit 1 is Protune; read as "Protune video at its defaults". */
    public void setStatusBit0(boolean statusBit0) {
        this.statusBit0 = statusBit0;
    }

    public boolean isStatusBit0() {
        return statusBit0;
    }

    public void setModeBitsClear(boolean modeBitsClear) {
        this.modeBitsClear = modeBitsClear;
    }
}

/*
 * Stores connection and camera state as raw ints written by callers; four flags are read back as
 * booleans, and the battery and wifi levels are read back as the stored ints.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

/**
 * A plain holder of int fields. The boolean getters treat any non-zero value as true, so
 * setCameraAttached(2) makes isCameraAttached() return true. Several fields have setters only
 * and are not read in this class.
 */
class ConnectionFlags
{
    /**
     * Returned unchanged by getBacPacBatteryLevel; no range is enforced here.
     */
    private int bacPacBatteryLevel;
    private int retryCount;
    private int timeoutMs;

    /**
     * Returned unchanged by getWifiLevel, with no range check.
     */
    private int wifiLevel;
    private int channel;

    private int priority;
    private int flags;
    private int level;
    /**
     * cameraOn, cameraReady and cameraAttached are each read back only through their is- getters.
     */
    private int cameraOn;
    private int enabled;
    private int cameraReady;
    private int paired;
    private int visible;
    private int cameraAttached;

    /**
     * Like every int field here it starts at 0, so isBossReady and the other boolean getters
     * return false on a new instance until a non-zero value is set.
     */
    private int bossReady;

    public void setBossReady(int bossReady) {
        this.bossReady = bossReady;
    }

    public boolean isCameraOn() {
        return cameraOn != 0;
    }

    public boolean isCameraReady() {
        return cameraReady != 0;
    }

    public boolean isCameraAttached() {
        return cameraAttached != 0;
    }

    /**
     * Reads the value stored by setBossReady; a negative value also counts as true, because only
     * zero is false.
     */
    public boolean isBossReady()
    {
        return bossReady != 0;
    }

    public int getBacPacBatteryLevel() {
        return bacPacBatteryLevel;
    }

    public void setBacPacBatteryLevel(int bacPacBatteryLevel) {
        this.bacPacBatteryLevel = bacPacBatteryLevel;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public void setWifiLevel(int wifiLevel) {
        this.wifiLevel = wifiLevel;
    }

    public int getWifiLevel() {
        return wifiLevel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setCameraOn(int cameraOn) {
        this.cameraOn = cameraOn;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public void setCameraReady(int cameraReady) {
        this.cameraReady = cameraReady;
    }

    public void setPaired(int paired) {
        this.paired = paired;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public void setCameraAttached(int cameraAttached) {
        this.cameraAttached = cameraAttached;
    }
}

package com.torterex.wsdk.domain.camera.network.wifi;

/**
 * A plain holder of int fields. The boolean getters treat any non-zero value as true, so
 * setReady(2) makes isReady() return true. Several fields have setters only and are not read in
 * this class.
 */
class ConnectionFlags
{
    private int mode;
    private int retryCount;
    private int timeoutMs;

    private int port;
    private int channel;

    private int priority;
    private int flags;
    private int level;
    private int active;
    private int enabled;
    private int connected;
    private int paired;
    private int visible;
    private int ready;

    private int linked;

    public void setLinked(int linked) {
        this.linked = linked;
    }

    public boolean isActive() {
        return active != 0;
    }

    public boolean isConnected() {
        return connected != 0;
    }

    public boolean isReady() {
        return ready != 0;
    }

    public boolean isLinked()
    {
        return linked != 0;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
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

    public void setActive(int active) {
        this.active = active;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public void setConnected(int connected) {
        this.connected = connected;
    }

    public void setPaired(int paired) {
        this.paired = paired;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public void setReady(int ready) {
        this.ready = ready;
    }
}

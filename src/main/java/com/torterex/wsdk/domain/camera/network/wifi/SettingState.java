/*
 * Holds a set of int and string fields with defaults of zero, one for priority and empty strings,
 * read and written through plain accessors. Some getters read fields under other names: width,
 * height, depth and count serve as the four version parts, label as the SSID and url as raw MAC
 * bytes. Setting one of these fields therefore also changes the value its other getter returns.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

class SettingState {

    private int mode = 0;
    /**
     * The only field with a non-zero default.
     */
    private int priority = 1;
    private int width;
    private int height;
    private int quality = 0;
    private int depth;
    private int level = 0;
    private int speed = 0;
    private int gain = 0;
    private int brightness = 0;
    private int contrast = 0;
    private int saturation = 0;
    private int sharpness = 0;
    private int exposure = 0;
    private int zoom = 0;
    private int volume = 0;
    private int count;
    private String label = "";
    private String title = "";
    /**
     * Read by getUrl and also by getMacAddress, which treats each char as one byte.
     */
    private String url = "";
    private String typeCode = "";

    private String hostname = "";
    private String ssid = "";
    private String password = "";

    private String model = "";
    private String serial = "";
    private String firmware = "";
    private String region = "";
    private String locale = "";

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getGain() {
        return gain;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    /** The four version bytes of bacpac/cv follow the type code. */
    public int getVersionMajor() {
        // Filled through setWidth; the minor, patch and build getters below likewise read height,
        // depth and count.
        return width;
    }

    public int getVersionMinor() {
        return height;
    }

    public int getVersionPatch() {
        return depth;
    }

    public int getVersionBuild() {
        return count;
    }

    /** The name of the camera's network (bacpac/cv's length-prefixed string). */
    public String getSsid() {
        // Same value as getLabel, so setLabel sets the SSID.
        return label;
    }

    /** The six MAC bytes of bacpac/cv in hex. */
    public String getMacAddress() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < url.length(); i++) {
            // Masks each char to its low eight bits and prints it as two lowercase hex digits with
            // no separators: chars 0x0A and 0xFF give "0aff", and an empty url gives an empty
            // string.
            sb.append(String.format("%02x", url.charAt(i) & 0xFF));
        }
        return sb.toString();
    }
}

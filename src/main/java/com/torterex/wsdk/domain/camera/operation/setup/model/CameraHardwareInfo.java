/*
 * Turns a JSON camera-info body into an immutable snapshot of the model, firmware, serial, board
 * and access-point details. parse reads the stream with Gson into a GsonCameraInfoResponse and
 * copies its cameraInfo fields into a Builder. build then passes that Builder to the private
 * constructor, which copies each value into a final field. Because the constructor is private,
 * parse and Builder.build are the only ways to create an instance.
 */
package com.torterex.wsdk.domain.camera.operation.setup.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.torterex.common.GPStreamUtil;
import com.torterex.wsdk.domain.camera.setting.GsonCameraInfoResponse;

import java.io.InputStream;
import java.io.InputStreamReader;

public class CameraHardwareInfo {

    public final int modelNumber;

    public final String modelName;

    public final String firmwareVersion;

    public final String serialNumber;

    public final String boardType;

    public final String wifiMacAddress;

    public final String wifiFirmwareVersion;

    public final String ssid;

    public final boolean defaultCredentials;

    public int getModelNumber() {
        return modelNumber;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getWifiMacAddress() {
        return wifiMacAddress;
    }

    public String getWifiFirmwareVersion() {
        return wifiFirmwareVersion;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isDefaultCredentials() {
        return defaultCredentials;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Gson consumes the whole stream as one JSON object before the reader goes to
     * GPStreamUtil.closeQuietly. No wifi firmware version is set here, so for a parsed instance
     * wifiFirmwareVersion takes the value of firmwareVersion.
     */
    public static CameraHardwareInfo parse(InputStream jsonData) {
        InputStreamReader inputStreamReader = new InputStreamReader(jsonData);

        GsonCameraInfoResponse response = new Gson().fromJson(inputStreamReader, GsonCameraInfoResponse.class);
        GPStreamUtil.closeQuietly(inputStreamReader);

        Builder builder = new Builder();

        builder.setModelNumber(response.cameraInfo.modelNumber);
        builder.setModelName(response.cameraInfo.modelName);
        builder.setFirmwareVersion(response.cameraInfo.firmwareVersion);

        builder.setSerialNumber(response.cameraInfo.serialNumber);
        builder.setBoardType(response.cameraInfo.boardType);
        // The access point's apMac and apSsid fields supply the wifi MAC address and the SSID.
        builder.setWifiMacAddress(response.cameraInfo.apMac);
        builder.setSsid(response.cameraInfo.apSsid);
        // Only the literal string "1" gives true. "0", any other text, or a missing (null) field
        // all give false. Calling equals on the constant means a null field does not throw.
        builder.setDefaultCredentials("1".equals(response.cameraInfo.apHasDefaultCredentials));

        return builder.build();
    }

    /**
     * Reads the Builder's current values. Setters called on the Builder afterwards do not change
     * an instance that has already been built.
     */
    private CameraHardwareInfo(Builder builder) {
        this.modelNumber = builder.modelNumber;
        this.modelName = builder.modelName;
        this.firmwareVersion = builder.firmwareVersion;
        // Falls back to the camera firmware version when no wifi firmware version is set
        this.wifiFirmwareVersion = TextUtils.isEmpty(builder.wifiFirmwareVersion) ? firmwareVersion : builder.wifiFirmwareVersion;
        this.serialNumber = builder.serialNumber;
        this.boardType = builder.boardType;
        this.wifiMacAddress = builder.wifiMacAddress;
        this.ssid = builder.ssid;
        this.defaultCredentials = builder.defaultCredentials;
    }

    /**
     * Collects the constructor's inputs. Each setter returns this so calls can be chained. Fields
     * that are never set keep Java defaults: 0, null or false.
     */
    public static class Builder {

        private int modelNumber;

        private String modelName;

        private String firmwareVersion;

        private String serialNumber;

        private String boardType;

        private String wifiMacAddress;

        private String wifiFirmwareVersion;

        private String ssid;

        private boolean defaultCredentials;

        public Builder setDefaultCredentials(boolean defaultCredentials) {
            this.defaultCredentials = defaultCredentials;
            return this;
        }

        public Builder setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
            return this;
        }

        public Builder setModelNumber(int modelNumber) {
            this.modelNumber = modelNumber;
            return this;
        }

        public Builder setFirmwareVersion(String firmwareVersion) {
            this.firmwareVersion = firmwareVersion;
            return this;
        }

        public Builder setWifiFirmwareVersion(String wifiFirmwareVersion) {
            this.wifiFirmwareVersion = wifiFirmwareVersion;
            return this;
        }

        public Builder setWifiMacAddress(String wifiMacAddress) {
            this.wifiMacAddress = wifiMacAddress;
            return this;
        }

        public Builder setSsid(String ssid) {
            this.ssid = ssid;
            return this;
        }

        public Builder setModelName(String modelName) {
            this.modelName = modelName;
            return this;
        }

        public Builder setBoardType(String boardType) {
            this.boardType = boardType;
            return this;
        }

        /**
         * Creates a new instance from the current values on each call, so one Builder can produce
         * several independent objects.
         */
        public CameraHardwareInfo build() {
            return new CameraHardwareInfo(this);
        }
    }
}

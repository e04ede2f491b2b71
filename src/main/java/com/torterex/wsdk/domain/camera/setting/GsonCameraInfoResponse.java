/*
 * Gson target for a response whose "info" object holds camera details.
 */
package com.torterex.wsdk.domain.camera.setting;

import com.google.gson.annotations.SerializedName;

public class GsonCameraInfoResponse {
    @SerializedName("info")
    public GsonSettingModels.CameraInfo cameraInfo;
}

/*
 * Sends any named setting or bare command with a caller-chosen timeout, picking the sender call by
 * whether a value was given. Over HTTP a value goes through sendGetWithValueAndTimeout and a bare
 * command through sendCommandWithTimeout. Over Legacy the calls are sendParameterWithTimeout with
 * FLAG_NONE or sendGetCommand. BLE is not overridden and returns FAILURE.
 */
package com.torterex.wsdk.domain.camera.operation;

import com.torterex.wsdk.domain.camera.ParameterFlag;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;

public class GenericCameraCommand extends CameraCommandBase {
    private String settingName;
    private String settingValue;
    private int timeoutMs;

    /**
     * @param settingValue null for a bare command
     * @param timeoutMs the request's timeout in milliseconds
     */
    public GenericCameraCommand(String settingName, String settingValue, int timeoutMs) {
        this.settingName = settingName;
        this.settingValue = settingValue;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public String getName() {
        // Every instance reports the same name, so the name does not show which setting was sent.
        return "GPCAMERA_GENERIC";
    }

    @Override
    public CameraCommandResult executeHttp(GpControlHttpCommandSender goProSender) {
        // Only null selects the bare-command path. Each branch wraps the sender's boolean as the
        // success flag, with null data.
        if (settingValue != null) {
            return new CameraCommandResult<Boolean>(
                    goProSender.sendGetWithValueAndTimeout(settingName, settingValue, timeoutMs));
        } else
            return new CameraCommandResult<Boolean>(goProSender.sendCommandWithTimeout(settingName, timeoutMs));
    }

    @Override
    public CameraCommandResult executeLegacy(LegacyCameraCommandSender goProSender) {
        if (settingValue != null) {
            // Legacy takes the value with FLAG_NONE and the same timeout as the HTTP path.
            return new CameraCommandResult<Boolean>(goProSender.sendParameterWithTimeout(settingName, settingValue, ParameterFlag.FLAG_NONE, timeoutMs));
        } else {
            return new CameraCommandResult<Boolean>(goProSender.sendGetCommand(settingName, timeoutMs));
        }
    }
}

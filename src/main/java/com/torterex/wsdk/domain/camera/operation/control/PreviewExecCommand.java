/*
 * Sends a gpExec request that restarts or stops the stream, logs it, and returns the sender's
 * boolean as the success flag. PreviewEnabledCommand uses it for HD4.01/HD4.02 cameras with gp
 * version major 1 or lower. Legacy and BLE keep the base FAILURE.
 */
package com.torterex.wsdk.domain.camera.operation.control;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

class PreviewExecCommand extends CameraCommandBase {

    private final boolean enabled;

    public PreviewExecCommand(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String getName() {
        return "GPCAMERA_PREVIEW_LEGACY";
    }

    @Override
    public CameraCommandResult executeHttp(GpControlHttpCommandSender goProSender) {
        String command;
        if (enabled) {
            command = "/gp/gpExec?p1=gpStreamA9&c1=restart";
        } else {
            command = "/gp/gpExec?p1=gpStreamA9&c1=stop";
        }

        // The same boolean is logged and then wrapped as the success flag, with no data.
        boolean result = goProSender.sendSimpleCommand(command);
        Log.debug("Preview", "set preview hawaii EXEC: " + command + ", result: " + result);
        return new CameraCommandResult<Boolean>(result);
    }
}

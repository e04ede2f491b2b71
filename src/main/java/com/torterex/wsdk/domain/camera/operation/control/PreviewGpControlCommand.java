/*
 * HTTP preview toggle over gpControl execute. PreviewEnabledCommand uses it for cameras without
 * variable-length LTP, except HD4.01/HD4.02 with gp version major 1 or lower. Enabling sends
 * restart and disabling sends stop. The sender's boolean becomes the success flag; Legacy and BLE
 * return the base FAILURE.
 */
package com.torterex.wsdk.domain.camera.operation.control;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

class PreviewGpControlCommand extends CameraCommandBase {
    /**
     * The same stop request that PreviewV2Command sends when disabling.
     */
    private final String stopCommandUrl = "/gp/gpControl/execute?p1=gpStream&c1=stop";
    private final boolean enabled;

    public PreviewGpControlCommand(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String getName() {
        return "GPCAMERA_PREVIEW";
    }


    @Override
    public CameraCommandResult executeHttp(GpControlHttpCommandSender goProSender) {
        String command;
        if (enabled) {
            command = "/gp/gpControl/execute?p1=gpStream&c1=restart";
        } else {
            command = stopCommandUrl;
        }

        // The result is logged, then wrapped with no data.
        boolean result = goProSender.sendSimpleCommand(command);
        Log.debug("Preview", "set preview hawaii GPCONTROL: " + command + ", result: " + result);
        return new CameraCommandResult<Boolean>(result);
    }
}

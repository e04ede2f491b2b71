/*
 * Preview toggle that PreviewEnabledCommand chooses for cameras with variable-length LTP. Enabling
 * restarts the stream with the proto_v2 argument, and disabling sends the same stop request as
 * PreviewGpControlCommand. The sender's boolean becomes the success flag; Legacy returns FAILURE
 * explicitly, and BLE returns it through the base class.
 */
package com.torterex.wsdk.domain.camera.operation.control;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

class PreviewV2Command extends CameraCommandBase {
    private final boolean enabled;

    public PreviewV2Command(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String getName() {
        return "GPCAMERA_PREVIEW_V2";
    }

    @Override
    public CameraCommandResult executeHttp(GpControlHttpCommandSender goProSender) {
        String command;
        if (enabled) {
            // Differs from the gpControl enable request only by a1=proto_v2.
            command = "/gp/gpControl/execute?p1=gpStream&a1=proto_v2&c1=restart";
        } else {
            command = "/gp/gpControl/execute?p1=gpStream&c1=stop";
        }

        // The result is logged, then wrapped with no data.
        boolean result = goProSender.sendSimpleCommand(command);
        Log.debug("Preview", "set preview hawaii: " + command + ", result: " + result);
        return new CameraCommandResult<Boolean>(result);
    }

    @Override
    public CameraCommandResult executeLegacy(LegacyCameraCommandSender goProSender) {
        return CameraCommandResult.FAILURE;
    }
}

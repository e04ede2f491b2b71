/*
 * Resets the camera's Wi-Fi module by sending bacpac/RS over the legacy transport. Over HTTP it
 * does nothing and returns success.
 */
package com.torterex.wsdk.domain.camera.operation.setup;

import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

public class ResetWifiModuleCommand extends CameraCommandBase
{
    @Override
    public String getName()
    {
        return "GPCAMERA_WIFI_RESET_MODULE";
    }

    @Override
    public CameraCommandResult executeHttp(GpControlHttpCommandSender httpCommandSender)
    {
        // Reported as success without contacting the camera.
        return new CameraCommandResult<>(true);
    }

    @Override
    public CameraCommandResult executeLegacy(LegacyCameraCommandSender legacyCommandSender)
    {
        // The result is whatever the sender returns for the bare bacpac/RS command, which is sent
        // with no parameter value.
        return new CameraCommandResult<>(legacyCommandSender.sendCommand("bacpac/RS"));
    }
}

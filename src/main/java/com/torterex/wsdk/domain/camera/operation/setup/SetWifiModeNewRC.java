/*
 * Puts the camera in the mode for pairing a new wireless remote. HTTP calls
 * /command/wireless/rc/pair, and legacy sets bacpac/WI to 3.
 */
package com.torterex.wsdk.domain.camera.operation.setup;

import com.torterex.wsdk.domain.camera.ParameterFlag;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

public class SetWifiModeNewRC extends CameraCommandBase
{
    @Override
    public String getName()
    {
        return "GPCAMERA_USE_NEW_WIRELESS_REMOTE_ID";
    }

    @Override
    public CameraCommandResult executeHttp(GpControlHttpCommandSender httpCommandSender)
    {
        return new CameraCommandResult<>(httpCommandSender.sendCommand("/command/wireless/rc/pair"));
    }

    @Override
    public CameraCommandResult executeLegacy(LegacyCameraCommandSender legacyCommandSender)
    {
        // This is the same bacpac/WI parameter that LocalWifiCommand uses, sent as two digits.
        // Here it carries 3, where SetWifiModeCurrentRC carries 2.
        return new CameraCommandResult<>(
                legacyCommandSender.sendParameter(
                        "bacpac/WI",
                        String.valueOf(3),
                        ParameterFlag.FLAG_TWO_DIGIT));
    }
}

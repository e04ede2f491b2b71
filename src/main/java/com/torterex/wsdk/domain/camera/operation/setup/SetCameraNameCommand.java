/*
 * Sets the camera's name. Only the legacy transport sends anything: the HTTP path returns FAILURE
 * at once, and the legacy parameter is a length prefix followed by the encoded name.
 */
package com.torterex.wsdk.domain.camera.operation.setup;

import com.torterex.common.GPTextUtil;
import com.torterex.wsdk.domain.camera.ParameterFlag;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

import java.util.Locale;

public class SetCameraNameCommand extends CameraCommandBase
{
    private String cameraName;

    public SetCameraNameCommand(String cameraName)
    {
        this.cameraName = cameraName;
    }

    @Override
    public String getName()
    {
        return "GPCAMERA_INFO_NAME_ID";
    }

    @Override
    public CameraCommandResult executeHttp(GpControlHttpCommandSender httpCommandSender)
    {
        return CameraCommandResult.FAILURE;
    }

    @Override
    public CameraCommandResult executeLegacy(LegacyCameraCommandSender legacyCommandSender)
    {
        // Names of 1 to 31 characters are accepted; an empty or longer name fails before sending,
        // and a null name throws NullPointerException here.
        if (cameraName.length() > 31 || cameraName.length() == 0)
        {
            return CameraCommandResult.FAILURE;
        }

        // The value is "%" plus the length as two lowercase hex digits, then the
        // GPTextUtil-encoded name; a 5-character name starts with %05 and a 31-character one with
        // %1f.
        return new CameraCommandResult<>(legacyCommandSender.sendParameter(
                "camera/CN",
                "%" + String.format(Locale.ENGLISH, "%02x", cameraName.length()) + GPTextUtil.encode(cameraName),
                ParameterFlag.FLAG_NONE));
    }
}

/*
 * Asks the camera to restore protune defaults for one mode group. Over HTTP the group picks one of
 * three reset paths, while the legacy transport sends one fixed parameter whatever the group. Over
 * BLE the sender builds bytes for the group and sends them, then checks the reply against the same
 * group before success is reported.
 */
package com.torterex.wsdk.domain.camera.operation.setting;

import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

public class ResetProtuneCommand extends CameraCommandBase
{
    /**
     * The group decides the HTTP path and the BLE bytes and reply check; the legacy path never
     * reads it.
     */
    private CameraModes.ModeGroup modeGroup;

    public ResetProtuneCommand(CameraModes.ModeGroup modeGroup)
    {
        this.modeGroup = modeGroup;
    }

    @Override
    public String getName()
    {
        return "GPCAMERA_VIDEO_PROTUNE_RESET_TO_DEFAULT";
    }

    @Override
    public CameraCommandResult executeHttp(GpControlHttpCommandSender httpCommandSender)
    {
        String path = null;
        // Only Video, Multishot and Photo set a path here, and switching on a null modeGroup
        // throws NullPointerException.
        switch (modeGroup)
        {
            case Video:
                path = "/command/video/protune/reset";
                break;
            case Multishot:
                path = "/command/multi_shot/protune/reset";
                break;
            case Photo:
                path = "/command/photo/protune/reset";
                break;
        }
        return new CameraCommandResult<>(httpCommandSender.sendCommand(path));
    }

    @Override
    public CameraCommandResult executeLegacy(LegacyCameraCommandSender legacyCommandSender)
    {
        // Every mode group sends the same value 2 to camera/PT, since modeGroup is not used on
        // this transport.
        return new CameraCommandResult<>(legacyCommandSender.sendIntCommand("camera/PT",2));
    }

    @Override
    public CameraCommandResult executeBle(BleCommandSender bleCommandSender)
    {
        // Stays FAILURE when getResetProtuneCommandValue builds no bytes for the group.
        CameraCommandResult result = CameraCommandResult.FAILURE;
        final byte[] command = bleCommandSender.getResetProtuneCommandValue(modeGroup);
        if (command != null)
        {
            result = bleCommandSender.sendCommand(command);
            // A successful send is not enough: the reply bytes must also pass
            // isResetProtuneSuccess for this group, or FAILURE replaces the send result.
            if (result.isSuccess() && bleCommandSender.isResetProtuneSuccess(modeGroup, (byte[]) result.getData()))
            {
                return result;
            }
            return CameraCommandResult.FAILURE;
        }
        return result;
    }
}

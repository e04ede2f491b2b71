/*
 * Entry point for setting operations. Each method builds one command object and runs it through
 * the ICameraCommandSender given at construction.
 */
package com.torterex.wsdk.domain.camera.operation.setting;

import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.sender.ICameraCommandSender;

public class GpSettingGateway
{
    private final ICameraCommandSender commandSender;

    public GpSettingGateway(ICameraCommandSender senderManager)
    {
        this.commandSender = senderManager;
    }

    /**
     * Reduces the command result to its success flag, so callers of changeSetting get neither data
     * nor error detail.
     */
    public boolean changeSetting(String settingKey, int settingValue) {
        ChangeSettingCommand command = new ChangeSettingCommand(settingKey, settingValue);
        return commandSender.execute(command).isSuccess();
    }

    /**
     * Restores the protune defaults of the mode group.
     */
    public CameraCommandResult<Void> resetProtune(CameraModes.ModeGroup modeGroup) {
        return commandSender.execute(new ResetProtuneCommand(modeGroup));
    }
}

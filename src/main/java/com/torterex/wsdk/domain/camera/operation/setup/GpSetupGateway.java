package com.torterex.wsdk.domain.camera.operation.setup;

import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.sender.ICameraCommandSender;

/**
 * Entry point for setup commands, built on the shared command sender.
 */
public class GpSetupGateway
{
    private final ICameraCommandSender commandSender;

    public GpSetupGateway(ICameraCommandSender senderManager)
    {
        this.commandSender = senderManager;
    }

    /**
     * Returns the full command result, not only the success flag.
     */
    public CameraCommandResult<Void> setLocate(boolean on)
    {
        return commandSender.execute(new LocateCommand(on));
    }

    /**
     * Switches the camera's Wi-Fi access point on or off.
     */
    public CameraCommandResult<Void> setPower(boolean on)
    {
        return commandSender.execute(new SetWifiApStateCommand(on));
    }
}

package com.torterex.wsdk.domain.camera.operation.setup;

import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.setup.model.CameraHardwareInfo;
import com.torterex.wsdk.domain.camera.sender.ICameraCommandSender;

import java.util.Date;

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
    public CameraCommandResult<Void> setWifiApState(boolean on)
    {
        return commandSender.execute(new SetWifiApStateCommand(on));
    }

    public CameraCommandResult<Void> setDateTime(Date date)
    {
        return commandSender.execute(new SetDateTimeCommand(date));
    }

    public CameraCommandResult<Void> setCameraName(String cameraName)
    {
        return commandSender.execute(new SetCameraNameCommand(cameraName));
    }

    /**
     * Puts the camera's Wi-Fi in the mode for the wireless remote it already knows.
     */
    public CameraCommandResult<Void> setWifiModeCurrentRC()
    {
        return commandSender.execute(new SetWifiModeCurrentRC());
    }

    /**
     * Puts the camera's Wi-Fi in the mode for pairing a new wireless remote.
     */
    public CameraCommandResult<Void> setWifiModeNewRC()
    {
        return commandSender.execute(new SetWifiModeNewRC());
    }

    public CameraCommandResult<Void> resetWifiModule()
    {
        return commandSender.execute(new ResetWifiModuleCommand());
    }

    public CameraCommandResult<CameraHardwareInfo> getCameraInfo()
    {
        return commandSender.execute(new CameraInfoCommand());
    }
}

/*
 * Entry point for camera control: each method builds one command object from its arguments and
 * hands it to the shared ICameraCommandSender. The sender's result is returned unchanged. The
 * gateway holds no state besides the sender, so the sender alone decides which transport runs.
 */
package com.torterex.wsdk.domain.camera.operation.control;

import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.sender.ICameraCommandSender;

/**
 * Acts as a gateway to the GP Control operations available over the network.
 */

public class GpControlGateway {
    /**
     * Every command goes through this sender. It is set once and not null-checked.
     */
    private final ICameraCommandSender senderManager;

    public GpControlGateway(ICameraCommandSender senderManager) {
        this.senderManager = senderManager;
    }

    public CameraCommandResult<Void> setShutter(boolean start) {
        // true starts the shutter and false stops it.
        return senderManager.execute(new SetShutterCommand(start));
    }

    public CameraCommandResult<Void> changeMode(CameraModes cameraMode) {
        return senderManager.execute(new ChangeModeCommand(cameraMode));
    }

    public CameraCommandResult<Void> changeModeGroup(CameraModes.ModeGroup modeGroup) {
        return senderManager.execute(new ChangeModeGroupCommand(modeGroup));
    }

    public CameraCommandResult<Void> setPower(boolean on) {
        // true powers on and false powers off; how this is done depends on the transport the
        // sender uses.
        return senderManager.execute(new CameraPowerCommand(on));
    }

    /**
     * HiLights the current moment of the video being recorded.
     */
    public CameraCommandResult<Void> hiLightMoment() {
        return senderManager.execute(new HiLightMomentCommand());
    }

    public CameraCommandResult<Void> setPreviewEnabled(GoProCamera camera, boolean enable) {
        // The camera is used only while building the command, to choose which preview command the
        // HTTP path delegates to.
        return senderManager.execute(new PreviewEnabledCommand(camera, enable));
    }
}

/*
 * Switches the camera to one specific mode, translating the CameraModes value into each
 * transport's own encoding. HTTP sends the group and sub-mode numbers together in one sub_mode
 * request, and Legacy sends a single mode number as camera/CM. BLE sends the sender's mode bytes
 * and checks the reply. When a transport has no encoding for the mode, it returns FAILURE without
 * sending.
 */
package com.torterex.wsdk.domain.camera.operation.control;

import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

public class ChangeModeCommand extends CameraCommandBase {

    private final CameraModes mode;

    public ChangeModeCommand(CameraModes mode) {
        this.mode = mode;
    }

    @Override
    public String getName() {
        return "GPCAMERA_SUBMODE";
    }

    @Override
    public CameraCommandResult<Void> executeHttp(GpControlHttpCommandSender goProSender) {
        // The group comes from the mode itself, so one request carries both numbers. For example,
        // a group value of 1 and a sub-mode value of 2 give /command/sub_mode?mode=1&sub_mode=2.
        final int modeValue = GpControlHttpCommandSender.getGroupValue(mode.getGroup());
        final int subModeValue = GpControlHttpCommandSender.getModeValue(mode);

        // Ensure this mode is supported
        if (modeValue < 0 || subModeValue < 0) {
            return CameraCommandResult.FAILURE;
        }

        String command = "/command/sub_mode?mode=" + modeValue + "&sub_mode=" + subModeValue;

        // The success flag mirrors sendCommand's boolean, with no data.
        return new CameraCommandResult<Void>(goProSender.sendCommand(command));
    }

    @Override
    public CameraCommandResult<Void> executeLegacy(LegacyCameraCommandSender goProSender) {
        final int modeValue = goProSender.getModeValue(mode);
        if (modeValue < 0) {
            // Ensure this mode is supported
            return CameraCommandResult.FAILURE;
        }
        // The success flag mirrors sendIntCommand's boolean.
        return new CameraCommandResult<Void>(goProSender.sendIntCommand("camera/CM", modeValue));
    }

    @Override
    public CameraCommandResult<byte[]> executeBle(BleCommandSender bleCommandSender) {
        byte[] data = bleCommandSender.getModeValue(mode);
        CameraCommandResult<byte[]> result;
        // Null bytes mean the BLE sender has no encoding for this mode.
        if (data == null) {
            result = CameraCommandResult.FAILURE;
        } else {
            result = bleCommandSender.sendCommand(data);
            // Only a transport success is checked with isChangeCameraModeSuccess. A rejected reply
            // becomes a failure that keeps the reply bytes; a transport failure is returned as is.
            if (result.isSuccess()) {
                byte[] resultBytes = result.getData();
                result = bleCommandSender.isChangeCameraModeSuccess(resultBytes) ? result
                        : new CameraCommandResult<byte[]>(false, resultBytes);
            }
        }
        return result;
    }
}

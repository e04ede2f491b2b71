/*
 * Switches the camera to a mode group rather than a single mode. HTTP sends the group number as
 * the value of /command/mode. BLE sends the sender's group bytes and accepts the result only if
 * isChangeModeGroupSuccess approves the reply. Legacy always returns FAILURE, and an unsupported
 * group gives FAILURE on HTTP and BLE without sending.
 */
package com.torterex.wsdk.domain.camera.operation.control;

import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

public class ChangeModeGroupCommand extends CameraCommandBase {
    private final CameraModes.ModeGroup group;
    /**
     * Fixed HTTP path; sendGetWithValue supplies the group number as its value.
     */
    private final String modePath = "/command/mode";

    public ChangeModeGroupCommand(CameraModes.ModeGroup group) {
        this.group = group;
    }

    @Override
    public String getName() {
        return "GPCAMERA_MODE";
    }

    @Override
    public CameraCommandResult executeHttp(GpControlHttpCommandSender goProSender) {
        if (modePath == null) {
            return CameraCommandResult.FAILURE;
        }

        // A negative value means the group has no HTTP encoding.
        int groupValue = GpControlHttpCommandSender.getGroupValue(group);

        // Ensure the mode group is supported
        if (groupValue < 0) {
            return CameraCommandResult.FAILURE;
        }

        // The group number is sent as its decimal string, so a group value of 2 becomes "2".
        // Success mirrors the sender's boolean.
        return new CameraCommandResult<Boolean>(goProSender.sendGetWithValue(modePath, String.valueOf(groupValue)));
    }

    @Override
    public CameraCommandResult executeLegacy(LegacyCameraCommandSender goProSender) {
        // Mode groups cannot be changed over Legacy.
        return CameraCommandResult.FAILURE;
    }

    @Override
    public CameraCommandResult executeBle(BleCommandSender bleCommandSender) {
        byte[] value = bleCommandSender.getModeGroupValue(group);

        final CameraCommandResult<byte[]> result;

        // Null bytes mean the BLE sender has no encoding for this group.
        if (value == null) {
            result = CameraCommandResult.FAILURE;
        } else {
            CameraCommandResult<byte[]> pendingResult = bleCommandSender.sendCommand(value);

            // A rejected reply becomes a failure carrying the same bytes; a failed send is passed
            // through unchanged.
            if (pendingResult.isSuccess()){
                byte[] returnByte = pendingResult.getData();
                result = bleCommandSender.isChangeModeGroupSuccess(returnByte)
                        ? pendingResult
                        : new CameraCommandResult<>(false, returnByte);
            }
            else{
                result = pendingResult;
            }
        }
        return result;

    }
}

/*
 * The HTTP result mirrors the sender's boolean and carries no data. The BLE result carries the
 * camera's reply bytes.
 */
package com.torterex.wsdk.domain.camera.operation.control;

import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

/**
 * Marks a moment using storage/tag_moment over HTTP or the tag command over BLE. Legacy is
 * not overridden, so it returns FAILURE.
 */
public class HiLightMomentCommand extends CameraCommandBase {

    @Override
    public String getName() {
        return "GPCAMERA_TAG_MOMENT";
    }

    @Override
    public CameraCommandResult executeHttp(GpControlHttpCommandSender goProSender) {
        // The success flag mirrors sendCommand's boolean.
        return new CameraCommandResult<Boolean>(goProSender.sendCommand("/command/storage/tag_moment"));
    }

    @Override
    public CameraCommandResult executeBle(BleCommandSender bleCommandSender) {
        byte[] data = bleCommandSender.getTagCommandValue();
        final CameraCommandResult<byte[]> result;
        // No tag bytes from the sender means there is no BLE encoding, so nothing is sent.
        if (data == null) {
            result = CameraCommandResult.FAILURE;
        } else {
            CameraCommandResult<byte[]> pendingResult = bleCommandSender.sendCommand(data);
            // The transport result is kept only when isTagSuccess accepts the reply; otherwise a
            // failure carrying the same bytes is returned. A failed send is passed through
            // unchanged.
            if (pendingResult.isSuccess()){
                byte[] resultBytes = pendingResult.getData();
                result = bleCommandSender.isTagSuccess(resultBytes) ? pendingResult : new CameraCommandResult<>(false, resultBytes);
            }
            else{
                result = pendingResult;
            }
        }
        return result;
    }
}

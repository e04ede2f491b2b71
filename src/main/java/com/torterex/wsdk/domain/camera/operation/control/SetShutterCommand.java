/*
 * Starts or stops capture with the shutter. HTTP sends 1 or 0 as the value of /command/shutter,
 * and Legacy sends the same digit as bacpac/SH with FLAG_TWO_DIGIT. BLE sends the sender's shutter
 * bytes and accepts the reply only if isShutterSuccess approves it. HTTP and Legacy results carry
 * no data.
 */
package com.torterex.wsdk.domain.camera.operation.control;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.ParameterFlag;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

public class SetShutterCommand extends CameraCommandBase {

    /**
     * Static, so every instance shares this path.
     */
    private static String shutterPath = "/command/shutter";

    private final boolean on;

    public SetShutterCommand(boolean on) {
        this.on = on;
    }

    @Override
    public String getName() {
        return "GPCAMERA_SHUTTER";
    }

    @Override
    public CameraCommandResult<Void> executeHttp(GpControlHttpCommandSender goProSender) {
        // on gives "1" and off gives "0"; success mirrors sendGetWithValue's boolean.
        return new CameraCommandResult<Void>(goProSender.sendGetWithValue(shutterPath, String.valueOf(toInt(on))));
    }

    @Override
    public CameraCommandResult<Void> executeLegacy(LegacyCameraCommandSender goProSender) {
        // Sends the same 1/0 digit as HTTP; the flag is passed through to the sender unchanged.
        return new CameraCommandResult<Void>(goProSender.sendParameter("bacpac/SH", String.valueOf(toInt(on)), ParameterFlag.FLAG_TWO_DIGIT));
    }

    @Override
    public CameraCommandResult<byte[]> executeBle(BleCommandSender bleCommandSender) {
        Log.debug(TAG, "mOn = " + on);
        byte[] data = bleCommandSender.getShutterCommandValue(on);
        final CameraCommandResult<byte[]> result;

        // No shutter bytes from the sender means nothing is sent.
        if (data == null) {
            result = CameraCommandResult.FAILURE;
        } else {
            CameraCommandResult<byte[]> pendingResult = bleCommandSender.sendCommand(data);
            // A reply rejected by isShutterSuccess becomes a failure carrying the same bytes. A
            // failed send is returned unchanged.
            if (pendingResult.isSuccess()) {
                byte[] returnByte = pendingResult.getData();
                result = bleCommandSender.isShutterSuccess(returnByte)
                        ? pendingResult
                        : new CameraCommandResult<>(false, returnByte);
            } else {
                result = pendingResult;
            }
        }
        return result;
    }

    /**
     * true maps to 1 and false to 0, for the HTTP and Legacy values.
     */
    private int toInt(boolean bool) {
        return bool ? 1 : 0;
    }
}

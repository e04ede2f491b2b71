/*
 * Turns the camera's locate feature on or off. HTTP sends the flag as 1 or 0 through
 * sendGetWithValue on /command/system/locate, and legacy sends the same digit as the two-digit
 * camera/LL parameter. BLE sends bytes built from the flag, then checks the reply.
 */
package com.torterex.wsdk.domain.camera.operation.setup;

import com.torterex.wsdk.domain.camera.ParameterFlag;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

class LocateCommand extends CameraCommandBase
{
    private final boolean on;

    public LocateCommand(boolean on)
    {
        this.on = on;
    }

    @Override
    public String getName()
    {
        return "GPCAMERA_LOCATE_ID";
    }

    @Override
    public CameraCommandResult executeHttp(GpControlHttpCommandSender httpCommandSender)
    {
        // toInt maps true to 1 and false to 0, so enabling sends the value "1".
        return new CameraCommandResult<>(httpCommandSender.sendGetWithValue("/command/system/locate", String.valueOf(toInt(on))));
    }

    @Override
    public CameraCommandResult executeLegacy(LegacyCameraCommandSender legacyCommandSender)
    {
        return new CameraCommandResult<>(
                legacyCommandSender.sendParameter(
                    "camera/LL", String.valueOf(toInt(on)), ParameterFlag.FLAG_TWO_DIGIT));
    }

    private int toInt(boolean value)
    {
        return value ? 1 : 0;
    }

    @Override
    public CameraCommandResult executeBle(BleCommandSender bleCommandSender)
    {
        CameraCommandResult result = CameraCommandResult.FAILURE;
        // The BLE command bytes come from getLocateCommandValue with the same flag.
        final byte[] command = bleCommandSender.getLocateCommandValue(on);
        if (command == null)
        {
            return CameraCommandResult.FAILURE;
        }
        result = bleCommandSender.sendCommand(command);

        // The reply is checked with isSetLocateOnSuccess, which gets no flag, for both on and off;
        // a failed send and a rejected reply both become FAILURE.
        if (!result.isSuccess() || !bleCommandSender.isSetLocateOnSuccess((byte[]) result.getData()))
        {
            return CameraCommandResult.FAILURE;
        }

        return result;
    }
}

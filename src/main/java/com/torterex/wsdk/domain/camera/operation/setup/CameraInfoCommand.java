/*
 * Fetches the camera's hardware description and turns the reply into a CameraHardwareInfo. Over
 * HTTP it requests "info" and parses the response body as a stream. Over BLE it builds a query
 * with the sender and sends it, then logs the raw reply in hex and parses it with
 * BleCommandSender.parseCameraHardwareInfo.
 */
package com.torterex.wsdk.domain.camera.operation.setup;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.ble.BleGattUtils;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.setup.model.CameraHardwareInfo;
import com.torterex.wsdk.domain.camera.response.CameraHttpResponse;

import java.io.ByteArrayInputStream;

public class CameraInfoCommand extends CameraCommandBase<CameraHardwareInfo>
{
    private static final String TAG = CameraInfoCommand.class.getSimpleName();

    @Override
    public String getName()
    {
        return "GPCAMERA_INFO";
    }

    @Override
    public CameraCommandResult<CameraHardwareInfo> executeHttp(GpControlHttpCommandSender httpCommandSender)
    {
        // The success flag comes from the HTTP response alone; the body is parsed only on success,
        // as a failed request leaves it empty.
        final CameraHttpResponse httpResponse = httpCommandSender.requestResponse("info");
        return new CameraCommandResult<>(httpResponse.isSuccess(), httpResponse.isSuccess()
                ? CameraHardwareInfo.parse(new ByteArrayInputStream(httpResponse.getBody())) : null);
    }

    @Override
    public CameraCommandResult executeBle(BleCommandSender bleCommandSender)
    {
        // Returned unchanged when getCameraInfoCommandValue yields no command or the send fails.
        CameraCommandResult result = CameraCommandResult.FAILURE;
        final byte[] command = bleCommandSender.getCameraInfoCommandValue();

        if (command != null)
        {
            // Unlike the other BLE commands shown, this send passes true as a second argument.
            result = bleCommandSender.sendCommand(command, true);
            if (result.isSuccess())
            {
                byte[] bytes = (byte[]) result.getData();
                Log.debug(TAG, "Command Response = " + BleGattUtils.toHexString(bytes));
                // Parsing may return null for a reply it cannot read; that case becomes FAILURE
                // even though the send itself succeeded.
                CameraHardwareInfo cameraInfo = BleCommandSender.parseCameraHardwareInfo(bytes);
                Log.debug(TAG, "CameraInfo = " + cameraInfo);
                if (cameraInfo != null)
                {
                    // At this point the success flag is true; the new result keeps it but carries
                    // the parsed info instead of the raw reply bytes.
                    result = new CameraCommandResult<CameraHardwareInfo>(result.isSuccess(), cameraInfo);
                }
                else
                {
                    return CameraCommandResult.FAILURE;
                }
            }
        }

        return result;
    }
}

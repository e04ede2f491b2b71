/*
 * Sends one int value as camera setting 63 over HTTP and as the two-digit bacpac/WI parameter over
 * the legacy transport. It is package-private and is used by wrappers such as
 * SetWifiModeCurrentRC, which passes 2.
 */
package com.torterex.wsdk.domain.camera.operation.setup;

import com.torterex.wsdk.domain.camera.ParameterFlag;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.response.CameraHttpResponse;

import java.util.Locale;

class LocalWifiCommand extends CameraCommandBase
{
    private final int value;
    private final String path;

    @Override
    public String getName()
    {
        return "LOCAL_WIFI";
    }

    public LocalWifiCommand(int value)
    {
        this.value = value;
        // The path is built once in the constructor; Locale.US keeps the digits ASCII, so value 2
        // gives /setting/63/2.
        this.path = String.format(Locale.US, "/setting/63/%d", this.value);
    }

    @Override
    public CameraCommandResult executeHttp(GpControlHttpCommandSender httpCommandSender)
    {
        final CameraHttpResponse httpResponse = httpCommandSender.requestResponse(path);

        // The shared CameraHttpResponse.FAILURE instance also counts as success, so only a failed
        // response that is a different object makes this command fail.
        return new CameraCommandResult<>(httpResponse.isSuccess() || httpResponse == CameraHttpResponse.FAILURE);
    }

    @Override
    public CameraCommandResult executeLegacy(LegacyCameraCommandSender legacyCommandSender)
    {
        // The same value goes out as text with the two-digit flag, e.g. 2 is sent as "2" under
        // bacpac/WI.
        return new CameraCommandResult<>(legacyCommandSender.sendParameter(
                "bacpac/WI", String.valueOf(value), ParameterFlag.FLAG_TWO_DIGIT));
    }
}

/*
 * Switches the camera's Wi-Fi access point on or off. It wraps a null inner command, so the HTTP
 * path falls back to CameraCommandDecorator for the disable case. BLE sends the fixed WIFI_ON or
 * WIFI_OFF control bytes and checks the reply with isSetWifiModeSuccess.
 */
package com.torterex.wsdk.domain.camera.operation.setup;

import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.ble.BleCpCommands;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandDecorator;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

public class SetWifiApStateCommand extends CameraCommandDecorator
{
    /**
     * Stays false unless the public constructor sets it.
     */
    private boolean enabled;

    @Override
    public String getName()
    {
        return "GPCAMERA_AP_CONTROL";
    }

    @Override
    public CameraCommandResult executeHttp(GpControlHttpCommandSender httpCommandSender)
    {
        // Enabling the access point over HTTP returns FAILURE without sending; only disabling goes
        // on to the decorator.
        if (enabled)
        {
            return CameraCommandResult.FAILURE;
        }
        return super.executeHttp(httpCommandSender);
    }

    @Override
    public CameraCommandResult executeBle(BleCommandSender bleCommandSender)
    {
        CameraCommandResult result = CameraCommandResult.FAILURE;
        final byte[] command = selectWifiCommand(enabled);
        if (command != null) {
            result = bleCommandSender.sendCommand(command);
            // A failed send and a reply rejected by isSetWifiModeSuccess both become FAILURE.
            if (!result.isSuccess() || !bleCommandSender.isSetWifiModeSuccess((byte[]) result.getData()))
            {
                return CameraCommandResult.FAILURE;
            }
        }
        return result;
    }

    private byte[] selectWifiCommand(boolean enabled)
    {
        return enabled? BleCpCommands.WIFI_ON.getCommandBytes() : BleCpCommands.WIFI_OFF.getCommandBytes();
    }

    protected SetWifiApStateCommand()
    {
        super(null);
    }

    /**
     * Runs the protected constructor first so the decorator gets its null inner command, then
     * records the flag.
     */
    public SetWifiApStateCommand(boolean enabled)
    {
        this();
        this.enabled = enabled;
    }
}

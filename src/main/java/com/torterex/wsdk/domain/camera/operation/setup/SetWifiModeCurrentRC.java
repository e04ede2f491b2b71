/*
 * Selects the current-remote Wi-Fi mode by wrapping a LocalWifiCommand with value 2 under its own
 * command name.
 */
package com.torterex.wsdk.domain.camera.operation.setup;

import com.torterex.wsdk.domain.camera.operation.CameraCommandDecorator;

public class SetWifiModeCurrentRC extends CameraCommandDecorator
{
    public SetWifiModeCurrentRC()
    {
        super(new LocalWifiCommand(2));
    }

    @Override
    public String getName()
    {
        return "GPCAMERA_USE_CURRENT_WIRELESS_REMOTE_ID";
    }
}

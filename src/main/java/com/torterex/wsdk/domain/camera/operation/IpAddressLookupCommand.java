/*
 * Returns the address known to the active Wi-Fi sender as the result data. Success is set to true
 * whatever getIpAddress returns, null included. BLE keeps the base FAILURE.
 */
package com.torterex.wsdk.domain.camera.operation;

import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;

public class IpAddressLookupCommand extends CameraCommandBase<String> {

    @Override
    public String getName() {
        return "LOCAL_WIFI";
    }

    @Override
    public CameraCommandResult<String> executeLegacy(LegacyCameraCommandSender legacyCommandSender) {
        // Success here does not depend on the returned address.
        return new CameraCommandResult<String>(true, legacyCommandSender.getIpAddress());
    }

    @Override
    public CameraCommandResult<String> executeHttp(GpControlHttpCommandSender goProHttpCommandSender) {
        return new CameraCommandResult<String>(true, goProHttpCommandSender.getIpAddress());
    }
}

/*
 * A command has a name plus one execute method per transport (Legacy, gpControl HTTP, BLE). Each
 * method receives that transport's sender and returns a typed CameraCommandResult.
 */
package com.torterex.wsdk.domain.camera.operation;

import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;

public interface ICameraCommand<T> {
    String getName();

    CameraCommandResult<T> executeLegacy(LegacyCameraCommandSender legacyCommandSender);

    CameraCommandResult<T> executeHttp(GpControlHttpCommandSender goProHttpCommandSender);

    CameraCommandResult<T> executeBle(BleCommandSender bleCommandSender);
}

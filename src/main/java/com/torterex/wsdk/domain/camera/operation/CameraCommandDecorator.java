/*
 * Wraps another ICameraCommand and forwards each of the three execute calls to it unchanged. A
 * subclass can override one transport to add behaviour around the wrapped command while the other
 * transports pass straight through. getName is not implemented here, so a concrete subclass must
 * supply it.
 */
package com.torterex.wsdk.domain.camera.operation;

import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;

public abstract class CameraCommandDecorator<T> extends CameraCommandBase<T> {
    /**
     * The wrapped command is not null-checked, so a null fails only when an execute method is
     * first called.
     */
    protected final ICameraCommand<T> command;

    protected CameraCommandDecorator(ICameraCommand<T> command) {
        this.command = command;
    }

    @Override
    public CameraCommandResult<T> executeLegacy(LegacyCameraCommandSender legacyCommandSender) {
        return command.executeLegacy(legacyCommandSender);
    }

    @Override
    public CameraCommandResult<T> executeHttp(GpControlHttpCommandSender goProHttpCommandSender) {
        return command.executeHttp(goProHttpCommandSender);
    }

    @Override
    public CameraCommandResult executeBle(BleCommandSender bleCommandSender) {
        return command.executeBle(bleCommandSender);
    }
}

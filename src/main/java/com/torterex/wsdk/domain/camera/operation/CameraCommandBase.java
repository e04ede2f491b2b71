/*
 * Gives every camera command a default of CameraCommandResult.FAILURE on all three transports, so
 * a subclass overrides only the transports it supports. The transports it leaves alone report
 * failure without sending anything.
 */
package com.torterex.wsdk.domain.camera.operation;

import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;

public abstract class CameraCommandBase<T> implements ICameraCommand<T> {
    /**
     * Subclasses log with this tag, so their messages carry this base class's simple name rather
     * than their own.
     */
    public static final String TAG = CameraCommandBase.class.getSimpleName();

    @Override
    public CameraCommandResult executeBle(BleCommandSender bleCommandSender) {
        return CameraCommandResult.FAILURE;
    }

    @Override
    public CameraCommandResult<T> executeHttp(GpControlHttpCommandSender goProHttpCommandSender) {
        return CameraCommandResult.FAILURE;
    }

    @Override
    public CameraCommandResult<T> executeLegacy(LegacyCameraCommandSender legacyCommandSender) {
        return CameraCommandResult.FAILURE;
    }
}

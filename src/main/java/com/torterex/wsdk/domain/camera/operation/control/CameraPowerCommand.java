/*
 * Turns the camera on or off on each transport. HTTP sleeps the camera with a sleep command or
 * wakes it with a Wake-on-LAN packet, and Legacy sends bacpac/PW with 1 or 0. BLE powers on by
 * connecting the device, and powers off by sending the sender's sleep command bytes and checking
 * the reply. Only the BLE power-off path can return reply bytes.
 */
package com.torterex.wsdk.domain.camera.operation.control;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

public class CameraPowerCommand extends CameraCommandBase {

    private final boolean powerOn;

    /**
     * One success with no data, shared by both BLE power-on outcomes that succeed.
     */
    private static final CameraCommandResult SUCCESS = new CameraCommandResult(true);

    @Override
    public String getName() {
        return "GPCAMERA_POWER_ID";
    }

    public CameraPowerCommand(boolean powerOn) {
        this.powerOn = powerOn;
    }

    @Override
    public CameraCommandResult executeHttp(GpControlHttpCommandSender goProSender) {
        CameraCommandResult result;
        if (!powerOn) {
            // The success flag mirrors sendCommand's boolean.
            result = new CameraCommandResult<Boolean>(goProSender.sendCommand("/command/system/sleep"));
        } else {
            try {
                // Any exception while sending the packet is logged and turned into FAILURE instead
                // of propagating. Otherwise success is reported with no reply from the camera.
                goProSender.sendWakeOnLan();
                result = new CameraCommandResult(true);
            } catch (Exception e) {
                Log.error(TAG, "exception sending WOL packet", e);
                result = CameraCommandResult.FAILURE;
            }
        }
        return result;
    }

    @Override
    public CameraCommandResult executeLegacy(LegacyCameraCommandSender goProSender) {
        // powerOn true sends 1 and false sends 0; success mirrors the sender's boolean.
        return new CameraCommandResult(goProSender.sendIntCommand("bacpac/PW", powerOn ? 1 : 0));
    }

    @Override
    public CameraCommandResult<byte[]> executeBle(BleCommandSender bleCommandSender) {
        final CameraCommandResult<byte[]> result;
        if (powerOn) {
            // An existing connection already counts as powered on, so no connect is attempted.
            if (bleCommandSender.getDevice().isConnected()) {
                Log.warn(TAG, "Camera is already on...");
                result = SUCCESS;
            } else {
                boolean connected = bleCommandSender.getDevice().connect();
                result = connected ? SUCCESS : CameraCommandResult.FAILURE;
            }
        } else {
            byte[] command = bleCommandSender.getSleepCommandValue();
            // The sender may have no sleep command bytes for this device; in that case nothing is
            // sent.
            if (command == null) {
                result = CameraCommandResult.FAILURE;
            } else {
                // The disconnect-pending flag is set before sending, so it stays set even if the
                // send then fails.
                bleCommandSender.getDevice().setDisconnectPending(true);
                CameraCommandResult<byte[]> pendingResult = bleCommandSender.sendCommand(command);
                // A transport success still becomes a failure, keeping the same reply bytes, when
                // isSleepSuccess rejects them. A transport failure is passed through unchanged.
                if (pendingResult.isSuccess()){
                    byte[] resultBytes = pendingResult.getData();
                    result = bleCommandSender.isSleepSuccess(resultBytes) ? pendingResult
                            : new CameraCommandResult<byte[]>(false, resultBytes);
                }
                else{
                    result = pendingResult;
                }
            }
        }
        return result;
    }
}

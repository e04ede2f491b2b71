/*
 * Wraps one setting change, a string key and an int value, as a camera command that each transport
 * carries its own way. HTTP hands both to setSetting, and the legacy sender gets them through
 * sendIntCommand. Over BLE the sender first turns the pair into command bytes, and only then sends
 * them with updateSetting.
 */
package com.torterex.wsdk.domain.camera.operation.setting;

import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

public class ChangeSettingCommand extends CameraCommandBase
{
    /**
     * Key and value are fixed at construction and reused unchanged by whichever execute method
     * runs.
     */
    private final String settingKey;
    private final int settingValue;

    @Override
    public String getName()
    {
        return "GPCAMERA_CHANGE_SETTING";
    }

    public ChangeSettingCommand(String settingKey, int settingValue)
    {
        this.settingKey = settingKey;
        this.settingValue = settingValue;
    }

    @Override
    public CameraCommandResult executeHttp(GpControlHttpCommandSender httpCommandSender)
    {
        return new CameraCommandResult<>(httpCommandSender.setSetting(settingKey,settingValue));
    }

    @Override
    public CameraCommandResult executeLegacy(LegacyCameraCommandSender legacyCommandSender)
    {
        return new CameraCommandResult<>(legacyCommandSender.sendIntCommand(settingKey, settingValue));
    }

    @Override
    public CameraCommandResult executeBle(BleCommandSender bleCommandSender)
    {
        final byte[] command = bleCommandSender.getSettingCommandValue(settingKey, settingValue);
        // When getSettingCommandValue yields no bytes for this key and value, nothing is sent and
        // the shared FAILURE result is returned.
        if (command == null) {
            return CameraCommandResult.FAILURE;
        } else {
            return new CameraCommandResult<>(bleCommandSender.updateSetting(command));
        }
    }
}

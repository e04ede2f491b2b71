/*
 * Translates camera operations into Bluetooth LE command bytes and checks the camera's replies.
 * The get...Value methods build request bytes, either from BleCpCommands constants or by packing
 * settings and date/time values into fixed layouts. Several of them return null when an input
 * cannot be translated. sendCommand and updateSetting push bytes through the wrapped BleDevice and
 * read the request's outcome once executeRequestAndWait returns. The is...Success methods compare
 * a reply with the matching BleCpCommandResponses entry. execute hands control to the command
 * object, which picks the methods it needs here, while canHandle decides by URI whether this
 * sender applies.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.util.Log;

import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.ICameraCommand;
import com.torterex.wsdk.domain.camera.operation.setup.model.CameraHardwareInfo;
import com.torterex.wsdk.domain.camera.sender.CommandConfig;
import com.torterex.wsdk.domain.camera.sender.ICameraCommandSender;

import java.util.Calendar;
import java.util.Date;

public class BleCommandSender implements ICameraCommandSender {

    private static final String TAG = "BleCommandSender";

    /**
     * May be null, since the constructor does not check it; sendCommand and updateSetting test for
     * that and fail without sending anything.
     */
    private final BleDevice bleDevice;

    public BleDevice getDevice() {
        return bleDevice;
    }

    BleCommandSender(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    /**
     * Accepts only the signed byte range -128 to 127, so a value such as 200, which would fit an
     * unsigned byte, is rejected.
     */
    private boolean isByteValue(int value) {

        if (value > Byte.MAX_VALUE || value < Byte.MIN_VALUE) {
            return false;
        }

        return true;
    }

    /**
     * Takes the id from a string of the form "/setting/<id>", lowercased first so the prefix
     * matches in any case, and passes it to getSettingsCommandValue. For example, "/Setting/17"
     * with val 5 gives {0x03, 17, 0x01, 5}. A missing prefix or a non-numeric id leaves id at its
     * sentinel, so null comes back.
     */
    public byte[] getSettingCommandValue(String command, int val) {

        command = command.toLowerCase();
        // Integer.MIN_VALUE lies outside the byte range, so an id that was never parsed is
        // rejected later by isByteValue instead of being sent.
        int id = Integer.MIN_VALUE;
        String prefix = "/setting/";

        if (command.startsWith(prefix)) {
            try {
                id = Integer.parseInt(command.substring(prefix.length()));
            } catch (NumberFormatException e) {
                Log.e(TAG,"getSettingCommandValue: invalid settingId: " + command, e);
            }
        }

        return getSettingsCommandValue(id, val);
    }

    /**
     * Packs a setting write into four bytes: 0x03, the id, 0x01, the value. Both numbers must pass
     * isByteValue. The id is checked first, so when both are out of range only the id error is
     * logged. Any rejection returns null, which callers must test for.
     */
    public byte[] getSettingsCommandValue(int settingId, int settingValue) {

        byte[] result = null;

        if (!isByteValue(settingId)) {
            Log.e(TAG, "getSettingsCommandValue: invalid settingId: " + settingId);
        } else if (!isByteValue(settingValue)) {
            Log.e(TAG, "getSettingsCommandValue: settingValue out of range " + settingValue);

        } else {
            // Example: settingId 2 and settingValue 9 give {0x03, 0x02, 0x01, 0x09}; a value of -1
            // is stored as 0xFF.
            result = new byte[] { 0x03, (byte) settingId, 0x01, (byte) settingValue };
        }

        return result;
    }

    /**
     * The get/is pairs below work together: the getter supplies request bytes from BleCpCommands,
     * and the matching check compares the reply with the expected BleCpCommandResponses entry
     * through BleGattUtils.bytesEqual.
     */
    public byte[] getShutterCommandValue(boolean on) {
        return (on) ? BleCpCommands.SHUTTER_ON.getCommandBytes() : BleCpCommands.SHUTTER_OFF.getCommandBytes();
    }

    public boolean isShutterSuccess(byte[] data) {
        return BleGattUtils.bytesEqual(BleCpCommandResponses.SET_SHUTTER_SUCCESS.getSuccessResponse(), data);
    }

    public byte[] getTagCommandValue() {
        return BleCpCommands.TAG.getCommandBytes();
    }

    public boolean isTagSuccess(byte[] data) {
        return BleGattUtils.bytesEqual(BleCpCommandResponses.TAG_SUCCESS.getSuccessResponse(), data);
    }

    /**
     * Maps three mode groups to their constants. Any other value is logged and yields null, and a
     * null modeGroup throws NullPointerException at the switch.
     */
    public byte[] getModeGroupValue(CameraModes.ModeGroup modeGroup) {

        byte [] result = null;

        switch (modeGroup) {
            case Video:
                result = BleCpCommands.MODE_GROUP_VIDEO.getCommandBytes();
                break;
            case Photo:
                result = BleCpCommands.MODE_GROUP_PHOTO.getCommandBytes();
                break;
            case Multishot:
                result = BleCpCommands.MODE_GROUP_MULTISHOT.getCommandBytes();
                break;
            default:
                Log.w(TAG, "getModeGroupValue: unable to translate " + modeGroup);
                break;
        }

        return result;
    }

    public boolean isChangeModeGroupSuccess(byte[] data) {
        return BleGattUtils.bytesEqual(BleCpCommandResponses.CHANGE_CAMERA_MODE_GROUP_SUCCESS.getSuccessResponse(), data);
    }

    public byte[] getSleepCommandValue() {
        return BleCpCommands.SLEEP.getCommandBytes();
    }

    public boolean isSleepSuccess(byte[] data) {
        return BleGattUtils.bytesEqual(BleCpCommandResponses.SLEEP_SUCCESS.getSuccessResponse(), data);
    }

    /**
     * Translates nine camera modes into request constants; any mode not listed falls to the
     * default branch, is logged and returns null.
     */
    public byte[] getModeValue(CameraModes cameraMode) {

        byte[] result = null;

        switch (cameraMode) {
            case Video:
                result = BleCpCommands.MODE_VIDEO_VIDEO.getCommandBytes();
                break;
            case VideoPlusPhoto:
                result = BleCpCommands.MODE_VIDEO_PHOTO.getCommandBytes();
                break;
            case VideoTimeLapse:
                result = BleCpCommands.MODE_VIDEO_TIMELAPSE.getCommandBytes();
                break;
            case Looping:
                result = BleCpCommands.MODE_VIDEO_LOOPING.getCommandBytes();
                break;
            case Photo:
                result = BleCpCommands.MODE_PHOTO_SINGLE.getCommandBytes();
                break;
            case Night:
                result = BleCpCommands.MODE_PHOTO_NIGHT.getCommandBytes();
                break;
            case Burst:
                result = BleCpCommands.MODE_MULTISHOT_BURST.getCommandBytes();
                break;
            case TimeLapse:
                result = BleCpCommands.MODE_MULTISHOT_TIMELAPSE.getCommandBytes();
                break;
            case NightLapse:
                result = BleCpCommands.MODE_MULTISHOT_NIGHTLAPSE.getCommandBytes();
                break;
            default:
                Log.w(TAG, "getModeValue: unable to translate " + cameraMode);
        }

        return result;
    }

    public boolean isChangeCameraModeSuccess(byte[] data) {
        return BleGattUtils.bytesEqual(BleCpCommandResponses.CHANGE_CAMERA_MODE_SUCCESS.getSuccessResponse(), data);
    }

    public byte[] getResetProtuneCommandValue(CameraModes.ModeGroup modeGroup) {

        byte[] result = null;

        switch (modeGroup) {
            case Video:
                result = BleCpCommands.VIDEO_PROTUNE_RESET.getCommandBytes();
                break;
            case Photo:
                result = BleCpCommands.PHOTO_PROTUNE_RESET.getCommandBytes();
                break;
            case Multishot:
                result = BleCpCommands.MULTISHOT_VIDEO_PROTUNE_RESET.getCommandBytes();
                break;
            default:
                Log.w(TAG, "getResetProtuneCommandValue: unsupported group " + modeGroup);
        }

        return result;
    }

    /**
     * Picks the expected reply by group, so callers must pass the same group they used for
     * getResetProtuneCommandValue; unlisted groups give false.
     */
    public boolean isResetProtuneSuccess(CameraModes.ModeGroup modeGroup, byte[] data) {

        boolean result = false;

        switch (modeGroup) {
            case Video:
                result = BleGattUtils.bytesEqual(BleCpCommandResponses.VIDEO_PROTUNE_RESET_SUCCESS.getSuccessResponse(), data);
                break;
            case Photo:
                result = BleGattUtils.bytesEqual(BleCpCommandResponses.PHOTO_PROTUNE_RESET_SUCCESS.getSuccessResponse(), data);
                break;
            case Multishot:
                result = BleGattUtils.bytesEqual(BleCpCommandResponses.MULTISHOT_PROTUNE_RESET_SUCCESS.getSuccessResponse(), data);
                break;
            default:
                Log.w(TAG, "getResetProtuneCommandValue: unsupported group " + modeGroup);
        }

        return result;
    }

    public boolean isSetWifiModeSuccess(byte[] data) {
        return BleGattUtils.bytesEqual(BleCpCommandResponses.SET_WIFI_MODE_SUCCESS.getSuccessResponse(), data);
    }

    public byte[] getLocateCommandValue(boolean on) {
        return (on) ? BleCpCommands.LOCATE_ON.getCommandBytes() : BleCpCommands.LOCATE_OFF.getCommandBytes();
    }

    public boolean isSetLocateOnSuccess(byte[] data) {
        return BleGattUtils.bytesEqual(BleCpCommandResponses.SET_LOCATE_ON_SUCCESS.getSuccessResponse(), data);
    }

    /**
     * Builds eight bytes: 0x07, 0x00, then year, month, day, hour, minute and second, read in the
     * default time zone that Calendar.getInstance() uses.
     */
    public byte[] getSetDateTimeCommandValue(Date date) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // The year is sent as its offset from 2000, so year 2000+n becomes n; past 2127 the byte
        // cast wraps to a negative value.
        byte year = (byte) (calendar.get(Calendar.YEAR) - 2000);
        // Calendar.MONTH is zero-based, so January goes out as 0 and December as 11, with no
        // adjustment.
        byte month = (byte) calendar.get(Calendar.MONTH);
        byte day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        byte hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        byte minute = (byte) calendar.get(Calendar.MINUTE);
        byte second = (byte) calendar.get(Calendar.SECOND);

        Log.d(TAG, "getSetDateTimeCommandValue(): year=" + year + ", month=" + month + ", day=" + day + ""
                + hour + ", min=" + minute + ",sec=" + second);

        return new byte[] { 0x07, 0x00, year, month, day, hour, minute, second };
    }

    public boolean isSetDateTimeSuccess(byte[] data) {
        return false;
    }

    public CameraCommandResult<byte[]> sendCommand(byte[] command) {
        return sendCommand(command, false);
    }

    /**
     * Wraps the bytes in a query request that writes to the Command characteristic and expects the
     * reply on CommandResponse. bContinueSending becomes the request's multi-packet flag.
     */
    public CameraCommandResult<byte[]> sendCommand(byte[] command, boolean bContinueSending) {
        if (bleDevice == null) {
            Log.e(TAG, "sendCommand: BleDevice not set");
            return CameraCommandResult.FAILURE;
        }

        BleQueryRequest cmd = new BleQueryRequest("COMMAND");
        cmd.configureUuids(BleServices.GoProCP.getServiceUuid(), GoProCpChars.Command.getUuid(), GoProCpChars.CommandResponse.getUuid());
        cmd.setRequestData(command);
        cmd.setMultiPacket(bContinueSending);

        bleDevice.executeRequestAndWait(cmd);

        // Success needs both the request's success flag and a reply of at least one byte; a
        // missing or empty reply counts as failure.
        boolean result = cmd.isSuccess() && ((cmd.getResult() != null) && (cmd.getResult().length > 0));

        Log.d(TAG, "sendCameraCommand: success=" + result);
        // Failure returns the shared CameraCommandResult.FAILURE constant; success wraps the reply
        // bytes in a new result.
        return (!result) ? CameraCommandResult.FAILURE : new CameraCommandResult<>(result, cmd.getResult());
    }

    /**
     * Writes the bytes to the SetSetting characteristic and reports only the write's success flag;
     * no reply bytes are read or checked.
     */
    public boolean updateSetting(byte[] command) {
        if (bleDevice == null) {
            Log.e(TAG, "updateSetting: BleDevice not set");
            return false;
        }

        BleWriteRequest cmd = new BleWriteRequest("SET_SETTING");
        cmd.configure(BleServices.GoProCP.getServiceUuid(), GoProCpChars.SetSetting.getUuid(), command);
        bleDevice.executeRequestAndWait(cmd);

        boolean result = cmd.isSuccess();
        Log.d(TAG, "writeCharacteristicAndWait: success= " + result);
        return result;
    }

    public byte[] getCameraInfoCommandValue() {
        return BleCpCommands.GET_CAMERA_INFO.getCommandBytes();
    }

    /**
     * Reads seven fields in a fixed order: model number, model name, board type, firmware version,
     * serial number, SSID and Wi-Fi MAC address. Each readNext moves the reader's valueOffset and
     * valueLength to the next field. The first field that cannot be read stops parsing and leaves
     * null, so a partial reply never yields an object.
     */
    public static CameraHardwareInfo parseCameraHardwareInfo(byte[] data) {

        CameraHardwareInfo result = null;

        // The length test runs before data[3] is read, so an array of three or fewer bytes is
        // rejected without an index error; a non-zero byte at index 3 is rejected too.
        if ((data == null) || ((data.length <= 3) || (data[3] != 0x00))) {
            Log.e(TAG, "getCameraInfo: invalid camera info result");
        } else {
            BlePacketReader reader = new BlePacketReader(data, false);
            CameraHardwareInfo.Builder builder = new CameraHardwareInfo.Builder();

            if (!reader.readNext()) {
                Log.w(TAG, "Unable to parse model number");
            } else {
                builder.setModelNumber(BleGattUtils.readInt(data, reader.valueOffset, reader.valueLength, -1, true));
                if (!reader.readNext()) {
                    Log.w(TAG, "Unable to parse model name");
                } else {
                    builder.setModelName(BleGattUtils.readString(data, reader.valueOffset, reader.valueLength, ""));
                    if (!reader.readNext()) {
                        Log.w(TAG, "Unable to parse board type");
                    } else {
                        builder.setBoardType(BleGattUtils.readString(data, reader.valueOffset, reader.valueLength, ""));
                        if (!reader.readNext()) {
                            Log.w(TAG, "Unable to parse firmware version");
                        } else {
                            builder.setFirmwareVersion(BleGattUtils.readString(data, reader.valueOffset, reader.valueLength, ""));
                            if (!reader.readNext()) {
                                Log.w(TAG, "Unable to parse serial number");
                            } else {
                                builder.setSerialNumber(BleGattUtils.readString(data, reader.valueOffset, reader.valueLength, ""));
                                if (!reader.readNext()) {
                                    Log.w(TAG, "Unable to parse ssid");
                                } else {
                                    builder.setSsid(BleGattUtils.readString(data, reader.valueOffset, reader.valueLength, ""));
                                    if (!reader.readNext()) {
                                        Log.w(TAG, "Unable to parse ap mac");
                                    } else {
                                        builder.setWifiMacAddress(BleGattUtils.readString(data, reader.valueOffset, reader.valueLength, ""));
                                        result = builder.build();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Double dispatch: the command chooses which of this sender's methods to call for its BLE
     * form.
     */
    @Override
    public CameraCommandResult execute(ICameraCommand command) {
        return command.executeBle(this);
    }

    /**
     * Accepts a URI only if it appears in CommandConfig's BLE command list.
     */
    @Override
    public boolean canHandle(String uri) {
        return CommandConfig.getBleCommands().contains(uri);
    }

    @Override
    public void finish() {
    }
}

/*
 * Sets the camera clock from a Date. The constructor precomputes one percent-hex string that both
 * the HTTP and legacy paths send. It also keeps the Date itself for BLE, where the sender builds
 * its own bytes and the reply must pass isSetDateTimeSuccess.
 */
package com.torterex.wsdk.domain.camera.operation.setup;

import com.torterex.wsdk.domain.camera.ParameterFlag;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class SetDateTimeCommand extends CameraCommandBase
{
    private String dateTimeValue;
    private Date date;

    /**
     * dateTimeValue is the date as the camera's status reports it (key 40): year since 2000,
     * month from 0, day, hour, minute and second, each as "%" and two hex digits.
     */
    public SetDateTimeCommand(Date date)
    {
        this.date = date;
        // Calendar.getInstance uses the default time zone and locale, so the fields sent are local
        // wall-clock values.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Each %% gives a literal percent and each %02x gives a field in lowercase hex, at least
        // two digits; hour 14 gives %0e and month field 11 (December) gives %0b. A year before
        // 2000 goes negative and prints as eight hex digits.
        this.dateTimeValue = String.format(Locale.US, "%%%02x%%%02x%%%02x%%%02x%%%02x%%%02x",
                calendar.get(Calendar.YEAR) - 2000, calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    }

    @Override
    public String getName()
    {
        return "GPCAMERA_SET_DATE_AND_TIME_ID";
    }

    @Override
    public CameraCommandResult executeHttp(GpControlHttpCommandSender httpCommandSender)
    {
        return new CameraCommandResult<>(httpCommandSender.sendGetWithValue("/command/setup/date_time", dateTimeValue));
    }

    @Override
    public CameraCommandResult executeLegacy(LegacyCameraCommandSender legacyCommandSender)
    {
        return new CameraCommandResult<>(legacyCommandSender.sendParameter("camera/TM", dateTimeValue, ParameterFlag.FLAG_NONE));
    }

    @Override
    public CameraCommandResult executeBle(BleCommandSender bleCommandSender)
    {
        CameraCommandResult result = CameraCommandResult.FAILURE;
        // BLE builds its bytes from the Date itself, not from dateTimeValue.
        final byte[] command = bleCommandSender.getSetDateTimeCommandValue(date);
        if (command == null)
        {
            return CameraCommandResult.FAILURE;
        }
        result = bleCommandSender.sendCommand(command);
        // A failed send and a reply rejected by isSetDateTimeSuccess both map to FAILURE.
        if (!result.isSuccess() || !bleCommandSender.isSetDateTimeSuccess((byte[]) result.getData()))
        {
            return CameraCommandResult.FAILURE;
        }
        return result;
    }
}

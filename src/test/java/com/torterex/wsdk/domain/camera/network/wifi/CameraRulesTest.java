/*
 * Checks small rules beneath the camera control directly on the classes that hold them, with no
 * camera or network involved. Robolectric supplies the context and the Parcel that the last test
 * needs.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.torterex.wsdk.domain.camera.GpVersion;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.network.wifipair.WifiPairingHelper;
import com.torterex.wsdk.domain.camera.response.CameraHttpResponse;
import com.torterex.wsdk.domain.camera.response.StatusResponseException;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules under the camera control: version order, status parsing, command result codes, pairing
 * results in a parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {

    @Test
    public void versionsCompareByMajorThenMinorThenRevision() {
        // "02.5" parses to major 2, minor 5 and revision 0, so it equals 2.5.0 and prints back
        // with two-digit fields as "02.05".
        GpVersion version = GpVersion.parse("02.5");
        assertEquals(0, version.compareVersions(new GpVersion(2, 5, 0)));
        assertEquals(1, version.compareVersions(new GpVersion(2, 4, 9)));
        assertEquals(-1, version.compareVersions(new GpVersion(3, 0, 0)));
        assertEquals(-1, version.compareVersions(new GpVersion(2, 5, 1)));
        // Any version ranks above null.
        assertEquals(1, version.compareVersions(null));
        assertEquals("02.05", version.toString());
    }

    @Test
    public void statusDateIsHexWithAMonthFromZeroAndModesNeedGroupAndValue() {
        Calendar date = Calendar.getInstance();
        // The fields are hex: 0x10 = 16 gives 2016, month 3 counted from zero is April, 0x1E = 30
        // is the day and 0xC = 12 is the hour.
        date.setTime(GpControlHttpStatusUpdater.parseTimestamp("%10%3%1E%C%1E%0"));
        assertEquals(2016, date.get(Calendar.YEAR));
        assertEquals(Calendar.APRIL, date.get(Calendar.MONTH));
        assertEquals(30, date.get(Calendar.DAY_OF_MONTH));
        assertEquals(12, date.get(Calendar.HOUR_OF_DAY));
        // This string has five fields and a day of 0x1F, and it parses to null.
        assertNull(GpControlHttpStatusUpdater.parseTimestamp("%10%3%1F%C%1E"));

        // A mode is found from its group and value together, and the unknown group 9 gives Unknown
        // rather than null.
        assertEquals(CameraModes.Burst, GpControlHttpCommandSender.findMode(2, 0));
        assertEquals(CameraModes.VideoTimeLapse, GpControlHttpCommandSender.findMode(0, 1));
        assertEquals(CameraModes.Unknown, GpControlHttpCommandSender.findMode(9, 0));
    }

    @Test
    public void resultCodes() {
        // A 204 counts as success while a 302 does not, and the shared FAILURE instance is not a
        // success either.
        assertTrue(new CameraHttpResponse(204, new byte[0]).isSuccess());
        assertFalse(new CameraHttpResponse(302, new byte[0]).isSuccess());
        assertFalse(CameraHttpResponse.FAILURE.isSuccess());
        // a gpExec reply succeeds only with status 0
        assertEquals(0, new StatusResponseException().parse("{\"status\":0}").getStatus());
        // A reply with no status gives -1, and a non-JSON reply gives back the shared default
        // instance.
        assertEquals(-1, new StatusResponseException().parse("{}").getStatus());
        assertSame(StatusResponseException.getDefaultInstance(), new StatusResponseException().parse("<html>"));
    }

    @Test
    public void aPairingResultComesBackFromAParcel() {
        // With no keystore here, pairing fails at once with error 101.
        WifiPairingHelper.WifiPairingResult result =
                new WifiPairingHelper(RuntimeEnvironment.getApplication()).pair("0", "", "127.0.0.1");
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(result, 0);
        parcel.setDataPosition(0);
        // Reading with the helper's class loader restores the nested result class, and its error
        // code and message must survive the round trip.
        WifiPairingHelper.WifiPairingResult read = parcel.readParcelable(WifiPairingHelper.class.getClassLoader());
        assertEquals(101, read.errorCode);
        assertEquals(result.message, read.message);
    }
}

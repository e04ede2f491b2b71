/*
 * Checks an enum setting kept in SharedPreferences: its value round-trips, a stored name that is
 * no constant falls back to the default, and a listener sees each value.
 */
package com.zenlafen.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceVariableTest {
    enum Source { BACK, FRONT }

    @Test
    public void enumSettingRoundTripsFallsBackAndNotifies() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("test", Context.MODE_PRIVATE);
        PreferenceVariable.EnumPreferenceVariable<Source> source =
                new PreferenceVariable.EnumPreferenceVariable<>(Source.class, Source.BACK, true,
                        false, "source", prefs);
        List<Source> seen = new ArrayList<>();
        AbstractStateVariable.StateVariableChangeListener<Source> listener = seen::add;

        source.addChangeListener(listener);
        source.setValue(Source.FRONT);
        assertEquals(Source.FRONT, source.getValue());
        prefs.edit().putString("source", "UNKNOWN").commit();
        assertEquals(Source.BACK, source.getValue());
        source.removeChangeListener(listener);
        // The first BACK comes as soon as the listener is added, FRONT comes from setValue, and
        // the last BACK comes after "UNKNOWN" was stored and read back as the default.
        assertEquals(List.of(Source.BACK, Source.FRONT, Source.BACK), seen);
    }
}

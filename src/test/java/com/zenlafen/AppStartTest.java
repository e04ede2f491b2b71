/*
 * Checks a first start of the app: the settings hold their defaults, and the launcher activity
 * sends the user to OutdatedActivity and finishes.
 */
package com.zenlafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs with the landscape resource qualifier.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class AppStartTest {

    @Test
    public void firstRunWritesDefaultsAndTheLauncherShowsTheExpiryScreen() throws Exception {
        TmlApplication app = (TmlApplication) RuntimeEnvironment.getApplication();
        ClientSettings settings = app.client.getSettings();
        // Defaults written on the first run, read back through the settings.
        assertEquals("10.0.0.5", settings.getServerIp().getValue());
        assertEquals(250000, settings.getLowQuality().bitRate);
        // The current quality starts as the medium preset, compared by bit rate.
        assertEquals(settings.getMediumQuality().bitRate, app.client.getVideoQuality().bitRate);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // A device skips onStart and onResume of an activity that finishes in onCreate.
        Activity activity = Robolectric.buildActivity(launcher, launch).create().get();

        // The launcher must have started the expiry screen during onCreate alone.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(OutdatedActivity.class.getName(), next.getComponent().getClassName());
        // isFinishing shows the launcher called finish there.
        assertTrue(activity.isFinishing());
    }
}

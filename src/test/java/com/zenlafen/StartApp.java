/*
 * Runs the app inside Robolectric as a manual tool that asserts nothing. It fills in the settings
 * the app reads and follows the activities the launcher intent starts. Then, once a second until
 * -Dseconds have passed, it idles the main looper and prints the front activity's visible texts
 * and, if the service was started, its status and registration.
 */
package com.zenlafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlafen.jsonrpc.data.ClientIdentity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * Starts the app the way a device does (the application, then the manifest's launcher activity
 * and whatever it opens), keeps it running for -Dseconds (default 10) and prints what the screen
 * shows and the service's status. -Dserver.ip sets the server IP setting (default 127.0.0.1);
 * -Dservice=true also starts CameraBroadcastService directly. Not part of the test run: see the
 * README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class StartApp {

    @Test
    public void run() throws Exception {
        TmlApplication app = (TmlApplication) RuntimeEnvironment.getApplication();
        // ANDROID_ID is written only when it is unset, so a value already present is kept.
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device");
        }
        // The server IP setting points at this machine unless -Dserver.ip names another address.
        app.client.getSettings().getServerIp().setValue(System.getProperty("server.ip", "127.0.0.1"));

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity front = null;
        // Each pass creates the activity the intent names. One that finishes in onCreate is
        // destroyed; any other is resumed, made visible and becomes front. getNextStartedActivity
        // then gives the intent that some activity started, so a launcher that forwards to another
        // screen is followed there. The loop ends when nothing more was started.
        while (intent != null) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                    intent).create();
            if (controller.get().isFinishing()) {
                controller.destroy();
            } else {
                front = controller.start().resume().visible().get();
            }
            intent = shadowOf(app).getNextStartedActivity();
        }

        ServiceController<CameraBroadcastService> service = null;
        if (Boolean.getBoolean("service")) {
            service = Robolectric.buildService(CameraBroadcastService.class).create();
        }
        // The deadline is wall-clock time: the default of 10 gives now + 10000 ms, so about ten
        // reports.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 10);
        while (System.currentTimeMillis() < end) {
            // This runs whatever the app has posted to the main looper so far; otherwise nothing
            // posted would run while this thread sleeps.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Screen: " + describe(front));
            if (service != null) {
                ClientIdentity id = app.client.getClientIdentity();
                System.out.println("Service: " + service.get().getStatus().getValue()
                        + (id == null ? ", not registered" : ", registered as ID " + id.clientId));
            }
            Thread.sleep(1000);
        }
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Gives the simple class name, the title in quotes, then each visible text in brackets, as
     * Name "Title" [first] [second]; with no front activity it gives "(nothing)".
     */
    private static String describe(Activity activity) {
        if (activity == null) {
            return "(nothing)";
        }
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName())
                .append(" \"").append(activity.getTitle()).append('"');
        collectTexts(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectTexts(View view, StringBuilder text) {
        // A hidden or gone view is skipped with its whole subtree, and empty texts are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}

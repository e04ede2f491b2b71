/*
 * Drives the app's screens under Robolectric in landscape and checks what they store. Each test
 * fills in views and saves through a click or the save menu item. It then reads a fresh
 * ClientSettings to see what the next start of the app would load. It covers the terms of use,
 * quality editing with its digit limit, the settings tabs, a broadcast tab that keeps a camera
 * resolution, the recording page's presets, the passcode-locked development tab, and the older
 * settings screen. Clicks and selections are followed by idling the main looper, because the
 * screens post their handlers there.
 */
package com.zenlafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.zenlafen.jsonrpc.data.VideoQuality;
import com.zenlafen.settingsui.DevelopmentFragment;
import com.zenlafen.settingsui.RecordingFragment;
import com.zenlafen.settingsui.SettingsActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * Landscape qualifiers make the land layouts supply the views that the tests look up by id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ScreensTest {

    private static TmlApplication app() {
        return (TmlApplication) RuntimeEnvironment.getApplication();
    }

    /** Clicks, then lets the main looper run what the click posted (ButterKnife's debouncing). */
    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settings as the next start of the app reads them. */
    private static ClientSettings storedSettings() {
        // A new instance rather than app().client.getSettings(), so only what was saved shows up
        // and not edits held in memory.
        return new ClientSettings(app());
    }

    @Test
    public void termsOfUseAcceptStoresAndOpensTheMainScreenDeclineLeaves() {
        TOUActivity declined = Robolectric.buildActivity(TOUActivity.class).setup().get();
        click(declined.findViewById(R.id.decline_button));
        // Declining finishes the screen without storing agreement.
        assertTrue(declined.isFinishing());
        assertFalse(storedSettings().hasAgreedToTou());

        TOUActivity accepted = Robolectric.buildActivity(TOUActivity.class).setup().get();
        click(accepted.findViewById(R.id.accept_button));
        assertTrue(storedSettings().hasAgreedToTou());
        // Accepting stores the agreement and starts the main screen next.
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(accepted.isFinishing());
    }

    @Test
    public void qualitiesScreenSavesTheEditedQualities() {
        QualitiesActivity activity = Robolectric.buildActivity(QualitiesActivity.class).setup().get();
        Spinner qualities = (Spinner) activity.findViewById(R.id.spinner_qualities);
        qualities.setSelection(2);
        // Idling lets the selection listener fill the fields from the chosen preset before they
        // are edited.
        shadowOf(Looper.getMainLooper()).idle();
        NumberPicker frameRate = (NumberPicker) activity.findViewById(R.id.numberPicker_framerate);
        frameRate.setValue(7);
        // NumberPicker.setValue does not notify its listener, so the change from 10 to 7 is
        // reported by hand.
        activity.onValueChange(frameRate, 10, 7);
        EditText bitrate = (EditText) activity.findViewById(R.id.editText_bitrate);
        // A number too long for an int loses digits until it fits.
        bitrate.setText("99999999999");
        // Nine nines, 999,999,999, fit in an int; ten nines, 9,999,999,999, would be more than
        // Integer.MAX_VALUE (2,147,483,647).
        assertEquals("999999999", bitrate.getText().toString());
        bitrate.setText("900");
        ((Spinner) activity.findViewById(R.id.spinner_resolutions)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        click(activity.findViewById(R.id.button_ok));

        ClientSettings stored = storedSettings();
        assertEquals(7, stored.getHighQuality().frameRate);
        // Resolution index 2 is expected to give a width of 320.
        assertEquals(320, stored.getHighQuality().resolution.width);
        assertTrue(stored.isLowQualityAvailable());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsTabsShowAndSaveEveryPage() {
        // This value is set in memory before the screen opens, so the assertion shows that the tab
        // loads from the client's settings.
        app().client.getSettings().setFirstName("Ann");
        SettingsActivity2 activity = Robolectric.buildActivity(SettingsActivity2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditText firstName = (EditText) activity.findViewById(R.id.editText_firstName);
        assertEquals("Ann", firstName.getText().toString());
        firstName.setText("Bea");
        ((EditText) activity.findViewById(R.id.fldServIP)).setText("127.0.0.1");
        ((CheckBox) activity.findViewById(R.id.cbUseGPS)).setChecked(true);
        ((EditText) activity.findViewById(R.id.rtsp_tab_path)).setText("rtsp://127.0.0.1:8554/cam");

        // Saving through the menu item stores a field from each tab and finishes the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_save));

        ClientSettings stored = storedSettings();
        assertEquals("Bea", stored.getFirstName());
        assertEquals("127.0.0.1", stored.getServerIp().getValue());
        assertTrue(stored.getShouldUseGps().getValue());
        assertEquals("rtsp://127.0.0.1:8554/cam", stored.getRtspPath().getValue());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void broadcastTabKeepsACameraResolutionQualityAndItsClearedFrameRate() {
        ClientSettings settings = app().client.getSettings();
        settings.setCameraQuality(new VideoQuality(800, 600, 10, 480000, 20, 45));
        VideoQuality medium = settings.getMediumQuality();
        // The medium preset is stored with its override-resolution flag, which the test later
        // reads back as true.
        settings.setMediumQuality(medium, true);
        SettingsActivity2 activity = Robolectric.buildActivity(SettingsActivity2.class).setup().get();
        ((Spinner) activity.findViewById(R.id.spinnerQualities)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting the medium quality on a camera with this resolution must not show any toast.
        assertEquals(0, ShadowToast.shownToastCount());
        // The bitrate bar moved by one step: 450 kbit/s become 451.
        SeekBar bitrate = (SeekBar) activity.findViewById(R.id.barBitrate);
        // The listener is called directly with fromUser set, as a drag would call it.
        shadowOf(bitrate).getOnSeekBarChangeListener().onProgressChanged(bitrate, bitrate.getProgress() + 1, true);
        EditText frameRate = (EditText) activity.findViewById(R.id.fldFPS);
        frameRate.setText("");
        // Clearing the frame rate and leaving the field must leave the medium preset's stored
        // frame rate unchanged.
        frameRate.getOnFocusChangeListener().onFocusChange(frameRate, false);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_save));

        ClientSettings stored = storedSettings();
        assertTrue(stored.isMediumQualityOverrideResolution());
        // The saved quality keeps the camera's 800x600 width instead of the preset's.
        assertEquals(800, stored.getMediumQuality().resolution.width);
        assertEquals(451000, stored.getMediumQuality().bitRate);
        assertEquals(medium.frameRate, stored.getMediumQuality().frameRate);
    }

    @Test
    public void recordingPageTakesThePresetsBeforeTheMainScreenReadTheCamera() {
        // A null list stands for a main screen that has not read the camera's resolutions yet.
        MainActivity.supportedResolutions = null;
        SettingsActivity2 activity = Robolectric.buildActivity(SettingsActivity2.class).setup().get();
        RecordingFragment page = new RecordingFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
        // Running the pending transactions makes the fragment's view exist right away, so it can
        // be looked up.
        activity.getSupportFragmentManager().executePendingTransactions();
        ((CheckBox) page.getView().findViewById(R.id.cbSame)).setChecked(true);

        VideoQuality medium = app().client.getSettings().getMediumQuality();
        Spinner resolutions = (Spinner) page.getView().findViewById(R.id.spinnerResolutions);
        assertEquals(medium.resolution, resolutions.getSelectedItem());
        // The bar shows the bitrate as a drag reads it: kbit/s minus 50.
        assertEquals(medium.bitRate / 1000 - 50, ((SeekBar) page.getView().findViewById(R.id.barBitrate)).getProgress());
    }

    @Test
    public void developmentTabOpensOnlyWithItsPasscodeAndKeepsTheBufferSize() {
        SettingsActivity2 activity = Robolectric.buildActivity(SettingsActivity2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditText passcode = (EditText) activity.findViewById(R.id.fldPass);
        passcode.setText("1234");
        click(activity.findViewById(R.id.btnPass));
        assertEquals("", passcode.getText().toString());
        // A wrong passcode clears the field and keeps the contents hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.contents).getVisibility());

        passcode.setText("9999");
        click(activity.findViewById(R.id.btnPass));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contents).getVisibility());
        ((EditText) activity.findViewById(R.id.fldBuffer)).setText("20480");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_save));
        // Saving writes the buffer size into the fragment's static field.
        assertEquals(20480, DevelopmentFragment.defaultBufferSize);

        // Opened again, the tab shows the size; one too long for an int restores the default.
        SettingsActivity2 again = Robolectric.buildActivity(SettingsActivity2.class).setup().get();
        EditText buffer = (EditText) again.findViewById(R.id.fldBuffer);
        // A new activity shows the stored size, so the value outlives the screen.
        assertEquals("20480", buffer.getText().toString());
        buffer.setText("99999999999");
        again.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_save));
        // An entry too long for an int falls back to 10240.
        assertEquals(10240, DevelopmentFragment.defaultBufferSize);
    }

    @Test
    public void olderSettingsScreenSavesItsSettings() {
        // An explicit intent names SettingsActivity as the component to start.
        Intent explicit = new Intent(app(), SettingsActivity.class);
        SettingsActivity activity =
                Robolectric.buildActivity(SettingsActivity.class, explicit).setup().get();
        ((EditText) activity.findViewById(R.id.editText_lastName)).setText("Smith");
        ((CheckBox) activity.findViewById(R.id.checkBox_recordLocally)).setChecked(true);
        // A pipe limit too long for an int restores the default, as an empty one does.
        SettingsActivity.pipeLimit = 20480;
        ((EditText) activity.findViewById(R.id.editText_limiter)).setText("99999999999");
        click(activity.findViewById(R.id.button_ok));
        // The overlong entry replaces the 20480 set before the click with the default 10240.
        assertEquals(10240, SettingsActivity.pipeLimit);

        ClientSettings stored = storedSettings();
        assertEquals("Smith", stored.getLastName());
        assertTrue(stored.getShouldRecordLocally().getValue());
        // The click on OK also stores the edited fields and finishes the screen.
        assertTrue(activity.isFinishing());
    }
}

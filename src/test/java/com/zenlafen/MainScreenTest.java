/*
 * Drives MainActivity against a CameraBroadcastService bound through Robolectric, with a
 * StreamingServer on port 3333. The first test connects, changes camera and quality through the
 * spinners, shows a front-camera frame on the screen, toggles sound and rotation and reads the
 * bitrate label; after the service and then the activity are destroyed, it checks that neither the
 * service's states nor the settings reach the old views. The second checks that the quality
 * spinner selects the current quality when one preset is not offered.
 */
package com.zenlafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlafen.CameraBroadcastService.FrameAcquisitionMethod;
import com.zenlafen.CameraBroadcastService.Status;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import server.StreamingServer;

/**
 * Runs with the landscape resource qualifier.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MainScreenTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void controlsDriveTheBoundServiceAndShowItsState() throws Exception {
        TmlApplication app = SessionTest.deviceWithServerAt("127.0.0.1");
        ClientSettings settings = app.client.getSettings();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // One front-facing camera at index 0, for the front-camera choice made later.
        ShadowCamera.addCameraInfo(0, front);
        try (StreamingServer server = new StreamingServer(3333, folder.newFolder())) {
            ServiceController<CameraBroadcastService> serviceController =
                    Robolectric.buildService(CameraBroadcastService.class).create();
            CameraBroadcastService service = serviceController.get();
            // Binding to CameraBroadcastService yields this very service's binder, so the screen
            // and the test share one instance.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, CameraBroadcastService.class), service.onBind(null));
            // As on a device, an unbind brings no onServiceDisconnected.
            shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);

            ActivityController<MainActivity> controller =
                    Robolectric.buildActivity(MainActivity.class).create();
            // The release-expiry check stays in force: the launcher sends the user away.
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(OutdatedActivity.class.getName(), next.getComponent().getClassName());
            // The activity is still taken through start and resume, so its controls can be tested
            // past the expiry redirect.
            MainActivity activity = controller.start().resume().visible().get();
            shadowOf(Looper.getMainLooper()).idle();

            SessionTest.await(() -> service.getStatus().getValue() == Status.CONNECTED);
            // Idles again so the status change reaches the label.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(activity.getString(R.string.connectionStatus_label_connected),
                    ((TextView) activity.findViewById(R.id.text_indicator)).getText().toString());

            ((Spinner) activity.findViewById(R.id.spinner_cameras))
                    .setSelection(FrameAcquisitionMethod.FRONT_ANDROID_CAMERA.ordinal());
            ((Spinner) activity.findViewById(R.id.spinner_qualities)).setSelection(2);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(FrameAcquisitionMethod.FRONT_ANDROID_CAMERA,
                    settings.getFrameAcquisitionMethod().getValue());
            assertEquals(settings.getHighQuality().bitRate, app.client.getVideoQuality().bitRate);

            ScreensTest.click(activity.findViewById(R.id.button_toggleStream));
            assertTrue(service.getStreamingEnabled().getValue());
            // A frame of the front camera shows on the screen.
            SessionTest.await(() -> service.camera != null);
            Camera.Size size = service.camera.getParameters().getPreviewSize();
            // A blank frame of width * height * 3 / 2 bytes, the size of a 12-bit-per-pixel
            // preview frame; 640x480 would give 460800.
            shadowOf(service.camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            SessionTest.await(() -> activity.findViewById(R.id.surfaceView_video).getBackground()
                    instanceof BitmapDrawable);
            // Sound on must end up equal to the old muted value, the opposite of the new one.
            boolean muted = settings.isMuted();
            ScreensTest.click(activity.findViewById(R.id.imageView_sound));
            assertEquals(!muted, settings.isMuted());
            assertEquals(muted, service.getSoundOn().getValue());
            ScreensTest.click(activity.findViewById(R.id.imageView_rotateToggle));
            assertTrue(service.getVideoController().getRotateVideoState().getValue());
            assertTrue(activity.findViewById(R.id.imageView_rotateToggle).isActivated());

            // 2048 kbps must show as 2 in the stats label.
            service.getVideoController().getKbpsState().setValue(2048L);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(String.format(activity.getString(R.string.bitrateUpdates_label), 2f),
                    ((TextView) activity.findViewById(R.id.textView_stats)).getText().toString());

            // Destroying the service must take it out of CONNECTED.
            serviceController.destroy();
            assertFalse(service.getStatus().getValue() == Status.CONNECTED);

            // Once the screen is gone, neither the service nor the settings reach it.
            controller.pause().stop().destroy();
            TextView stats = (TextView) activity.findViewById(R.id.textView_stats);
            String shown = stats.getText().toString();
            // Both changes come after the screen is destroyed; the label text and the camera
            // spinner must stay as they were.
            service.getVideoController().getKbpsState().setValue(4096L);
            settings.getFrameAcquisitionMethod().setValue(FrameAcquisitionMethod.RTSP_CAMERA);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(shown, stats.getText().toString());
            assertEquals(FrameAcquisitionMethod.FRONT_ANDROID_CAMERA,
                    ((Spinner) activity.findViewById(R.id.spinner_cameras)).getSelectedItem());
        }
    }

    @Test
    public void qualitySpinnerFindsTheQualityAmongTheAvailableOnes() {
        TmlApplication app = (TmlApplication) RuntimeEnvironment.getApplication();
        ClientSettings settings = app.client.getSettings();
        // With low quality unavailable the spinner holds fewer entries, so the high preset must be
        // found by value, not by a fixed position.
        settings.setLowQualityAvailable(false);
        app.client.setVideoQuality(settings.getHighQuality());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        assertEquals(controller.get().getString(R.string.quality_label_high),
                ((Spinner) controller.get().findViewById(R.id.spinner_qualities)).getSelectedItem().toString());
        controller.destroy();
    }
}

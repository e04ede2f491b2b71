/*
 * Builds a GoProCamera for tests that need a connected, previewing camera without a real
 * connection step. The definition is assembled by hand and borrows the default parse results. No
 * status updater is attached. The state flags are set directly before the camera joins the shared
 * collection.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.torterex.wsdk.domain.camera.CameraCapability;
import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.SingleConnectionHttpClient;
import com.torterex.wsdk.domain.camera.connect.model.CameraDefinition;
import com.torterex.wsdk.domain.camera.connect.model.GpWifiNetworkConfiguration;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.operation.setup.model.CameraHardwareInfo;
import com.torterex.wsdk.domain.camera.status.IStatusUpdater;

import java.util.EnumSet;

/**
 * A gpControl camera at the camera-address setting, on, ready and in video mode with preview
 * available, registered in the CameraCollection as the connector registers one.
 */
public class TestCameras {

    /**
     * The caller picks the one stream capability the definition advertises, such as HAS_LTP.
     */
    public static GoProCamera previewCamera(Context context, CameraCapability streamCapability) {
        // Commands use the shared SingleConnectionHttpClient instance and the configured camera
        // address rather than a fake client.
        GpControlHttpCommandSender sender = new GpControlHttpCommandSender(context,
                GpWifiNetworkConfiguration.getCameraIpAddress(), "", SingleConnectionHttpClient.Instance);
        CameraDefinition definition = new CameraDefinition(new CameraHardwareInfo.Builder().build(),
                new ArrayMap<String, String>(), new ArrayMap<>(), EnumSet.of(CameraModes.Video),
                EnumSet.of(streamCapability), 100000);
        // The definition shares the default definition's parsed settings by reference, so the
        // camera has settings without any JSON being parsed here.
        definition.settingParseResults = CameraDefinition.DEFAULT.settingParseResults;
        // IStatusUpdater.NONE is passed in place of a status updater; the setters below supply the
        // camera's state directly.
        GoProCamera camera = new GoProCamera(context, sender, IStatusUpdater.NONE, definition);
        camera.setCameraAttached(true);
        camera.setCameraOn(true);
        camera.setCameraReady(true);
        camera.setBossReady(true);
        camera.setSupported(true);
        // Preview availability is a setting flag rather than a field, so it is enabled by its key.
        camera.setSettingEnabled("is_preview_available", true);
        camera.setMode(CameraModes.Video);
        CameraCollection.getInstance().addCamera(camera);
        return camera;
    }
}

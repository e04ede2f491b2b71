/*
 * Builds a video download Uri from the camera's IP address and a path suffix without sending any
 * request, and both transport paths report success. The gpControl path uses a fixed format on port
 * 8080 under /videos/DCIM, while the legacy path takes its format from the sender.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import android.net.Uri;

import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.HttpSenderBase;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

import java.util.Locale;

/**
 * Command for returning the base url for downloading videos
 */
public class VideoDownloadUrlCommand extends CameraCommandBase<Uri> {

    /**
     * Appended to the format string before String.format runs, so any % character in it is read as
     * a format specifier.
     */
    private String urlSuffix;

    /**
     * @param urlSuffix the file's path below the videos folder, e.g. "/100GOPRO/GOPR0001.MP4"
     */
    public VideoDownloadUrlCommand(String urlSuffix) {
        this.urlSuffix = urlSuffix;
    }

    /* (non-Javadoc)
     * @see com.torterex.wsdk.domain.camera.operation.CameraCommandBase#getName()
     */
    @Override
    public String getName() {
        return "LOCAL_WIFI";
    }

    /* (non-Javadoc)
     * @see com.torterex.wsdk.domain.camera.operation.CameraCommandBase#executeHttp(com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender)
     */
    @Override
    public CameraCommandResult<Uri> executeHttp(GpControlHttpCommandSender http) {
        return buildUrl(http, "http://%1$s:8080/videos/DCIM");
    }

    /* (non-Javadoc)
     * @see com.torterex.wsdk.domain.camera.operation.CameraCommandBase#executeLegacy(com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender)
     */
    @Override
    public CameraCommandResult<Uri> executeLegacy(LegacyCameraCommandSender http) {
        return buildUrl(http, http.getVideosUrlFormat());
    }

    private CameraCommandResult<Uri> buildUrl(HttpSenderBase http,
            String format) {
        Uri url = Uri.parse(String.format(Locale.US, format + urlSuffix, http.getIpAddress()));
        // Always reported as successful because no network call is made.
        return new CameraCommandResult<Uri>(true, url);
    }
}

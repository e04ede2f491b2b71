/*
 * Asks the camera for one file's duration over HTTP and turns the response body into whole
 * seconds. Both transport paths send the same metadata URL with two 5000 ms timeouts through
 * responseHandler, which delegates to the JsonDurationParser set in the constructor. The
 * response's success flag and parsed Integer become the command result, and an IOException from
 * either sender yields CameraCommandResult.FAILURE.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import com.torterex.wsdk.domain.camera.HttpResponse;
import com.torterex.wsdk.domain.camera.IHttpResponseHandler;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

import java.io.IOException;
import java.io.InputStream;

/**
 * Command for retrieving the video duration for a video using the GpMediaMetadata WiFi API.
 */
public class VideoDurationCommand extends CameraCommandBase {

    private String mediaPath;
    /**
     * Set by the constructor; responseHandler reads it only when a response arrives.
     */
    DurationParser parser;

    /**
     * Shared by both execute methods; it forwards the body stream to whichever parser the field
     * holds at parse time, so a -1 from the parser arrives as the result body.
     */
    private IHttpResponseHandler<Integer> responseHandler = new IHttpResponseHandler<Integer>() {

        @Override
        public Integer parse(InputStream in) {
            return parser.parseDuration(in);
        }
    };

    /**
     * @param mediaPath the file's path on the camera, e.g. "100GOPRO/GOPR0001.MP4"
     */
    public VideoDurationCommand(String mediaPath) {
        this.mediaPath = mediaPath;
        this.parser = new JsonDurationParser();
    }

    @Override
    public String getName() {
        return "GPCAMERA_MEDIA_METADATA";
    }

    @Override
    public CameraCommandResult executeHttp(GpControlHttpCommandSender http) {
        HttpResponse response;
        try {
            response = http.executeRequest(buildMetadataUrl(mediaPath),
                    5000,
                    5000,
                    responseHandler);

            // The body here is the Integer produced by responseHandler.
            return new CameraCommandResult<>(response.isSuccessful(), response.getBody());
        } catch (IOException e) {
            return CameraCommandResult.FAILURE;
        }
    }

    @Override
    public CameraCommandResult executeLegacy(LegacyCameraCommandSender http) {
        HttpResponse response;
        try {
            response = http.sendRequest(buildMetadataUrl(mediaPath),
                    5000,
                    5000,
                    responseHandler);

            return new CameraCommandResult<>(response.isSuccessful(), response.getBody());
        } catch (IOException e) {
            return CameraCommandResult.FAILURE;
        }
    }

    private String buildMetadataUrl(String path) {
        // The %1$s placeholder is left unfilled here, and the path is appended without encoding:
        // "100GOPRO/GOPR0001.MP4" gives "...gpMediaMetadata?p=100GOPRO/GOPR0001.MP4&t=dur".
        return "http://%1$s:8080/gp/gpMediaMetadata?p=" + path + "&t=dur";
    }
}

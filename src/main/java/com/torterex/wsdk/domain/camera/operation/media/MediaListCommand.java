/*
 * Over the GpControlHttpCommandSender transport, fetches the list in one request and parses the
 * body with a new JsonMediaListParser, which builds each entry through the caller's factory. Every
 * other transport gets CameraCommandBase's behaviour.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import com.torterex.wsdk.domain.camera.HttpResponse;
import com.torterex.wsdk.domain.camera.IHttpResponseHandler;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the camera's media list (gpMediaList, next to gpMediaMetadata on port 8080) and makes the
 * caller's media objects from its entries. Only the gpControl transport has a media list.
 */
public class MediaListCommand<T> extends CameraCommandBase<MediaResponse<T>> {

    private final ICameraMediaFactory<T> factory;

    public MediaListCommand(ICameraMediaFactory<T> factory) {
        this.factory = factory;
    }

    @Override
    public String getName() {
        return "GPCAMERA_MEDIA_LIST";
    }

    @Override
    public CameraCommandResult<MediaResponse<T>> executeHttp(GpControlHttpCommandSender http) {
        try {
            // The %1$s in the URL is left for executeRequest to fill. A parser is created per
            // response because it keeps per-parse state in its builder.
            HttpResponse<MediaResponse<T>> response = http.executeRequest("http://%1$s:8080/gp/gpMediaList",
                    5000, 5000, new IHttpResponseHandler<MediaResponse<T>>() {
                        @Override
                        public MediaResponse<T> parse(InputStream in) {
                            return new JsonMediaListParser<T>().parse(in, factory);
                        }
                    });
            return new CameraCommandResult<>(response.isSuccessful(), response.getBody());
        } catch (IOException e) {
            // Any IOException, from the connection or from the read, becomes the shared failure
            // result.
            return CameraCommandResult.FAILURE;
        }
    }
}

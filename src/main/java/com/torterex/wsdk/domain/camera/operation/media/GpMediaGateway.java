/*
 * Each method builds one command, passes it to the shared ICameraCommandSender, and returns
 * whatever CameraCommandResult the sender produces. The gateway keeps no other state.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import android.net.Uri;

import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.sender.ICameraCommandSender;

/**
 * Entry point for media commands, built on the shared command sender.
 */
public class GpMediaGateway {
    private final ICameraCommandSender commandSender;

    public GpMediaGateway(ICameraCommandSender commandSender) {
        this.commandSender = commandSender;
    }

    /**
     * The media on the camera's card, made into the caller's objects by the factory.
     */
    public <T> CameraCommandResult<MediaResponse<T>> getMediaList(ICameraMediaFactory<T> factory) {
        // The factory travels inside the command to the list parser.
        return commandSender.execute(new MediaListCommand<>(factory));
    }

    /**
     * @param mediaPath the file's path on the camera, e.g. "100GOPRO/GOPR0001.MP4"
     * @return the video's length in whole seconds
     */
    public CameraCommandResult<Integer> getVideoDuration(String mediaPath) {
        // The path goes to the command unchanged; the gateway does no checking or encoding.
        return commandSender.execute(new VideoDurationCommand(mediaPath));
    }

    /**
     * @param urlSuffix the file's path below the videos folder, e.g. "/100GOPRO/GOPR0001.MP4"
     */
    public CameraCommandResult<Uri> getVideoDownloadUrl(String urlSuffix) {
        return commandSender.execute(new VideoDownloadUrlCommand(urlSuffix));
    }
}

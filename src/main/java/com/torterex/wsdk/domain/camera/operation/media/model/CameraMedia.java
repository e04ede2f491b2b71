/*
 * Mutable holder for one media item's ids, sizes, flags, paths and 3D position, filled through
 * setters; only isVideo and position can be read back.
 */
package com.torterex.wsdk.domain.camera.operation.media.model;

import com.torterex.wsdk.domain.appRoll.constants.Camera3dPosition;

/**
 * Model for storing media information returned from the GoPro camera
 *
 */
public class CameraMedia {

    private int folderId;
    private int fileId;
    private int groupId;
    private int type;
    private long highResFileSize;
    private long lowResFileSize;
    /**
     * Starts true, so an item reports a low-res copy until setHasLrv(false) is called.
     */
    private boolean hasLrv = true;
    /**
     * Starts false until setIsVideo marks the item as a video.
     */
    private boolean isVideo = false;
    private long created;
    private String filePathOnCamera;
    private String highResVideoPath;
    private String lowResVideoPath;
    /**
     * Defaults to NONE, so getPosition returns NONE rather than null until setPosition is called.
     */
    private Camera3dPosition position = Camera3dPosition.NONE;

    public void setFolderId(int folderId) {
        this.folderId = folderId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public void setHighResFileSize(long highResFileSize) {
        this.highResFileSize = highResFileSize;
    }

    public void setLowResFileSize(long lowResFileSize) {
        this.lowResFileSize = lowResFileSize;
    }

    public void setHasLrv(boolean hasLrv) {
        this.hasLrv = hasLrv;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setIsVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setFilePathOnCamera(String filePathOnCamera) {
        this.filePathOnCamera = filePathOnCamera;
    }

    /**
     * @return the position
     */
    public Camera3dPosition getPosition() {
        return position;
    }

    /**
     * @param position
     *            the position to set
     */
    public void setPosition(Camera3dPosition position) {
        this.position = position;
    }

    public void setLowResVideoPath(String lowResVideoPath) {
        this.lowResVideoPath = lowResVideoPath;
    }

    public void setHighResVideoPath(String highResVideoPath) {
        this.highResVideoPath = highResVideoPath;
    }

}

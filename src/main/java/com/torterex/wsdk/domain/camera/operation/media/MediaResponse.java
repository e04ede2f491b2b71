/*
 * Holds an SD card's guid together with its media list. The list is stored and returned as passed
 * in, so the caller and this object share the same ArrayList.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import java.util.ArrayList;

/**
 * A camera's media list: the id of its SD card and the media on it.
 */
public class MediaResponse<T> {
    private final String sdcardGuid;
    private final ArrayList<T> media;

    public MediaResponse(String sdcardGuid, ArrayList<T> media) {
        this.sdcardGuid = sdcardGuid;
        this.media = media;
    }

    public String getSdcardGuid() {
        return sdcardGuid;
    }

    public ArrayList<T> getMedia() {
        return media;
    }
}

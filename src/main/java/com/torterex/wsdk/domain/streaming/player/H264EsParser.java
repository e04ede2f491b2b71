/*
 * Fills the metadata holder with the picture width and height that an H.264 track parser finds in
 * the given stream data.
 */
package com.torterex.wsdk.domain.streaming.player;

import com.torterex.wsdk.domain.streaming.player.h264.H264TrackParser;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class H264EsParser implements IEsParser {

    public static final String TAG = H264EsParser.class.getSimpleName();
    private final H264TrackParser trackParser;

    public H264EsParser() {
        trackParser = new H264TrackParser();
    }

    /**
     * Both holder fields are overwritten on every call with what the track parser reports after
     * this data.
     */
    public void parse(ByteBuffer pesData, MetadataHolder metaDataHolder) throws BufferUnderflowException, IOException {
        trackParser.parse(pesData);
        metaDataHolder.width = trackParser.getWidth();
        metaDataHolder.height = trackParser.getHeight();
    }
}

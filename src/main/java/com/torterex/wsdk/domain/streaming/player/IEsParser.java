package com.torterex.wsdk.domain.streaming.player;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface IEsParser {

    /**
     * Reads format metadata from one elementary-stream access unit into the holder.
     */
    void parse(ByteBuffer pesData, MetadataHolder metaDataHolder) throws IOException;

    /**
     * Out-parameter filled by parse calls; width and height stay 0 until a parser sets them.
     */
    static class MetadataHolder {
        public int width;
        public int height;
    }
}

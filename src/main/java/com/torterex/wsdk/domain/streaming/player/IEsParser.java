package com.torterex.wsdk.domain.streaming.player;

public interface IEsParser {

    /**
     * Out-parameter filled by parse calls; width and height stay 0 until a parser sets them.
     */
    static class MetadataHolder {
        public int width;
        public int height;
    }
}

/*
 * Demultiplexes segmented streams by handing each downloaded segment's whole buffer to BaseDemux's
 * TS packet parsing through an inner parser.
 */
package com.torterex.wsdk.domain.streaming.player;

import com.torterex.wsdk.domain.streaming.downloader.Segment;

import java.io.IOException;

/**
 * Segment parsing for segmented streams
 */
class SegmentDemux extends BaseDemux {
    public static final String TAG = SegmentDemux.class.getSimpleName();

    private final IParser parser = new SegmentParser();

    //--------------------------------------
    //- PUBLIC
    //--------------------------------------
    public SegmentDemux(StreamFilter[] streamFilters) {
        super(streamFilters);
    }

    //--------------------------------------
    //- PROTECTED
    //--------------------------------------

    @Override
    protected void parseSegment(Segment segment) throws IllegalArgumentException, IOException {
        parser.parse(segment);
    }

    //--------------------------------------
    //- PRIVATE
    //--------------------------------------

    class SegmentParser implements IParser {
        @Override
        public void parse(Segment segment) throws IllegalArgumentException, IOException {
            // resetCounter runs once per segment, then every byte from the buffer's position to
            // its limit is parsed as TS packets.
            resetCounter();
            parseTsPackets(segment, segment.getBuffer().remaining());
        }
    }

}

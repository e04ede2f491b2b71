package com.torterex.wsdk.domain.streaming.contract;

import com.torterex.wsdk.domain.streaming.downloader.Segment;

/**
 * Receives one downloaded Segment per call for demuxing.
 */
public interface IDemux {

    /**
     * Starts demux on a {@link Segment}
     */
    void demux(Segment segment);
}

package com.torterex.wsdk.domain.streaming.contract;

import com.torterex.wsdk.domain.streaming.downloader.Segment;

import java.io.IOException;

/**
 * Fills Segment buffers from a stream. Call start before downloadSegment and stop when done. NO_OP
 * ignores every call and never throws.
 */
public interface IDownloader {
    /**
     * null object. eats stop/start messages
     */
    public static final IDownloader NO_OP = new IDownloader() {
        @Override
        public void start() {};

        @Override
        public void stop() {};

        @Override
        public void downloadSegment(Segment segment) throws IOException, IllegalStateException, InterruptedException {};
    };

    /**
     * download payload into segment.
     *
     * @param segment
     *            segment to write.
     * @throws IOException
     *             if something went wrong. segment is NOT guaranteed to be unwritten.
     * @throws IllegalStateException
     *             if an internal state condition not met.
     */
    void downloadSegment(Segment segment) throws IOException, IllegalStateException, InterruptedException;

    /**
     * sets up the downloader. called prior to calling {@link #downloadSegment(Segment)}
     */
    void start();

    /**
     * tears down the downloader.
     */
    void stop();

}

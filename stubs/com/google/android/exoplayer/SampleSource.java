/*
 * Stand-in for ExoPlayer r1's sample source (ExoPlayer r1 is not served by any registry): the
 * interface the camera SDK's preview sample source implements and the renderers read from.
 */
package com.google.android.exoplayer;

import java.io.IOException;

public interface SampleSource {

    int END_OF_STREAM = -1;
    int NOTHING_READ = -2;
    int SAMPLE_READ = -3;
    int FORMAT_READ = -4;
    int DISCONTINUITY_READ = -5;

    SampleSourceReader register();

    interface SampleSourceReader {
        void maybeThrowError() throws IOException;

        boolean prepare(long positionUs);

        int getTrackCount();

        MediaFormat getFormat(int track);

        void enable(int track, long positionUs);

        boolean continueBuffering(int track, long positionUs);

        int readData(int track, long positionUs, MediaFormatHolder formatHolder, SampleHolder sampleHolder,
                     boolean onlyReadDiscontinuity);

        void seekToUs(long positionUs);

        long getBufferedPositionUs();

        void disable(int track);

        void release();
    }
}

/*
 * Downloads a live HTTP stream from the device by moving between two states, with one step per
 * downloadSegment call. In the playlist state it waits 50 ms, fetches amba.m3u8 from port 8080,
 * takes the last .ts entry, parses its number and queues it. Once anything is queued, the next
 * call runs the fetch state. The fetch state takes one queued number, downloads that file into the
 * caller's Segment and signals readiness on success. It returns to the playlist state when the
 * queue runs dry. pendingSegments, lastSegmentNumber and state are shared by both states and carry
 * progress between calls.
 */
package com.torterex.wsdk.domain.streaming.downloader;

import android.text.TextUtils;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.streaming.contract.OnPlaybackReadyListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.BufferOverflowException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class HlsDownloader extends AbstractDownloader {
    public static final String TAG = HlsDownloader.class.getSimpleName();

    /**
     * Both states are inner classes that read and change the queue, the last fetched number and
     * the state field itself.
     */
    private final DownloadState playlistState = new PlaylistState();
    private final DownloadState fetchState = new FetchState();

    /**
     * Each downloadSegment call runs one step of whichever state this holds.
     */
    protected DownloadState state = playlistState;

    /**
     * Segment numbers waiting to be fetched, oldest first.
     */
    private Queue<Long> pendingSegments = new LinkedList<>();

    /**
     * Stays -1 until the first fetch. It is set after every fetch attempt, failed or not, so
     * PlaylistState skips a playlist whose newest entry is the one just tried.
     */
    private long lastSegmentNumber = -1;

    private final String baseUrl;
    private final String playlistUrl;
    /**
     * Chunk buffer reused across transfers; each read copies up to 4096 bytes into the segment.
     */
    private final byte readBuffer[] = new byte[4096];

    private DefaultHttpClient httpClient = HttpClientFactory.createClient(DEFAULT_PORT);

    public interface DownloadState {
        void handle(Segment segment) throws InterruptedException;
    }

    private class FetchState implements DownloadState {
        @Override
        public void handle(Segment segment) throws InterruptedException {
            // An empty queue leaves both the segment and the state unchanged.
            final Long currentSegmentNumber = pendingSegments.poll();
            if (currentSegmentNumber != null) {
                // This only warns: a segment that already holds bytes is appended to, not cleared.
                if (segment.getBytesWritten() > 0) {
                    Log.warn(TAG, "segbuf size," + segment.getBytesWritten());
                }

                final String segmentUrl = buildSegmentUrl(currentSegmentNumber);
                try {
                    transferSegment(segmentUrl.trim(), false, segment);
                    // Reached only when transferSegment returns normally, which includes after a
                    // logged buffer overflow; any IOException skips the ready signal.
                    notifyPlaybackReady();

                } catch (final ConnectException e) {
                    // Transfer failures are logged and swallowed, so downloadSegment returns
                    // normally with whatever bytes already landed.
                    Log.info(TAG, "FetchTsSegment, " + segmentUrl.trim(), e);
                } catch (FileNotFoundException e) {
                    Log.info(TAG, "FetchTsSegment, " + segmentUrl.trim(), e);
                } catch (final SocketTimeoutException e) {
                    Log.warn(TAG, "FetchTsSegment SocketTimeoutException, " + segmentUrl.trim());
                    Log.warn(TAG,
                            "segment dl id/pos/leftover, " + segment.getSegmentId() + ","
                                    + segment.getBuffer().position() + ","
                                    + (segment.getBuffer().position() % 188));
                } catch (final IOException e) {
                    Log.info(TAG, "FetchTsSegment, " + segmentUrl.trim(), e);
                } finally {
                    // Recorded even on failure, so a failed segment is not queued again while the
                    // playlist still lists it as newest.
                    lastSegmentNumber = currentSegmentNumber;

                    // Polling resumes only once every queued number has been tried.
                    if (pendingSegments.isEmpty()) {
                        state = playlistState;
                    }
                }
            }
        }
    }

    private class PlaylistState implements DownloadState {

        @Override
        public void handle(Segment segment) throws InterruptedException {
            try {
                // Spaces playlist requests at least 50 ms apart.
                throttle();
                // Network failures arrive here as NumberFormatException from
                // readLatestSegmentNumber, so one catch covers both an unreadable playlist and an
                // unreachable one.
                long currentSegmentNumber = readLatestSegmentNumber();

                // The newest entry is the one last fetched, so there is nothing new to queue.
                if (lastSegmentNumber == currentSegmentNumber) {
                    return;
                } else if (lastSegmentNumber == -1L || pendingSegments.isEmpty()) {
                    // On the first segment, or with nothing queued, the number is queued without
                    // ordering checks.
                    pendingSegments.add(currentSegmentNumber);
                } else {
                    // Keeps the newest three entries. With five queued, toDrop is 2 and the two
                    // oldest are removed; with three or fewer it is zero or negative and nothing
                    // is removed.
                    final int toDrop = pendingSegments.size() - 3;

                    Log.info(TAG, "toDrop," + toDrop);
                    for (int i = 0; i < toDrop; ++i) {
                        pendingSegments.poll();
                    }

                    // The same number is never queued twice.
                    if (pendingSegments.contains(currentSegmentNumber)) {
                        Log.info(TAG, "avoid adding duplicate segno," + currentSegmentNumber);
                        return;
                    }

                    // if this isn't the 1st file
                    if (currentSegmentNumber != 1) {
                        // grabs the last added to pendingSegments
                        Long tail = null;
                        // Segment number 1 skips the gap check, so a numbering restart is
                        // accepted. A Queue has no tail accessor, so iteration finds the newest
                        // entry.
                        for (final Long elem : pendingSegments) {
                            tail = elem;
                        }

                        // Example: with tail 10, current 12 gives diff 2 and is appended after 10.
                        // Current 15 gives 5 and current 8 gives -2; both clear the queue, leaving
                        // only the new number.
                        final long diff = currentSegmentNumber - tail;
                        // if the next file is behind or WAY ahead, reset the list
                        // otherwise process in order
                        if (diff < 0 || diff > 3) {
                            Log.info(TAG, "dropping due to diff," + diff);
                            pendingSegments.clear();
                        }
                    }
                    pendingSegments.add(currentSegmentNumber);
                }
            } catch (final NumberFormatException e) {
                // The playlist could not be read or parsed: the error is logged, nothing is
                // queued, and the next call polls again.
                Log.info(TAG, "segment number", e);
            } finally {
                // Switches to fetching as soon as anything is queued; with an empty queue, the
                // next call polls the playlist again.
                if (!pendingSegments.isEmpty()) {
                    state = fetchState;
                }
            }
        }
    }

    public HlsDownloader(String deviceInetAddress, OnPlaybackReadyListener listener) {
        super(listener);

        baseUrl = "http://" + deviceInetAddress + ":" + DEFAULT_PORT + "/live/";
        playlistUrl = baseUrl + "amba.m3u8";

        state = playlistState;
    }

    @Override
    public void downloadSegment(Segment segment) throws IOException, IllegalStateException, InterruptedException {
        // Runs one step; only the fetch state fills the segment, so a call may return with nothing
        // written.
        state.handle(segment);
    }

    private void throttle() throws InterruptedException {
        Thread.sleep(50L);
    }

    /**
     * Every failure to read the playlist is rethrown as a NumberFormatException carrying the URL
     * and the cause, so callers handle network errors and parse errors alike.
     */
    private long readLatestSegmentNumber() throws NumberFormatException {
        String content = "";
        try {
            content = readPlaylist();
        } catch (final ConnectException e) {
            throw new NumberFormatException(playlistUrl + ": ConnectException");
        } catch (final SocketTimeoutException e) {
            throw new NumberFormatException(playlistUrl + ": SocketTimeoutException");
        } catch (final Exception e) {
            throw new NumberFormatException(playlistUrl + ": Exception " + e.toString());
        }
        // A playlist without .ts lines yields an empty URL, which parseSegmentNumber rejects.
        final String currentSegmentUrl = findSegmentUrl(content);
        return parseSegmentNumber(currentSegmentUrl);
    }

    private String readPlaylist() throws Exception {
        final HttpGet httpGet = new HttpGet(playlistUrl);
        final HttpResponse response = httpClient.execute(httpGet);
        final int status = response.getStatusLine().getStatusCode();

        // Only 2xx is accepted. For example, 404/100 is 4, so the request is aborted and an
        // IOException is thrown.
        if (status / 100 != 2) {
            httpGet.abort();
            throw new IOException("readM3U8 HTTP error " + status);
        }

        final BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()),
                32768);

        String line = "";
        final StringBuilder stringBuilder = new StringBuilder();
        // Lines are rejoined with newlines so findSegmentUrl can scan them again.
        while ((line = reader.readLine()) != null) {
            stringBuilder.append(line).append("\n");
        }
        reader.close();

        return stringBuilder.toString();
    }

    private void transferSegment(String segmentUrl, boolean isFinalSegment, Segment segment) throws IOException,
            InterruptedException {
        int bytesRead = 0;
        final HttpGet httpGet = new HttpGet(segmentUrl);
        try {
            final HttpResponse response = httpClient.execute(httpGet);
            final int status = response.getStatusLine().getStatusCode();
            // Status 400 and above fails the transfer; for any other status the body is read.
            if (status >= 400) {
                httpGet.abort();
                throw new IOException("transferSegment HTTP error " + status);
            } else if (!Thread.currentThread().isInterrupted()) {
                final InputStream input = new BufferedInputStream(response.getEntity().getContent());
                // Stops at end of stream, when the segment is full, or on interrupt; an interrupt
                // leaves a partial segment without raising an error.
                while ((bytesRead = input.read(readBuffer)) != -1 && !segment.isFull()
                        && !Thread.currentThread().isInterrupted()) {
                    segment.getBuffer().put(readBuffer, 0, bytesRead);
                }
            }
        } catch (final BufferOverflowException e) {
            // ByteBuffer.put writes nothing when the chunk exceeds the remaining room. The segment
            // then keeps only the earlier chunks, and the transfer ends without an error.
            Log.warn(TAG, "fillSegment BufferOverflowException, segid/pos/size/bytesLastRead" + segment.getSegmentId()
                    + "," + segment.getBuffer().position() + "," + segment.getBuffer().capacity() + "," + bytesRead);
        } finally {
            // A transfer that stopped before the end of the response (full segment, interrupt,
            // overflow) gives its connection back to the one-connection pool; after a complete
            // read, which already gave it back, this does nothing.
            httpGet.abort();
        }
    }

    long parseSegmentNumber(String segmentUrl) throws NumberFormatException {
        // Empty input and a name with no digits both end in NumberFormatException, which
        // PlaylistState catches.
        if (TextUtils.isEmpty(segmentUrl)) {
            throw new NumberFormatException("URL is empty");
        }

        long currentSegmentNumber = -1;
        final int lastSlash = segmentUrl.lastIndexOf("/");
        // Keeps only the digits of the file name: .../live/amba_hls-42.ts becomes amba_hls-42.ts,
        // then amba_hls-42, then 42.
        segmentUrl = segmentUrl.substring(lastSlash + 1, segmentUrl.indexOf(".ts") + 3);
        segmentUrl = segmentUrl.replaceAll(".ts", "");
        segmentUrl = segmentUrl.replaceAll("\\D", "");
        currentSegmentNumber = Long.parseLong(segmentUrl);

        return currentSegmentNumber;
    }

    /**
     * Rebuilds a URL under baseUrl from a parsed number: 42 gives the base followed by
     * amba_hls-42.ts.
     */
    String buildSegmentUrl(long currentSegmentNumber) {
        return baseUrl + "amba_hls-" + currentSegmentNumber + ".ts";
    }

    /**
     * Returns the last line containing .ts, made absolute with baseUrl unless it already starts
     * with http. An interrupt stops the scan and keeps the latest match so far; no match returns
     * an empty string.
     */
    String findSegmentUrl(String playlist) {
        String segmentUrl = "";
        Scanner s = null;
        try {
            s = new Scanner(playlist);
            while (s.hasNextLine() && !Thread.currentThread().isInterrupted()) {
                final String line = s.nextLine();

                // Lines starting with playlist are never taken as the segment URL.
                if (line.startsWith("playlist")) {
                    line.replace("playlist.m3u8", "");
                } else if (line.contains(".ts")) {
                    segmentUrl = line.startsWith("http") ? line : baseUrl + line;
                }
            }
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return segmentUrl;
    }
}

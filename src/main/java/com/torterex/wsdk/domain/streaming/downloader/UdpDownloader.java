/*
 * Fills segments from a datagram reader while a background thread keeps the device sending. start
 * arms the ready relay, then sends a fixed keep-alive datagram from its own socket to the host on
 * port 8554 every 2.5 s, then opens the reader; stop undoes each step. downloadSegment reads until
 * the segment is full, the thread is interrupted, or data pauses after some has arrived. It
 * signals playback ready when anything was written.
 */
package com.torterex.wsdk.domain.streaming.downloader;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.streaming.contract.OnPlaybackReadyListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

class UdpDownloader extends AbstractDownloader {
    private static final String TAG = UdpDownloader.class.getSimpleName();

    private final IDatagramReader reader;

    /**
     * When null, no keep-alive socket or thread is created.
     */
    private final String host;

    private ScheduledExecutorService keepAliveExecutor;
    private DatagramSocket socket;

    /**
     * Zero until the first non-empty segment, then the time of the latest one; the stall warning
     * uses it.
     */
    private long lastWriteTime;

    public UdpDownloader(IDatagramReader reader, String inetAddress, OnPlaybackReadyListener listener) {
        super(listener);
        this.reader = reader;
        this.host = inetAddress;
    }

    @Override
    public void start() {
        // super.start must run first so that notifyPlaybackReady reaches the callback.
        super.start();
        startStreamer();
    }

    @Override
    public void stop() {
        // Disarms the ready callback, then shuts down the keep-alive and closes the reader; close
        // failures are only logged.
        super.stop();
        stopStreamer();
    }

    private void startStreamer() {
        Log.debug(TAG, "startCameraStreamer");

        // The keep-alive starts before the reader opens. An IOException from either step fails
        // the start as an IllegalStateException; stop still releases what was started.
        try {
            startKeepAlive();
            openReader();
        } catch (final IOException e) {
            Log.debug(TAG, "startCameraStreamer", e);
            throw new IllegalStateException("startCameraStreamer", e);
        }
    }

    private void stopStreamer() {
        Log.debug(TAG, "stopCameraStreamer");
        stopKeepAlive();
        closeReader();
    }

    /**
     * Device port for keep-alives, matching the port DownloaderFactory puts in the reader's URI.
     */
    int getPort() {
        return 8554;
    }

    @Override
    public void downloadSegment(Segment segment) throws IOException, IllegalStateException, InterruptedException {
        // A null segment skips the loop and returns at once. Each pass appends whatever the reader
        // delivers at the buffer's current position.
        while (!Thread.currentThread().isInterrupted() && segment != null
                && segment.getBytesWritten() < segment.getBuffer().capacity()) {
            final int dataRead = reader.read(segment.getBuffer());
            // A zero read with data already in the segment ends the call early, so a partly filled
            // segment is handed on instead of waiting until it is full.
            if (dataRead == 0) {
                if (segment.getBytesWritten() > 0) {
                    // if no changes and you already have written contents
                    break;
                } else {
                    // With an empty segment the loop keeps polling. Once data has flowed
                    // (lastWriteTime above zero), a gap over 2000 ms logs a warning and restarts
                    // the timer, so the warning repeats about every 2 s while no data comes.
                    final long writeTimeDiff = System.currentTimeMillis() - lastWriteTime;

                    // if it has been too long without new data
                    if (lastWriteTime > 0 && writeTimeDiff > 2000L) {
                        Log.warn(TAG, "timeout writeTimeDiff, " + writeTimeDiff);
                        lastWriteTime = System.currentTimeMillis();
                    }
                }
            }
        }

        // Only a segment with bytes counts as progress and triggers the one-shot ready signal.
        if (segment != null && segment.getBytesWritten() > 0) {
            lastWriteTime = System.currentTimeMillis();
            notifyPlaybackReady();
        }
    }

    private void startKeepAlive() throws SocketException {
        if (this.host != null) {
            this.socket = new DatagramSocket();
            this.keepAliveExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "gp_keepalive");
                }
            });

            // An initial delay of 0 sends the first keep-alive at once; each later send follows
            // 2500 ms after the previous one finishes.
            this.keepAliveExecutor.scheduleWithFixedDelay(new KeepAliveTask(this.socket, this.host, getPort()), 0,
                    2500L, TimeUnit.MILLISECONDS);
        }
    }

    private void stopKeepAlive() {
        if (this.keepAliveExecutor != null) {
            // shutdownNow interrupts a running send and stops any further runs before the socket
            // is closed.
            this.keepAliveExecutor.shutdownNow();
        }

        if (this.socket != null) {
            this.socket.close();
        }
    }

    private void openReader() throws IOException {
        this.reader.open();
    }

    private void closeReader() {
        try {
            // Close errors are logged and swallowed so stop always completes.
            this.reader.close();
        } catch (final Exception e) {
            Log.warn(TAG, "ignoring:" + e.toString());
        }
    }

    /**
     * Sends the same prebuilt packet on every run; the payload is formatted once for the class.
     */
    private static class KeepAliveTask implements Runnable {
        private static final byte[] KEEP_ALIVE_PAYLOAD = String.format(Locale.US, "_GPHD_:%d:%d:%d:%1f\n", 0, 0, 2, 0.0F)
                .getBytes();

        private final DatagramSocket socket;
        private final SocketAddress target;
        private final DatagramPacket packet;

        public KeepAliveTask(DatagramSocket socket, String inetHost, int port) throws SocketException {
            this.socket = socket;
            this.target = new InetSocketAddress(inetHost, port);
            this.packet = new DatagramPacket(KEEP_ALIVE_PAYLOAD, KEEP_ALIVE_PAYLOAD.length, target);
        }

        @Override
        public void run() {
            // Catching the IOException keeps the task scheduled, because an exception escaping run
            // would cancel all later runs under scheduleWithFixedDelay.
            try {
                socket.send(packet);
            } catch (final IOException e) {
                Log.debug(TAG, "sendUdpCommand", e);
            }
        }
    }
}

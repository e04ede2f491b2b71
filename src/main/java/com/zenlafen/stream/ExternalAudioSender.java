/*
 * Streams blocks of audio samples as packets that follow an H264Packetizer's video clock.
 * queueSamples leaves one block for a background thread, which startSending creates. That thread
 * writes the whole block into an in-process pipe and reads it back in chunks of at most 1260 bytes
 * into packetBuffer after a 12-byte header, sending each chunk with sendData. The timestamp base
 * for each block comes from the packetizer's frame time. stopSending ends the loop and clears the
 * thread so that sending can start again.
 */
package com.zenlafen.stream;

import com.zenlafen.stream.packetizing.AbstractPacketizer;
import com.zenlafen.stream.packetizing.H264Packetizer;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.Duration;
import org.joda.time.Instant;

public class ExternalAudioSender extends AbstractPacketizer implements Runnable {
    private Thread thread = null;
    private boolean running = false;
    /**
     * Holds at most one block; queueSamples overwrites it, so a block that run has not yet taken
     * is replaced and never sent.
     */
    private final AtomicReference<byte[]> pendingSamples = new AtomicReference<>();
    private long lastTimestamp;
    private H264Packetizer packetizer;
    private Pipe pipe;

    public ExternalAudioSender(H264Packetizer packetizer, boolean forceAlaw) {
        super(97);
        this.packetizer = packetizer;

        // Sets 8000 as the clock frequency on rtpSocket before any packet is built.
        rtpSocket.setClockFrequency(8000L);

        try {
            pipe = Pipe.open();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Bytes that sendSamples writes into the pipe's sink are read back through this source
        // channel by readFully.
        setInputChannel(pipe.source());
    }

    public void startSending() {
        // The null check stops a second call from starting another thread while one is set.
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stopSending() {
        // Clearing running lets run leave its loop after the current pass. The interrupt reaches a
        // thread waiting in requestBuffer, and nulling thread lets startSending start a fresh one.
        running = false;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * Spins while running. Only the block present when a pass checks pendingSamples is sent; it is
     * taken in the same step, so a block queued while it is sent waits for the next pass.
     */
    public void run() {
        while (running) {
            byte[] samples = pendingSamples.getAndSet(null);
            if (samples != null) {
                sendSamples(samples, lastTimestamp);
            }
        }
    }

    public void queueSamples(byte[] samples, long packetTimestamp) {
        pendingSamples.set(samples);
        lastTimestamp = packetTimestamp;
    }

    private void sendSamples(byte[] buffer, long packetTimestamp) {
        int length_buffer = buffer.length;

        try {
            // The whole block goes into the pipe first, and the loop below drains it in chunks.
            pipe.sink().write(ByteBuffer.wrap(buffer));
        } catch (IOException e) {
            e.printStackTrace();
        }

        int bytes_sent = 0;
        // The sum is multiplied by 1,000,000, and max keeps the base from moving backward:
        // frameTime 1000 plus 20 elapsed milliseconds gives 1,020,000,000 unless timestampBase is
        // already larger.
        timestampBase = Math.max(timestampBase, (packetizer.frameTime + new Duration(packetizer.lastFrameTime, Instant.now()).getMillis()) * 1000 * 1000);

        while (bytes_sent < length_buffer) {

            try {
                packetBuffer = rtpSocket.requestBuffer();
                rtpSocket.updateTimestamp(timestampBase);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // A 3000-byte block yields chunks of 1260, 1260 and 480, and only the last one is
            // marked. A block of 1260 bytes or less is a single marked packet, and an empty block
            // sends nothing.
            int packet_length = Math.min(1260, (length_buffer - bytes_sent));
            if (length_buffer - bytes_sent <= 1260) {
                packet_length = length_buffer - bytes_sent;
                rtpSocket.markNextPacket();
            }

            bytes_sent += packet_length;

            try {
                // The payload lands at offset 12, which keeps the first 12 bytes of packetBuffer
                // for the header; that is why sendData gets packet_length + 12.
                readFully(packetBuffer, 12, packet_length);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                sendData(packet_length + 12);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Fills buffer from offset through offset+length2read from inputChannel and loops because one
     * read may return fewer bytes. The limit stops a read from taking bytes meant for the next
     * chunk, and a read of -1 raises IOException.
     */
    private int readFully(byte[] buffer, int offset, int length2read) throws IOException {
        int total_read = 0;

        ByteBuffer byte_buffer = ByteBuffer.wrap(buffer);
        ((Buffer) byte_buffer).position(offset);
        ((Buffer) byte_buffer).limit(offset + length2read);

        while (total_read < length2read) {
            int len = inputChannel.read(byte_buffer);

            if (len < 0) {
                throw new IOException("End of Stream");
            }

            total_read += len;
        }

        return total_read;
    }
}

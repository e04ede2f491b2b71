package com.torterex.wsdk.domain.streaming.downloader;

import android.net.Uri;
import android.text.TextUtils;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.streaming.player.LtpParser;
import com.torterex.wsdk.internal.GpConfiguration;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

/**
 * Reads packets from a file URI; open rejects every other scheme.
 */
public class UriDatagramReader implements IDatagramReader {
    private static final String TAG = UriDatagramReader.class.getSimpleName();

    private Uri uri;

    // store for buffered reads
    byte[] leftover;

    private ReadableByteChannel channel;
    private LtpParser.Header header;
    private InputStream inputStream;

    public UriDatagramReader(Uri uri) {
        this.uri = uri;
        this.leftover = new byte[12];
        this.header = new LtpParser.Header();
    }

    @Override
    public void open() throws IOException {
        // Only the file scheme is accepted. Opening also clears any kept header.
        if (TextUtils.equals(this.uri.getScheme(), "file")) {
            this.inputStream = new BufferedInputStream(new FileInputStream(new File(this.uri.getPath())));
            this.channel = Channels.newChannel(inputStream);

            resetPayloadLength();
        } else if (TextUtils.equals(this.uri.getScheme(), "android.resource")) {
            throw new IllegalArgumentException("unsupported scheme," + this.uri.getScheme());
        } else {
            throw new IllegalArgumentException("unsupported scheme," + this.uri.getScheme());
        }

    }

    @Override
    public void close() throws IOException {
        this.channel.close();
        this.inputStream.close();
    }

    /**
     * leftover holds a header whose payload did not fit. A nonzero value in bytes 10 and 11 means
     * one is held; zero means none.
     */
    private void resetPayloadLength() {
        // clear the stored payload length (bytes 10 and 11)
        leftover[10] = 0;
        leftover[11] = 0;
    }

    private int getPayloadLength() {
        // Big-endian 16-bit value; for example, bytes 0x01 and 0x2C give 300.
        return ((leftover[10] & 0xFF) << 8) | (leftover[11] & 0xFF);
    }

    @Override
    public int read(ByteBuffer buf) throws IOException {
        if (this.channel == null) {
            throw new IOException("null channel");
        }

        final int position = buf.position();
        final int limit = buf.limit();
        int nextPosition = position + GpConfiguration.getInstance().getPacketSize();
        try {
            // A read-only view marked at the starting position, so the header can be parsed and,
            // if needed, copied out again.
            final ByteBuffer markBuf = buf.asReadOnlyBuffer();
            markBuf.mark();

            // add anything that was left over from previous split buffer
            if (getPayloadLength() > 0) {
                // Reuses the kept header instead of reading 12 new bytes; clearing the length
                // marks it used.
                buf.put(leftover);
                resetPayloadLength();
            } else {
                // Limits the read to exactly the 12 header bytes. channel.read may return fewer,
                // so it loops until all have arrived; the end of the file ends the read.
                buf.limit(buf.position() + 12);
                while (buf.remaining() > 0) {
                    if (channel.read(buf) < 0) {
                        throw new EOFException("end of " + uri);
                    }
                }
            }

            LtpParser.parseHeader(markBuf, header);
            if (header.counter == 4) {
            }

            // The payload size comes from header.payloadSize; for example, position 12 plus 188
            // gives a limit of 200.
            final int newLimit = buf.position() + header.payloadSize;
            if (newLimit > buf.capacity()) {
                // payload does not fit: store the header for the next read
                markBuf.reset();
                markBuf.get(leftover);

                buf.position(buf.position() - 12);
                nextPosition = buf.position();

                return 0;
            } else {
                buf.limit(newLimit);
                // loop since we don't guarantee to fill the buffer
                while (buf.remaining() > 0) {
                    if (channel.read(buf) < 0) {
                        throw new EOFException("end of " + uri);
                    }
                }
            }
        } catch (final IllegalArgumentException e) {
            final String msg = "buf pos/limit/cap," + buf.position() + "," + buf.limit() + "," + buf.capacity();
            Log.warn(TAG, msg);
            throw new IOException(msg, e);
        } finally {
            // Always restores the caller's limit and sets the position exactly one packet size
            // past its start, whatever was read, or back at its start when the header was kept.
            buf.limit(limit);
            buf.position(nextPosition);
        }

        // This equals the configured packet size; a negative value is clamped to 0.
        final int bytesRead = buf.position() - position;
        if (bytesRead < 0) {
            Log.warn(TAG, "clamping to 0, bytesRead old," + bytesRead);
            return 0;
        }
        return bytesRead;
    }


}

package com.torterex.wsdk.domain.streaming.downloader;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Packet source: open before read, close when done. The readers here return 0 when a call adds
 * nothing.
 */
public interface IDatagramReader extends Closeable {
    /**
     * open the datagram.
     *
     * @throws IOException
     *             problem opening
     */
    void open() throws IOException;

    /**
     * read datagram contents into given buffer.
     *
     * @param buffer
     *            target buffer.
     * @return number of bytes read
     * @throws IOException
     *             problem reading
     */
    int read(ByteBuffer buffer) throws IOException;
}

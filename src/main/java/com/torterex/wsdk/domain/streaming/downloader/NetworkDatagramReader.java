/*
 * Receives datagrams into a caller's buffer through a non-blocking DatagramChannel polled with a
 * Selector. The channel is bound to the URI's port on all local addresses. open must run before
 * read or close, since both use the channel and selector it creates. Each read waits at most 5 ms
 * and takes at most one datagram, because only one channel is registered.
 */
package com.torterex.wsdk.domain.streaming.downloader;

import android.net.Uri;

import com.torterex.common.Log;
import com.torterex.wsdk.internal.GpConfiguration;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Set;

public class NetworkDatagramReader implements IDatagramReader {
    private static final String TAG = NetworkDatagramReader.class.getSimpleName();

    private DatagramChannel channel;
    private Selector selector;

    private final Uri uri;

    public NetworkDatagramReader(Uri uri) {
        this.uri = uri;
    }

    @Override
    public void open() throws IOException {
        final InetSocketAddress local = new InetSocketAddress(uri.getPort());
        channel = DatagramChannel.open();
        channel.configureBlocking(false);
        Log.debug(TAG, "binding to " + local);
        channel.socket().bind(local);

        selector = Selector.open();
        channel.register(selector, SelectionKey.OP_READ);
    }

    @Override
    public void close() throws IOException {
        // Each close is tried separately, so a failure closing the channel still lets the selector
        // close.
        try {
            channel.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }

        try {
            selector.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int read(ByteBuffer buffer) throws IOException {
        int bytesRead = 0;
        // Waits up to 5 ms; with nothing pending, the selected set is empty and 0 is returned.
        selector.select(5L);
        final Set<SelectionKey> selectedSet = selector.selectedKeys();
        if (!selectedSet.isEmpty()) {
            for (final SelectionKey selectedKey : selectedSet) {
                // A datagram is received only into a whole free packet slot; with less room left
                // it waits in the channel for the next buffer, and 0 is returned.
                if (selectedKey.isReadable() && buffer.remaining() >= GpConfiguration.getInstance().getPacketSize()) {
                    // The value returned is the buffer position after the slot, not a byte count:
                    // with packet size P and position 2P, it returns 3P. The position moves by a
                    // whole packet size, whatever the datagram's length.
                    bytesRead = buffer.position();
                    channel.receive(buffer);
                    bytesRead += GpConfiguration.getInstance().getPacketSize();
                    buffer.position(bytesRead);
                }
            }

            // The selector never removes keys from the selected set itself. Without this clear, a
            // stale key would still be selected on the next call.
            selectedSet.clear();
        }

        return bytesRead;
    }
}

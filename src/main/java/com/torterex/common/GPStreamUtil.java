/*
 * Reads a whole InputStream into a String and always closes it; readStream passes read errors on,
 * streamToString maps a null stream or an error to null, and closeQuietly does the closing for
 * both.
 */
package com.torterex.common;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public class GPStreamUtil {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding once at the end, not per chunk, keeps a multi-byte UTF-8 character that
            // spans two reads intact.
            return out.toString("UTF-8");
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Like readStream, but gives null for a null stream or a read error.
     */
    public static String streamToString(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            return readStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}

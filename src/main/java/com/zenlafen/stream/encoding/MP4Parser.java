/*
 * Turns a span of raw bytes into hex text for the SDP.
 */
package com.zenlafen.stream.encoding;

/**
 * Helpers for the parameter sets that go into the SDP.
 */
class MP4Parser {
    /**
     * len bytes from start as lower-case hex, two digits a byte: 42 c0 0c gives "42c00c".
     */
    static String toHexString(byte[] buffer, int start, int len) {
        StringBuilder s = new StringBuilder();
        for (int i = start; i < start + len; i++) {
            // The 0xFF mask turns a signed byte such as -64 into 192, printed as c0.
            s.append(String.format("%02x", buffer[i] & 0xFF));
        }
        return s.toString();
    }
}

/*
 * Checks that H264TrackParser takes the picture width and height from the SPS in an Annex-B unit,
 * with cropping applied, and that a unit with no SPS leaves the earlier size in place. Units are
 * built from hex by unit() and parsed one after another on the same parser, so the checks also
 * rely on every new SPS replacing the size.
 */
package com.torterex.wsdk.domain.streaming.player.h264;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * Picture size from the SPS of an access unit (SPS units as libx264 writes them).
 */
public class H264TrackParserTest {
    // High profile, 320x180: 12 rows of 192 cropped, emulation prevention bytes inside.
    private static final String SPS_HIGH_320X180 = "0000016764000cacd941419f9f011000000300100000030320f142996000";
    private static final String SPS_HIGH_1920X1080 = "00000167640028acd940780227e5c044000003000400000300c83c60c65800";
    private static final String SPS_BASELINE_176X144 = "0000016742c00bd902c4ec0440000003004000000c83c50a9200";
    /**
     * A unit with no SPS in it, used to check that the size from an earlier unit is kept.
     */
    private static final String IDR_SLICE = "0000000165888400";

    /**
     * Joins the hex pieces into one buffer. The leading "ff" keeps the start code's zero bytes,
     * which BigInteger would drop; since 0xff has its top bit set, toByteArray adds a 0x00 sign
     * byte, so the array is 00 ff then the data, and offset 2 skips both. slice() makes position 0
     * the first data byte.
     */
    private static ByteBuffer unit(String... hex) {
        StringBuilder all = new StringBuilder();
        for (String h : hex) {
            all.append(h);
        }
        byte[] bytes = new BigInteger("ff" + all, 16).toByteArray();
        return ByteBuffer.wrap(bytes, 2, bytes.length - 2).slice();
    }

    @Test
    public void sizeComesFromTheSpsWithCroppingApplied() throws Exception {
        H264TrackParser parser = new H264TrackParser();
        // The SPS and a slice in one unit: the size still comes from the SPS.
        parser.parse(unit(SPS_HIGH_320X180, IDR_SLICE));
        assertEquals(320, parser.getWidth());
        assertEquals(180, parser.getHeight());

        // The same parser again: a later SPS must replace the size, not only set it once.
        parser.parse(unit(SPS_HIGH_1920X1080));
        assertEquals(1920, parser.getWidth());
        assertEquals(1080, parser.getHeight());

        parser.parse(unit(SPS_BASELINE_176X144));
        assertEquals(176, parser.getWidth());
        assertEquals(144, parser.getHeight());
    }

    @Test
    public void aUnitWithoutSpsKeepsTheLastSize() throws Exception {
        H264TrackParser parser = new H264TrackParser();
        parser.parse(unit(SPS_BASELINE_176X144));
        ByteBuffer slice = unit(IDR_SLICE);
        parser.parse(slice);
        assertEquals(176, parser.getWidth());
        assertEquals(144, parser.getHeight());
        // parse must leave the buffer's position where it was.
        assertEquals(0, slice.position());
    }
}

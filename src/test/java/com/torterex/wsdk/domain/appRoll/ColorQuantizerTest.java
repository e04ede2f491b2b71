/*
 * Builds a four-colour image and quantizes it. It checks that the palette holds 768 bytes, three
 * per entry, and that each source colour's nearest entry is within 8 of it on every component.
 */
package com.torterex.wsdk.domain.appRoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The quantizer learns a 256-colour palette from an image and maps each colour to its nearest
 * palette entry.
 */
public class ColorQuantizerTest {
    private static final int[][] COLOURS = {{200, 30, 30}, {20, 180, 40}, {30, 40, 220}, {240, 240, 240}};

    @Test
    public void eachColourOfTheImageMapsToAPaletteEntryCloseToIt() {
        // 64 x 64 pixels in four bands of one colour each, 3 bytes per pixel in b, g, r order
        byte[] pixels = new byte[64 * 64 * 3];
        for (int p = 0; p < 64 * 64; p++) {
            // Each band is 64 * 16 = 1024 pixels, so pixel 1024 is the first pixel of the second
            // colour.
            int[] colour = COLOURS[p / (64 * 16)];
            pixels[3 * p] = (byte) colour[0];
            pixels[3 * p + 1] = (byte) colour[1];
            pixels[3 * p + 2] = (byte) colour[2];
        }
        ColorQuantizer quantizer = new ColorQuantizer(pixels, pixels.length, 10);
        byte[] palette = quantizer.quantize();

        assertEquals(768, palette.length);
        for (int[] colour : COLOURS) {
            int index = quantizer.nearestIndex(colour[0], colour[1], colour[2]);
            for (int c = 0; c < 3; c++) {
                // Palette bytes are masked so they read as 0 to 255; for example, 240 is stored as
                // the byte -16.
                int distance = Math.abs((palette[3 * index + c] & 0xFF) - colour[c]);
                assertTrue("colour " + colour[0] + "," + colour[1] + "," + colour[2] + " component " + c
                        + " is off by " + distance, distance <= 8);
            }
        }
    }
}

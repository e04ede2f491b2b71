/*
 * Defines byte size units, each holding its size in bytes, a display suffix and a link to the next
 * larger unit, ending at gigabytes.
 */
package com.torterex.common;

/**
 * Byte size units
 */
public class ByteCounter
{
    private enum Unit
    {
        /**
         * Declared first so MegaByte and KiloByte can name it as their next unit, since a constant
         * cannot refer to one declared after it.
         */
        GigaByte(1L << 30, null, "GB"),
        MegaByte(1L << 20, GigaByte, "MB"),
        KiloByte(1L << 10, MegaByte, "KB");

        private final long numberOfBytes;
        private final Unit next;
        private final String suffix;

        private Unit(long numberOfBytes, Unit next, String suffix)
        {
            this.numberOfBytes = numberOfBytes;
            this.next = next;
            this.suffix = suffix;
        }
    }
}

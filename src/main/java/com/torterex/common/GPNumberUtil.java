/*
 * Parses integers with a fallback value and measures wall-clock time since creation, formatting it
 * as a one-line benchmark string.
 */
package com.torterex.common;

import java.util.Locale;

/**
 * Number Utility functions
 * 
 * 
 */
public class GPNumberUtil
{
    public static int parseIntOrDefault(String input, int def)
    {
        int retVal = def;
        try
        {
            // Any text Integer.parseInt rejects, including null, empty or out-of-range input,
            // leaves def in place; for example ("12x", 5) returns 5.
            retVal = Integer.parseInt(input);
        }
        catch (NumberFormatException nfe)
        {
            
        }
        return retVal;
    }
    
    public static class TimeDuration
    {
        String prefix;
        int windowSize;
        long startTime;
        long maxDuration;
        long minDuration;
        long interval;
        int count;

        public TimeDuration() {
            this("");
        }

        public TimeDuration(String pre) {
            this(pre, 8);
        }

        public TimeDuration(String pre, int size) {
            prefix = pre;
            windowSize = size;
            startTime = System.currentTimeMillis();
            interval = 1000; // start with 1sec
            minDuration = Long.MAX_VALUE;
            maxDuration = 0;
            count = 0;
        }

        public long elapsed() {
            return System.currentTimeMillis() - startTime;
        }
        
        @Override
        public String toString() {
            long elapsed = elapsed();
            // interval and min/max are milliseconds printed as seconds with three decimals: an
            // interval of 1000 prints "1.000", and 1500 prints "1.500".
            String bench = String.format(Locale.US, "%s duration %d avg %d.%03d", prefix, elapsed,
                    (interval / 1000), interval % 1000);
            // maxDuration is 0 right after construction, so the min/max part is left off until it
            // is raised above zero.
            if (maxDuration > 0)
                bench += String.format(Locale.US, " min/max %d.%03d/%d.%03d", minDuration / 1000, minDuration % 1000,
                        maxDuration / 1000, maxDuration % 1000);
            return bench;
        }
    };
}

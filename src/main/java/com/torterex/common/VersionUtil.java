/*
 * Answers one question by comparing Build.VERSION.SDK_INT with the JELLY_BEAN version code.
 */
package com.torterex.common;

import android.os.Build;

/**
 * Platform version checks.
 */
public class VersionUtil {

    /**
     * True from API 16 (Jelly Bean), where MediaCodec and its input size hint exist.
     */
    public static boolean isApiLevelSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}

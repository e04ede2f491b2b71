/*
 * Small string helpers for building request URLs: a length-prefixed field, UTF-8 percent-encoding
 * and joining a list.
 */
package com.torterex.common;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

/**
 * Text helpers.
 */
public class GPTextUtil {

    /**
     * Appends the text's length as %-prefixed two-digit hex, then the text.
     */
    public static void appendLengthPrefixed(StringBuilder sb, String text) {
        // Example: "abc" gives "%03abc"; Locale.ENGLISH keeps the hex digits ASCII whatever the
        // device locale is.
        sb.append('%').append(String.format(Locale.ENGLISH, "%02x", text.length())).append(text);
    }

    /**
     * Percent-encodes the text (UTF-8) for a URL; spaces become %20.
     */
    public static String encode(String text) {
        try {
            // A literal '+' in the input is already encoded as %2B, so this replace only rewrites
            // the '+' that URLEncoder used for spaces.
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String join(List<String> parts, String separator) {
        return TextUtils.join(separator, parts);
    }
}

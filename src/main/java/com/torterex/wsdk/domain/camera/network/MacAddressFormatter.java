/*
 * Turns a MAC address string into its parts. Semicolons become colons. A string that matches the
 * first check gets colons inserted between character pairs. The first match of the second pattern
 * is then split into the returned array. No match throws IllegalArgumentException.
 */
package com.torterex.wsdk.domain.camera.network;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MacAddressFormatter {

    public static String[] splitMacAddress(String macAddress) throws IllegalArgumentException {
        String convertedMacAddress = macAddress.replace(";", ":");

        if(convertedMacAddress.matches("")) {
            String withColons = "";
            for(int i = 0; i < convertedMacAddress.length(); i++) {
                // A colon goes before each even index from 2 on, so "AABBCC" becomes "AA:BB:CC".
                if(i > 1 && i % 2 == 0) {
                    withColons += ":";
                }
                withColons += convertedMacAddress.charAt(i);
            }

            convertedMacAddress = withColons;
        }

        Pattern macPattern = Pattern.compile("");
        Matcher macMatcher = macPattern.matcher(convertedMacAddress);

        if (!macMatcher.find()) {
            throw new IllegalArgumentException("Invalid MAC address");
        }

        return macMatcher.group().split("");
    }
}

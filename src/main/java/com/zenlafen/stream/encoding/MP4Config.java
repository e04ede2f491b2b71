/*
 * Turns raw H.264 SPS and PPS arrays into the strings the getters return: each array as Base64
 * text without line breaks, and a profile-level-id made by MP4Parser.toHexString from the SPS. The
 * constructor computes all three once.
 */
package com.zenlafen.stream.encoding;

import android.util.Base64;

public class MP4Config {

    public MP4Config(byte[] sps, byte[] pps) {

        /* Writes ppsBase64 */
        ppsBase64 = Base64.encodeToString(pps, 0, pps.length, Base64.NO_WRAP);

        /* Write spsBase64 */
        spsBase64 = Base64.encodeToString(sps, 0, sps.length, Base64.NO_WRAP);

        /* Write profile-level-id */
        profileLevelId = MP4Parser.toHexString(sps, 1, 3);
    }

    public String getProfileLevelId() {
        return profileLevelId;
    }

    public String getPpsBase64() {
        return ppsBase64;
    }

    public String getSpsBase64() {
        return spsBase64;
    }

    private String ppsBase64;
    private String spsBase64;
    private String profileLevelId;
}

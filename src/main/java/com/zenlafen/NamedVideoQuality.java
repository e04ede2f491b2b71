/*
 * Pairs a VideoQuality with a display name and two flags. toString returns the name, which is what
 * an ArrayAdapter shows for each entry in the quality spinner.
 */
package com.zenlafen;

import com.zenlafen.jsonrpc.data.VideoQuality;

public class NamedVideoQuality {
    public VideoQuality quality;
    public String name;
    public boolean enabled;
    public boolean cameraResolution;

    public NamedVideoQuality(VideoQuality q, String n, boolean e, boolean cr) {
        quality = q;
        name = n;
        enabled = e;
        cameraResolution = cr;
    }

    @Override
    public String toString() {
        return name;
    }
}

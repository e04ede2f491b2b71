package com.torterex.wsdk.domain.camera;

import android.text.TextUtils;

import com.torterex.common.GPNumberUtil;

import java.util.Locale;

/**
 * A value object representation of a GoPro firmware version number.
 */
public class GpVersion implements Comparable{

    /**
     * Version format <major><minor><revision>
     */
    private final int major;
    private final int minor;
    private final int revision;
    
    @Override
    public int compareTo(Object another) {
        // A non-GpVersion argument throws ClassCastException. A null argument makes this version
        // compare as newer.
        GpVersion other = (GpVersion) another;
        return (this.compareVersions(other));
    }

    /**
     * @param catalogStyleString - format "xx.xx.xx"
     */
    public static GpVersion parse(String catalogStyleString) {
        if(null == catalogStyleString) {
            return null;
        }

        // "[.]" splits on a literal dot. Missing or non-numeric parts become 0, so "02.5" parses
        // as 2.5.0.
        String[] components = TextUtils.split(catalogStyleString, "[.]");
        return new GpVersion(
                parseComponent(components, 0),
                parseComponent(components, 1),
                parseComponent(components, 2));
    }

    public GpVersion(int major, int minor, int revision) {
        this.major = major;
        this.minor = minor;
        this.revision = revision;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRevision() {
        return revision;
    }

    private static int parseComponent(String[] components, int index) {
        if(components != null && components.length > index) {
            return GPNumberUtil.parseIntOrDefault(components[index], 0);
        } else {
            return 0;
        }
    }

    /**
     * Compare this Version to the given version.
     * @return 1 if this version is newer, -1 if this version is older, 0 if both are the same version #.
     */
    public int compareVersions(GpVersion version) {
        //-1: older version
        //0: same versions
        //1: newer version
        if(version == null || this.major > version.getMajor()) {
            return 1;
        }
        if(this.major == version.getMajor()) {
            if(this.minor > version.getMinor()) {
                return 1;
            }
            if(this.minor == version.getMinor()) {
                if(this.revision > version.getRevision()){
                    return 1;
                }
                if(this.revision == version.getRevision()) {
                    return 0;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the cloud-catalog string style: xx.xx.xx.
     * Or, in the case that revision is 0 it only includes major.minor.
     */
    @Override
    public String toString() {
        // A revision of 0 or less drops the third part. 1.2.0 prints "01.02" and 1.2.3 prints
        // "01.02.03".
        return (revision > 0 ? String.format(Locale.US, "%02d.%02d.%02d", major, minor, revision) :
                String.format(Locale.US, "%02d.%02d", major, minor));
    }
}

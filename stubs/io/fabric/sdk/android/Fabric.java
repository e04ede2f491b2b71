/*
 * Stand-in for the crash-reporting service's kit loader (not served by any registry): only the
 * member the app calls. Reports go to android.util.Log (see Crashlytics), so there is nothing to
 * start.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    /**
     * The real Fabric.with takes any number of kits and returns the Fabric instance; this one
     * takes only Crashlytics and returns nothing.
     */
    public static void with(Context context, Crashlytics crashlytics) {
    }
}

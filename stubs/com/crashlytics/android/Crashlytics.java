/*
 * Stand-in for the crash-reporting service's client (not served by any registry): only the members
 * the app calls. Reports go to android.util.Log; nothing is sent anywhere.
 */
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "Reported exception", throwable);
    }

    public static void setString(String key, String value) {
        Log.d(TAG, key + " = " + value);
    }

    public static void setBool(String key, boolean value) {
        setString(key, String.valueOf(value));
    }

    public static void setInt(String key, int value) {
        setString(key, String.valueOf(value));
    }

    public static void setUserName(String name) {
        setString("userName", name);
    }

    public static class Builder {
        /**
         * The core passed in is ignored in this stub, so its disabled setting takes no effect,
         * unlike the real builder, which builds the client around that core.
         */
        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}

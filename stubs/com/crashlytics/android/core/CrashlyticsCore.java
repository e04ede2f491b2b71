/*
 * Stand-in for the crash-reporting service's core settings (not served by any registry): only the
 * members the app calls.
 */
package com.crashlytics.android.core;

public class CrashlyticsCore {
    public static class Builder {
        /**
         * The flag is ignored in this stub, unlike the real builder, where true turns crash
         * reporting off.
         */
        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}

/*
 * Reports whether this build is past its one-year lifetime.
 */
package com.zenlafen;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class VersionOutdater {

    private static final Duration lifetime = Duration.standardDays(365L);
    private static final DateTime  releaseDate = new DateTime(2017, 4, 18, 15, 15);

    private VersionOutdater() {
        // Non-instantiable class.
    }

    public static boolean isExpired() {
        // True once the current time passes the release moment plus 365 days.
        return releaseDate.plus(lifetime).isBeforeNow();
    }
}

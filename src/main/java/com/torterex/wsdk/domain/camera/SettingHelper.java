/*
 * Decides whether two camera features may be offered: each needs its numbered setting above zero
 * and must not be blacklisted for its uri under the camera's current settings.
 */
package com.torterex.wsdk.domain.camera;

import com.torterex.wsdk.domain.camera.setting.model.SettingBlackList;

import java.util.HashMap;

public class SettingHelper {

    public static boolean isPnAvailable(GoProCamera camera) {
        return camera.getSettingIntValue("7") > 0 && isNotBlacklisted(camera, "camera/PN");
    }

    public static boolean isCsAvailable(GoProCamera camera) {
        return camera.getSettingIntValue("18") > 0 && isNotBlacklisted(camera, "camera/CS");
    }

    private static boolean isNotBlacklisted(GoProCamera camera, String uri) {
        HashMap<String, Number> snapshot = camera.getSettingsSnapshot();
        // The first blacklist that names the uri and whose required values match the snapshot
        // gives false; when there are no blacklists the result is true.
        for(SettingBlackList blackList : camera.getSettingBlackLists()) {
            if (blackList.hasBlackList(uri) && blackList.matchesRequired(snapshot)) {
                return false;
            }
        }
        return true;
    }

}

package com.torterex.wsdk.domain.camera;

/**
 * Derives the battery level of a camera. For model 1 the raw value reported by the camera is
 * decoded into a level from 0 to 4; a set 0x80 bit maps to level 4.
 */
class CameraBatteryChecker {

    private final GoProCamera camera;

    public CameraBatteryChecker(GoProCamera camera) {
        this.camera = camera;
    }

    public boolean isDepleted() {
        return isLevelDepleted(getLevel());
    }

    /**
     * Uses the secondary value unchanged, with no model-specific decoding.
     */
    public boolean isSecondaryDepleted() {
        return isLevelDepleted(camera.getSecondaryBatteryLevel());
    }

    /**
     * Zero or negative counts as depleted.
     */
    private boolean isLevelDepleted(int level) {
        if(level <= 0) {
            return true;
        }
        else {
            return false;
        }
    }

    public int getLevel() {
        int level;
        // Only model 1 decodes the raw value; every other model reports it unchanged.
        switch(camera.getModel()) {
            case 1:
                level = computeLevel();
                break;
            default:
                level = getRawLevel();
                break;
        }
        return level;
    }

    /**
     * @return raw battery level as reported by the camera
     */
    private int getRawLevel() {
        return camera.getCameraBatteryLevel();
    }

    private int computeLevel() {
        int level;
        int batteryState = camera.getCameraBatteryLevel();

        if(((batteryState & 0x80) != 0)) {
            level = 4;
        }
        else {
            // Integer math, e.g. raw 80: 80*178/100 = 142, +846 = 988, which is above 949 and at
            // most 1024, so level 3. Raw 0 gives 846, level 0.
            int res = ((batteryState * 0xB2) / 0x64 + 0x34E);

            if(res <= 0x378) {
                level = 0;
            }
            else if(res <= 0x38F) {
                level = 1;
            }
            else if(res <= 0x3B5) {
                level = 2;
            }
            else if(res <= 0x400) {
                level = 3;
            }
            else {
                level = 4;
            }
        }

        return level;
    }

}

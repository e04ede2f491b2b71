/*
 * Names eleven status values, each bound to a fixed int from 0 to 10 that getValue returns; the
 * values follow declaration order, so getValue() equals ordinal() for every constant.
 */
package com.torterex.wsdk.domain.camera.constants;

public enum CameraFwupdateOtaStatus {
    IDLE(0),
    DOWNLOADING(1),
    VERIFYING(2),
    DOWNLOAD_FAILED(3),
    VERIFY_FAILED(4),
    READY(5),
    SMARTY_DOWNLOADING(6),
    SMARTY_VERIFYING(7),
    SMARTY_DOWNLOAD_FAILED(8),
    SMARTY_VERIFY_FAILED(9),
    SMARTY_READY(10);

    private final int value;

    private CameraFwupdateOtaStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

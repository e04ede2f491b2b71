/*
 * Nine plain constants with no data; their declaration order fixes each ordinal value.
 */
package com.torterex.wsdk.domain.camera.constants;

/**
 * Groups of camera state that observers are told have changed.
 */
public enum CameraFields {
    BatteryLevelsAndTime,
    Mode,
    General,
    GeneralExtended,
    CameraPower,
    CameraReady,
    OtaCancelled,
    OtaReconnectFailed,
    ServiceStatusUpdated
}

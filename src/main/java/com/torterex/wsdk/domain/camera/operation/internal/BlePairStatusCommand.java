/*
 * A command whose result type is BlePairStatus. It overrides only getName, so all execution
 * behaviour comes from CameraCommandBase.
 */
package com.torterex.wsdk.domain.camera.operation.internal;

import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;

/**
 * Reads the camera's BLE pairing state. No transport implements it (its request is not in the
 * tree), so it always fails and the camera keeps its pair state.
 */
public class BlePairStatusCommand extends CameraCommandBase<BlePairStatus> {

    @Override
    public String getName() {
        return "GPCAMERA_BLE_PAIR_STATUS";
    }
}

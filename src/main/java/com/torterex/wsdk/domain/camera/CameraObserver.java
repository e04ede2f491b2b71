/*
 * Callback that receives an EnumSet of CameraFields values on each notification.
 */
package com.torterex.wsdk.domain.camera;

import com.torterex.wsdk.domain.camera.constants.CameraFields;

import java.util.EnumSet;

public interface CameraObserver {
    void onFieldsChanged(EnumSet<CameraFields> changedFields);
}

/*
 * Contract for objects that refresh camera status values by status id, report which ids they
 * handle, and release their resources.
 */
package com.torterex.wsdk.domain.camera.status;

import com.torterex.wsdk.domain.camera.GoProCamera;

public interface IStatusUpdater {

    void updateStatus(int statusId, GoProCamera cam);
    void notifyStatusChanged(int statusId);
    boolean handlesStatus(int statusId);
    void release();

    /**
     * Null object that handles no status id and ignores every call.
     */
    IStatusUpdater NONE = new IStatusUpdater() {
        @Override
        public void updateStatus(int statusId, GoProCamera cam) {}

        @Override
        public void notifyStatusChanged(int statusId) {}

        @Override
        public boolean handlesStatus(int statusId) {
            return false;
        }

        @Override
        public void release() {}
    };
}

package com.torterex.wsdk.domain.camera.status;

import com.torterex.wsdk.domain.camera.GoProCamera;

public interface IStatusUpdater {

    void updateStatus(int uiAction, GoProCamera cam);
    void notifyStatusChanged(int uiAction);
    boolean handlesStatus(int uiAction);
    void release();

    /**
     * Updater that does nothing and handles no status, for places that need a non-null updater.
     */
    IStatusUpdater NONE = new IStatusUpdater() {
        @Override
        public void updateStatus(int uiAction, GoProCamera cam) {}

        @Override
        public void notifyStatusChanged(int uiAction) {}

        @Override
        public boolean handlesStatus(int uiAction) {
            return false;
        }

        @Override
        public void release() {}
    };
}

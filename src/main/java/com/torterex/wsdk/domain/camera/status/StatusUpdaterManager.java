/*
 * Fans status calls out to one updater per network type and tracks which network types are still
 * connected. Status updates go only to updaters that report handling the id, while change notices
 * and release reach every updater. A local broadcast receiver removes a network type from the
 * active set on each single disconnect and sends an all-disconnected broadcast once that set is
 * empty.
 */
package com.torterex.wsdk.domain.camera.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.GpNetworkType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatusUpdaterManager implements IStatusUpdater {
    private final Map<GpNetworkType, IStatusUpdater> updaters;
    private final LocalBroadcastManager broadcastManager;
    private final ConcurrentHashMap<GpNetworkType, IStatusUpdater> activeUpdaters;

    public StatusUpdaterManager(Context context, Map<GpNetworkType, IStatusUpdater> updaters) {
        // updaters is a read-only view of the caller's map. activeUpdaters is a separate copy that
        // only the receiver shrinks, and nothing in this class adds entries back to it.
        this.updaters = Collections.unmodifiableMap(updaters);
        this.activeUpdaters = new ConcurrentHashMap<>(this.updaters);
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
        // The receiver stays registered, and the updaters keep their polling, until release() is
        // called.
        this.broadcastManager.registerReceiver(disconnectReceiver, new IntentFilter("gopro.intent.action.DISCONNECTED_SINGLE"));
    }

    @Override
    public void updateStatus(@CameraStatusIds int statusId, GoProCamera cam) {
        // Every updater is asked, connected or not, and more than one may update the same id.
        for(IStatusUpdater updater : updaters.values()) {
            if(updater.handlesStatus(statusId)) {
                updater.updateStatus(statusId, cam);
            }
        }
    }

    @Override
    public void notifyStatusChanged(@CameraStatusIds int statusId) {
        // Notify all updaters, whether available or not
        for(IStatusUpdater updater : updaters.values()){
            updater.notifyStatusChanged(statusId);
        }
    }

    @Override
    public boolean handlesStatus(@CameraStatusIds int statusId) {
        for(IStatusUpdater updater : updaters.values()){
            if(updater.handlesStatus(statusId)){
                return true;
            }
        }
        return false;
    }

    @Override
    public void release() {
        broadcastManager.unregisterReceiver(disconnectReceiver);
        for (IStatusUpdater updater : updaters.values()) {
            updater.release();
        }
    }

    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing network_type extra gives null, and ConcurrentHashMap.remove throws
            // NullPointerException on a null key.
            GpNetworkType disconnectedType =
                    (GpNetworkType) intent.getSerializableExtra("network_type");
            // The lock keeps the removal and the emptiness check together, so two types that
            // disconnect at once send a single DISCONNECTED_ALL. A later disconnect that arrives
            // when the set is already empty sends it again.
            synchronized(activeUpdaters) {
                activeUpdaters.remove(disconnectedType);
                if(activeUpdaters.isEmpty()){
                    broadcastManager.sendBroadcast(new Intent("gopro.intent.action.DISCONNECTED_ALL"));
                }
            }
        }
    };

    /**
     * Source-only marker for int status id parameters.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CameraStatusIds {}
}

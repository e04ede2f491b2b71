/*
 * Reference-counts status requests so that monitoring runs only while at least one status id is
 * registered. The first updateStatus starts it, and the notifyStatusChanged call that empties the
 * observer set stops it. Starting registers a local receiver for the disconnection monitor's
 * intent filter, when it has one, and then calls the subclass's onStart; stopping undoes both and
 * calls onStop. Any disconnect the receiver hears is re-sent as one single-disconnect broadcast
 * carrying the network type.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.torterex.common.SafeStateObservable;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.IDisconnectionMonitor;
import com.torterex.wsdk.domain.camera.status.IStatusUpdater;

public abstract class StatusUpdaterBase implements IStatusUpdater
{
    public static final String TAG = StatusUpdaterBase.class.getSimpleName();

    protected final SafeStateObservable<Integer> statusObservable = new SafeStateObservable<>();
    private final Context context;
    private final IDisconnectionMonitor disconnectionMonitor;
    private final GpNetworkType networkType;

    public StatusUpdaterBase(Context context,
            IDisconnectionMonitor disconnectionMonitor,
            GpNetworkType networkType)
    {
        this.context = context;
        this.disconnectionMonitor = disconnectionMonitor;
        this.networkType = networkType;
    }

    @Override
    public void updateStatus(int statusId, GoProCamera camera)
    {
        // The emptiness check and the registration happen under one lock, so two concurrent first
        // calls cannot both start monitoring.
        synchronized (statusObservable)
        {
            boolean firstObserver = statusObservable.getObservers().size() == 0;

            statusObservable.registerObserver(statusId);

            if (firstObserver)
            {
                startMonitoring(camera);
            }
        }
    }

    @Override
    public void notifyStatusChanged(int statusId)
    {
        synchronized (statusObservable)
        {
            // Unregistering the last id stops monitoring under the same lock that guards starting.
            statusObservable.unregisterObserver(statusId);

            if (statusObservable.getObservers().size() == 0)
            {
                stopMonitoring();
            }
        }
    }

    protected Context getContext()
    {
        return context;
    }

    private void startMonitoring(GoProCamera camera)
    {
        // if the monitor provides one, register for it.
        if (disconnectionMonitor.getIntentFilter() != null)
        {
            // Registration and startWatching are both skipped when the filter is null; onStart
            // still runs.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(disconnectReceiver, disconnectionMonitor.getIntentFilter());
            disconnectionMonitor.startWatching();
        }

        onStart(camera);
    }

    private void stopMonitoring()
    {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(disconnectReceiver);
        // The receiver is removed before onStop runs, so subclasses see no disconnect broadcasts
        // during their teardown.
        disconnectionMonitor.stopWatching();

        onStop();
    }

    protected abstract void onStart(GoProCamera camera);

    protected abstract void onStop();

    /**
     * echoes a received disconnect out as a single network disconnect event.
     */
    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG, "received disconnect, echoing out single network disconnect event");
            LocalBroadcastManager.getInstance(context).sendBroadcast(createDisconnectIntent());
        }
    };

    private Intent createDisconnectIntent()
    {
        // Sent on the same local broadcast manager, so only receivers in this app see it; the
        // extra is keyed network_type.
        Intent intent = new Intent("gopro.intent.action.DISCONNECTED_SINGLE");
        intent.putExtra("network_type", networkType);
        return intent;
    }
}

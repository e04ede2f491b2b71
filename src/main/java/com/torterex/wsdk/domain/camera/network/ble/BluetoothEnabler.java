/*
 * Turns on the default Bluetooth adapter and blocks the caller until it reports on or a timeout
 * passes; create returns null when the device has no adapter. enableAndWait registers a
 * state-change receiver that runs on its own HandlerThread, then waits on this object's monitor.
 * The receiver wakes it with notifyAll, reports on and off to the StateCallback and runs any
 * follow-up step held in pendingAction. release unregisters the receiver and stops the thread.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.GpVersion;

/**
 * Enables the Bluetooth adapter and waits for the resulting state change
 */
public class BluetoothEnabler {

    private static final String TAG = BluetoothEnabler.class.getSimpleName();
    /**
     * Lowest version isVersionSupported accepts.
     */
    private static final GpVersion minVersion = GpVersion.parse("5.1.1");
    private Context context;
    private BluetoothAdapter adapter;
    private StateChangeReceiver receiver;
    private StateCallback callback;
    /**
     * Follow-up step for the receiver: 1 enables the adapter once it reaches off, -1 disables it
     * once it reaches on, 0 means none; reset to 0 after each on or off broadcast.
     */
    private int pendingAction;
    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * True when the version is at or above minVersion in GpVersion's ordering.
     */
    static boolean isVersionSupported(String version) {
        GpVersion versionObj = GpVersion.parse(version);
        return versionObj.compareVersions(minVersion) >= 0;
    }

    public static BluetoothEnabler create(Context context, StateCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothEnabler result = null;
        if (adapter == null) {
            Log.error(TAG, "Bluetooth not available on this device!");
        } else {
            result = new BluetoothEnabler(context, adapter, callback);
        }
        return result;
    }


    private void registerBroadcastReceiver() {
        // A second registration is refused, so at most one receiver and handler thread exist at a
        // time.
        if (receiver != null) {
            Log.warn(TAG, "registerBroadcastReceiver: already registered");

        } else {
            receiver = new StateChangeReceiver();
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            handlerThread = new HandlerThread("BluetoothEnablerHandlerThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());

            // Passing the handler makes onReceive run on the handler thread, so broadcasts still
            // arrive while the calling thread is blocked in wait.
            context.registerReceiver(receiver, filter, null, handler);
        }
    }

    private void unregisterBroadcastReceiver() {
        if (receiver == null) {
            Log.warn(TAG, "unregisterBroadcastReceiver: not registered");
        } else {
            context.unregisterReceiver(receiver);
            receiver = null;

            handlerThread.quit();
            handlerThread = null;
            handler = null;
        }
    }

    private BluetoothEnabler(Context context, BluetoothAdapter adapter, StateCallback callback) {
        this.context = context;
        this.adapter = adapter;
        this.callback = callback;
    }

    /**
     * Blocking call
     *
     * @param timeout in ms
     * @return True if Bluetooth is enabled
     */
    public synchronized boolean enableAndWait(int timeout) {
        Log.debug(TAG, "enableAndWait(): Thread=" + Thread.currentThread().getName() + ":" + Thread.currentThread().getId());
        boolean result = true;
        int bluetoothState = adapter.getState();
        // Already on returns true at once, with no receiver registered.
        if (bluetoothState != BluetoothAdapter.STATE_ON) {
            //need to enable
            registerBroadcastReceiver();

            // TURNING_ON only needs waiting; TURNING_OFF sets pendingAction so the receiver calls
            // enable once off arrives; any other state calls enable now, and if enable refuses,
            // the receiver is removed and false returned.
            switch (bluetoothState) {
                case BluetoothAdapter.STATE_TURNING_ON:
                    //already enabling
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    //need to wait until it stops, then start it
                    pendingAction = 1;
                    break;
                default:
                    if (!adapter.enable()) {
                        unregisterBroadcastReceiver();
                        return false;
                    }
                    //now waiting for the state change
            }

            try {
                Log.debug(TAG, "Waiting for enabled state change");
                // The method is synchronized so wait can be called; wait releases the monitor so
                // notifyWaiters can take it. A timeout of 0 waits with no limit, per Object.wait.
                this.wait(timeout);
                Log.debug(TAG, "Woke up");
            } catch (Throwable t) {
                //ignore
            }
            // The state is read again however the wait ended, whether by notify, timeout or
            // interruption; the receiver stays registered until release.
            result = adapter.getState() == BluetoothAdapter.STATE_ON;
        }
        return result;
    }

    /**
     * notifyAll needs the monitor, hence synchronized; called from the handler thread.
     */
    private synchronized void notifyWaiters() {
        this.notifyAll();
    }

    public void release() {
        unregisterBroadcastReceiver();
    }

    /**
     * callback
     */
    public interface StateCallback {
        void onAdapterStateChanged(boolean enabled);
    }

    /*-------------------------------------------------------------------------*
 	 * Private classes
	/*-------------------------------------------------------------------------*/

    private class StateChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.debug(TAG, "onReceive: Thread:" + Thread.currentThread().getName() + ":" + Thread.currentThread().getId());
            String action = intent.getAction();
            // A non-matching action is logged but still processed below.
            if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                Log.error(TAG, "Ignoring action:" + action);
            }

            int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            Log.debug(TAG, "onReceive: BluetoothStateChanged:bluetoothState=" + bluetoothState);

            // Read before pendingAction is reset, so the follow-up step below still sees it.
            int lastAction = pendingAction;

            switch (bluetoothState) {
                case BluetoothAdapter.STATE_ON:
                    notifyWaiters();

                    try {
                        // Callback errors are swallowed so that pendingAction is still reset and
                        // any follow-up step still runs.
                        if (callback != null) {
                            callback.onAdapterStateChanged(true);
                        }
                    } catch (Throwable t) {
                    }
                    pendingAction = 0;
                    if (lastAction == -1) {
                        adapter.disable();
                    }
                    break;

                case BluetoothAdapter.STATE_OFF:
                    //disabling may have been pending, so start again; its waiter keeps waiting for on
                    if (lastAction != 1) {
                        notifyWaiters();
                    }

                    try {
                        if (callback != null) {
                            callback.onAdapterStateChanged(false);
                        }
                    } catch (Throwable t) {
                    }
                    pendingAction = 0;
                    // Completes the TURNING_OFF path of enableAndWait: the adapter is enabled
                    // again, and the waiter is woken by the later STATE_ON broadcast.
                    if (lastAction == 1) {
                        adapter.enable();
                    }
                    break;
                default:
                    Log.debug(TAG, "ignoring Bluetooth state: " + bluetoothState);
            }
        }

    }



}

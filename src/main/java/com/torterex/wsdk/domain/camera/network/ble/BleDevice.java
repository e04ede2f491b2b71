/*
 * Manages one Bluetooth LE camera link: it connects with bonding and retries, disconnects, runs
 * GATT requests one at a time, and passes connection and characteristic events to listeners.
 * Public calls such as connect, disconnect and executeRequestAndWait block the caller, while the
 * GATT work itself is posted to a private handler thread. GattCallback and the bond/ACL broadcast
 * receiver report results through synchronized handle and setState methods, which call notifyAll
 * on this object or on bondLock to wake the waiting caller. A fair one-permit semaphore keeps
 * connect and disconnect from overlapping. The flags connected, connectPending and
 * disconnectPending decide whether a dropped link is reported as a connect error, retried through
 * a fresh scan, or announced as disconnected.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.discover.contract.IDeviceDiscoverer;
import com.torterex.wsdk.domain.camera.discover.contract.IDiscoveryListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * Maintains the state of a bluetooth device connection, as well as executing commands on the device and notifying
 * registered listeners of device state changes.
 */

public class BleDevice {
    private boolean active;
    private Context context;
    private BluetoothDevice device;
    BluetoothGatt gatt;

    private LocalBroadcastManager broadcastManager;

    /**
     * Time in milliseconds that the reconnect scan in reconnectOrSendDisconnected may run before
     * discovery stops and the device is reported as disconnected.
     */
    private int timeoutMillis = 10000;

    /**
     * Services that must be present after discovery for the link to count as ready;
     * handleServicesDiscovered reports error -200 if any is missing.
     */
    private UUID[] requiredServices = {BleServices.GoProCP.getServiceUuid()};

    // these members are not thread-safe (should only be mutated by methods running on the handler thread)
    private BroadcastReceiver mEventReceiver;

    // access to dispatch requests and send callbacks
    Handler handler;
    private HandlerThread handlerThread;

    /**
     * FIFO of pending GATT requests. It is created in initialize and emptied by closeGatt and
     * again after every successful connect.
     */
    RequestQueue requestQueue;

    // listeners are thread-safe
    private List<DeviceStateListener> listeners = Collections.synchronizedList(new ArrayList<DeviceStateListener>());
    private List<CharacteristicListener> characteristicListeners = Collections.synchronizedList(
            new ArrayList<CharacteristicListener>());

    /**
     * Set only by setStateConnected once the required services are found. It is cleared by
     * handleConnectError and by a GATT disconnect, and connectWithRetries loops until it is true.
     */
    private boolean connected;
    /**
     * Time of the last throttleDelay call. It is shared by connect and disconnect dispatches, so
     * successive GATT operations are spaced at least one second apart.
     */
    private long lastConnectTime;
    /**
     * Last failure code, passed to listeners when every connect attempt fails. Possible values:
     * -1000 from the connect watchdog, -200 from service discovery problems, 5000 when connectGatt
     * returns null, or the GATT status of a disconnect that arrives during a pending connect.
     */
    private int connectError = 0;
    /**
     * True while connectWithRetries runs. During that time a GATT disconnect is reported as a
     * connect error, and an ACL disconnect does not start an auto-reconnect.
     */
    private boolean connectPending;
    private boolean disconnectPending;
    /**
     * Number of scan-and-reconnect rounds started since the last connected or disconnected state;
     * no new round starts once it exceeds 1.
     */
    private int reconnectAttempts;
    private Runnable bondTimeout;
    private Runnable connectTimeout;
    private Runnable discoveryTimeout;
    /**
     * Scanner that exists only while an auto-reconnect scan runs; it is set to null once the
     * device is found.
     */
    private IDeviceDiscoverer<ScannedBleDevice> discoverer;

    /**
     * bondIfNeeded waits on this lock; bond state broadcasts and the bond timer notify it.
     */
    private Object bondLock = new Object();    // wait/notify any thread
    /**
     * Fair, so callers of connect and disconnect get the permit in the order they asked for it.
     */
    private Semaphore connectionLock = new Semaphore(1, true);    // only one thread can hold this at a time

    /**
     * Creates a BLE device and allows connection.
     * @param appContext application context used to register receivers and send broadcasts
     * @param device native BluetoothDevice to connect to, must not be null
     * @param bluetoothEnabled initial value of the active flag
     * @throws IllegalArgumentException if context or bluetooth device is null
     */
    public BleDevice(Context appContext, BluetoothDevice device, boolean bluetoothEnabled)
            throws IllegalArgumentException {
        if (appContext == null || device == null) {
            throw new IllegalArgumentException("BleDevice: null context or device");
        }

        this.context = appContext;
        this.device = device;
        this.broadcastManager = LocalBroadcastManager.getInstance(appContext);
        this.setActive(bluetoothEnabled);
        // Runs after context is assigned, because initialize registers the event receiver with it.
        initialize();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Builds the handler thread, the request queue and the event receiver. The receiver is
     * registered with handler, so onReceive, and through it the bond and reconnect handling, runs
     * on the handler thread.
     */
    private void initialize() {
        // initialize class state
        if (handler == null) {
            handlerThread = new HandlerThread("BleDevice Execution Thread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        requestQueue = new BleDevice.RequestQueue(this);

        // register for system events related to disconnect and bonding
        mEventReceiver = new BtEventReceiver(this);
        IntentFilter filters = new IntentFilter();
        filters.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filters.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filters.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        context.registerReceiver(mEventReceiver, filters, null, handler);
    }

    /**
     * Tears down in order. It first disconnects while the handler thread can still run the posted
     * gatt.disconnect, then unregisters the receiver, drops the state listeners and quits the
     * thread. Characteristic listeners stay registered. Work posted to handler after this never
     * runs, because its looper has quit.
     */
    public void finish() {
        Log.d("BleDevice", "finish()");
        if (connectPending || connected) {
            Log.d("BleDevice", "calling disconnect...");
            disconnect();
        }

        if (mEventReceiver != null) {
            context.unregisterReceiver(mEventReceiver);
            mEventReceiver = null;
        }

        listeners.clear();
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
    }

    /**
     * Sends a local DISCONNECTED_SINGLE broadcast that carries the BLE network type and this
     * device. Passing true sends nothing: connectWithRetries passes true on success, and
     * setStateDisconnected passes false.
     */
    private void sendDisconnectedBroadcast(boolean forceOff) {
        if (broadcastManager != null && !forceOff) {
            Intent intent = new Intent("gopro.intent.action.DISCONNECTED_SINGLE");
            intent.putExtra("network_type", GpNetworkType.BLE);
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Adds listener (multiple calls with same listener are ignored)
     *
     * @param listener
     */
    public void addListener(DeviceStateListener listener) {
        // Checking and adding under the list's own lock makes the duplicate test and the insert
        // atomic against other threads.
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                Log.w("BleDevice", "addListener: listener already exists : " + listener);
            } else {
                listeners.add(listener);
            }
        }
    }

    /**
     * Removes listener.
     *
     * @param listener
     */
    public void removeListener(DeviceStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Copies the listeners into an array under the list lock, so callbacks are invoked without
     * holding it and a listener may add or remove listeners while it is being notified.
     */
    private synchronized DeviceStateListener[] snapshotListeners() {
        DeviceStateListener[] clone;
        synchronized (listeners) {
            clone = new DeviceStateListener[listeners.size()];
            listeners.toArray(clone);
        }
        return clone;
    }

    public void addCharacteristicListener(CharacteristicListener listener) {
        synchronized (characteristicListeners) {
            if (characteristicListeners.contains(listener)) {
                Log.d("BleDevice", "addListener(): characteristic listener already exists: " + listener);
            } else {
                characteristicListeners.add(listener);
            }
        }
    }

    /**
     * Removes listener.
     *
     * @param listener
     */
    public void removeCharacteristicListener(CharacteristicListener listener) {
        characteristicListeners.remove(listener);
    }

    /**
     * Same copy-then-iterate pattern as snapshotListeners; GattCallback uses it before calling
     * characteristic listeners on the handler thread.
     */
    private CharacteristicListener[] snapshotCharacteristicListeners() {
        synchronized (characteristicListeners) {
            CharacteristicListener[] clone = new CharacteristicListener[characteristicListeners.size()];
            characteristicListeners.toArray(clone);
            return clone;
        }
    }

    /**
     * Closes and releases the GATT client and drops queued requests that have not started; a
     * request already in progress stays current in the queue. Because wait() releases the monitor,
     * this synchronized method can still run while another thread waits inside connectWithRetries
     * or disconnectAndWait.
     */
    private synchronized void closeGatt() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }

        if (requestQueue != null) {
            requestQueue.clearQueue();
        }
    }

    /**
     * Returns how long to wait so that dispatches are at least 1000 ms apart, and records now as
     * the new reference. Example: last call at t=0 and now t=300 gives 700; now t=1500 gives -500,
     * which is clamped to 0. The result is never negative.
     */
    private long throttleDelay() {
        long now = System.currentTimeMillis();
        long delay = 1000 - (now - lastConnectTime);
        lastConnectTime = now;
        return delay >= 0 ? delay : 0;
    }

    /**
     * Blocks until the connection permit is free. It returns false only if interrupted; then no
     * permit is held and the caller must not release it.
     */
    private boolean acquireConnectionLock() {
        boolean success = true;
        try {
            Log.d("BleDevice", "acquireConnectionLock(): thread=" + Thread.currentThread().getName());
            connectionLock.acquire();
            Log.d("BleDevice", "acquireConnectionLock(): resuming execution on thread=" +
                    Thread.currentThread().getName());
        } catch (InterruptedException e) {
            Log.e("BleDevice", "acquireConnectionLock(): interrupted", e);
            success = false;
        }

        return success;
    }

    private void releaseConnectionLock() {
        Log.d("BleDevice", "releaseConnectionLock(): thread=" + Thread.currentThread().getName());
        connectionLock.release();
    }

    /**
     * Arms a 5000 ms watchdog on the handler thread. If no connection or error arrives first, it
     * reports error -1000, which wakes the waiting connectWithRetries. The runnable is kept in
     * connectTimeout so that stopConnectTimer can remove it.
     */
    private void startConnectTimer() {
        connectTimeout = new Runnable() {
            @Override
            public void run() {
                Log.e("BleDevice", "****WARNING: connect timed out....*****");
                handleConnectError(-1000);
            }
        };

        Log.d("BleDevice", "startConnectTimer: creating timeout event...");
        handler.postDelayed(connectTimeout, 5000L);
    }

    /**
     * Removes the pending watchdog so it cannot fire into a later attempt.
     */
    private void stopConnectTimer() {
        Log.d("BleDevice", "stopConnectTimer: removing timeout event...");
        handler.removeCallbacks(connectTimeout);
        connectTimeout = null;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Runs the disconnect under the connection permit so it cannot interleave with connect. It
     * returns false if interrupted while waiting for the permit or while waiting for the link to
     * drop.
     */
    public boolean disconnect() {
        boolean disconnected = false;

        if (acquireConnectionLock()) {
            disconnected = disconnectAndWait();
            releaseConnectionLock();
        }

        return disconnected;
    }


    /**
     * Posts gatt.disconnect to the handler thread after the throttle delay, then waits up to 5000
     * ms on this object's monitor. The wait ends on notifyAll from handleConnectError or
     * setStateDisconnected, or on timeout, and the GATT client is closed in either case. The
     * result is true unless interrupted, and true at once when there is no GATT client.
     */
    private synchronized boolean disconnectAndWait() {
        boolean disconnected = true;

        if (gatt != null) {
            // close and disconnect gatt client
            Runnable disconnectRunnable = new Runnable() {
                @Override
                public void run() {
                    // gatt is read again when the runnable runs, because a GATT disconnect
                    // callback may already have closed and cleared it.
                    if (gatt != null) {
                        gatt.disconnect();
                    }
                }
            };

            long delay = throttleDelay();
            if (delay >= 0) {
                handler.postDelayed(disconnectRunnable, delay);
            } else {
                handler.post(disconnectRunnable);
            }

            try {
                Log.d("BleDevice", "disconnect: waiting for disconnect...");
                wait(5000L);
                Log.d("BleDevice", "disconnect: returned from disconnect wait");
                closeGatt();    // OK to call from handler thread
            } catch (InterruptedException e) {
                Log.e("BleDevice", "disconnect: interrupted");
                disconnected = false;
            }
        }

        return disconnected;
    }

    /**
     * While this is true, an ACL disconnect is reported to listeners as final instead of starting
     * a reconnect scan.
     */
    public void setDisconnectPending(boolean pending) {
        disconnectPending = pending;
    }

    /**
     * Connects in three blocking stages under the connection permit. First the adapter is turned
     * on if needed (up to 10 s), then the device is bonded if needed (up to 30 s), then up to
     * eight GATT attempts run. If already connected it returns true at once. Every branch releases
     * the permit, and a false from an early stage skips the GATT attempts and the listener
     * callbacks.
     */
    public boolean connect() {
        boolean connected = false;    // result

        if (acquireConnectionLock()) {
            if (isConnected()) {
                Log.w("BleDevice", "connect(): device is already connected");
                releaseConnectionLock();
                connected = true;
            } else if (!turnOnBluetoothIfNeeded()) {
                releaseConnectionLock();
            } else if (!bondIfNeeded()) {
                releaseConnectionLock();
            } else {
                connected = connectWithRetries();
                releaseConnectionLock();
            }
        }

        return connected;
    }

    /**
     * Each pass posts a connectGatt call to the handler thread after the throttle delay, then
     * waits up to 5000 ms for setStateConnected or handleConnectError to notify this object. A
     * failed pass disconnects and closes the GATT client before the next one, for at most eight
     * passes. Listeners hear the outcome once, after the loop: onDeviceConnectedAndReady on
     * success, or onDeviceConnectionError with the latest connectError.
     */
    private synchronized boolean connectWithRetries() {

        Log.w("BleDevice", "_connect(): thread=" + Thread.currentThread().getName() + ", mIsConnectedAndReady=" +
                connected);
        int retryCount = 0;
        // Set before the first attempt, so disconnects during the connect count as connect errors
        // instead of triggering the auto-reconnect path.
        connectPending = true;

        while (!connected && retryCount < 8) {
            Log.d("BleDevice", "Connecting to camera...: attempt#" + (++retryCount));

            Runnable connectRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.d("BleDevice", "connecting to gatt on thread " + Thread.currentThread().getName());
                    // A fresh callback is made for each attempt; each one forwards its events into
                    // this same device.
                    GattCallback callback = new GattCallback(BleDevice.this);
                    startConnectTimer();
                    // autoConnect is false, so this is a direct connection attempt, covered by the
                    // watchdog started just before it.
                    gatt = device.connectGatt(context, false, callback);
                    if (gatt == null) {
                        Log.e("BleDevice", "connect: unable to connect GATT");
                        stopConnectTimer();
                        // 5000 here is the error code passed to listeners, not a delay.
                        handleConnectError(5000);
                    }
                }
            };

            long delay = throttleDelay();
            if (delay >= 0) {
                handler.postDelayed(connectRunnable, delay);
            } else {
                handler.post(connectRunnable);
            }

            try {
                Log.d("BleDevice", "connect: waiting for connection pending...");
                // Returns early when handleConnectError or setStateConnected calls notifyAll. An
                // interrupt is only logged, and the attempt is then treated like a timeout.
                wait(5000L);
            } catch (InterruptedException e) {
                Log.e("BleDevice", "Interrupted while waiting for connecction");
            }

            // Cancels this attempt's watchdog so it cannot fire during the next attempt and
            // overwrite connectError.
            stopConnectTimer();

            if (!connected) {
                Log.d("BleDevice", "Connection not ready...Disconnecting Gatt..");
                // disconnect gatt before we retry
                disconnectAndWait();
            }
        }

        connectPending = false;
        if (connected) {
            // connection complete: reset the request queue and enable notifications
            requestQueue.clearQueue();
            enableCharacteristicNotifications();

            // notify listeners
            for (DeviceStateListener l : snapshotListeners()) {
                try {
                    l.onDeviceConnectedAndReady(this);
                } catch (Throwable t) {
                    Log.e("BleDevice", "connect: error calling application listener", t);
                }
            }

            // Passing true means no disconnected broadcast is sent here.
            sendDisconnectedBroadcast(true);
        } else {
            // send connect result event
            for (DeviceStateListener l : snapshotListeners()) {
                try {
                    l.onDeviceConnectionError(this, connectError);
                } catch (Throwable t) {
                    Log.e("BleDevice", "handleConnectError: error calling application listener", t);
                }
            }
        }

        Log.d("BleDevice", "connect(): isConnectedAndReady = " + connected);
        return connected;
    }

    /**
     * Called through GattCallback when discovery completes. The link counts as ready only if at
     * least one service exists and every UUID in requiredServices is present. Otherwise error -200
     * wakes the connect thread, which disconnects and retries.
     */
    private synchronized void handleServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d("BleDevice", "handleServicesDiscovered: thread=" + Thread.currentThread().getName());
        if (gatt == null || gatt.getServices().size() == 0) {
            Log.e("BleDevice", "handleServicesDiscovered: no GATT services found");
            handleConnectError(-200);
        } else {
            for (UUID uuid : requiredServices) {
                BluetoothGattService service = gatt.getService(uuid);
                if (service == null) {
                    Log.e("BleDevice", "handleServicesDiscovered: missing service: " + uuid.toString());
                    handleConnectError(-200);
                    return;
                }
            }

            setStateConnected();
        }
    }

    /**
     * Delegates to BluetoothEnabler with a 10000 ms limit, and releases the enabler before
     * returning its result.
     */
    private boolean turnOnBluetoothIfNeeded() {
        BluetoothEnabler btEnabler = BluetoothEnabler.create(context, null);
        boolean enabled = btEnabler.enableAndWait(10000);
        btEnabler.release();
        Log.d("BleDevice", "turnOnBluetoothIfNeeded: enabled=" + enabled);
        return enabled;
    }

    /**
     * Returns true at once if already bonded. Otherwise it accepts pairing, starts bonding, arms
     * the 60000 ms bond timer and waits on bondLock for up to 30000 ms; a BONDED or NONE broadcast
     * or the timer wakes it. The result comes from reading the bond state again, so a wake-up for
     * BOND_NONE or a timeout yields false.
     */
    public boolean bondIfNeeded() {
        Log.d("BleDevice", "bondIfNeeded()");
        boolean bonded = false;
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            Log.d("BleDevice", "bondIfNeeded: already bonded");
            bonded = true;
        } else {
            // initiate the bonding process
            device.setPairingConfirmation(true);
            device.createBond();

            // start timer to ensure exit from trying to bond
            setBondTimeoutEnabled(true);
            synchronized (bondLock) {
                try {
                    bondLock.wait(30000L);
                } catch (InterruptedException e) {
                    // ignore
                }
            }

            Log.d("BleDevice", "bond(): returning");
            bonded = (device.getBondState() == BluetoothDevice.BOND_BONDED);
        }

        return bonded;
    }

    /**
     * Runs when the bond timer expires. It only wakes threads waiting in bondIfNeeded, which then
     * read the bond state themselves.
     */
    private void handleBondTimeout() {
        Log.d("BleDevice", "handleBondTimeout");
        synchronized (bondLock) {
            Log.d("BleDevice", "handleBondStateChanged:notifying");
            bondLock.notifyAll();
        }
    }

    // called on handler thread
    private void handleBondStateChanged(int newState) {
        Log.d("BleDevice", "handleBondStateChanged");
        // Only final bond states reach this method, because BtEventReceiver filters out the rest.
        // The bond timer is cancelled and waiters are woken to read the bond state.
        synchronized (bondLock) {
            Log.d("BleDevice", "handleBondStateChanged:notifying");

            // cancel the bond timeout timer and wake the bonding thread
            setBondTimeoutEnabled(false);
            bondLock.notifyAll();
        }
    }

    /**
     * Records the failure and wakes threads waiting on this object: connectWithRetries ends its
     * current attempt early, and disconnectAndWait stops waiting. A later error overwrites the
     * code, so only the latest one reaches listeners.
     */
    private synchronized void handleConnectError(int error) {
        connected = false;
        connectError = error;
        Log.d("BleDevice", "handleConnectError: thread=" + Thread.currentThread().getName());
        notifyAll();    // for the connect thread
    }

    /**
     * Marks the link ready after the required services are found, clears the error and the
     * reconnect counter, and wakes the connect thread so its loop exits.
     */
    private synchronized void setStateConnected() {
        connected = true;
        connectError = 0;
        reconnectAttempts = 0;
        notifyAll();    // for the connect thread
    }

    /**
     * Reports a final disconnect: listeners get onDeviceDisconnected, a disconnected broadcast is
     * sent, and threads waiting on this object wake. It also resets the reconnect counter, so a
     * later ACL drop can start auto-reconnect again.
     */
    private synchronized void setStateDisconnected()
    {
        Log.d("BleDevice", "setStateDisconnected: thread=" + Thread.currentThread().getName());
        reconnectAttempts = 0;

        for (DeviceStateListener l : snapshotListeners()) {
            try {
                l.onDeviceDisconnected(this);
            } catch (Throwable t) {
                Log.e("BleDevice", "setStateDisconnected: error calling application listener", t);
            }
        }

        sendDisconnectedBroadcast(false);
        notifyAll();

        Log.d("BleDevice", "setStateDisconnected: done notifying....");
    }

    // called on handler thread
    private void reconnectOrSendDisconnected(int error) {
        // Decides what an ACL drop means. During a connect it is ignored, because
        // connectWithRetries handles its own failures. With disconnectPending set, or more than
        // one round already used, it is final; otherwise a scan looks for the device. Example:
        // reconnectAttempts 0 starts round 1, 1 starts round 2, and 2 reports a disconnect.
        if (connectPending) {
            // ignore
            Log.d("BleDevice", "reconnectOrSendDisconnected: mIsConnectPending=true...Skipping auto-reconnect");
        } else if (disconnectPending || reconnectAttempts > 1) {
            Log.d("BleDevice", "reconnectOrSendDisconnected: mDisconnectPending=true");
            setStateDisconnected();
        } else {
            ++reconnectAttempts;

            // scan for the device and call reconnect if found
            (new Thread() {
                public void run() {
                    ArrayList<UUID> services = new ArrayList();
                    // The scan filters on the GoProAP service UUID, not on the GoProCP service
                    // that is checked after connecting.
                    services.add(BleServices.GoProAP.getServiceUuid());
                    discoverer = BleDiscovererFactory.createDiscoverer(context, services);
                    discoverer.start(new IDiscoveryListener<ScannedBleDevice>() {
                        @Override
                        public void onRecordsChanged(List<ScannedBleDevice> records) {
                            for (ScannedBleDevice r : records) {
                                BluetoothDevice d = r.getBluetoothDevice();
                                // Only records for this exact device count; the others in the list
                                // are skipped.
                                if (d == null || !d.equals(device)) {
                                    continue;
                                }

                                // stop discovery when we find the device
                                handler.removeCallbacks(discoveryTimeout);
                                discoveryTimeout = null;
                                discoverer.stop();
                                discoverer = null;

                                // reconnect only if the device advertises that it is powered on
                                if (!StatusFlagsParser.parseStatusFlags(r.getScanRecord()).poweredOn) {
                                    Log.d("BleDevice", "Device power off: sending disconnected event");
                                    setStateDisconnected();
                                    break;
                                }

                                Log.d("BleDevice", "Host power on: attempting reconnect()...");
                                // connect() blocks this callback until the whole bond and retry
                                // sequence finishes; a failure is reported as a final disconnect.
                                if (!connect()) {
                                    Log.e("BleDevice", "reconnect(): unable to reconnect");
                                    setStateDisconnected();
                                    break;
                                }
                                Log.d("BleDevice", "reconnect(): success");
                            }
                        }
                    });

                    // If the device is not seen within timeoutMillis (10000 ms), scanning stops
                    // and the disconnect is reported. The discoverer check skips this once the
                    // device was found, because that path sets discoverer to null.
                    discoveryTimeout = new Runnable() {
                        @Override
                        public void run() {
                            if (discoverer != null) {
                                discoverer.stop();
                                setStateDisconnected();
                            }
                        }
                    };

                    handler.postDelayed(discoveryTimeout, timeoutMillis);
                }
            }).start();
        }
    }

    /**
     * Arms or cancels the 60000 ms bond timer on the handler thread. Only one runnable is tracked
     * in bondTimeout, and disabling when none is set does nothing.
     */
    private void setBondTimeoutEnabled(boolean enable) {
        if (enable) {
            bondTimeout = new Runnable() {
                @Override
                public void run() {
                    handleBondTimeout();
                }
            };

            handler.postDelayed(bondTimeout, 60000L);
        } else if (bondTimeout != null) {
            handler.removeCallbacks(bondTimeout);
            bondTimeout = null;
        }
    }

    /**
     * Turns on notifications for CommandResponse and then QueryResponse on the GoProCP service,
     * each as a blocking request. If the first fails, the second is not tried. Both need connected
     * to be true already, because executeRequestAndWait skips requests otherwise.
     */
    private void enableCharacteristicNotifications() {
        BleSetNotificationRequest r;

        Log.d("BleDevice", "enableCharacteristicNotifications:command");
        r = new BleSetNotificationRequest();
        r.configure(BleServices.GoProCP.getServiceUuid(), GoProCpChars.CommandResponse.getUuid(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        executeRequestAndWait(r);
        if (!r.isSuccess()) {
            Log.e("BleDevice", "Unable to enable characteristic notification on CommandResponse");
            return;
        }

        Log.d("BleDevice", "enableCharacteristicNotifications:query");
        r = new BleSetNotificationRequest();
        r.configure(BleServices.GoProCP.getServiceUuid(), GoProCpChars.QueryResponse.getUuid(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        executeRequestAndWait(r);
        if (!r.isSuccess()) {
            Log.e("BleDevice", "Unable to enable characteristic notification on QueryResponse");
        }
    }

    /**
     * Runs one request synchronously: attach it to this device, queue it, then block in
     * waitForResult, while holding the request's monitor. When not connected, it only logs and
     * returns; the request is neither attached nor queued.
     */
    public void executeRequestAndWait(BleRequest request) {
        if (!isConnected()) {
            Log.d("BleDevice",
                    "executeRequestAndWait: " + request.getDeviceAddress() + ":" + request.getRequestId() + ": device is not ready");
        } else {
            synchronized (request) {
                request.attach(this);
                requestQueue.executeRequest(request);
                request.waitForResult();
            }
        }
    }

    /**
     * Runs GATT requests one at a time: at most one is current, and its start() runs on the
     * device's handler thread. This class never moves past the current request on its own.
     * processNextRequest must be called again to start the next queued request, or, when the queue
     * is empty, to clear currentRequest so that a later executeRequest starts right away.
     */
    static class RequestQueue {
        private BleDevice owner = null;
        private BleRequest currentRequest;
        /**
         * LinkedBlockingQueue keeps FIFO order and tolerates clearQueue, which is not
         * synchronized.
         */
        private Queue<BleRequest> queue = new LinkedBlockingQueue();

        public RequestQueue(BleDevice owner) {
            this.owner = owner;
        }

        /**
         * Queues the request and starts it only when no request is current; otherwise the request
         * waits its turn in FIFO order.
         */
        public synchronized RequestQueue executeRequest(BleRequest request) {
            Log.d("BleRequestQueue",
                    "executeRequest: " +
                            request.getDeviceAddress() + ":" +
                            request.getRequestId() + ", thread:" +
                            Thread.currentThread().getName());

            enqueueRequest(request);
            processRequestIfNotBusy();

            return this;
        }

        public synchronized RequestQueue enqueueRequest(BleRequest request) {
            queue.offer(request);
            return this;
        }

        public synchronized RequestQueue processRequestIfNotBusy() {
            if (currentRequest == null) {
                processNextRequest();
            } else {
                Log.w("BleRequestQueue", "processRequestIfNotBusy: busy");
            }

            return this;
        }

        public synchronized RequestQueue processNextRequest() {
            Log.d("BleRequestQueue", "processNextRequest: queueSize=" + queue.size());
            if (!queue.isEmpty()) {
                // currentRequest is set before start() runs on the handler thread, so a concurrent
                // executeRequest already sees the queue as busy.
                final BleRequest request = currentRequest = queue.poll();
                owner.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        request.start();
                    }
                });
            } else {
                currentRequest = null;
            }

            return this;
        }

        /**
         * Drops queued requests only; currentRequest is left unchanged.
         */
        public RequestQueue clearQueue() {
            queue.clear();
            return this;
        }
    }

    /**
     * Receives system Bluetooth broadcasts on the handler thread and routes those for this device:
     * ACL disconnects go to the reconnect logic, and final bond states go to the bond waiter.
     */
    private static class BtEventReceiver extends BroadcastReceiver {
        private BleDevice owner;

        public BtEventReceiver(BleDevice owner) {
            this.owner = owner;
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // These broadcasts cover every device, so anything without a matching EXTRA_DEVICE is
            // dropped.
            if (dev == null || !dev.equals(owner.device)) {
                Log.d("BleDevice.BtEventRcver",
                        "onReceive: ignoring bluetooth state change event for device not equal to " + owner.device);
                return;
            }

            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.d("BleDevice.BtEventRcver", "BluetoothEventReceiver: received ACL_DISCONNECTED EVENT...");
                owner.reconnectOrSendDisconnected(0);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int newState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);

                // Intermediate states such as BOND_BONDING are skipped, so the bond waiter wakes
                // only on a final result.
                if (newState == BluetoothDevice.BOND_BONDED || newState == BluetoothDevice.BOND_NONE) {
                    Log.d("BleDevice.BtEventRcver",
                            "onReceive: bond state for device " + owner.getDevice().getAddress() + ": " + newState);
                    owner.handleBondStateChanged(newState);
                } else {
                    Log.d("BleDevice.BtEventRcver", "onReceive: ignoring intermediate bond state " + newState +
                            " for device " + owner.device);
                }
            } else {
                Log.d("BleDevice.BtEventRcver", "onReceive: ignoring broadcast event " + intent.getAction());
            }
        }
    }

    /**
     * Forwards GATT events to the owning device and to its characteristic listeners.
     */
    private static class GattCallback extends BluetoothGattCallback {
        /**
         * Device that receives this callback's events; a new callback is made for each connectGatt
         * attempt.
         */
        BleDevice owner;

        public GattCallback(BleDevice owner) {
            this.owner = owner;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d("BleDevice.GattCallback",
                    "onConnectionStateChanged: Thread=" + Thread.currentThread().getName() +
                            "device=" + gatt.getDevice() +
                            ", status=" + status +
                            ", newState=" + newState);

            // when we're fully connected, discover services
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A failed dispatch is reported as -200 so the connect thread retries; on success,
                // handleServicesDiscovered decides later whether the link is ready.
                if (!gatt.discoverServices()) {
                    Log.e("BleDevice.GattCallback", "handleGattConnected: unable to discover services");
                    owner.handleConnectError(-200);
                }

                Log.d("BleDevice.GattCallback", "onConnectionStateChanged: discover services dispatched....");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // connected is cleared directly, without notifyAll. Only during a pending connect
                // is the waiting thread woken, through handleConnectError with the GATT status as
                // the code.
                owner.connected = false;

                if (owner.connectPending) {
                    owner.handleConnectError(status);
                }

                // The client is closed on every disconnect, which also drops queued requests.
                owner.closeGatt();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            owner.handleServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         final BluetoothGattCharacteristic characteristic,
                                         final int status) {
            final UUID uuid = characteristic.getUuid();
            final UUID serviceUuid = characteristic.getService().getUuid();

            Runnable stateChangeRunnable = new Runnable() {
                public void run() {
                    for (CharacteristicListener l : owner.snapshotCharacteristicListeners()) {
                        try {
                            l.onCharacteristicRead(
                                    serviceUuid,
                                    uuid,
                                    status,
                                    characteristic.getValue());
                        } catch (Throwable t) {
                            Log.e("BleDevice.GattCallback", "onCharacteristicRead: error calling listener", t);
                        }
                    }
                }
            };

            // Listener calls are posted to the handler thread, so they run in order there and not
            // on the thread that delivered the GATT callback.
            owner.handler.post(stateChangeRunnable);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          final BluetoothGattCharacteristic characteristic,
                                          final int status) {
            final UUID uuid = characteristic.getUuid();
            final UUID serviceUuid = characteristic.getService().getUuid();

            Runnable stateChangeRunnable = new Runnable() {
                public void run() {
                    for (CharacteristicListener l : owner.snapshotCharacteristicListeners()) {
                        try {
                            l.onCharacteristicStatus(serviceUuid,
                                    uuid,
                                    status);
                        } catch (Throwable t) {
                            Log.e("BleDevice.GattCallback", "onCharacteristicWrite: error calling listener", t);
                        }
                    }
                }
            };

            owner.handler.post(stateChangeRunnable);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // The value is read here, not inside the runnable, so listeners get the bytes this
            // notification carried when it arrived.
            final byte[] value = characteristic.getValue();
            final UUID uuid = characteristic.getUuid();
            final UUID serviceUuid = characteristic.getService().getUuid();

            Runnable stateChangeRunnable = new Runnable() {
                public void run() {
                    for (CharacteristicListener l : owner.snapshotCharacteristicListeners()) {
                        try {
                            l.onCharacteristicChanged(serviceUuid, uuid, value);
                        } catch (Throwable t) {
                            Log.e("BleDevice.GattCallback", "onCharacteristicChanged: error calling listener", t);
                        }
                    }
                }
            };

            owner.handler.post(stateChangeRunnable);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            // The descriptor, characteristic and service UUIDs are read up front and passed to
            // listeners when the handler thread runs the posted runnable.
            final UUID uuid = descriptor.getUuid();
            final UUID cUuid = descriptor.getCharacteristic().getUuid();
            final UUID serviceUuid = descriptor.getCharacteristic().getService().getUuid();

            Runnable stateChangeRunnable = new Runnable() {
                public void run() {
                    for (CharacteristicListener l : owner.snapshotCharacteristicListeners()) {
                        try {
                            l.onDescriptorWrite(serviceUuid,
                                    cUuid,
                                    uuid,
                                    status);
                        } catch (Throwable t) {
                            Log.e("BleDevice.GattCallback", "onDescriptorWrite: error calling listener", t);
                        }
                    }
                }
            };

            owner.handler.post(stateChangeRunnable);
        }
    }
}

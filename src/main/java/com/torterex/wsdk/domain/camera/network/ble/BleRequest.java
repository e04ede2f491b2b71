/*
 * Base class for one GATT operation run through a device's request queue. A caller attaches the
 * request to a BleDevice, which supplies the gatt, handler and queue. start then registers the
 * request as a characteristic listener, arms a timeout on the handler and runs the subclass's
 * process. finish is reached from a GATT callback, a synchronous failure in process or the
 * timeout; it unregisters the listener, wakes any waitForResult caller and asks the queue for the
 * next request. The GATT callback methods are empty, so subclasses override only the ones they
 * need.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.UUID;

/**
 * Base class for handling characteristic request/response flow.
 *
 *
 * @param <T> return value
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class BleRequest<T> implements CharacteristicListener {
        private final static String TAG = BleRequest.class.getSimpleName();
        protected BleDevice.RequestQueue sessionListener;
        /**
         * finished and failed are written under this object's lock in finish and read by
         * waitForResult and isSuccess.
         */
        protected boolean finished;
        protected boolean failed;
        protected long startTimeMillis;
        protected BluetoothGatt gatt;
        protected BleDevice session;
        protected String deviceAddress = "";
        protected int timeoutMs;
        protected Runnable timeoutRunnable;
        protected Handler handler;
        protected T result;
        protected String logPrefix;
        protected String requestId = "";

        String getDeviceAddress() {
            return deviceAddress;
        }

        String getRequestId() {
            return requestId;
        }

        /**
         * logPrefix is fixed here from the address and id, and subclasses prepend it to their log
         * lines.
         */
        public BleRequest(String deviceAddress, String requestId, int timeoutMs) {
            this.deviceAddress = deviceAddress;
            this.requestId = requestId;
            this.timeoutMs = timeoutMs;
            this.startTimeMillis = System.currentTimeMillis();
            this.logPrefix="[" + deviceAddress + ": " + requestId +"] ";
        }

        /**
         * Create a request
         * @param requestId a distinguishing id for logging purposes
         */
        public BleRequest(String requestId) {
            // Uses a 3000 ms timeout and builds the second argument from the current thread id and
            // the time in milliseconds.
            this(requestId, Thread.currentThread().getId() + "-" +
                    System.currentTimeMillis(), 3000);
        }

    /**
     * Must run before start, because start, scheduleTimeout and finish all dereference the
     * session, handler and queue set here.
     */
    public void attach(BleDevice session) {
        this.session = session;
        this.sessionListener = this.session.requestQueue;
        this.handler = session.handler;
        this.gatt = session.gatt;
    }

    public void start() {
        // The listener is registered and the timeout armed before process runs, so a failure
        // inside process can call finish, which cancels that timeout and unregisters the listener.
        // In the reverse order the timer would outlive a request that had already finished.
        session.addCharacteristicListener(this);
        scheduleTimeout();
        process();
    }

    protected void scheduleTimeout() {
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                onTimeout();
            }
        };
        // Runs on the session's handler after timeoutMs; its finish(false) decides the outcome if
        // no callback has finished the request by then.
        handler.postDelayed(timeoutRunnable, timeoutMs);
    }

    protected void cancelTimeout() {
        if (timeoutRunnable != null) {
            // removeCallbacks drops the pending timeout, and nulling the field makes a second
            // cancel do nothing.
            handler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }

    protected void onTimeout() {
        Log.e(TAG, "request timed out: timer " + this);
        finish(false);
    }

    protected void finish(boolean success) {
        finish(success, null);
    }

    /**
     * Synchronized with waitForResult, so notifyAll wakes waiters only after finished, failed and
     * result are all set. The queue is advanced last, after this request has stopped listening, so
     * this request no longer receives the next request's callbacks.
     */
    protected synchronized void finish(boolean success, T result) {
        Log.d(TAG, "finish(): success=" + success
                + " Thread=" + Thread.currentThread().getName());
        cancelTimeout();
        session.removeCharacteristicListener(this);
        finished = true;
        failed = !success;
        this.result = result;
        notifyAll();
        sessionListener.processNextRequest();
    }

    public synchronized void waitForResult() {
        try {
            // The loop guards against spurious wakeups. An interrupt ends the wait early with
            // finished possibly still false, and isSuccess then reports false.
            while (!finished) {
                wait();
            }
        } catch (InterruptedException ex) {
            Log.e(TAG, "waitForResult: interrupted", ex);
        }
    }

    public boolean isSuccess() {
        // Returns false until finish has run, even if nothing has failed yet.
        return finished && !failed;
    }

    public T getResult() {
        return result;
    }

    // BluetoothGattCallback Event Processing =====================================================

    @Override
    public void onCharacteristicRead(UUID serviceUUID, UUID characteristicUUID, int status, byte[] value) {
    }

    @Override
    public void onCharacteristicStatus(UUID serviceUUID, UUID characteristicUUID, int status) {
    }

    @Override
    public void onCharacteristicChanged(UUID serviceUUID, UUID characteristicUUID, byte[] value) {
    }

    @Override
    public void onDescriptorWrite(UUID serviceUUID, UUID characteristicUUID, UUID descriptorUUID,
                                  int status) {
    }

    protected abstract void process();
}

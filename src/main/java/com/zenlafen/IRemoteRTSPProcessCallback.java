/*
 * Carries video and audio frames, plus an integer status, from a remote source process over
 * Binder. Stub.asInterface hands a caller the Stub itself when it lives in the same process, and a
 * Proxy otherwise. The Proxy writes the interface token and arguments into a Parcel and transacts
 * with codes 1, 2 and 3. The receiving Stub's onTransact reads them back in the same order and
 * dispatches to onVideoWrapper, onAudioWrapper or onStatus. Each call waits for the receiver to
 * return, so a slow handler holds up the sender.
 */
package com.zenlafen;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.zenlafen.stream.FrameWrapperAudio;
import com.zenlafen.stream.FrameWrapperVideo;

/**
 * Binder contract of the callback a remote source process calls with its frames. Stub numbers the
 * methods from 1 in declaration order; a parcelable crosses as 1 and its fields, or 0 for null.
 */
public interface IRemoteRTSPProcessCallback
        extends IInterface {
    /**
     * Code 1; the frame may be null and then arrives as null.
     */
    public abstract void onVideoWrapper(FrameWrapperVideo param)
            throws RemoteException;

    public abstract void onAudioWrapper(FrameWrapperAudio param)
            throws RemoteException;

    /**
     * Code 3; the int is written bare, with no null flag.
     */
    public abstract void onStatus(int param)
            throws RemoteException;

    public static abstract class Stub
            extends Binder
            implements IRemoteRTSPProcessCallback {
        private static final String DESCRIPTOR = "com.zenlafen.IRemoteRTSPProcessCallback";

        /**
         * Makes queryLocalInterface return this object, which asInterface relies on for
         * same-process callers.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder.
         */
        public static IRemoteRTSPProcessCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && ((iin instanceof IRemoteRTSPProcessCallback))) {
                return (IRemoteRTSPProcessCallback) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Descriptor query from the framework; no token is checked here.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    onVideoWrapper(data.readInt() != 0 ? FrameWrapperVideo.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    // A zero flag yields null without reading further, so the audio fields are
                    // parsed only when the sender had a frame.
                    onAudioWrapper(data.readInt() != 0 ? FrameWrapperAudio.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    // Read straight after the token, matching what Proxy.onStatus writes.
                    onStatus(data.readInt());
                    reply.writeNoException();
                    return true;
            }
            // Codes other than 1 to 3 go to Binder's default handler.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy
                implements IRemoteRTSPProcessCallback {
            private IBinder binder;

            Proxy(IBinder remote) {
                binder = remote;
            }

            public IBinder asBinder() {
                return binder;
            }

            public void onVideoWrapper(FrameWrapperVideo value)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // Must come first, because onTransact's enforceInterface reads it before
                    // anything else.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (value != null) {
                        _data.writeInt(1);
                        value.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The code here must match the case in onTransact, or the call lands in
                    // another method.
                    binder.transact(1, _data, _reply, 0);
                    // Surfaces any exception the receiving side wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onAudioWrapper(FrameWrapperAudio value)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (value != null) {
                        _data.writeInt(1);
                        value.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    binder.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onStatus(int value)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written right after the token, as onTransact case 3 reads it.
                    _data.writeInt(value);
                    binder.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycled in finally so that a failed transact still returns both pooled
                    // parcels.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

/*
 * Defines a Binder IPC contract for controlling an RTSP stream that runs in another process:
 * register a callback, start and stop the stream, mute it and ask whether it is streaming. Stub is
 * the receiving side: a subclass supplies the five methods, and onTransact unpacks each incoming
 * Parcel and calls the matching one. Proxy is the calling side: it writes the interface token and
 * arguments into a Parcel and sends it with transaction codes 1 to 5. A Proxy method and the
 * matching Stub case must use the same code and write and read values in the same order. Booleans
 * travel as ints, with 1 for true and 0 for false.
 */
package com.zenlafen;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteRTSPProcess
        extends IInterface {
    /**
     * The callback crosses the process boundary as a binder object, so the other side can call
     * back into the registering process.
     */
    public abstract void registerCallback(IRemoteRTSPProcessCallback callback)
            throws RemoteException;

    /**
     * Sent as one string followed by three ints, in exactly this parameter order.
     */
    public abstract void startStream(String rtspUrl, boolean useDifferentNetwork, boolean useExternalAudio, boolean forceAlaw)
            throws RemoteException;

    public abstract void stop()
            throws RemoteException;

    public abstract void setMuted(boolean muted)
            throws RemoteException;

    public abstract boolean isStreaming()
            throws RemoteException;

    /**
     * Server-side base class: it is itself the Binder, so a concrete subclass can be returned to
     * clients as-is.
     */
    public static abstract class Stub
            extends Binder
            implements IRemoteRTSPProcess {

        public Stub() {
            // Registering the descriptor lets queryLocalInterface on this same object find it when
            // the caller is in the same process.
            attachInterface(this, "com.zenlafen.IRemoteRTSPProcess");
        }

        /**
         * A null binder gives null. An object in the same process is returned directly with no
         * marshalling. Any other binder is wrapped in a Proxy that sends transactions.
         */
        public static IRemoteRTSPProcess asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.zenlafen.IRemoteRTSPProcess");
            if ((iin != null) && ((iin instanceof IRemoteRTSPProcess))) {
                return (IRemoteRTSPProcess) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the interface token, reads the arguments in the order the Proxy wrote
         * them, and calls the implementation. It then writes the no-exception header and, only for
         * isStreaming, a result.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // The framework's descriptor query is answered with the same string the token
                // checks use.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.zenlafen.IRemoteRTSPProcess");
                    return true;
                case 1:
                    data.enforceInterface("com.zenlafen.IRemoteRTSPProcess");

                    IRemoteRTSPProcessCallback _arg0 = IRemoteRTSPProcessCallback.Stub.asInterface(data.readStrongBinder());

                    registerCallback(_arg0);
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.zenlafen.IRemoteRTSPProcess");

                    String rtspUrl = data.readString();

                    // Any nonzero int is true, so a 1 written by the Proxy reads back as true.
                    boolean useDifferentNetwork = data.readInt() != 0;

                    boolean useExternalAudio = data.readInt() != 0;

                    boolean forceAlaw = data.readInt() != 0;

                    startStream(rtspUrl, useDifferentNetwork, useExternalAudio, forceAlaw);
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.zenlafen.IRemoteRTSPProcess");
                    stop();
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("com.zenlafen.IRemoteRTSPProcess");

                    boolean muted = data.readInt() != 0;

                    setMuted(muted);
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface("com.zenlafen.IRemoteRTSPProcess");

                    boolean _result = isStreaming();
                    reply.writeNoException();
                    // The result goes after the exception header because the Proxy calls
                    // readException before readInt.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
            }
            // Codes other than 1 to 5 are left to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side stub. Each call blocks until the remote side replies, because the flags are
         * 0.
         */
        private static class Proxy
                implements IRemoteRTSPProcess {
            private IBinder binder;

            Proxy(IBinder remote) {
                binder = remote;
            }

            public IBinder asBinder() {
                return binder;
            }

            public void registerCallback(IRemoteRTSPProcessCallback cb)
                    throws RemoteException {
                // Both parcels come from the shared pool and are recycled in finally, so they
                // return to the pool even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenlafen.IRemoteRTSPProcess");
                    // A null callback is sent as a null binder rather than failing here.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    binder.transact(1, _data, _reply, 0);
                    // Rethrows on this side any exception the remote implementation reported in
                    // the reply header.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void startStream(String RTSP_URL, boolean useDifferentNetwork, boolean useExternalAudio, boolean forceAlaw)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenlafen.IRemoteRTSPProcess");
                    // Write order here must match the read order in case 2 of onTransact.
                    _data.writeString(RTSP_URL);
                    _data.writeInt(useDifferentNetwork ? 1 : 0);
                    _data.writeInt(useExternalAudio ? 1 : 0);
                    _data.writeInt(forceAlaw ? 1 : 0);
                    binder.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void stop()
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenlafen.IRemoteRTSPProcess");
                    binder.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setMuted(boolean mute)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenlafen.IRemoteRTSPProcess");
                    _data.writeInt(mute ? 1 : 0);
                    binder.transact(4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean isStreaming()
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.zenlafen.IRemoteRTSPProcess");
                    binder.transact(5, _data, _reply, 0);
                    _reply.readException();
                    // Read only after readException, matching the order in which case 5 writes the
                    // reply.
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

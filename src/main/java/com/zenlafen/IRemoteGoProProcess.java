/*
 * Defines the Binder interface a client uses to control the streaming service across processes.
 * Stub sits on the service side: onTransact checks the descriptor, reads each call's arguments by
 * transaction code 1 to 5, and dispatches to the abstract methods. Proxy sits on the client side
 * and writes the same descriptor and arguments in the same order, then reads the reply.
 * asInterface chooses between the two, so a same-process caller talks to the Stub directly.
 */
package com.zenlafen;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteGoProProcess extends IInterface
{
    public static abstract class Stub extends Binder implements IRemoteGoProProcess
    {
        /**
         * Client-side marshaller. Each method obtains two parcels, sends one synchronous
         * transaction on the remote binder, checks the reply for an exception, and recycles both
         * parcels in finally.
         */
        private static class Proxy implements IRemoteGoProProcess
        {

            public IBinder asBinder()
            {
                return remote;
            }

            public void registerCallback(IRemoteGoProProcessCallback callback)
                    throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    // This token is what enforceInterface checks on the Stub side before any
                    // argument is read.
                    parcel.writeInterfaceToken("com.zenlafen.IRemoteGoProProcess");
                    IBinder ibinder = null;
                    // A null callback is sent as a null binder; the Stub side then converts it
                    // back to a null callback.
                    if(callback != null)
                        ibinder = callback.asBinder();
                    parcel.writeStrongBinder(ibinder);
                    // Code 1 must match case 1 in onTransact; flag 0 makes the call wait for the
                    // reply.
                    remote.transact(1, parcel, parcel1, 0);
                    // Rethrows here any exception that the remote side wrote into the reply.
                    parcel1.readException();
                }finally{
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void startStreaming(String ssid_p, String password_p, boolean externalAudio_p, boolean forceAlaw_p)
                    throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.zenlafen.IRemoteGoProProcess");
                    parcel.writeString(ssid_p);
                    parcel.writeString(password_p);
                    // Booleans travel as ints, 1 for true and 0 for false. For example, (true,
                    // false) is written as 1 then 0 and read back in that order.
                    parcel.writeInt(externalAudio_p?1:0);
                    parcel.writeInt(forceAlaw_p?1:0);
                    remote.transact(2, parcel, parcel1, 0);
                    parcel1.readException();
                }finally{
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void stopStreaming()
                    throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.zenlafen.IRemoteGoProProcess");
                    remote.transact(3, parcel, parcel1, 0);
                    parcel1.readException();
                }finally{
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void setMuted(boolean muted_p) throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.zenlafen.IRemoteGoProProcess");
                    parcel.writeInt(muted_p?1:0);
                    remote.transact(4, parcel, parcel1, 0);
                    parcel1.readException();
                }finally{
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public boolean isStreaming()
                    throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                boolean result = false;
                try
                {
                    parcel.writeInterfaceToken("com.zenlafen.IRemoteGoProProcess");
                    remote.transact(5, parcel, parcel1, 0);
                    parcel1.readException();
                    // Any nonzero int in the reply is read as true, matching the 1 or 0 written by
                    // case 5.
                    result = parcel1.readInt() != 0;
                }finally{
                    parcel1.recycle();
                    parcel.recycle();
                }
                return result;
            }

            private IBinder remote;

            Proxy(IBinder ibinder)
            {
                remote = ibinder;
            }
        }

        /**
         * Returns null for a null binder. A binder in the same process yields the local Stub with
         * no parceling; otherwise the binder is wrapped in a Proxy.
         */
        public static IRemoteGoProProcess asInterface(IBinder ibinder)
        {
            if(ibinder == null)
                return null;
            IInterface iinterface = ibinder.queryLocalInterface("com.zenlafen.IRemoteGoProProcess");
            if(iinterface != null && (iinterface instanceof IRemoteGoProProcess))
                return (IRemoteGoProProcess)iinterface;
            else
                return new Proxy(ibinder);
        }

        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Each case must read in exactly the order Proxy writes; a mismatch would shift every
         * following value.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            switch(code)
            {
                case 1:
                    data.enforceInterface("com.zenlafen.IRemoteGoProProcess");
                    IRemoteGoProProcessCallback callback = com.zenlafen.IRemoteGoProProcessCallback.Stub.asInterface(data.readStrongBinder());
                    registerCallback(callback);
                    reply.writeNoException();
                    return true;

                case 2:
                    data.enforceInterface("com.zenlafen.IRemoteGoProProcess");
                    String ssid_p = data.readString();
                    String password_p = data.readString();
                    // Any nonzero int is read as true, matching the 1 or 0 that Proxy writes.
                    boolean externalAudio_p = (data.readInt() != 0? true: false);
                    boolean forceAlaw_p = (data.readInt() != 0? true: false);
                    startStreaming(ssid_p, password_p, externalAudio_p, forceAlaw_p);
                    reply.writeNoException();
                    return true;

                case 3:
                    data.enforceInterface("com.zenlafen.IRemoteGoProProcess");
                    stopStreaming();
                    reply.writeNoException();
                    return true;

                case 4:
                    data.enforceInterface("com.zenlafen.IRemoteGoProProcess");
                    boolean muted_p = (data.readInt() != 0? true: false);
                    setMuted(muted_p);
                    reply.writeNoException();
                    return true;

                case 5:
                    data.enforceInterface("com.zenlafen.IRemoteGoProProcess");
                    boolean result = isStreaming();
                    reply.writeNoException();
                    // The reply is written as no-exception marker first and the int second,
                    // matching Proxy's readException followed by readInt.
                    reply.writeInt(result?1:0);
                    return true;

                // Answers the descriptor query without reading any data.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.zenlafen.IRemoteGoProProcess");
                    return true;
            }
            // Codes not handled above fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        public Stub()
        {
            // Attaching the descriptor is what lets queryLocalInterface in asInterface return this
            // object for same-process callers.
            attachInterface(this, "com.zenlafen.IRemoteGoProProcess");
        }
    }


    /**
     * Implemented by the service's binder; in that service, remote calls arrive on binder threads.
     */
    public abstract void stopStreaming()
            throws RemoteException;

    public abstract void registerCallback(IRemoteGoProProcessCallback callback)
            throws RemoteException;

    public abstract void startStreaming(String ssid, String password, boolean externalAudio, boolean forceAlaw)
            throws RemoteException;

    public abstract void setMuted(boolean muted)
            throws RemoteException;

    public abstract boolean isStreaming()
            throws RemoteException;
}

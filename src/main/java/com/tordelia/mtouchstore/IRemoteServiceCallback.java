/*
 * Defines a one-way Binder callback interface through which a service can prompt its client to
 * supply tag info or terminal info. On the receiving side, Stub turns incoming transaction codes
 * into calls on the implementation. On the calling side, Proxy turns each method call into a
 * transaction on the remote binder. Both calls carry no arguments and return nothing. They are
 * sent with FLAG_ONEWAY, so the caller does not wait for the client, and exceptions thrown in the
 * client's implementation never reach it.
 */
package com.tordelia.mtouchstore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface used by IRemoteService to notify its clients.
 * This is a one-way interface so the server does not block waiting for the client.
 */
public interface IRemoteServiceCallback extends IInterface
{
    public void getInfoForTag() throws RemoteException;
    public void getTerminalInfo() throws RemoteException;
    
    
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IRemoteServiceCallback
    {
        /**
         * The proxy writes this string as the interface token and the stub checks it with
         * enforceInterface, so both sides must use the same value.
         */
        private static final String DESCRIPTOR = "com.tordelia.mtouchstore.IRemoteServiceCallback";

        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Registering this object lets queryLocalInterface return it within the same process,
            // so asInterface hands it back directly instead of wrapping it in a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IRemoteServiceCallback interface,
         * generating a proxy if needed.
         */
        public static IRemoteServiceCallback asInterface(IBinder obj)
        {
            // A null binder yields null rather than a proxy around nothing.
            if ((obj==null)) {
                return null;
            }
            // Within the same process the local object is returned as is; across processes the
            // binder is wrapped in a Proxy that marshals each call.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IRemoteServiceCallback))) {
                return ((IRemoteServiceCallback)iin);
            }
            return new IRemoteServiceCallback.Stub.Proxy(obj);
        }

        @Override public IBinder asBinder()
        {
            return this;
        }

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // Answers the framework's descriptor query by writing the descriptor into the
                // reply.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getInfoForTag:
                {
                    // The token check rejects parcels not written for this interface; nothing is
                    // written to reply because the call is one-way.
                    data.enforceInterface(DESCRIPTOR);
                    this.getInfoForTag();
                    return true;
                }
                case TRANSACTION_getTerminalInfo:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.getTerminalInfo();
                    return true;
                }
            }
            // Codes not handled here fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRemoteServiceCallback
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override public void getInfoForTag() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The reply parcel is null because FLAG_ONEWAY makes transact return without
                    // waiting for the other side.
                    mRemote.transact(Stub.TRANSACTION_getInfoForTag, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }

            @Override public void getTerminalInfo() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getTerminalInfo, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * The stub and proxy pick the method from these codes, so each method needs its own offset
         * from FIRST_CALL_TRANSACTION, and both sides must agree on it.
         */
        static final int TRANSACTION_getInfoForTag = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getTerminalInfo = IBinder.FIRST_CALL_TRANSACTION + 1;


    }
}

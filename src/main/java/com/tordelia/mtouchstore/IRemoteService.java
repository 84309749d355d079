/*
 * The binder interface through which a client drives BluetoothLeBindService: it starts and stops
 * the scan, registers the IRemoteServiceCallback that the service calls back, and sets the login
 * flag, web URL and API fields read by checkData and requestTerminalApi. Stub turns incoming
 * transaction codes into calls on the service's implementation; Proxy turns each call into a
 * transaction on the remote binder and waits for its reply.
 */
package com.tordelia.mtouchstore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The methods are declared in the order of their transaction codes, from init at
 * FIRST_CALL_TRANSACTION to checkData sixteen higher; a new method needs a new code after
 * checkData, or the range check in onTransact hands it to Binder's default handling.
 */
public interface IRemoteService extends IInterface
{
    public void init() throws RemoteException;
    public void start() throws RemoteException;
    public void stop() throws RemoteException;
    public void setScanningState(int state) throws RemoteException;
    /**
     * Over the binder the callback comes back as a binder reference that
     * IRemoteServiceCallback.Stub.asInterface turns into an interface; a null callback travels as
     * a null binder and comes back as null.
     */
    public IRemoteServiceCallback getCallback() throws RemoteException;
    public void registerCallback(IRemoteServiceCallback cb) throws RemoteException;
    public void unregisterCallback(IRemoteServiceCallback cb) throws RemoteException;
    /**
     * The flag crosses the binder as an int, 1 or 0, and the Stub reads any nonzero int back as
     * true.
     */
    public void setLoginFlag(boolean lf) throws RemoteException;
    public void setWebUrl(String wu) throws RemoteException;
    public void setMethod(String m) throws RemoteException;
    public void setUrl(String u) throws RemoteException;
    public void setStoreIdx(int si) throws RemoteException;
    public void setTerminalNumber(int tn) throws RemoteException;
    public void setTerminalType(String tt) throws RemoteException;
    public void setReScan(boolean r) throws RemoteException;
    public void requestTerminalApi() throws RemoteException;
    public void checkData() throws RemoteException;


    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IRemoteService
    {
        /**
         * Every Proxy call writes this string as the interface token and the Stub checks it before
         * dispatch; it also answers INTERFACE_TRANSACTION, so both processes must use the same
         * string.
         */
        private static final String DESCRIPTOR = "com.tordelia.mtouchstore.IRemoteService";

        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // With the interface attached, queryLocalInterface in this process returns this
            // object, so asInterface hands back the stub itself instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IRemoteService interface,
         * generating a proxy if needed.
         */
        public static IRemoteService asInterface(IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            // In the same process this finds the attached stub and calls go straight to it with no
            // parceling; a binder from another process yields null here and is wrapped in a Proxy,
            // whose calls are sent as transactions.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IRemoteService))) {
                return ((IRemoteService)iin);
            }
            return new IRemoteService.Stub.Proxy(obj);
        }

        @Override public IBinder asBinder()
        {
            return this;
        }

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // INTERFACE_TRANSACTION asks which interface the binder implements; it is answered
            // with the descriptor before any token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside init..checkData, the contiguous range this interface owns, are left to
            // Binder's own onTransact.
            if (code < TRANSACTION_init || code > TRANSACTION_checkData) {
                return super.onTransact(code, data, reply, flags);
            }
            // Reads the token written by the Proxy's data() and fails the call if it names another
            // interface, before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            // Only getCallback produces a result; every other case leaves this null.
            IRemoteServiceCallback _result = null;
            switch (code)
            {
                case TRANSACTION_init: this.init(); break;
                case TRANSACTION_start: this.start(); break;
                case TRANSACTION_stop: this.stop(); break;
                // Arguments are read in the same order and type the Proxy wrote them: one int for
                // ints and booleans, one string for strings, one strong binder for callbacks.
                case TRANSACTION_setScanningState: this.setScanningState(data.readInt()); break;
                case TRANSACTION_getCallback: _result = this.getCallback(); break;
                // A callback from this process comes back as its own object, one from another
                // process as a callback Proxy, and a null binder as null.
                case TRANSACTION_registerCallback: this.registerCallback(IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder())); break;
                case TRANSACTION_unregisterCallback: this.unregisterCallback(IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder())); break;
                // Booleans travel as ints; nonzero means true, matching the 1 or 0 the Proxy
                // writes.
                case TRANSACTION_setLoginFlag: this.setLoginFlag(data.readInt() != 0); break;
                case TRANSACTION_setWebUrl: this.setWebUrl(data.readString()); break;
                case TRANSACTION_setMethod: this.setMethod(data.readString()); break;
                case TRANSACTION_setUrl: this.setUrl(data.readString()); break;
                case TRANSACTION_setStoreIdx: this.setStoreIdx(data.readInt()); break;
                case TRANSACTION_setTerminalNumber: this.setTerminalNumber(data.readInt()); break;
                case TRANSACTION_setTerminalType: this.setTerminalType(data.readString()); break;
                case TRANSACTION_setReScan: this.setReScan(data.readInt() != 0); break;
                case TRANSACTION_requestTerminalApi: this.requestTerminalApi(); break;
                case TRANSACTION_checkData: this.checkData(); break;
            }
            // The status goes first in every reply because the Proxy's readException consumes it
            // before reading any result.
            reply.writeNoException();
            // Only getCallback writes a payload after the status; a null callback is written as a
            // null binder.
            if (code == TRANSACTION_getCallback) {
                reply.writeStrongBinder(((_result != null) ? _result.asBinder() : null));
            }
            return true;
        }

        /**
         * Runs in the caller's process and holds only the remote binder; each method builds a
         * request with data(), sends it through call() and recycles both parcels.
         */
        private static class Proxy implements IRemoteService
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

            /** A parcel holding the interface token, for the call's arguments to follow. */
            private Parcel data()
            {
                // Parcel.obtain takes a parcel from a pool; call() recycles it once the
                // transaction returns.
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                return _data;
            }

            /**
             * Sends the call and returns its reply, read past the exception, for the caller to
             * read any result from and recycle.
             */
            private Parcel call(int code, Parcel _data) throws RemoteException
            {
                // On success the caller of call() owns the reply and recycles it; on failure it is
                // recycled here, so each obtained parcel goes back to the pool once.
                Parcel _reply = Parcel.obtain();
                try {
                    // Flags 0 make this a two-way call: transact blocks until the remote
                    // onTransact has written the reply.
                    mRemote.transact(code, _data, _reply, 0);
                    // Reads the status written by writeNoException and rethrows an exception the
                    // remote side reported, leaving the reply positioned at any result.
                    _reply.readException();
                    return _reply;
                } catch (RemoteException | RuntimeException e) {
                    _reply.recycle();
                    throw e;
                } finally {
                    // The request parcel is recycled on every path, so callers must not touch it
                    // after call returns.
                    _data.recycle();
                }
            }

            private void callInt(int code, int value) throws RemoteException
            {
                Parcel _data = data();
                _data.writeInt(value);
                // A void call's reply holds only the status, so it is recycled at once.
                call(code, _data).recycle();
            }

            private void callString(int code, String value) throws RemoteException
            {
                Parcel _data = data();
                _data.writeString(value);
                call(code, _data).recycle();
            }

            private void callCallback(int code, IRemoteServiceCallback cb) throws RemoteException
            {
                Parcel _data = data();
                // A null callback is sent as a null binder, which the Stub's asInterface turns
                // back into null.
                _data.writeStrongBinder(((cb != null) ? cb.asBinder() : null));
                call(code, _data).recycle();
            }

            /**
             * Calls without arguments send a parcel holding only the interface token.
             */
            @Override public void init() throws RemoteException { call(Stub.TRANSACTION_init, data()).recycle(); }
            @Override public void start() throws RemoteException { call(Stub.TRANSACTION_start, data()).recycle(); }
            @Override public void stop() throws RemoteException { call(Stub.TRANSACTION_stop, data()).recycle(); }
            @Override public void setScanningState(int state) throws RemoteException { callInt(Stub.TRANSACTION_setScanningState, state); }

            @Override public IRemoteServiceCallback getCallback() throws RemoteException
            {
                // The reply is read in the order the Stub wrote it: the status, consumed inside
                // call(), then the binder.
                Parcel _reply = call(Stub.TRANSACTION_getCallback, data());
                try {
                    // A binder living in this process, such as a callback this side registered,
                    // turns back into that same object; any other becomes a callback Proxy.
                    return IRemoteServiceCallback.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                }
            }

            @Override public void registerCallback(IRemoteServiceCallback cb) throws RemoteException { callCallback(Stub.TRANSACTION_registerCallback, cb); }
            @Override public void unregisterCallback(IRemoteServiceCallback cb) throws RemoteException { callCallback(Stub.TRANSACTION_unregisterCallback, cb); }
            /**
             * true goes as 1 and false as 0, which the Stub reads back with != 0.
             */
            @Override public void setLoginFlag(boolean lf) throws RemoteException { callInt(Stub.TRANSACTION_setLoginFlag, lf ? 1 : 0); }
            @Override public void setWebUrl(String wu) throws RemoteException { callString(Stub.TRANSACTION_setWebUrl, wu); }
            @Override public void setMethod(String m) throws RemoteException { callString(Stub.TRANSACTION_setMethod, m); }
            @Override public void setUrl(String u) throws RemoteException { callString(Stub.TRANSACTION_setUrl, u); }
            @Override public void setStoreIdx(int si) throws RemoteException { callInt(Stub.TRANSACTION_setStoreIdx, si); }
            @Override public void setTerminalNumber(int tn) throws RemoteException { callInt(Stub.TRANSACTION_setTerminalNumber, tn); }
            @Override public void setTerminalType(String tt) throws RemoteException { callString(Stub.TRANSACTION_setTerminalType, tt); }
            @Override public void setReScan(boolean r) throws RemoteException { callInt(Stub.TRANSACTION_setReScan, r ? 1 : 0); }
            @Override public void requestTerminalApi() throws RemoteException { call(Stub.TRANSACTION_requestTerminalApi, data()).recycle(); }
            @Override public void checkData() throws RemoteException { call(Stub.TRANSACTION_checkData, data()).recycle(); }
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION and run without gaps up to checkData; onTransact's
         * range check uses the first and last, so renumbering, removing or inserting a code
         * changes which method a call from the other process reaches.
         */
        static final int TRANSACTION_init = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_setScanningState = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getCallback = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_setLoginFlag = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_setWebUrl = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_setMethod = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_setUrl = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_setStoreIdx = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_setTerminalNumber = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_setTerminalType = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_setReScan = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_requestTerminalApi = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_checkData = IBinder.FIRST_CALL_TRANSACTION + 16;
    }
}

/*
 * Defines a four-method Binder callback that reports prepare, start, stop and error events with a
 * display index, a display id where one applies, and an error code. Stub is the receiving side: it
 * checks the interface token, reads the ints in a fixed order and calls the matching method. The
 * proxy is the sending side: it writes the same ints in the same order, makes a two-way call, and
 * rethrows any exception found in the reply. A process-wide default implementation can be set once
 * and receives calls whose transaction the remote did not handle; Default does nothing.
 */
package com.selvovel.glass3.core.lcd;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICaptureScreenCallbackAIDL extends IInterface{

    public abstract class Stub extends Binder implements ICaptureScreenCallbackAIDL {

        /**
         * Transaction codes shared by proxy and stub. Each must be unique and the same on both
         * sides, or a call reaches the wrong method.
         */
        static final int TRANSACTION_onPrepare = 1;
        static final int TRANSACTION_onStarted = 2;
        static final int TRANSACTION_onStopped = 3;
        static final int TRANSACTION_onError = 4;

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface finds it for callers
            // in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Interface token that the proxy writes and enforceInterface checks; both sides must use
         * the same string.
         */
        private static final String DESCRIPTOR = "com.selvovel.glass3.core.lcd.ICaptureScreenCallbackAIDL";

        /**
         * Cast an IBinder object into an ICaptureScreenCallbackAIDL interface,
         * generating a proxy if needed.
         */
        public static ICaptureScreenCallbackAIDL asInterface(android.os.IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the same process this returns the stub itself, so calls skip parceling; otherwise
            // a proxy wraps the remote binder.
            android.os.IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof ICaptureScreenCallbackAIDL)) {
                return (ICaptureScreenCallbackAIDL) iin;
            }
            return new CaptureScreenCallbackProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case reads fields in exactly the order the proxy writes them; for onStarted
            // that is displayIndex, then displayId, then errCode.
            switch (code) {
                case TRANSACTION_onPrepare: {
                    // Throws if the caller's token differs from DESCRIPTOR, which rejects parcels
                    // meant for another interface.
                    data.enforceInterface(DESCRIPTOR);
                    int displayIndex = data.readInt();
                    int errCode = data.readInt();
                    onPrepare(displayIndex, errCode);
                    // A reply that holds only the no-exception marker lets the proxy's
                    // readException return normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onStarted: {
                    data.enforceInterface(DESCRIPTOR);
                    int displayIndex = data.readInt();
                    int displayId = data.readInt();
                    int errCode = data.readInt();
                    onStarted(displayIndex, displayId, errCode);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onStopped: {
                    data.enforceInterface(DESCRIPTOR);
                    int displayIndex = data.readInt();
                    int displayId = data.readInt();
                    int errCode = data.readInt();
                    onStopped(displayIndex, displayId, errCode);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface(DESCRIPTOR);
                    int displayIndex = data.readInt();
                    int displayId = data.readInt();
                    int errCode = data.readInt();
                    onError(displayIndex, displayId, errCode);
                    reply.writeNoException();
                    return true;
                }
                // Answers the descriptor query without a token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            // Unknown codes are passed on to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side: marshals each call into a Parcel and sends it to the remote binder.
         */
        private static class CaptureScreenCallbackProxy implements ICaptureScreenCallbackAIDL {

            private IBinder remote;

            CaptureScreenCallbackProxy(android.os.IBinder remote) {
                this.remote = remote;
            }


            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onPrepare(int displayIndex, int errCode) throws RemoteException {
                // Both parcels are taken from the pool and recycled in finally, even if the call
                // throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(displayIndex);
                    data.writeInt(errCode);
                    // Flags 0 makes this a two-way call, so it waits for the reply.
                    boolean _status = remote.transact(Stub.TRANSACTION_onPrepare, data, reply, 0);
                    // transact returns false when the remote did not handle the code. In that case
                    // the call goes to the default implementation if one is set, and readException
                    // is skipped.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onPrepare(displayIndex, errCode);
                        return;
                    }
                    // Rethrows any exception the remote side recorded in the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStarted(int displayIndex, int displayId, int errCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Same two-way pattern as onPrepare, with displayId written between
                    // displayIndex and errCode.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(displayIndex);
                    data.writeInt(displayId);
                    data.writeInt(errCode);
                    boolean _status = remote.transact(Stub.TRANSACTION_onStarted, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onStarted(displayIndex, displayId, errCode);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStopped(int displayIndex, int displayId, int errCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(displayIndex);
                    data.writeInt(displayId);
                    data.writeInt(errCode);
                    boolean _status = remote.transact(Stub.TRANSACTION_onStopped, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onStopped(displayIndex, displayId, errCode);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onError(int displayIndex, int displayId, int errCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(displayIndex);
                    data.writeInt(displayId);
                    data.writeInt(errCode);
                    boolean _status = remote.transact(Stub.TRANSACTION_onError, data, reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onError(displayIndex, displayId, errCode);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Process-wide fallback shared by every proxy, set through Stub.setDefaultImpl.
             */
            public static ICaptureScreenCallbackAIDL defaultImpl;
        }

        public static ICaptureScreenCallbackAIDL getDefaultImpl() {
            return CaptureScreenCallbackProxy.defaultImpl;
        }

        /**
         * Sets the fallback only once and only to a non-null value; later calls return false and
         * keep the first one.
         */
        public static boolean setDefaultImpl(ICaptureScreenCallbackAIDL impl) {
            if (CaptureScreenCallbackProxy.defaultImpl == null && impl != null) {
                CaptureScreenCallbackProxy.defaultImpl = impl;
                return true;
            }
            return false;
        }
    }


    void onPrepare(int displayIndex, int errCode) throws RemoteException;

    void onStarted(int displayIndex, int displayId, int errCode) throws RemoteException;

    void onStopped(int displayIndex, int displayId, int errCode) throws RemoteException;

    void onError(int displayIndex, int displayId, int errCode) throws RemoteException;

    /**
     * No-op implementation whose asBinder returns null, so it is not tied to any binder.
     */
    class Default implements ICaptureScreenCallbackAIDL {

        @Override
        public void onPrepare(int displayIndex, int errCode) throws RemoteException {

        }

        @Override
        public void onStarted(int displayIndex, int displayId, int errCode) throws RemoteException {

        }

        @Override
        public void onStopped(int displayIndex, int displayId, int errCode) throws RemoteException {

        }

        @Override
        public void onError(int displayIndex, int displayId, int errCode) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }

    }
}

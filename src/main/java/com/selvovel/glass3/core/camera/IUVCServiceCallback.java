/*
 * Defines a Binder callback contract for five camera events (opened, closed, connected,
 * disconnected, and error with an int code). The receiving side extends Stub. Its onTransact
 * checks the interface token and maps each transaction code to one method. A sender gets an
 * instance from asInterface: the Stub itself when it lives in the same process, otherwise a Proxy
 * that marshals each call into a one-way transaction with no reply. If the remote side reports an
 * unhandled transaction, Proxy replays the call on a process-wide default implementation set
 * through setDefaultImpl, for which the no-op Default class can serve.
 */
package com.selvovel.glass3.core.camera;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUVCServiceCallback extends IInterface {
    void onClosed() throws RemoteException;

    void onConnected() throws RemoteException;

    void onDisconnected() throws RemoteException;

    void onError(int i) throws RemoteException;

    void onOpened() throws RemoteException;

    public static abstract class Stub extends Binder implements IUVCServiceCallback {
        private static final String DESCRIPTOR = "com.selvovel.glass3.core.camera.IUVCServiceCallback";
        /**
         * These codes must agree with the literal numbers the Proxy methods pass to transact and
         * with the case labels in onTransact, since neither side reads these constants. They do
         * not follow declaration order: onOpened is 1, onClosed 2, onConnected 3, onDisconnected 4
         * and onError 5.
         */
        static final int TRANSACTION_onClosed = 2;
        static final int TRANSACTION_onConnected = 3;
        static final int TRANSACTION_onDisconnected = 4;
        static final int TRANSACTION_onError = 5;
        static final int TRANSACTION_onOpened = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. queryLocalInterface finds the Stub registered by
         * attachInterface in the constructor only when the binder belongs to this process, so
         * local callers skip parceling entirely and remote callers get a new Proxy each time.
         */
        public static IUVCServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IUVCServiceCallback)) {
                return new Proxy(obj);
            }
            return (IUVCServiceCallback) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        /**
         * Only the first non-null implementation is kept. A second call, or a call with null,
         * returns false and leaves the existing default in place, because the value lives in a
         * static field shared by every Proxy of this interface.
         */
        public static boolean setDefaultImpl(IUVCServiceCallback impl) {
            if (Proxy.sDefaultImpl != null || impl == null) {
                return false;
            }
            Proxy.sDefaultImpl = impl;
            return true;
        }

        public static IUVCServiceCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Every code except 1598968902 is treated as a method call. That value,
            // IBinder.INTERFACE_TRANSACTION, is answered by writing the descriptor into reply and
            // returning true.
            if (code != 1598968902) {
                switch (code) {
                    case 1:
                        // Throws if the caller did not write this exact descriptor with
                        // writeInterfaceToken, so a parcel meant for another interface never
                        // reaches the callback.
                        data.enforceInterface("com.selvovel.glass3.core.camera.IUVCServiceCallback");
                        onOpened();
                        return true;
                    case 2:
                        data.enforceInterface("com.selvovel.glass3.core.camera.IUVCServiceCallback");
                        onClosed();
                        return true;
                    case 3:
                        data.enforceInterface("com.selvovel.glass3.core.camera.IUVCServiceCallback");
                        onConnected();
                        return true;
                    case 4:
                        data.enforceInterface("com.selvovel.glass3.core.camera.IUVCServiceCallback");
                        onDisconnected();
                        return true;
                    case 5:
                        data.enforceInterface("com.selvovel.glass3.core.camera.IUVCServiceCallback");
                        // Reads the single int that Proxy.onError writes after the token, so the
                        // two sides must keep the same order.
                        onError(data.readInt());
                        return true;
                    default:
                        // Codes outside 1 to 5 fall through to Binder's own handling, which
                        // reports them as unhandled.
                        return super.onTransact(code, data, reply, flags);
                }
            }
            reply.writeString(DESCRIPTOR);
            return true;
        }

        private static class Proxy implements IUVCServiceCallback {
            /**
             * Static, so a default set once applies to every Proxy of this interface in the
             * process.
             */
            public static IUVCServiceCallback sDefaultImpl;
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.selvovel.glass3.core.camera.IUVCServiceCallback
            public void onOpened() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.selvovel.glass3.core.camera.IUVCServiceCallback");
                    // Flag 1 is FLAG_ONEWAY, so the call does not wait for the receiver and there
                    // is no reply parcel. The default is used only when transact returns false and
                    // one has been registered. In every other case the empty branch leaves nothing
                    // more to do.
                    if (this.remote.transact(1, data, null, 1) || Stub.getDefaultImpl() == null) {
                    } else {
                        Stub.getDefaultImpl().onOpened();
                    }
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }

            @Override // com.selvovel.glass3.core.camera.IUVCServiceCallback
            public void onClosed() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.selvovel.glass3.core.camera.IUVCServiceCallback");
                    if (this.remote.transact(2, data, null, 1) || Stub.getDefaultImpl() == null) {
                    } else {
                        Stub.getDefaultImpl().onClosed();
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override // com.selvovel.glass3.core.camera.IUVCServiceCallback
            public void onConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.selvovel.glass3.core.camera.IUVCServiceCallback");
                    if (this.remote.transact(3, data, null, 1) || Stub.getDefaultImpl() == null) {
                    } else {
                        Stub.getDefaultImpl().onConnected();
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override // com.selvovel.glass3.core.camera.IUVCServiceCallback
            public void onDisconnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.selvovel.glass3.core.camera.IUVCServiceCallback");
                    if (this.remote.transact(4, data, null, 1) || Stub.getDefaultImpl() == null) {
                    } else {
                        Stub.getDefaultImpl().onDisconnected();
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override // com.selvovel.glass3.core.camera.IUVCServiceCallback
            public void onError(int error) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.selvovel.glass3.core.camera.IUVCServiceCallback");
                    // Written after the token, at the position where Stub.onTransact reads it for
                    // code 5.
                    data.writeInt(error);
                    if (this.remote.transact(5, data, null, 1) || Stub.getDefaultImpl() == null) {
                    } else {
                        Stub.getDefaultImpl().onError(error);
                    }
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * Every method is a no-op and asBinder returns null. An instance can be passed to
     * Stub.setDefaultImpl as a fallback that silently drops events.
     */
    class Default implements IUVCServiceCallback {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // com.selvovel.glass3.core.camera.IUVCServiceCallback
        public void onOpened() throws RemoteException {
        }

        @Override // com.selvovel.glass3.core.camera.IUVCServiceCallback
        public void onClosed() throws RemoteException {
        }

        @Override // com.selvovel.glass3.core.camera.IUVCServiceCallback
        public void onConnected() throws RemoteException {
        }

        @Override // com.selvovel.glass3.core.camera.IUVCServiceCallback
        public void onDisconnected() throws RemoteException {
        }

        @Override // com.selvovel.glass3.core.camera.IUVCServiceCallback
        public void onError(int error) throws RemoteException {
        }
    }
}

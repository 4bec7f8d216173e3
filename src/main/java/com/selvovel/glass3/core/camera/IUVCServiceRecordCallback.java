/*
 * Delivers five recording lifecycle events across Binder: prepared, stopped, error with an int
 * code, paused and resumed. A receiver subclasses Stub, and its onTransact routes each incoming
 * code to the matching method after checking the interface token. A sender uses Stub.asInterface
 * and gets either the Stub itself, within its own process, or a proxy that writes one parcel per
 * event and sends it one-way. Only onRecordError carries data, a single int; the other events send
 * the token alone. Calls the remote binder does not accept can fall back to a default
 * implementation, which can be set once per process.
 */
package com.selvovel.glass3.core.camera;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUVCServiceRecordCallback extends IInterface {
    void onRecordError(int i) throws RemoteException;

    void onRecordPaused() throws RemoteException;

    void onRecordPrepared() throws RemoteException;

    void onRecordResume() throws RemoteException;

    void onRecordStopped() throws RemoteException;

    public abstract class Stub extends Binder implements IUVCServiceRecordCallback {
        private static final String DESCRIPTOR = "com.selvovel.glass3.core.camera.IUVCServiceRecordCallback";
        /**
         * Codes pair the proxy's transact calls with onTransact's cases: 1 prepared, 2 stopped, 3
         * error, 4 paused, 5 resumed. They are not in event order, so match by name when adding or
         * changing one.
         */
        static final int TRANSACTION_onRecordError = 3;
        static final int TRANSACTION_onRecordPaused = 4;
        static final int TRANSACTION_onRecordPrepared = 1;
        static final int TRANSACTION_onRecordResume = 5;
        static final int TRANSACTION_onRecordStopped = 2;

        public Stub() {
            // Attaching under the descriptor lets asInterface find this stub through
            // queryLocalInterface and call it directly, without parcels, in the same process.
            attachInterface(this, "com.selvovel.glass3.core.camera.IUVCServiceRecordCallback");
        }

        public static IUVCServiceRecordCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface("com.selvovel.glass3.core.camera.IUVCServiceRecordCallback");
            // Any binder that does not yield a local object of this type is treated as remote and
            // wrapped in a proxy.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IUVCServiceRecordCallback)) {
                return new RecordCallbackProxy(binder);
            }
            return (IUVCServiceRecordCallback) queryLocalInterface;
        }

        public static IUVCServiceRecordCallback getDefaultImpl() {
            return RecordCallbackProxy.defaultImpl;
        }

        public static boolean setDefaultImpl(IUVCServiceRecordCallback iUVCServiceRecordCallback) {
            // Returns false and changes nothing if a default already exists or the argument is
            // null, so the first non-null default stays for the life of the process.
            if (RecordCallbackProxy.defaultImpl != null || iUVCServiceRecordCallback == null) {
                return false;
            }
            RecordCallbackProxy.defaultImpl = iUVCServiceRecordCallback;
            return true;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // The special code is checked first; every other code goes through the switch, and
            // codes 1 to 5 are handled there while unknown ones fall to Binder's default handling.
            if (i != 1598968902) {
                switch (i) {
                    case 1:
                        // enforceInterface rejects a parcel whose token differs from the
                        // descriptor the proxy wrote, before any callback runs.
                        parcel.enforceInterface("com.selvovel.glass3.core.camera.IUVCServiceRecordCallback");
                        onRecordPrepared();
                        return true;
                    case 2:
                        parcel.enforceInterface("com.selvovel.glass3.core.camera.IUVCServiceRecordCallback");
                        onRecordStopped();
                        return true;
                    case 3:
                        parcel.enforceInterface("com.selvovel.glass3.core.camera.IUVCServiceRecordCallback");
                        // The single int the proxy wrote after the token is passed on unchanged,
                        // for example -10603 arrives as -10603; no range check is made here.
                        onRecordError(parcel.readInt());
                        return true;
                    case 4:
                        parcel.enforceInterface("com.selvovel.glass3.core.camera.IUVCServiceRecordCallback");
                        onRecordPaused();
                        return true;
                    case 5:
                        parcel.enforceInterface("com.selvovel.glass3.core.camera.IUVCServiceRecordCallback");
                        onRecordResume();
                        return true;
                    default:
                        return super.onTransact(i, parcel, parcel2, i2);
                }
            } else {
                // Answers the descriptor query by writing the descriptor string to the reply
                // parcel.
                parcel2.writeString("com.selvovel.glass3.core.camera.IUVCServiceRecordCallback");
                return true;
            }
        }

        private static class RecordCallbackProxy implements IUVCServiceRecordCallback {
            /**
             * Process-wide fallback shared by every RecordCallbackProxy, read through
             * Stub.getDefaultImpl.
             */
            public static IUVCServiceRecordCallback defaultImpl;
            private IBinder remote;

            RecordCallbackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.selvovel.glass3.core.camera.IUVCServiceRecordCallback
            public void onRecordPrepared() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.selvovel.glass3.core.camera.IUVCServiceRecordCallback");
                    // Flag 1 is IBinder.FLAG_ONEWAY, so the reply parcel is null and the caller
                    // does not block on the receiver.
                    if (this.remote.transact(1, obtain, null, 1) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        // The default runs locally only when transact returned false; with no
                        // default registered, a false result is dropped without error.
                        Stub.getDefaultImpl().onRecordPrepared();
                    }
                } finally {
                    // Recycling in finally returns the parcel to the pool even if transact or the
                    // default throws.
                    obtain.recycle();
                }
            }

            @Override // com.selvovel.glass3.core.camera.IUVCServiceRecordCallback
            public void onRecordStopped() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.selvovel.glass3.core.camera.IUVCServiceRecordCallback");
                    if (this.remote.transact(2, obtain, null, 1) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().onRecordStopped();
                    }
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.selvovel.glass3.core.camera.IUVCServiceRecordCallback
            public void onRecordError(int i) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.selvovel.glass3.core.camera.IUVCServiceRecordCallback");
                    // The int is written right after the token, matching the single readInt in
                    // onTransact case 3.
                    obtain.writeInt(i);
                    if (this.remote.transact(3, obtain, null, 1) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().onRecordError(i);
                    }
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.selvovel.glass3.core.camera.IUVCServiceRecordCallback
            public void onRecordPaused() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.selvovel.glass3.core.camera.IUVCServiceRecordCallback");
                    if (this.remote.transact(4, obtain, null, 1) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().onRecordPaused();
                    }
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.selvovel.glass3.core.camera.IUVCServiceRecordCallback
            public void onRecordResume() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.selvovel.glass3.core.camera.IUVCServiceRecordCallback");
                    if (this.remote.transact(5, obtain, null, 1) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().onRecordResume();
                    }
                } finally {
                    obtain.recycle();
                }
            }
        }
    }

    /**
     * Every method does nothing and asBinder returns null, so this suits a placeholder listener or
     * a fallback passed to setDefaultImpl.
     */
    public static class Default implements IUVCServiceRecordCallback {
        @Override // android.os.IInterface, com.selvovel.glass3.core.camera.IUVCServiceRecordCallback
        public IBinder asBinder() {
            return null;
        }

        @Override // com.selvovel.glass3.core.camera.IUVCServiceRecordCallback
        public void onRecordPrepared() throws RemoteException {
        }

        @Override // com.selvovel.glass3.core.camera.IUVCServiceRecordCallback
        public void onRecordStopped() throws RemoteException {
        }

        @Override // com.selvovel.glass3.core.camera.IUVCServiceRecordCallback
        public void onRecordError(int i) throws RemoteException {
        }

        @Override // com.selvovel.glass3.core.camera.IUVCServiceRecordCallback
        public void onRecordPaused() throws RemoteException {
        }

        @Override // com.selvovel.glass3.core.camera.IUVCServiceRecordCallback
        public void onRecordResume() throws RemoteException {
        }
    }
}

/*
 * Carries two audio-recording callbacks across Binder. onAudioDataCreate passes a shared-memory
 * descriptor plus an int, and onAudioDataAvailable passes one int. A receiver extends Stub, whose
 * onTransact unpacks each incoming parcel and calls the matching method. A sender gets an object
 * from Stub.asInterface: the local Stub itself in the same process, otherwise a proxy that writes
 * a parcel and sends it as a one-way transaction. Both sides must agree on the descriptor token
 * and on the order each parcel is written and read.
 */
package com.selvovel.glass3.core.camera;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.selvovel.glxss.common.memory.SharedMemoryDescriptor;

public interface IUVCServiceRecordAudioCallback extends IInterface {
    void onAudioDataAvailable(int i) throws RemoteException;

    void onAudioDataCreate(SharedMemoryDescriptor sharedMemoryDescriptor, int i) throws RemoteException;

    public abstract class Stub extends Binder implements IUVCServiceRecordAudioCallback {
        private static final String DESCRIPTOR = "com.selvovel.glass3.core.camera.IUVCServiceRecordAudioCallback";
        /**
         * Transaction codes are the wire identity of each method; the proxy's transact calls and
         * onTransact's branches use the same numbers (1 create, 2 available), so changing one side
         * alone routes calls to the wrong method.
         */
        static final int TRANSACTION_onAudioDataAvailable = 2;
        static final int TRANSACTION_onAudioDataCreate = 1;

        public Stub() {
            // Registering this object under the descriptor makes queryLocalInterface on it return
            // the stub, which is how asInterface skips the proxy within one process.
            attachInterface(this, "com.selvovel.glass3.core.camera.IUVCServiceRecordAudioCallback");
        }

        public static IUVCServiceRecordAudioCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface("com.selvovel.glass3.core.camera.IUVCServiceRecordAudioCallback");
            // A null result or an object of another type means the binder is remote or serves
            // another interface, so calls are wrapped in a marshalling proxy.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IUVCServiceRecordAudioCallback)) {
                return new RecordAudioCallbackProxy(binder);
            }
            return (IUVCServiceRecordAudioCallback) queryLocalInterface;
        }

        public static IUVCServiceRecordAudioCallback getDefaultImpl() {
            return RecordAudioCallbackProxy.defaultImpl;
        }

        public static boolean setDefaultImpl(IUVCServiceRecordAudioCallback iUVCServiceRecordAudioCallback) {
            // The default can be set only once per process: a second call, or a null argument,
            // leaves the current value and returns false.
            if (RecordAudioCallbackProxy.defaultImpl != null || iUVCServiceRecordAudioCallback == null) {
                return false;
            }
            RecordAudioCallbackProxy.defaultImpl = iUVCServiceRecordAudioCallback;
            return true;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            if (i == 1) {
                parcel.enforceInterface("com.selvovel.glass3.core.camera.IUVCServiceRecordAudioCallback");
                // Reads mirror the proxy's writes: an int flag (nonzero means a descriptor
                // follows, zero means null), then the descriptor, then the int; changing the order
                // on one side misreads the parcel.
                onAudioDataCreate(parcel.readInt() != 0 ? SharedMemoryDescriptor.CREATOR.createFromParcel(parcel) : null, parcel.readInt());
                return true;
            } else if (i == 2) {
                parcel.enforceInterface("com.selvovel.glass3.core.camera.IUVCServiceRecordAudioCallback");
                onAudioDataAvailable(parcel.readInt());
                return true;
            } else if (i != 1598968902) {
                return super.onTransact(i, parcel, parcel2, i2);
            } else {
                parcel2.writeString("com.selvovel.glass3.core.camera.IUVCServiceRecordAudioCallback");
                return true;
            }
        }

        private static class RecordAudioCallbackProxy implements IUVCServiceRecordAudioCallback {
            /**
             * Shared by every proxy of this interface in the process; set only through
             * Stub.setDefaultImpl.
             */
            public static IUVCServiceRecordAudioCallback defaultImpl;
            private IBinder remote;

            RecordAudioCallbackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.selvovel.glass3.core.camera.IUVCServiceRecordAudioCallback
            public void onAudioDataCreate(SharedMemoryDescriptor sharedMemoryDescriptor, int i) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.selvovel.glass3.core.camera.IUVCServiceRecordAudioCallback");
                    if (sharedMemoryDescriptor != null) {
                        obtain.writeInt(1);
                        sharedMemoryDescriptor.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    obtain.writeInt(i);
                    // Flag 1 is IBinder.FLAG_ONEWAY, so no reply parcel is passed and the caller
                    // does not wait; only when transact returns false and a default is registered
                    // is the same call repeated locally on it.
                    if (this.remote.transact(1, obtain, null, 1) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().onAudioDataCreate(sharedMemoryDescriptor, i);
                    }
                } finally {
                    obtain.recycle();
                }
            }

            @Override // com.selvovel.glass3.core.camera.IUVCServiceRecordAudioCallback
            public void onAudioDataAvailable(int i) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.selvovel.glass3.core.camera.IUVCServiceRecordAudioCallback");
                    obtain.writeInt(i);
                    if (this.remote.transact(2, obtain, null, 1) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().onAudioDataAvailable(i);
                    }
                } finally {
                    obtain.recycle();
                }
            }
        }
    }

    /**
     * Ignores every call and returns no binder, so it can act as a do-nothing callback or be
     * passed to setDefaultImpl.
     */
    public static class Default implements IUVCServiceRecordAudioCallback {
        @Override // android.os.IInterface, com.selvovel.glass3.core.camera.IUVCServiceRecordAudioCallback
        public IBinder asBinder() {
            return null;
        }

        @Override // com.selvovel.glass3.core.camera.IUVCServiceRecordAudioCallback
        public void onAudioDataCreate(SharedMemoryDescriptor sharedMemoryDescriptor, int i) throws RemoteException {
        }

        @Override // com.selvovel.glass3.core.camera.IUVCServiceRecordAudioCallback
        public void onAudioDataAvailable(int i) throws RemoteException {
        }
    }
}

/*
 * Defines a Binder callback used for still pictures. onFrameCreated passes an optional
 * SharedMemoryDescriptor together with frameId, width and height, and onFrameAvailable carries no
 * data. Proxy writes a 1 or 0 marker before the descriptor, and Stub reads the marker to decide
 * whether to rebuild it, so null arrives as null. Every call is sent one-way. A Proxy falls back
 * to the process-wide default set with setDefaultImpl only when transact returns false.
 */
package com.selvovel.glass3.core.camera;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.selvovel.glxss.common.memory.SharedMemoryDescriptor;

public interface IUVCServicePictureCallback extends IInterface {
    void onFrameAvailable() throws RemoteException;

    void onFrameCreated(SharedMemoryDescriptor sharedMemoryDescriptor, int i, int i2, int i3) throws RemoteException;

    public static abstract class Stub extends Binder implements IUVCServicePictureCallback {
        private static final String DESCRIPTOR = "com.selvovel.glass3.core.camera.IUVCServicePictureCallback";
        /**
         * onFrameCreated uses code 1 and onFrameAvailable uses code 2. These must match the
         * literals in Proxy and in onTransact.
         */
        static final int TRANSACTION_onFrameAvailable = 2;
        static final int TRANSACTION_onFrameCreated = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IUVCServicePictureCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IUVCServicePictureCallback)) {
                return new Proxy(obj);
            }
            return (IUVCServicePictureCallback) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        /**
         * The first non-null implementation wins. Later calls and null return false without
         * replacing it.
         */
        public static boolean setDefaultImpl(IUVCServicePictureCallback impl) {
            if (Proxy.sDefaultImpl != null || impl == null) {
                return false;
            }
            Proxy.sDefaultImpl = impl;
            return true;
        }

        public static IUVCServicePictureCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Code 1 falls past both checks to the onFrameCreated branch at the bottom. Code 2
            // dispatches onFrameAvailable, and unknown codes go to Binder.
            if (code != 1) {
                if (code != 2) {
                    if (code == 1598968902) {
                        reply.writeString(DESCRIPTOR);
                        return true;
                    }
                    return super.onTransact(code, data, reply, flags);
                }
                data.enforceInterface("com.selvovel.glass3.core.camera.IUVCServicePictureCallback");
                onFrameAvailable();
                return true;
            }
            data.enforceInterface("com.selvovel.glass3.core.camera.IUVCServicePictureCallback");
            // The arguments are read left to right: marker, optional descriptor, then frameId,
            // width and height. This is the exact order Proxy.onFrameCreated writes them.
            onFrameCreated(data.readInt() != 0 ? SharedMemoryDescriptor.CREATOR.createFromParcel(data) : null, data.readInt(), data.readInt(), data.readInt());
            return true;
        }

        private static class Proxy implements IUVCServicePictureCallback {
            public static IUVCServicePictureCallback sDefaultImpl;
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.selvovel.glass3.core.camera.IUVCServicePictureCallback
            public void onFrameCreated(SharedMemoryDescriptor descriptor, int frameId, int width, int height) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.selvovel.glass3.core.camera.IUVCServicePictureCallback");
                    // For example, a null descriptor is sent as token, 0, frameId, width, height,
                    // and the receiver then passes null.
                    if (descriptor != null) {
                        data.writeInt(1);
                        descriptor.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // These three ints follow the descriptor's fields, so the descriptor's parcel
                    // form must be read back in full before they can be read correctly.
                    data.writeInt(frameId);
                    data.writeInt(width);
                    data.writeInt(height);
                    // One-way transaction. The default implementation gets the call only when
                    // transact returns false and a default exists.
                    if (this.remote.transact(1, data, null, 1) || Stub.getDefaultImpl() == null) {
                    } else {
                        Stub.getDefaultImpl().onFrameCreated(descriptor, frameId, width, height);
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override // com.selvovel.glass3.core.camera.IUVCServicePictureCallback
            public void onFrameAvailable() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.selvovel.glass3.core.camera.IUVCServicePictureCallback");
                    if (this.remote.transact(2, data, null, 1) || Stub.getDefaultImpl() == null) {
                    } else {
                        Stub.getDefaultImpl().onFrameAvailable();
                    }
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation with a null binder, suitable as the fallback for setDefaultImpl.
     */
    class Default implements IUVCServicePictureCallback {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // com.selvovel.glass3.core.camera.IUVCServicePictureCallback
        public void onFrameCreated(SharedMemoryDescriptor descriptor, int frameId, int width, int height) throws RemoteException {
        }

        @Override // com.selvovel.glass3.core.camera.IUVCServicePictureCallback
        public void onFrameAvailable() throws RemoteException {
        }
    }
}

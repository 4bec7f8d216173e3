/*
 * Defines a Binder callback for a shared frame buffer. onFrameCreated hands over an optional
 * SharedMemoryDescriptor with a pixel format, and onFrameAvailable reports two ints, named frameId
 * and bytesUsed on the sending side. Proxy writes a presence marker before the descriptor, and
 * Stub rebuilds it with CREATOR only when the marker is non-zero, so a null descriptor arrives as
 * null. Both calls are one-way. As in the other callbacks, a default implementation receives a
 * call when the remote transact returns false.
 */
package com.selvovel.glass3.core.camera;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.selvovel.glxss.common.memory.SharedMemoryDescriptor;

public interface IUVCServiceOnFrameAvailable extends IInterface {
    void onFrameAvailable(int i, int i2) throws RemoteException;

    void onFrameCreated(SharedMemoryDescriptor sharedMemoryDescriptor, int i) throws RemoteException;

    public static abstract class Stub extends Binder implements IUVCServiceOnFrameAvailable {
        private static final String DESCRIPTOR = "com.selvovel.glass3.core.camera.IUVCServiceOnFrameAvailable";
        /**
         * Code 1 is onFrameCreated and code 2 is onFrameAvailable. The Proxy methods and
         * onTransact use the literal numbers, so all three places must change together.
         */
        static final int TRANSACTION_onFrameAvailable = 2;
        static final int TRANSACTION_onFrameCreated = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IUVCServiceOnFrameAvailable asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IUVCServiceOnFrameAvailable)) {
                return new Proxy(obj);
            }
            return (IUVCServiceOnFrameAvailable) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        public static boolean setDefaultImpl(IUVCServiceOnFrameAvailable impl) {
            if (Proxy.sDefaultImpl != null || impl == null) {
                return false;
            }
            Proxy.sDefaultImpl = impl;
            return true;
        }

        public static IUVCServiceOnFrameAvailable getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Code 1 skips both nested checks and reaches the onFrameCreated branch at the end.
            // Code 2 is handled inside, the descriptor query code is answered directly, and
            // anything else goes to Binder.
            if (code != 1) {
                if (code != 2) {
                    if (code == 1598968902) {
                        reply.writeString(DESCRIPTOR);
                        return true;
                    }
                    return super.onTransact(code, data, reply, flags);
                }
                data.enforceInterface("com.selvovel.glass3.core.camera.IUVCServiceOnFrameAvailable");
                // Java evaluates arguments left to right, so the first readInt is frameId and the
                // second is bytesUsed, the order Proxy writes them in.
                onFrameAvailable(data.readInt(), data.readInt());
                return true;
            }
            data.enforceInterface("com.selvovel.glass3.core.camera.IUVCServiceOnFrameAvailable");
            // The leading int is the presence marker. pixelFormat is read only after the
            // descriptor's own fields, so createFromParcel must consume exactly what writeToParcel
            // produced, or pixelFormat is read from the wrong position.
            onFrameCreated(data.readInt() != 0 ? SharedMemoryDescriptor.CREATOR.createFromParcel(data) : null, data.readInt());
            return true;
        }

        private static class Proxy implements IUVCServiceOnFrameAvailable {
            public static IUVCServiceOnFrameAvailable sDefaultImpl;
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.selvovel.glass3.core.camera.IUVCServiceOnFrameAvailable
            public void onFrameCreated(SharedMemoryDescriptor descriptor, int pixelFormat) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.selvovel.glass3.core.camera.IUVCServiceOnFrameAvailable");
                    // The marker lets the receiver tell a null descriptor apart from one that is
                    // present. For example, null is sent as token, 0, pixelFormat.
                    if (descriptor != null) {
                        data.writeInt(1);
                        descriptor.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(pixelFormat);
                    // One-way call (flag 1). The registered default is used only if transact
                    // returns false.
                    if (this.remote.transact(1, data, null, 1) || Stub.getDefaultImpl() == null) {
                    } else {
                        Stub.getDefaultImpl().onFrameCreated(descriptor, pixelFormat);
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override // com.selvovel.glass3.core.camera.IUVCServiceOnFrameAvailable
            public void onFrameAvailable(int frameId, int bytesUsed) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.selvovel.glass3.core.camera.IUVCServiceOnFrameAvailable");
                    data.writeInt(frameId);
                    data.writeInt(bytesUsed);
                    if (this.remote.transact(2, data, null, 1) || Stub.getDefaultImpl() == null) {
                    } else {
                        Stub.getDefaultImpl().onFrameAvailable(frameId, bytesUsed);
                    }
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * A no-op implementation whose asBinder returns null, usable as the fallback given to
     * Stub.setDefaultImpl.
     */
    class Default implements IUVCServiceOnFrameAvailable {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // com.selvovel.glass3.core.camera.IUVCServiceOnFrameAvailable
        public void onFrameCreated(SharedMemoryDescriptor descriptor, int pixelFormat) throws RemoteException {
        }

        @Override // com.selvovel.glass3.core.camera.IUVCServiceOnFrameAvailable
        public void onFrameAvailable(int frameId, int bytesUsed) throws RemoteException {
        }
    }
}

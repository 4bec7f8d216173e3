/*
 * Defines a one-way Binder callback with two calls: onFrameCreated passes a possibly null
 * SharedMemoryDescriptor along with a display index, and onFrameAvailable carries no data. The
 * proxy sends each call with FLAG_ONEWAY and no reply parcel, so the sender neither waits nor
 * receives remote exceptions. Stub checks the token, reads the fields in the same order and
 * dispatches. A default implementation, which can be set once, takes calls the remote does not
 * accept.
 */
package com.selvovel.glass3.core.lcd;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.selvovel.glxss.common.memory.SharedMemoryDescriptor;

public interface IDisplayFrameAvailable extends IInterface {
    public abstract class Stub extends Binder implements IDisplayFrameAvailable {

        /**
         * Codes must match between proxy and stub.
         */
        static final int TRANSACTION_onFrameCreated = 1;
        static final int TRANSACTION_onFrameAvailable = 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }
        private static final String DESCRIPTOR = "com.selvovel.glass3.core.lcd.IDisplayFrameAvailable";

        public static IDisplayFrameAvailable asInterface(android.os.IBinder binder) {
            if (binder == null) {
                return null;
            }
            android.os.IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IDisplayFrameAvailable)) {
                return (IDisplayFrameAvailable) iin;
            }
            return new FrameAvailableProxy(binder);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onFrameCreated: {
                    data.enforceInterface(DESCRIPTOR);
                    SharedMemoryDescriptor memDesc;
                    // A leading int marks presence: 0 means a null descriptor, and any other value
                    // means descriptor fields follow in the parcel.
                    if (0 != data.readInt()) {
                        memDesc = SharedMemoryDescriptor.CREATOR.createFromParcel(data);
                    } else {
                        memDesc = null;
                    }
                    int displayIndex = data.readInt();
                    onFrameCreated(memDesc, displayIndex);
                    // No reply is written, since one-way callers pass no reply parcel.
                    return true;
                }

                case TRANSACTION_onFrameAvailable: {
                    data.enforceInterface(DESCRIPTOR);
                    onFrameAvailable();
                    return true;
                }
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class FrameAvailableProxy implements IDisplayFrameAvailable {
            private IBinder remote;
            FrameAvailableProxy(android.os.IBinder remote) {
                this.remote = remote;
            }


            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onFrameCreated(SharedMemoryDescriptor memDesc, int displayIndex) throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 followed by the descriptor, or just 0 for null, to match the
                    // presence check in onTransact.
                    if (memDesc != null) {
                        data.writeInt(1);
                        memDesc.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(displayIndex);
                    // FLAG_ONEWAY returns without waiting for the receiver, so no reply or remote
                    // exception comes back.
                    boolean _status = remote.transact(Stub.TRANSACTION_onFrameCreated, data, null, IBinder.FLAG_ONEWAY);
                    // Falls back to the default implementation only when transact reports that the
                    // call was not handled.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onFrameCreated(memDesc, displayIndex);
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onFrameAvailable() throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = remote.transact(Stub.TRANSACTION_onFrameAvailable, data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onFrameAvailable();
                    }
                } finally {
                    data.recycle();
                }
            }



            public static IDisplayFrameAvailable defaultImpl;
        }

        public static IDisplayFrameAvailable getDefaultImpl() {
            return FrameAvailableProxy.defaultImpl;
        }

        /**
         * Accepts only the first non-null implementation and returns false otherwise.
         */
        public static boolean setDefaultImpl(IDisplayFrameAvailable impl) {
            if (FrameAvailableProxy.defaultImpl == null && impl != null) {
                FrameAvailableProxy.defaultImpl = impl;
                return true;
            }
            return false;
        }
    }

    void onFrameCreated(SharedMemoryDescriptor memDesc, int displayIndex) throws RemoteException;

    void onFrameAvailable() throws RemoteException;

    /**
     * Ignores both calls, and asBinder returns null.
     */
    public static class Default implements IDisplayFrameAvailable {

        @Override
        public void onFrameCreated(SharedMemoryDescriptor memDesc, int displayIndex) throws RemoteException {

        }

        @Override
        public void onFrameAvailable() throws RemoteException {

        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}

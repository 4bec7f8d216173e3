/*
 * Defines a binder callback interface for device connection results, in the usual Android IPC
 * layout. Stub runs on the receiving side: it unpacks each incoming parcel by transaction code and
 * calls onDeviceConnected or onDeviceConnectedEorr. asInterface hands out Proxy2 for a remote
 * binder, and Proxy2 packs the same calls into parcels. The descriptor string and transaction
 * codes 1 and 2 must agree between both sides, and Default is a no-op implementation.
 */
package com.selvovel.glass3.platform;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDeviceConnectListener extends IInterface {
    void onDeviceConnected(long realDeviceId) throws RemoteException;
    void onDeviceConnectedEorr(int errorcode) throws RemoteException;

    abstract class Stub extends Binder implements IDeviceConnectListener {
        private static final String DESCRIPTOR = "com.selvovel.glass3.platform.IDeviceConnectListener";
        static final int TRANSACTION_onDeviceConnected = 1;
        static final int TRANSACTION_onDeviceConnectedEorr = 2;

        /**
         * Attaching the local interface lets asInterface return this object directly when caller
         * and listener share a process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local Stub when queryLocalInterface finds one, and
         * otherwise a new Proxy2 wrapping the binder.
         */
        public static IDeviceConnectListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (IDeviceConnectListener)(iin != null && iin instanceof IDeviceConnectListener ? (IDeviceConnectListener)iin : new Proxy2(obj));
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor;
            switch(code) {
                case 1:
                    descriptor = DESCRIPTOR;
                    // enforceInterface checks the token written by Proxy2's writeInterfaceToken,
                    // so a parcel meant for another interface is rejected before any argument is
                    // read.
                    data.enforceInterface(descriptor);
                    long realDeviceId = data.readLong();
                    this.onDeviceConnected(realDeviceId);
                    reply.writeNoException();
                    return true;
                case 2:
                    descriptor = DESCRIPTOR;
                    data.enforceInterface(descriptor);
                    int errorcode = data.readInt();
                    this.onDeviceConnectedEorr(errorcode);
                    reply.writeNoException();
                    return true;
                // This code is answered with the descriptor string alone; no interface token is
                // checked and no callback runs.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Sets the fallback only once: a second call, or a null impl, leaves the existing one in
         * place and returns false.
         */
        public static boolean setDefaultImpl(IDeviceConnectListener impl) {
            if (IDeviceConnectListener.Stub.Proxy2.defaultImpl == null && impl != null) {
                IDeviceConnectListener.Stub.Proxy2.defaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static IDeviceConnectListener getDefaultImpl() {
            return Proxy2.defaultImpl;
        }

        private static class Proxy2 implements IDeviceConnectListener {
            private IBinder binder;
            /**
             * Shared by all proxies; used only when transact returns false.
             */
            public static IDeviceConnectListener defaultImpl;

            Proxy2(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.binder;
            }
            @Override
            public void onDeviceConnected(long realDeviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.selvovel.glass3.platform.IDeviceConnectListener");
                    data.writeLong(realDeviceId);
                    // Flags 0 makes this a two-way call that waits for the reply. When transact
                    // returns false and a default impl is set, the call goes to that impl instead
                    // and the reply is never read.
                    boolean res = this.binder.transact(1, data, reply, 0);
                    if (!res && IDeviceConnectListener.Stub.getDefaultImpl() != null) {
                        IDeviceConnectListener.Stub.getDefaultImpl().onDeviceConnected(realDeviceId);
                        return;
                    }

                    // Rethrows an exception the receiving side wrote into the reply; the finally
                    // block recycles both parcels on every path, including the early return.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
            @Override
            public void onDeviceConnectedEorr(int errorcode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.selvovel.glass3.platform.IDeviceConnectListener");
                    data.writeInt(errorcode);
                    boolean res = this.binder.transact(2, data, reply, 0);
                    if (!res && IDeviceConnectListener.Stub.getDefaultImpl() != null) {
                        IDeviceConnectListener.Stub.getDefaultImpl().onDeviceConnectedEorr(errorcode);
                        return;
                    }

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }
    }
    /**
     * Every method does nothing and asBinder returns null, so it can be passed to setDefaultImpl
     * as a fallback.
     */
    class Default implements IDeviceConnectListener {
        public Default() {
        }

        @Override
        public void onDeviceConnected(long realDeviceId) throws RemoteException {

        }
        @Override
        public void onDeviceConnectedEorr(int errorcode) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

}

/*
 * Carries a single boolean auto-focus result across Binder. Stub receives parcels and calls
 * onAutoFocus. Stub.asInterface gives senders either the local Stub or a proxy that writes the
 * boolean as an int and sends a one-way transaction. A default implementation, set at most once
 * per process, takes calls the remote does not accept.
 */
package com.selvovel.glass3.core.camera;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUVCServicesAutoFocusCallback extends IInterface {

    public static abstract class Stub extends Binder implements IUVCServicesAutoFocusCallback {
        private static final String DESCRIPTOR = "com.selvovel.glass3.core.camera.IUVCServicesAutoFocusCallback";
        /**
         * Code 1 is the only method code; onTransact and the proxy both depend on it.
         */
        static final int TRANSACTION_onAutoFocus = 1;

        public Stub() {
            attachInterface(this, "com.selvovel.glass3.core.camera.IUVCServicesAutoFocusCallback");
        }

        public static IUVCServicesAutoFocusCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface("com.selvovel.glass3.core.camera.IUVCServicesAutoFocusCallback");
            // Without a local object of this type the binder is treated as remote and wrapped in a
            // proxy.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IUVCServicesAutoFocusCallback)) {
                return new AutoFocusCallbackProxy(binder);
            }
            return (IUVCServicesAutoFocusCallback) queryLocalInterface;
        }

        public static IUVCServicesAutoFocusCallback getDefaultImpl() {
            return AutoFocusCallbackProxy.defaultImpl;
        }

        public static boolean setDefaultImpl(IUVCServicesAutoFocusCallback iUVCServicesAutoFocusCallback) {
            // Only the first non-null default is kept; later calls return false.
            if (AutoFocusCallbackProxy.defaultImpl != null || iUVCServicesAutoFocusCallback == null) {
                return false;
            }
            AutoFocusCallbackProxy.defaultImpl = iUVCServicesAutoFocusCallback;
            return true;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            if (i == 1) {
                parcel.enforceInterface("com.selvovel.glass3.core.camera.IUVCServicesAutoFocusCallback");
                // Any nonzero int reads as true, so the proxy's 1 becomes true and 0 becomes
                // false.
                onAutoFocus(parcel.readInt() != 0);
                return true;
            } else if (i != 1598968902) {
                return super.onTransact(i, parcel, parcel2, i2);
            } else {
                parcel2.writeString("com.selvovel.glass3.core.camera.IUVCServicesAutoFocusCallback");
                return true;
            }
        }

        private static class AutoFocusCallbackProxy implements IUVCServicesAutoFocusCallback {
            /**
             * Shared by all proxies of this interface, written only via Stub.setDefaultImpl.
             */
            public static IUVCServicesAutoFocusCallback defaultImpl;
            private IBinder remote;

            AutoFocusCallbackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.selvovel.glass3.core.camera.IUVCServicesAutoFocusCallback
            public void onAutoFocus(boolean z) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.selvovel.glass3.core.camera.IUVCServicesAutoFocusCallback");
                    obtain.writeInt(z ? 1 : 0);
                    // Flag 1 makes the call one-way with no reply; the registered default is
                    // called locally only if transact returns false.
                    if (this.remote.transact(1, obtain, null, 1) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().onAutoFocus(z);
                    }
                } finally {
                    obtain.recycle();
                }
            }
        }
    }

    void onAutoFocus(boolean z) throws RemoteException;

    /**
     * A no-op callback with no binder, usable as a default or placeholder.
     */
    public static class Default implements IUVCServicesAutoFocusCallback {
        @Override // android.os.IInterface, com.selvovel.glass3.core.camera.IUVCServicesAutoFocusCallback
        public IBinder asBinder() {
            return null;
        }

        @Override // com.selvovel.glass3.core.camera.IUVCServicesAutoFocusCallback
        public void onAutoFocus(boolean z) throws RemoteException {
        }
    }
}

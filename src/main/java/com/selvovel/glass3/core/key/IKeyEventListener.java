/*
 * Carries one key event, a status and a key code, across a Binder connection to a listener. Stub
 * is the receiving side: onTransact checks the interface token, reads the two ints in the order
 * status then keyCode, and calls onKeyChanged. asInterface gives callers the local object when the
 * binder lives in this process, and otherwise a proxy that writes the same two ints into a Parcel
 * and sends them. Default does nothing, and setDefaultImpl installs one fallback that proxies call
 * when the remote side does not handle the code.
 */
package com.selvovel.glass3.core.key;

import android.os.IBinder;
import android.os.RemoteException;

public interface IKeyEventListener extends android.os.IInterface {
    abstract class Stub extends android.os.Binder implements
            com.selvovel.glass3.core.key.IKeyEventListener {
        /**
         * Both sides write or check this token on every call, so the strings must match;
         * enforceInterface throws SecurityException on a mismatch.
         */
        private static final java.lang.String DESCRIPTOR = "com.selvovel.glass3.core.key" +
                ".IKeyEventListener";

        public Stub() {
            // Attaching makes queryLocalInterface on this binder return this object, which lets
            // asInterface skip the proxy within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.selvovel.glass3.core.key.IKeyEventListener asInterface
                (android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // This is non-null only for a binder attached in this process; a binder from another
            // process yields null and gets wrapped.
            android.os.IInterface iin =
                    obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.selvovel.glass3.core.key.IKeyEventListener))) {
                return ((com.selvovel.glass3.core.key.IKeyEventListener) iin);
            }
            return new KeyEventListenerProxy(obj);
        }

        public static com.selvovel.glass3.core.key.IKeyEventListener getDefaultImpl() {
            return KeyEventListenerProxy.sDefaultImpl;
        }

        public static boolean setDefaultImpl(com.selvovel.glass3.core.key.IKeyEventListener impl) {
            // Only the first non-null implementation is stored; later calls leave it unchanged and
            // return false.
            if (KeyEventListenerProxy.sDefaultImpl == null && impl != null) {
                KeyEventListenerProxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int
                flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onKeyChanged: {
                    // Arguments must be read in the proxy's write order, status then keyCode, or
                    // the values swap.
                    data.enforceInterface(descriptor);
                    int status = data.readInt();
                    int keyCode = data.readInt();
                    this.onKeyChanged(status, keyCode);
                    // The proxy calls readException on every reply, so the header must be written
                    // even though there is no return value.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes go to Binder's default handling, which returns false.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Proxy and stub must agree on this number for the call to reach onKeyChanged.
         */
        static final int TRANSACTION_onKeyChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        private static class KeyEventListenerProxy implements IKeyEventListener {
            /**
             * Shared by every proxy instance; it is set only through Stub.setDefaultImpl.
             */
            public static IKeyEventListener sDefaultImpl;
            private IBinder mRemote;

            KeyEventListenerProxy(IBinder obj) {
                this.mRemote = obj;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void onKeyChanged(int status, int keyCode) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(status);
                    _data.writeInt(keyCode);
                    // Flags 0 makes this a blocking call that waits for the reply; false means the
                    // remote did not handle the code, and only then is the fallback used.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onKeyChanged, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onKeyChanged(status, keyCode);
                        return;
                    }
                    // Rethrows, on this side, an exception that the remote wrote into the reply.
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both Parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * A no-op listener whose asBinder returns null, so it has no binder to send.
     */
    class Default implements com.selvovel.glass3.core.key.IKeyEventListener {
        @Override
        public void onKeyChanged(int status, int keyCode) throws android.os.RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    void onKeyChanged(int status, int keyCode) throws android.os.RemoteException;
}

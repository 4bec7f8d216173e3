/*
 * Defines the Binder contract for a key service: open a USB device, attach or detach key event
 * listeners for an int key, and release one key or all of them. Stub.onTransact decodes each call
 * by its transaction code and passes the arguments to the implementing method. The proxy encodes
 * the same arguments in the same order and sends them to the remote binder. Each call writes the
 * interface token first, and each reply carries an exception header before any result. Default
 * returns 0 or false and does nothing, and it can be installed through setDefaultImpl as the
 * fallback for calls the remote side does not handle.
 */
package com.selvovel.glass3.core.key;

import android.hardware.usb.UsbDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IKeyServiceAIDL extends IInterface {
    abstract class Stub extends Binder implements IKeyServiceAIDL {
        /**
         * The token written before every call's arguments; enforceInterface in onTransact rejects
         * requests whose token differs.
         */
        private static final String DESCRIPTOR = "com.selvovel.glass3.core.key.IKeyServiceAIDL";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder attached in this process returns the original object,
         * and any other binder is wrapped in a proxy.
         */
        public static IKeyServiceAIDL asInterface(IBinder binder) {
            if ((binder == null)) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (((iInterface != null) && (iInterface instanceof IKeyServiceAIDL))) {
                return ((IKeyServiceAIDL) iInterface);
            }
            return new KeyServiceAidlProxy(binder);
        }

        public static IKeyServiceAIDL getDefaultImpl() {
            return KeyServiceAidlProxy.sDefaultImpl;
        }

        /**
         * Only the first non-null implementation is kept; the slot is a static shared by all
         * proxies.
         */
        public static boolean setDefaultImpl(IKeyServiceAIDL impl) {
            if (KeyServiceAidlProxy.sDefaultImpl == null && impl != null) {
                KeyServiceAidlProxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        @Override
        public IBinder asBinder() {
            return (IBinder) this;
        }

        @Override
        public boolean onTransact(int pCode, Parcel pData, Parcel pReply, int pFlags) throws
                RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (pCode) {
                case INTERFACE_TRANSACTION: {
                    pReply.writeString(descriptor);
                    return true;
                }
                // A leading int flag tells whether a UsbDevice follows: nonzero means the device
                // is read from the Parcel, and 0 means it is null. The reply carries the exception
                // header, then the int result.
                case TRANSACTION_open: {
                    pData.enforceInterface(descriptor);
                    android.hardware.usb.UsbDevice _arg0;
                    if ((0 != pData.readInt())) {
                        _arg0 = android.hardware.usb.UsbDevice.CREATOR.createFromParcel(pData);
                    } else {
                        _arg0 = null;
                    }
                    int _result = this.open(_arg0);
                    pReply.writeNoException();
                    pReply.writeInt(_result);
                    return true;
                }
                // Reads a single int key; the reply body holds only the exception header.
                case TRANSACTION_release: {
                    pData.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = pData.readInt();
                    this.release(_arg0);
                    pReply.writeNoException();
                    return true;
                }
                // Takes no arguments, so only the token is checked.
                case TRANSACTION_releaseAll: {
                    pData.enforceInterface(descriptor);
                    this.releaseAll();
                    pReply.writeNoException();
                    return true;
                }
                // Reads the key, then a strong binder that IKeyEventListener.Stub.asInterface
                // turns back into a listener. It is the original object if the listener is in this
                // process, a proxy if it is elsewhere, and null if a null binder was sent. The
                // boolean result is written as 1 or 0.
                case TRANSACTION_registerKeyEventLister: {
                    pData.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = pData.readInt();
                    com.selvovel.glass3.core.key.IKeyEventListener _arg1;
                    _arg1 = com.selvovel.glass3.core.key.IKeyEventListener.Stub.asInterface(pData
                            .readStrongBinder());
                    boolean _result = this.registerKeyEventLister(_arg0, _arg1);
                    pReply.writeNoException();
                    pReply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                // Uses the same layout as registration, so the service receives the same listener
                // binder that was registered.
                case TRANSACTION_unregisterKeyEventListener: {
                    pData.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = pData.readInt();
                    com.selvovel.glass3.core.key.IKeyEventListener _arg1;
                    _arg1 = com.selvovel.glass3.core.key.IKeyEventListener.Stub.asInterface(pData
                            .readStrongBinder());
                    boolean _result = this.unregisterKeyEventListener(_arg0, _arg1);
                    pReply.writeNoException();
                    pReply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                default: {
                    // Codes outside the five below fall through to Binder's default handling.
                    return super.onTransact(pCode, pData, pReply, pFlags);
                }
            }
        }

        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION, and both sides must use the same
         * numbering; changing one value without the other routes calls to the wrong method.
         */
        static final int TRANSACTION_open = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_release = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_releaseAll = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_registerKeyEventLister = (IBinder.FIRST_CALL_TRANSACTION + 3)
                ;
        static final int TRANSACTION_unregisterKeyEventListener = (IBinder
                .FIRST_CALL_TRANSACTION + 4);

        private static class KeyServiceAidlProxy implements IKeyServiceAIDL {
            private IBinder mRemote;
            /**
             * A static shared by all proxies, filled only through Stub.setDefaultImpl.
             */
            public static IKeyServiceAIDL sDefaultImpl;

            KeyServiceAidlProxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public int open(android.hardware.usb.UsbDevice device) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Matches the stub's decoding. A non-null device is written as 1 followed by
                    // its parcel form, and a null device as 0 with no body.
                    if ((device != null)) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // A false return means the remote did not handle the code; the fallback is
                    // used only if one has been set.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_open, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().open(device);
                    }
                    _reply.readException();
                    // The result is read after readException, following the stub's write order.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean registerKeyEventLister(int key, IKeyEventListener listener) throws
                    RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(key);
                    // Sends the listener's binder, which for a local Stub is the object itself and
                    // for a proxy is its remote binder. A null listener sends a null binder.
                    _data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)))
                    ;
                    boolean _status = mRemote.transact(Stub.TRANSACTION_registerKeyEventLister,
                            _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().registerKeyEventLister(key, listener);
                    }
                    _reply.readException();
                    // Any nonzero int decodes as true, matching the stub's 1 or 0.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void release(int key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(key);
                    // Blocks until the remote method returns, because flags are 0.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_release, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().release(key);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void releaseAll() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends only the interface token, with no arguments.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_releaseAll, _data, _reply,
                            0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().releaseAll();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean unregisterKeyEventListener(int key, IKeyEventListener listener) throws
                    RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(key);
                    _data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)))
                    ;
                    // The listener is encoded exactly as in registration so the service can match
                    // it against its registered binders.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterKeyEventListener,
                            _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().unregisterKeyEventListener(key, listener);
                    }
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * A fallback that returns 0 from open and false from both listener calls, and does nothing on
     * release; asBinder is null.
     */
    class Default implements IKeyServiceAIDL {
        @Override
        public int open(UsbDevice device) throws RemoteException {
            return 0;
        }

        @Override
        public boolean registerKeyEventLister(int key, IKeyEventListener listener) throws
                RemoteException {
            return false;
        }

        @Override
        public void release(int key) throws RemoteException {

        }

        @Override
        public void releaseAll() throws RemoteException {

        }

        @Override
        public boolean unregisterKeyEventListener(int key, IKeyEventListener listener) throws
                RemoteException {
            return false;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    int open(UsbDevice device) throws RemoteException;

    boolean registerKeyEventLister(int key, IKeyEventListener listener) throws RemoteException;

    void release(int key) throws RemoteException;

    void releaseAll() throws RemoteException;

    boolean unregisterKeyEventListener(int key, IKeyEventListener listener) throws RemoteException;
}

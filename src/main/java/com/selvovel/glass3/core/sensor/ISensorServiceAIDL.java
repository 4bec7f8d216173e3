/*
 * Defines a Binder IPC contract for a sensor service and both ends of its transport. The Stub
 * receives transactions and forwards them to a concrete implementation, while the nested proxy
 * turns each interface call into a Parcel sent to a remote IBinder. Each call travels as an
 * interface token, then its arguments in a fixed order, under a numbered transaction code. The
 * stub checks the token, reads the arguments in that same order, calls the method, and writes a
 * no-exception marker followed by any result. A process-wide fallback, set once through
 * Stub.setDefaultImpl, is shared by every proxy and used only when a transaction reports it was
 * not handled.
 */
package com.selvovel.glass3.core.sensor;

import android.hardware.usb.UsbDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Methods return int status codes or booleans whose meaning is left to the implementing service,
 * and every method can throw RemoteException when called through a proxy.
 */
public interface ISensorServiceAIDL extends IInterface
{
    int getSensorSwitch(int type) throws RemoteException;

    int open(UsbDevice device) throws RemoteException;

    boolean registerHeadGestureLister(int type, IHeadGestureListener listener) throws RemoteException;

    boolean registerSensorLister(int type, int duration, ISensorEventListener listener) throws RemoteException;

    void release(int id) throws RemoteException;

    void releaseAll() throws RemoteException;

    int resetHeadGesture(int id) throws RemoteException;

    /**
     * values may be null or of any length; it crosses the boundary as a length-prefixed float
     * array and is rebuilt as a separate array on the service side.
     */
    int setSensorCalibration(int type, float[] values) throws RemoteException;

    int setSensorSwitch(int type, int status) throws RemoteException;

    boolean unregisterHeadGestureListener(int type, IHeadGestureListener listener) throws RemoteException;

    boolean unregisterSensorListener(int type, ISensorEventListener listener) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements ISensorServiceAIDL
    {
        /**
         * Identifies this interface in every transaction. The proxy writes the same text as its
         * interface token and the stub rejects data whose token differs, so both must change
         * together.
         */
        private static final String DESCRIPTOR = "com.selvovel.glass3.core.sensor.ISensorServiceAIDL";
        /**
         * Transaction codes tie each proxy call to its onTransact case, and codes 1 through 11 are
         * each used exactly once. They must match in client and service builds, because changing
         * or reusing one routes calls to the wrong method.
         */
        static final int TRANSACTION_getSensorSwitch = 8;
        static final int TRANSACTION_open = 1;
        static final int TRANSACTION_registerHeadGestureLister = 6;
        static final int TRANSACTION_registerSensorLister = 4;
        static final int TRANSACTION_release = 2;
        static final int TRANSACTION_releaseAll = 3;
        static final int TRANSACTION_resetHeadGesture = 11;
        static final int TRANSACTION_setSensorCalibration = 10;
        static final int TRANSACTION_setSensorSwitch = 9;
        static final int TRANSACTION_unregisterHeadGestureListener = 7;
        static final int TRANSACTION_unregisterSensorListener = 5;

        public Stub()
        {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, which is
            // how asInterface returns the object itself instead of a proxy when caller and service
            // share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ISensorServiceAIDL interface,
         * generating a proxy if needed.
         */
        public static ISensorServiceAIDL asInterface(android.os.IBinder obj)
        {
            // A null binder yields null rather than a proxy, so callers must check the result.
            if ((obj == null))
            {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local object is returned directly, so calls skip Parcel marshalling and arguments
            // such as float arrays reach the implementation as the same objects.
            if (((iin != null) && (iin instanceof ISensorServiceAIDL)))
            {
                return ((ISensorServiceAIDL) iin);
            }
            // Any other binder is wrapped in a new proxy on every call to asInterface.
            return new Stub.ServiceProxy(obj);
        }

        /**
         * Returns the fallback stored on the proxy class, or null until setDefaultImpl has
         * succeeded.
         */
        public static ISensorServiceAIDL getDefaultImpl()
        {
            return ServiceProxy.defaultImpl;
        }

        public static boolean setDefaultImpl(ISensorServiceAIDL impl)
        {
            // Only the first non-null implementation is accepted. Later calls and null arguments
            // return false and leave the stored fallback unchanged, so it cannot be replaced or
            // cleared through this method.
            if (ServiceProxy.defaultImpl == null && impl != null) {
                ServiceProxy.defaultImpl = impl;
                return true;
            }
            return false;
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        /**
         * For calls from another process this runs on a Binder thread, so the implementation may
         * receive concurrent calls.
         */
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            // Each case must read arguments in exactly the order the matching proxy method wrote
            // them. Parcel data carries no field names, so a mismatch silently shifts every later
            // value.
            switch (code) {

                // INTERFACE_TRANSACTION is the platform's descriptor query and is answered without
                // checking an interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_open: {
                    // enforceInterface throws SecurityException if the incoming token is not
                    // DESCRIPTOR, so every method case starts with it before reading any argument.
                    data.enforceInterface(DESCRIPTOR);
                    // The leading int is a presence flag written by the proxy. Non-zero means a
                    // UsbDevice follows; zero means the device was null and nothing else was
                    // written.
                    int _result = this.open((data.readInt()!=0?UsbDevice.CREATOR.createFromParcel(data):null));
                    // writeNoException must come before the result, because the proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_release: {
                    data.enforceInterface(DESCRIPTOR);
                    this.release(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_releaseAll: {
                    data.enforceInterface(DESCRIPTOR);
                    this.releaseAll();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerSensorLister: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments arrive as type, duration, then the listener binder, matching the
                    // proxy's write order. The binder is turned back into an ISensorEventListener
                    // before the call.
                    boolean _result = this.registerSensorLister(data.readInt(), data.readInt(), com.selvovel.glass3.core.sensor.ISensorEventListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    // Booleans travel as int 1 or 0, and the proxy treats any non-zero value as
                    // true.
                    reply.writeInt(((_result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_unregisterSensorListener: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.unregisterSensorListener(data.readInt(), com.selvovel.glass3.core.sensor.ISensorEventListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(((_result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_registerHeadGestureLister: {
                    data.enforceInterface(DESCRIPTOR);
                    // The listener binder is converted through
                    // IHeadGestureListener.Stub.asInterface after the type int has been read.
                    boolean _result = this.registerHeadGestureLister(data.readInt(), IHeadGestureListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(((_result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_unregisterHeadGestureListener: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.unregisterHeadGestureListener(data.readInt(), IHeadGestureListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(((_result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_getSensorSwitch: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getSensorSwitch(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setSensorSwitch: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.setSensorSwitch(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setSensorCalibration: {
                    data.enforceInterface(DESCRIPTOR);
                    // createFloatArray rebuilds the array written by writeFloatArray, so the
                    // implementation gets its own array, or null when the caller passed null.
                    int _result = this.setSensorCalibration(data.readInt(), data.createFloatArray());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_resetHeadGesture: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.resetHeadGesture(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
            }
            // Unknown codes fall through to Binder's own handling, which returns false for codes
            // it does not recognise, so the proxy sees an unhandled transaction.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation holding the remote binder. Every method obtains two Parcels,
         * writes the token and arguments, and calls transact. Both Parcels are recycled in
         * finally, including on the early fallback return.
         */
        private static class ServiceProxy implements ISensorServiceAIDL
        {
            private IBinder binder;
            /**
             * Shared by every proxy instance and written only by Stub.setDefaultImpl.
             */
            public static ISensorServiceAIDL defaultImpl;
            ServiceProxy(IBinder remote) {
                binder = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return binder;
            }

            @Override
            public int getSensorSwitch(int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    // This is the same text as DESCRIPTOR, which the stub's enforceInterface
                    // compares against.
                    _data.writeInterfaceToken("com.selvovel.glass3.core.sensor.ISensorServiceAIDL");
                    _data.writeInt(type);
                    // Flags 0 makes this a blocking two-way call that waits until the reply Parcel
                    // has been filled.
                    boolean _status = binder.transact(TRANSACTION_getSensorSwitch, _data, _reply, 0);
                    // transact returns false when the remote side did not handle the code. Only
                    // then, and only if a fallback was set, is the call repeated on the fallback
                    // with the original arguments. Otherwise the reply is read as usual.
                    if (!_status && ISensorServiceAIDL.Stub.getDefaultImpl() != null) {
                        return ISensorServiceAIDL.Stub.getDefaultImpl().getSensorSwitch(type);
                    }
                    // readException rethrows an exception the service wrote into the reply. It
                    // must precede readInt because that exception header sits ahead of the result.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int open(UsbDevice device) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken("com.selvovel.glass3.core.sensor.ISensorServiceAIDL");
                    // The 1 or 0 flag lets the stub tell a null device from a written one, so it
                    // is written in both branches.
                    if ((device != null)) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = binder.transact(TRANSACTION_open, _data, _reply, 0);
                    if (!_status && ISensorServiceAIDL.Stub.getDefaultImpl() != null) {
                        // The fallback receives the original UsbDevice object, not one read back
                        // from the Parcel.
                        return ISensorServiceAIDL.Stub.getDefaultImpl().open(device);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean registerHeadGestureLister(int type, IHeadGestureListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken("com.selvovel.glass3.core.sensor.ISensorServiceAIDL");
                    _data.writeInt(type);
                    // A null listener is sent as a null binder rather than failing here, and the
                    // service receives whatever its side makes of that binder.
                    _data.writeStrongBinder(((listener != null)?listener.asBinder():null));
                    boolean _status = binder.transact(TRANSACTION_registerHeadGestureLister, _data, _reply, 0);
                    if (!_status && ISensorServiceAIDL.Stub.getDefaultImpl() != null) {
                        return ISensorServiceAIDL.Stub.getDefaultImpl().registerHeadGestureLister(type, listener);
                    }
                    _reply.readException();
                    // Any non-zero reply int counts as true, matching the stub's 1 or 0 encoding.
                    _result = (0!=_reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean registerSensorLister(int type, int duration, ISensorEventListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken("com.selvovel.glass3.core.sensor.ISensorServiceAIDL");
                    _data.writeInt(type);
                    _data.writeInt(duration);
                    _data.writeStrongBinder(((listener != null)?listener.asBinder():null));
                    boolean _status = binder.transact(TRANSACTION_registerSensorLister, _data, _reply, 0);
                    if (!_status && ISensorServiceAIDL.Stub.getDefaultImpl() != null) {
                        return ISensorServiceAIDL.Stub.getDefaultImpl().registerSensorLister(type, duration, listener);
                    }
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void release(int id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.selvovel.glass3.core.sensor.ISensorServiceAIDL");
                    _data.writeInt(id);
                    boolean _status = binder.transact(TRANSACTION_release, _data, _reply, 0);
                    // release returns nothing, so the fallback is called only for its effect and
                    // the method returns at once. The finally block still recycles both Parcels.
                    if (!_status && ISensorServiceAIDL.Stub.getDefaultImpl() != null) {
                        ISensorServiceAIDL.Stub.getDefaultImpl().release(id);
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
                    _data.writeInterfaceToken("com.selvovel.glass3.core.sensor.ISensorServiceAIDL");
                    // releaseAll carries no arguments; the Parcel holds only the interface token.
                    boolean _status = binder.transact(TRANSACTION_releaseAll, _data, _reply, 0);
                    if (!_status && ISensorServiceAIDL.Stub.getDefaultImpl() != null) {
                        ISensorServiceAIDL.Stub.getDefaultImpl().releaseAll();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int resetHeadGesture(int id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken("com.selvovel.glass3.core.sensor.ISensorServiceAIDL");
                    _data.writeInt(id);
                    boolean _status = binder.transact(TRANSACTION_resetHeadGesture, _data, _reply, 0);
                    if (!_status && ISensorServiceAIDL.Stub.getDefaultImpl() != null) {
                        return ISensorServiceAIDL.Stub.getDefaultImpl().resetHeadGesture(id);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setSensorCalibration(int type, float[] values) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken("com.selvovel.glass3.core.sensor.ISensorServiceAIDL");
                    _data.writeInt(type);
                    // writeFloatArray writes the length before the elements, so an empty array and
                    // null stay distinct on the other side.
                    _data.writeFloatArray(values);
                    boolean _status = binder.transact(TRANSACTION_setSensorCalibration, _data, _reply, 0);
                    if (!_status && ISensorServiceAIDL.Stub.getDefaultImpl() != null) {
                        return ISensorServiceAIDL.Stub.getDefaultImpl().setSensorCalibration(type, values);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setSensorSwitch(int type, int status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken("com.selvovel.glass3.core.sensor.ISensorServiceAIDL");
                    _data.writeInt(type);
                    _data.writeInt(status);
                    boolean _status = binder.transact(TRANSACTION_setSensorSwitch, _data, _reply, 0);
                    if (!_status && ISensorServiceAIDL.Stub.getDefaultImpl() != null) {
                        return ISensorServiceAIDL.Stub.getDefaultImpl().setSensorSwitch(type, status);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean unregisterHeadGestureListener(int type, IHeadGestureListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken("com.selvovel.glass3.core.sensor.ISensorServiceAIDL");
                    _data.writeInt(type);
                    _data.writeStrongBinder(((listener != null)?listener.asBinder():null));
                    boolean _status = binder.transact(TRANSACTION_unregisterHeadGestureListener, _data, _reply, 0);
                    if (!_status && ISensorServiceAIDL.Stub.getDefaultImpl() != null) {
                        return ISensorServiceAIDL.Stub.getDefaultImpl().unregisterHeadGestureListener(type, listener);
                    }
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean unregisterSensorListener(int type, ISensorEventListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken("com.selvovel.glass3.core.sensor.ISensorServiceAIDL");
                    _data.writeInt(type);
                    _data.writeStrongBinder(((listener != null)?listener.asBinder():null));
                    boolean _status = binder.transact(TRANSACTION_unregisterSensorListener, _data, _reply, 0);
                    if (!_status && ISensorServiceAIDL.Stub.getDefaultImpl() != null) {
                        return ISensorServiceAIDL.Stub.getDefaultImpl().unregisterSensorListener(type, listener);
                    }
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * No-op implementation returning default values.
     */
    public static class Default implements ISensorServiceAIDL
    {
        /**
         * Every method returns 0, false or nothing, and asBinder returns null. Installed as the
         * fallback, it makes an unhandled call look like a zero or false result instead of an
         * error.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public int getSensorSwitch(int type) throws RemoteException {
            return 0;
        }

        @Override
        public int open(UsbDevice device) throws RemoteException {
            return 0;
        }

        @Override
        public boolean registerHeadGestureLister(int type, IHeadGestureListener listener) throws RemoteException {
            return false;
        }

        @Override
        public boolean registerSensorLister(int type, int duration, ISensorEventListener listener) throws RemoteException {
            return false;
        }

        @Override
        public void release(int id) throws RemoteException {}

        @Override
        public void releaseAll() throws RemoteException {}

        @Override
        public int resetHeadGesture(int id) throws RemoteException {
            return 0;
        }

        @Override
        public int setSensorCalibration(int type, float[] values) throws RemoteException {
            return 0;
        }

        @Override
        public int setSensorSwitch(int type, int status) throws RemoteException {
            return 0;
        }

        @Override
        public boolean unregisterHeadGestureListener(int type, IHeadGestureListener listener) throws RemoteException {
            return false;
        }

        @Override
        public boolean unregisterSensorListener(int type, ISensorEventListener listener) throws RemoteException {
            return false;
        }
    }
}

/*
 * Binder interface for delivering a sensor type and an optional SensorEvent across processes. The
 * Proxy writes the descriptor token, the type, a presence flag and, when present, the event's
 * parcel form, then transacts. The Stub's onTransact reads them back in the same order and calls
 * onSensorChanged. A static defaultImpl, shared by every proxy, is called locally when the remote
 * side does not handle the transaction.
 */
package com.selvovel.glass3.core.sensor;

import android.os.RemoteException;

/**
 * AIDL for receiving sensor events.
 *
 */
public interface ISensorEventListener extends android.os.IInterface {
    /**
     * Called when sensor values have changed.
     */
    void onSensorChanged(int sensorType, SensorEvent event) throws RemoteException;

    /** Default implementation for ISensorEventListener. */
    public static class Default implements ISensorEventListener {
        @Override
        public void onSensorChanged(int sensorType, SensorEvent event) throws RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            // Default has no binder behind it, so asBinder returns null.
            return null;
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements ISensorEventListener {
        private static final String DESCRIPTOR = "com.selvovel.glass3.core.sensor.ISensorEventListener";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface return this
            // object directly for callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.selvovel.glass3.core.sensor.ISensorEventListener interface,
         * generating a proxy if needed.
         */
        public static com.selvovel.glass3.core.sensor.ISensorEventListener asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A local match is returned unwrapped, so same-process callers receive the original
            // SensorEvent object without any marshalling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.selvovel.glass3.core.sensor.ISensorEventListener))) {
                return ((com.selvovel.glass3.core.sensor.ISensorEventListener) iin);
            }
            // Each call for a remote binder creates a new proxy, but every proxy shares the one
            // static defaultImpl.
            return new SensorEventListenerProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        public static ISensorEventListener getDefaultImpl() {
            return SensorEventListenerProxy.defaultImpl;
        }

        /**
         * Only the first non-null implementation is accepted. Later calls return false, so the
         * fallback cannot be replaced once it is set.
         */
        public static boolean setDefaultImpl(ISensorEventListener impl) {
            if (SensorEventListenerProxy.defaultImpl == null && impl != null) {
                SensorEventListenerProxy.defaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * The proxy and the stub must use the same code. This interface's only method uses the
         * first call code.
         */
        static final int TRANSACTION_onSensorChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                                  int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onSensorChanged: {
                    // Throws SecurityException if the token the proxy wrote does not match
                    // DESCRIPTOR, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    com.selvovel.glass3.core.sensor.SensorEvent _arg1;
                    // Reads the presence flag the proxy wrote. For example, a null event is sent
                    // as the int 0 and arrives as null, while 1 is followed by the event's fields
                    // for CREATOR to rebuild.
                    if ((0 != data.readInt())) {
                        _arg1 = com.selvovel.glass3.core.sensor.SensorEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    this.onSensorChanged(_arg0, _arg1);
                    // Marks the reply as error-free, so the proxy's readException returns
                    // normally.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Binder handles the codes it defines itself and returns false for any others.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class SensorEventListenerProxy implements ISensorEventListener {
            private android.os.IBinder remote;

            SensorEventListenerProxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public void onSensorChanged(int sensorType, SensorEvent event) throws RemoteException {
                // Both parcels come from a pool and are recycled in finally, including on the
                // early fallback return and when transact throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The write order here (type, flag, event) must match the read order in
                    // onTransact, or the stub misreads every following value.
                    _data.writeInt(sensorType);

                    if ((event != null)) {
                        _data.writeInt(1);
                        // Flags 0 write the event as a plain value; the receiver always gets a
                        // rebuilt copy, not the same object.
                        event.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 make this a blocking call that waits for the reply. A false result
                    // means the remote side did not handle the code, and in that case the
                    // defaultImpl receives the original event locally.
                    boolean _status = remote.transact(Stub.TRANSACTION_onSensorChanged, _data, _reply,
                            0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onSensorChanged(sensorType, event);
                        return;
                    }
                    // Rethrows any exception the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Static, so it is shared by every proxy of this interface. It is set through
             * Stub.setDefaultImpl.
             */
            public static ISensorEventListener defaultImpl;
        }
    }
}

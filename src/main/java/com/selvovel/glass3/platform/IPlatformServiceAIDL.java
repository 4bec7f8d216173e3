/*
 * Defines a Binder interface for USB device events and per-device commands, together with the Stub
 * and proxy that carry each call between processes. A caller gets an IPlatformServiceAIDL from
 * Stub.asInterface. In the same process that is the Stub subclass itself; otherwise it is a
 * PlatformServiceAIDLProxy, which writes the interface token and the arguments into a Parcel,
 * sends them under a numbered transaction code and reads the reply. Stub.onTransact decodes each
 * request in the same order and calls the concrete implementation. When the remote side reports a
 * code as unhandled, the proxy falls back to a process-wide default implementation if one was
 * registered, and the Default class supplies no-op bodies suitable for that role.
 */
package com.selvovel.glass3.platform;

import android.hardware.usb.UsbDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.selvovel.glass3.library.boot.DeviceInfo;
import com.selvovel.glass3.library.boot.FirmwareInfo;

/**
 * Every method declares RemoteException because a call may cross processes through the proxy. The
 * per-device methods identify their target only by the int deviceType, which is passed through
 * unchanged in both directions.
 */
public interface IPlatformServiceAIDL extends IInterface {
    void onAttach(UsbDevice usbDevice, boolean hasPermission) throws RemoteException;

    /**
     * Through the proxy, the listener travels as a Binder reference and is rebuilt on the
     * receiving side with IDeviceConnectListener.Stub.asInterface, so the implementation can call
     * back into the caller's process.
     */
    void onConnect(UsbDevice usbDevice, IDeviceConnectListener usbConnectListener) throws RemoteException;

    void onDisconnect(UsbDevice usbDevice) throws RemoteException;

    void onCancel(UsbDevice usbDevice) throws RemoteException;

    int getConnectStatus(int deviceType) throws RemoteException;

    boolean setSystemReset(int deviceType) throws RemoteException;

    FirmwareInfo getFirmwareInfo(int deviceType) throws RemoteException;

    byte[] getSNInfo(int deviceType) throws RemoteException;

    int setSNInfo(int deviceType, byte[] snInfo) throws RemoteException;

    DeviceInfo getDeviceInfo(int deviceType) throws RemoteException;

    boolean setIndicatorLight(int deviceType, int state) throws RemoteException;

    /**
     * The key array and nKeyLen are carried as separate values, and nothing in this file compares
     * one against the other.
     */
    int setAESKey(int deviceType, byte[] key, int nKeyLen) throws RemoteException;

    void updateFirmWare(int deviceType, IUpdateFirmWareListener listener) throws RemoteException;

    void release(int deviceType) throws RemoteException;

    boolean setAudioEchoCancelation(int deviceType, boolean isCancelling) throws RemoteException;

    int getFirmwareLog(int deviceType, String szDirPath) throws RemoteException;

    void registerSensorHubUpgradeListener(int deviceType, ISensorHubUpgradeListener listener) throws RemoteException;

    void setMdmPackageName(String packageName) throws RemoteException;

    void banConnection() throws RemoteException;

    /**
     * Server-side base class. A service subclasses Stub, implements the interface methods and
     * hands the Stub out as its Binder; incoming transactions then arrive in onTransact and are
     * dispatched to those methods.
     */
    abstract class Stub extends Binder implements IPlatformServiceAIDL {
        /**
         * Interface token that is written first into every request and checked with
         * enforceInterface on receipt. It is also the key under which the Stub registers itself
         * for queryLocalInterface.
         */
        private static final String DESCRIPTOR = "com.selvovel.glass3.platform.IPlatformServiceAIDL";
        /**
         * One transaction code per interface method, numbered in declaration order from 1 to 19.
         * The proxy sends these constants and onTransact switches on the same ones, so a code and
         * its argument layout must be changed on both sides together.
         */
        static final int TRANSACTION_onAttach = 1;
        static final int TRANSACTION_onConnect = 2;
        static final int TRANSACTION_onDisconnect = 3;
        static final int TRANSACTION_onCancel = 4;
        static final int TRANSACTION_getConnectStatus = 5;
        static final int TRANSACTION_setSystemReset = 6;
        static final int TRANSACTION_getFirmwareInfo = 7;
        static final int TRANSACTION_getSNInfo = 8;
        static final int TRANSACTION_setSNInfo = 9;
        static final int TRANSACTION_getDeviceInfo = 10;
        static final int TRANSACTION_setIndicatorLight = 11;
        static final int TRANSACTION_setAESKey = 12;
        static final int TRANSACTION_updateFirmWare = 13;
        static final int TRANSACTION_release = 14;
        static final int TRANSACTION_setAudioEchoCancelation = 15;
        static final int TRANSACTION_getFirmwareLog = 16;
        static final int TRANSACTION_registerSensorHubUpgradeListener = 17;
        static final int TRANSACTION_setMdmPackageName = 18;
        static final int TRANSACTION_banConnection = 19;

        /**
         * Registering this object under DESCRIPTOR lets queryLocalInterface return it, which is
         * how asInterface recognises a caller in the same process and skips parceling entirely.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. If the binder lives in this process and implements the
         * interface, it returns the local object itself; otherwise it wraps the binder in a new
         * proxy, so each non-local call builds a fresh proxy object.
         */
        public static IPlatformServiceAIDL asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IPlatformServiceAIDL) {
                return (IPlatformServiceAIDL) iInterface;
            }
            return new PlatformServiceAIDLProxy(iBinder);
        }

        /**
         * Fallback that every proxy method uses when the remote transact returns false; it stays
         * null until setDefaultImpl succeeds.
         */
        public static IPlatformServiceAIDL getDefaultImpl() {
            return PlatformServiceAIDLProxy.defaultImpl;
        }

        /**
         * The fallback can be set only once. The first non-null argument is stored and true is
         * returned; any later call, or a null argument, leaves the field unchanged and returns
         * false.
         */
        public static boolean setDefaultImpl(IPlatformServiceAIDL defaultImpl) {
            if (PlatformServiceAIDLProxy.defaultImpl == null && defaultImpl != null) {
                PlatformServiceAIDLProxy.defaultImpl = defaultImpl;
                return true;
            }
            return false;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int n, Parcel parcel, Parcel parcel2, int n2) throws RemoteException {
            // The single code tested here is answered with the descriptor string alone and never
            // reaches the implementation. Every other code goes through the switch, and codes the
            // switch does not list are passed to Binder's own onTransact.
            if (n != 1598968902) {
                // Scratch space for boolean arguments and results. It starts false, so a zero flag
                // read from the request leaves the argument false.
                boolean i = false;
                IBinder iBinder;
                UsbDevice usbDevice;
                switch (n) {
                    default:
                        return super.onTransact(n, parcel, parcel2, n2);
                    case TRANSACTION_banConnection:
                        parcel.enforceInterface(DESCRIPTOR);
                        this.banConnection();
                        // Even calls without a result write the exception header, because the
                        // proxy always calls readException on the reply.
                        parcel2.writeNoException();
                        return true;
                    case TRANSACTION_setMdmPackageName:
                        parcel.enforceInterface(DESCRIPTOR);
                        // The package name is the only argument after the token.
                        this.setMdmPackageName(parcel.readString());
                        parcel2.writeNoException();
                        return true;
                    case TRANSACTION_registerSensorHubUpgradeListener: {
                        parcel.enforceInterface(DESCRIPTOR);
                        // The flags argument n2 is no longer needed once a call is dispatched, so
                        // the cases reuse it to hold either the device type or an int result.
                        n2 = parcel.readInt();
                        iBinder = parcel.readStrongBinder();
                        // Rebuilds the listener from the received Binder so that the
                        // implementation can call back into the process that registered it.
                        ISensorHubUpgradeListener sensorHubUpgradeListener = ISensorHubUpgradeListener.Stub.asInterface(iBinder);
                        this.registerSensorHubUpgradeListener(n2, sensorHubUpgradeListener);
                        parcel2.writeNoException();
                        return true;
                    }
                    case TRANSACTION_getFirmwareLog: {
                        parcel.enforceInterface(DESCRIPTOR);
                        // Java evaluates arguments left to right, so the device type int is read
                        // before the path string, which matches the proxy's write order.
                        n2 = this.getFirmwareLog(parcel.readInt(), parcel.readString());
                        parcel2.writeNoException();
                        parcel2.writeInt(n2);
                        return true;
                    }
                    case TRANSACTION_setAudioEchoCancelation: {
                        parcel.enforceInterface(DESCRIPTOR);
                        // Example: the proxy call setAudioEchoCancelation(2, true) writes 2 and
                        // then 1. Here n2 becomes 2, the nonzero flag sets i to true, and the
                        // boolean returned by the implementation is written back as 1 or 0.
                        n2 = parcel.readInt();
                        if (parcel.readInt() != 0) {
                            i = true;
                        }
                        // After serving as the argument, i is reused to hold the result.
                        i = this.setAudioEchoCancelation(n2, i);
                        parcel2.writeNoException();
                        parcel2.writeInt(i ? 1 : 0);
                        return true;
                    }
                    case TRANSACTION_release:
                        parcel.enforceInterface(DESCRIPTOR);
                        // Only the device type is read, and no result is written after the
                        // exception header.
                        this.release(parcel.readInt());
                        parcel2.writeNoException();
                        return true;
                    case TRANSACTION_updateFirmWare: {
                        parcel.enforceInterface(DESCRIPTOR);
                        n2 = parcel.readInt();
                        iBinder = parcel.readStrongBinder();
                        // The listener is rebuilt from its Binder before the call, so the
                        // implementation receives an interface object rather than a raw Binder.
                        IUpdateFirmWareListener updateFirmWareListener = IUpdateFirmWareListener.Stub.asInterface(iBinder);
                        this.updateFirmWare(n2, updateFirmWareListener);
                        parcel2.writeNoException();
                        return true;
                    }
                    case TRANSACTION_setAESKey: {
                        parcel.enforceInterface(DESCRIPTOR);
                        // The arguments are read left to right as the device type, the key bytes
                        // and then the length, matching the order in which the proxy's setAESKey
                        // writes them.
                        n2 = this.setAESKey(parcel.readInt(), parcel.createByteArray(), parcel.readInt());
                        parcel2.writeNoException();
                        parcel2.writeInt(n2);
                        return true;
                    }
                    case TRANSACTION_setIndicatorLight: {
                        parcel.enforceInterface(DESCRIPTOR);
                        // Both ints are read in argument order, device type first and then state,
                        // and the boolean result goes back as 1 or 0.
                        i = this.setIndicatorLight(parcel.readInt(), parcel.readInt());
                        parcel2.writeNoException();
                        parcel2.writeInt(i ? 1 : 0);
                        return true;
                    }
                    case TRANSACTION_getDeviceInfo:
                        parcel.enforceInterface(DESCRIPTOR);
                        DeviceInfo devInfo = this.getDeviceInfo(parcel.readInt());
                        parcel2.writeNoException();
                        // The reply puts a presence flag before the object: 1 followed by the
                        // DeviceInfo body, or a lone 0 for null. The value 1 passed to
                        // writeToParcel is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which marks
                        // the object as a return value.
                        if (devInfo != null) {
                            parcel2.writeInt(1);
                            devInfo.writeToParcel(parcel2, 1);
                        } else {
                            parcel2.writeInt(0);
                        }
                        return true;
                    case TRANSACTION_setSNInfo:
                        parcel.enforceInterface(DESCRIPTOR);
                        // The serial bytes arrive as a single array after the device type, and the
                        // int status returned by the implementation is sent back as is.
                        n2 = this.setSNInfo(parcel.readInt(), parcel.createByteArray());
                        parcel2.writeNoException();
                        parcel2.writeInt(n2);
                        return true;
                    case TRANSACTION_getSNInfo:
                        parcel.enforceInterface(DESCRIPTOR);
                        byte[] arr = this.getSNInfo(parcel.readInt());
                        parcel2.writeNoException();
                        // The array goes back in Parcel's byte-array form, and the proxy reads it
                        // with createByteArray.
                        parcel2.writeByteArray(arr);
                        return true;
                    case TRANSACTION_getFirmwareInfo:
                        parcel.enforceInterface(DESCRIPTOR);
                        FirmwareInfo fwInfo = this.getFirmwareInfo(parcel.readInt());
                        parcel2.writeNoException();
                        // Uses the same presence-flag layout as getDeviceInfo, which the proxy's
                        // getFirmwareInfo reads back in that order.
                        if (fwInfo != null) {
                            parcel2.writeInt(1);
                            fwInfo.writeToParcel(parcel2, 1);
                        } else {
                            parcel2.writeInt(0);
                        }
                        return true;
                    case TRANSACTION_setSystemReset:
                        parcel.enforceInterface(DESCRIPTOR);
                        // The boolean result is sent as 1 or 0 after the exception header.
                        i = this.setSystemReset(parcel.readInt());
                        parcel2.writeNoException();
                        parcel2.writeInt(i ? 1 : 0);
                        return true;
                    case TRANSACTION_getConnectStatus:
                        parcel.enforceInterface(DESCRIPTOR);
                        // The int status from the implementation is relayed as is; no values are
                        // interpreted here.
                        n2 = this.getConnectStatus(parcel.readInt());
                        parcel2.writeNoException();
                        parcel2.writeInt(n2);
                        return true;
                    case TRANSACTION_onCancel:
                        parcel.enforceInterface(DESCRIPTOR);
                        // The proxy writes 1 before a UsbDevice and 0 for null, so a zero flag
                        // yields a null device without reading any further bytes.
                        usbDevice = parcel.readInt() != 0 ? UsbDevice.CREATOR.createFromParcel(parcel) : null;
                        this.onCancel(usbDevice);
                        parcel2.writeNoException();
                        return true;
                    case TRANSACTION_onDisconnect:
                        parcel.enforceInterface(DESCRIPTOR);
                        usbDevice = parcel.readInt() != 0 ? UsbDevice.CREATOR.createFromParcel(parcel) : null;
                        this.onDisconnect(usbDevice);
                        parcel2.writeNoException();
                        return true;
                    case TRANSACTION_onConnect:
                        parcel.enforceInterface(DESCRIPTOR);
                        // The device flag and body are read before the listener Binder because the
                        // proxy writes them in that order; reading them the other way round would
                        // misparse the request.
                        usbDevice = parcel.readInt() != 0 ? UsbDevice.CREATOR.createFromParcel(parcel) : null;
                        iBinder = parcel.readStrongBinder();
                        IDeviceConnectListener usbConnectListener = IDeviceConnectListener.Stub.asInterface(iBinder);
                        this.onConnect(usbDevice, usbConnectListener);
                        parcel2.writeNoException();
                        return true;
                    case TRANSACTION_onAttach:
                        parcel.enforceInterface(DESCRIPTOR);
                        // Example: onAttach(null, true) arrives as 0 and then 1, so usbDevice
                        // stays null and i becomes true.
                        usbDevice = parcel.readInt() != 0 ? UsbDevice.CREATOR.createFromParcel(parcel) : null;
                        if (parcel.readInt() != 0) {
                            i = true;
                        }
                        this.onAttach(usbDevice, i);
                        parcel2.writeNoException();
                        return true;
                }
            }
            // Reached only for the code tested at the top of the method. The reply holds just the
            // descriptor, with no exception header.
            parcel2.writeString(DESCRIPTOR);
            return true;
        }

        /**
         * Client-side implementation that holds the remote Binder. Each method obtains a request
         * Parcel and a reply Parcel, writes the token and arguments, and calls transact with flags
         * 0 so that it waits for the reply. Both Parcels are recycled in finally, which returns
         * them to the pool even when transact or readException throws.
         */
        private static class PlatformServiceAIDLProxy implements IPlatformServiceAIDL {
            /**
             * Shared by all proxies as the fallback. It is written only through
             * Stub.setDefaultImpl and read through Stub.getDefaultImpl.
             */
            public static IPlatformServiceAIDL defaultImpl;
            private IBinder remote;

            PlatformServiceAIDLProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            /**
             * Returns the remote Binder rather than this wrapper, so passing the proxy into
             * another call sends the original Binder reference.
             */
            public IBinder asBinder() {
                return this.remote;
            }

            public void onAttach(UsbDevice usbDevice, boolean hasPermission) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    // The presence flag ahead of the parcelable lets the stub tell a null device
                    // from one that was written. Flags 0 on writeToParcel passes no write options.
                    if (usbDevice != null) {
                        obtain.writeInt(1);
                        usbDevice.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    obtain.writeInt(hasPermission ? 1 : 0);
                    // transact returning false means the remote did not handle the code, and only
                    // then, with a registered fallback, is the call repeated on the fallback.
                    // Otherwise readException rethrows any exception the remote side wrote into
                    // the reply.
                    if (this.remote.transact(TRANSACTION_onAttach, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                        return;
                    } else {
                        Stub.getDefaultImpl().onAttach(usbDevice, hasPermission);
                        return;
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public void onConnect(UsbDevice usbDevice, IDeviceConnectListener usbConnectListener) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    if (usbDevice != null) {
                        parcel.writeInt(1);
                        usbDevice.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    // A null listener is sent as a null Binder.
                    IBinder iBinder = null;
                    if (usbConnectListener != null) {
                        iBinder = usbConnectListener.asBinder();
                    }
                    parcel.writeStrongBinder(iBinder);
                    // Uses the same fallback rule as onAttach: the fallback runs only when
                    // transact returns false and a default is set.
                    if (this.remote.transact(TRANSACTION_onConnect, parcel, parcel2, 0) || Stub.getDefaultImpl() == null) {
                        parcel2.readException();
                        return;
                    } else {
                        Stub.getDefaultImpl().onConnect(usbDevice, usbConnectListener);
                        return;
                    }
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            public void onDisconnect(UsbDevice usbDevice) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    if (usbDevice != null) {
                        parcel.writeInt(1);
                        usbDevice.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    // The device is the only argument; the stub reads the flag and then the body
                    // in this same order.
                    if (this.remote.transact(TRANSACTION_onDisconnect, parcel, parcel2, 0) || Stub.getDefaultImpl() == null) {
                        parcel2.readException();
                        return;
                    } else {
                        Stub.getDefaultImpl().onDisconnect(usbDevice);
                        return;
                    }
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            public void onCancel(UsbDevice usbDevice) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    if (usbDevice != null) {
                        parcel.writeInt(1);
                        usbDevice.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    // Uses the same layout and fallback rule as onDisconnect, with a different
                    // transaction code.
                    if (this.remote.transact(TRANSACTION_onCancel, parcel, parcel2, 0) || Stub.getDefaultImpl() == null) {
                        parcel2.readException();
                        return;
                    } else {
                        Stub.getDefaultImpl().onCancel(usbDevice);
                        return;
                    }
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            public int getConnectStatus(int deviceType) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(deviceType);
                    // If transact returns false and no fallback is registered, control falls
                    // through to read the reply below.
                    if (!this.remote.transact(TRANSACTION_getConnectStatus, parcel, parcel2, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getConnectStatus(deviceType);
                        }
                    }
                    parcel2.readException();
                    // The int is read only after readException, matching the stub's order of
                    // writeNoException followed by writeInt.
                    return parcel2.readInt();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            public boolean setSystemReset(int deviceType) throws RemoteException {
                // Stays false unless the reply carries a nonzero int.
                boolean pkgState = false;
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(deviceType);
                    if (!this.remote.transact(TRANSACTION_setSystemReset, parcel, parcel2, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().setSystemReset(deviceType);
                        }
                    }
                    parcel2.readException();
                    // The stub encodes the boolean as 1 or 0, and any nonzero value reads as true.
                    if (parcel2.readInt() != 0) {
                        pkgState = true;
                    }
                    return pkgState;
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public FirmwareInfo getFirmwareInfo(int deviceType) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    FirmwareInfo fwInfo;
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(deviceType);
                    if (!this.remote.transact(TRANSACTION_getFirmwareInfo, parcel, parcel2, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getFirmwareInfo(deviceType);
                        }
                    }
                    parcel2.readException();
                    // Reads the presence flag the stub wrote. A value of 0 yields null; otherwise
                    // FirmwareInfo.CREATOR rebuilds the object from the bytes that follow.
                    if (parcel2.readInt() != 0) {
                        fwInfo = FirmwareInfo.CREATOR.createFromParcel(parcel2);
                    } else {
                        fwInfo = null;
                    }
                    return fwInfo;
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public byte[] getSNInfo(int deviceType) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(deviceType);
                    if (!this.remote.transact(TRANSACTION_getSNInfo, parcel, parcel2, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getSNInfo(deviceType);
                        }
                    }
                    parcel2.readException();
                    // createByteArray reads the array that the stub wrote with writeByteArray.
                    return parcel2.createByteArray();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            public int setSNInfo(int deviceType, byte[] snInfo) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(deviceType);
                    // The serial bytes travel as one array after the device type, in the order the
                    // stub reads them.
                    parcel.writeByteArray(snInfo);
                    if (!this.remote.transact(TRANSACTION_setSNInfo, parcel, parcel2, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().setSNInfo(deviceType, snInfo);
                        }
                    }
                    parcel2.readException();
                    return parcel2.readInt();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public DeviceInfo getDeviceInfo(int deviceType) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    // Starts null, so a zero presence flag returns null without any further reads.
                    DeviceInfo devInfo = null;
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(deviceType);
                    if (!this.remote.transact(TRANSACTION_getDeviceInfo, parcel, parcel2, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().getDeviceInfo(deviceType);
                        }
                    }
                    parcel2.readException();
                    if (parcel2.readInt() != 0) {
                        devInfo = DeviceInfo.CREATOR.createFromParcel(parcel2);
                    }
                    return devInfo;
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public boolean setIndicatorLight(int deviceType, int state) throws RemoteException {
                boolean pkgState = false;
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(deviceType);
                    parcel.writeInt(state);
                    // Applies the same fallback rule as the other methods, with both conditions
                    // folded into one test.
                    if (!this.remote.transact(TRANSACTION_setIndicatorLight, parcel, parcel2, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().setIndicatorLight(deviceType, state);
                    }
                    parcel2.readException();
                    if (parcel2.readInt() != 0) {
                        pkgState = true;
                    }
                    return pkgState;
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            public int setAESKey(int deviceType, byte[] key, int nKeyLen) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(deviceType);
                    // The key array and then nKeyLen are written as given, and the stub reads them
                    // back in the same order.
                    parcel.writeByteArray(key);
                    parcel.writeInt(nKeyLen);
                    if (!this.remote.transact(TRANSACTION_setAESKey, parcel, parcel2, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().setAESKey(deviceType, key, nKeyLen);
                        }
                    }
                    parcel2.readException();
                    return parcel2.readInt();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void updateFirmWare(int deviceType, IUpdateFirmWareListener listener) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(deviceType);
                    // A null listener becomes a null Binder; otherwise the listener's own Binder
                    // is sent so the service can call it back.
                    parcel.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // When transact succeeds or no fallback exists, the reply is checked for a
                    // remote exception. The fallback branch returns before that check.
                    if (this.remote.transact(TRANSACTION_updateFirmWare, parcel, parcel2, 0) || (Stub.getDefaultImpl() == null)) {
                        parcel2.readException();
                    } else {
                        Stub.getDefaultImpl().updateFirmWare(deviceType, listener);
                        return;
                    }
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void release(int deviceType) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(deviceType);
                    if (!this.remote.transact(TRANSACTION_release, parcel, parcel2, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            Stub.getDefaultImpl().release(deviceType);
                            return;
                        }
                    }
                    // Reached when transact succeeded or when no fallback is registered. There is
                    // no result to read beyond the exception header.
                    parcel2.readException();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public boolean setAudioEchoCancelation(int deviceType, boolean isCancelling) throws RemoteException {
                // Stays false unless the reply carries a nonzero int.
                boolean pkgState = false;
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(deviceType);
                    // The boolean is sent as 1 or 0, and the stub turns it back into a boolean
                    // with a nonzero test.
                    parcel.writeInt(isCancelling ? 1 : 0);
                    if (!this.remote.transact(TRANSACTION_setAudioEchoCancelation, parcel, parcel2, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().setAudioEchoCancelation(deviceType, isCancelling);
                        }
                    }
                    parcel2.readException();
                    if (parcel2.readInt() != 0) {
                        pkgState = true;
                    }
                    return pkgState;
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public int getFirmwareLog(int deviceType, String szDirPath) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(deviceType);
                    // The directory path string follows the device type, and the stub reads them
                    // in that order.
                    parcel.writeString(szDirPath);
                    if (!this.remote.transact(TRANSACTION_getFirmwareLog, parcel, parcel2, 0)) {
                        if (Stub.getDefaultImpl() != null)
                            return Stub.getDefaultImpl().getFirmwareLog(deviceType, szDirPath);
                    }
                    parcel2.readException();
                    return parcel2.readInt();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            public void registerSensorHubUpgradeListener(int deviceType, ISensorHubUpgradeListener listener) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(deviceType);
                    // Sends the listener's Binder, or null, after the device type; the stub
                    // rebuilds it with ISensorHubUpgradeListener.Stub.asInterface.
                    parcel.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    if (!this.remote.transact(TRANSACTION_registerSensorHubUpgradeListener, parcel, parcel2, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            Stub.getDefaultImpl().registerSensorHubUpgradeListener(deviceType, listener);
                            return;
                        }
                    }
                    parcel2.readException();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            public void setMdmPackageName(String packageName) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    // The package name is the only argument written after the token.
                    parcel.writeString(packageName);
                    if (!this.remote.transact(TRANSACTION_setMdmPackageName, parcel, parcel2, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            Stub.getDefaultImpl().setMdmPackageName(packageName);
                            return;
                        }
                    }
                    parcel2.readException();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            public void banConnection() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    // Carries no arguments beyond the interface token and expects nothing back
                    // except the exception header.
                    if (!this.remote.transact(TRANSACTION_banConnection, parcel, parcel2, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            Stub.getDefaultImpl().banConnection();
                            return;
                        }
                    }
                    parcel2.readException();
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation meant for use as the registered fallback. Void methods do nothing, int
     * methods return 0, boolean methods return false, and the object and array getters return
     * null.
     */
    class Default implements IPlatformServiceAIDL {
        @Override
        public IBinder asBinder() {
            // Not backed by any Binder, so it has none to return.
            return null;
        }

        @Override
        public void banConnection() throws RemoteException {}

        @Override
        public int getConnectStatus(int deviceType) throws RemoteException {
            // A caller served by this fallback cannot tell this 0 apart from a real remote status
            // of 0.
            return 0;
        }

        @Override
        public DeviceInfo getDeviceInfo(int deviceType) throws RemoteException {
            return null;
        }

        @Override
        public FirmwareInfo getFirmwareInfo(int deviceType) throws RemoteException {
            return null;
        }

        @Override
        public int getFirmwareLog(int deviceType, String szDirPath) throws RemoteException {
            return 0;
        }

        @Override
        public byte[] getSNInfo(int deviceType) throws RemoteException {
            // Returns null rather than an empty array, so callers that use this fallback must
            // handle null.
            return null;
        }

        @Override
        public void onAttach(UsbDevice usbDevice, boolean hasPermission) throws RemoteException {}

        @Override
        public void onCancel(UsbDevice usbDevice) throws RemoteException {}

        @Override
        public void onConnect(UsbDevice usbDevice, IDeviceConnectListener usbConnectListener) throws RemoteException {}

        @Override
        public void onDisconnect(UsbDevice usbDevice) throws RemoteException {}

        @Override
        public void registerSensorHubUpgradeListener(int deviceType, ISensorHubUpgradeListener listener) throws RemoteException {}

        @Override
        public void release(int deviceType) throws RemoteException {}

        @Override
        public int setAESKey(int deviceType, byte[] key, int nKeyLen) throws RemoteException {
            return 0;
        }

        @Override
        public boolean setAudioEchoCancelation(int deviceType, boolean isCancelling) throws RemoteException {
            return false;
        }

        @Override
        public boolean setIndicatorLight(int deviceType, int state) throws RemoteException {
            return false;
        }

        @Override
        public void setMdmPackageName(String packageName) throws RemoteException {}

        @Override
        public int setSNInfo(int deviceType, byte[] snInfo) throws RemoteException {
            // Returns 0 like the other int methods here, so a status check cannot separate a
            // fallback answer from a real one.
            return 0;
        }

        @Override
        public boolean setSystemReset(int deviceType) throws RemoteException {
            return false;
        }

        @Override
        public void updateFirmWare(int deviceType, IUpdateFirmWareListener listener) throws RemoteException {}
    }
}

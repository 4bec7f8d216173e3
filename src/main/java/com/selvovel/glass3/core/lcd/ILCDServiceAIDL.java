package com.selvovel.glass3.core.lcd;

import android.hardware.usb.UsbDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.selvovel.glass3.library.lcd.LCDInfo;
import com.selvovel.glass3.library.lcd.OledInfo;

/**
 * Binder interface of LCDService, the glasses display: clients open a display and cast a view onto it.
 */
public interface ILCDServiceAIDL extends IInterface {
    int open(UsbDevice device) throws RemoteException;

    void release(int displayId) throws RemoteException;

    void releaseAll() throws RemoteException;

    void registerDisplayFrameCallback(int channel, IDisplayFrameAvailable callback) throws RemoteException;

    void startCaptureScreen(int channel, int displayMode, ICaptureScreenCallbackAIDL callbackAIDL, int width, int height) throws RemoteException;

    int getCurrentDisplayMode(int channel) throws RemoteException;

    void stopCaptureScreen(int channel) throws RemoteException;

    int setOledCalibration(int channel, int horizontalDisplacementLeftEye, int verticalDisplacementLeftEye, int horizontalDisplacementRightEye, int verticalDisplacementRightEye) throws RemoteException;

    OledInfo getDeviceParaOledCalibration(int channel) throws RemoteException;

    int setDeviceParaOledCalibration(int channel, int horizontalDisplacementLeftEye, int verticalDisplacementLeftEye, int horizontalDisplacementRightEye, int verticalDisplacementRightEye) throws RemoteException;

    LCDInfo getLCDInfo(int channel) throws RemoteException;

    int setDisplayPortNumber(int channel, int waitTimeSeconds, int displayMode) throws RemoteException;

    int setLuminance(int channel, int value) throws RemoteException;

    int setBackLightAuto(int channel, boolean isOpen) throws RemoteException;

    int setSwitch(int channel, boolean isOpen) throws RemoteException;

    void setCameraPreviewOnLcdScreen(int channel, boolean isOpen) throws RemoteException;

    abstract class Stub extends Binder implements ILCDServiceAIDL {
        static final String DESCRIPTOR = "com.selvovel.glass3.core.lcd.ILCDServiceAIDL";
        static final int TRANSACTION_open = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_release = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_releaseAll = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_registerDisplayFrameCallback = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_startCaptureScreen = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getCurrentDisplayMode = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_stopCaptureScreen = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_setOledCalibration = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getDeviceParaOledCalibration = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_setDeviceParaOledCalibration = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getLCDInfo = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_setDisplayPortNumber = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_setLuminance = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_setBackLightAuto = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_setSwitch = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_setCameraPreviewOnLcdScreen = IBinder.FIRST_CALL_TRANSACTION + 15;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILCDServiceAIDL asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ILCDServiceAIDL) {
                return (ILCDServiceAIDL) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_open: {
                    data.enforceInterface(DESCRIPTOR);
                    UsbDevice _device = data.readInt() != 0 ? UsbDevice.CREATOR.createFromParcel(data) : null;
                    int _result = open(_device);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_release: {
                    data.enforceInterface(DESCRIPTOR);
                    int _displayId = data.readInt();
                    release(_displayId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_releaseAll: {
                    data.enforceInterface(DESCRIPTOR);
                    releaseAll();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerDisplayFrameCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    int _channel = data.readInt();
                    IDisplayFrameAvailable _callback = IDisplayFrameAvailable.Stub.asInterface(data.readStrongBinder());
                    registerDisplayFrameCallback(_channel, _callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startCaptureScreen: {
                    data.enforceInterface(DESCRIPTOR);
                    int _channel = data.readInt();
                    int _displayMode = data.readInt();
                    ICaptureScreenCallbackAIDL _callbackAIDL = ICaptureScreenCallbackAIDL.Stub.asInterface(data.readStrongBinder());
                    int _width = data.readInt();
                    int _height = data.readInt();
                    startCaptureScreen(_channel, _displayMode, _callbackAIDL, _width, _height);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCurrentDisplayMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _channel = data.readInt();
                    int _result = getCurrentDisplayMode(_channel);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_stopCaptureScreen: {
                    data.enforceInterface(DESCRIPTOR);
                    int _channel = data.readInt();
                    stopCaptureScreen(_channel);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setOledCalibration: {
                    data.enforceInterface(DESCRIPTOR);
                    int _channel = data.readInt();
                    int _horizontalDisplacementLeftEye = data.readInt();
                    int _verticalDisplacementLeftEye = data.readInt();
                    int _horizontalDisplacementRightEye = data.readInt();
                    int _verticalDisplacementRightEye = data.readInt();
                    int _result = setOledCalibration(_channel, _horizontalDisplacementLeftEye, _verticalDisplacementLeftEye, _horizontalDisplacementRightEye, _verticalDisplacementRightEye);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getDeviceParaOledCalibration: {
                    data.enforceInterface(DESCRIPTOR);
                    int _channel = data.readInt();
                    OledInfo _result = getDeviceParaOledCalibration(_channel);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_setDeviceParaOledCalibration: {
                    data.enforceInterface(DESCRIPTOR);
                    int _channel = data.readInt();
                    int _horizontalDisplacementLeftEye = data.readInt();
                    int _verticalDisplacementLeftEye = data.readInt();
                    int _horizontalDisplacementRightEye = data.readInt();
                    int _verticalDisplacementRightEye = data.readInt();
                    int _result = setDeviceParaOledCalibration(_channel, _horizontalDisplacementLeftEye, _verticalDisplacementLeftEye, _horizontalDisplacementRightEye, _verticalDisplacementRightEye);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getLCDInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    int _channel = data.readInt();
                    LCDInfo _result = getLCDInfo(_channel);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_setDisplayPortNumber: {
                    data.enforceInterface(DESCRIPTOR);
                    int _channel = data.readInt();
                    int _waitTimeSeconds = data.readInt();
                    int _displayMode = data.readInt();
                    int _result = setDisplayPortNumber(_channel, _waitTimeSeconds, _displayMode);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setLuminance: {
                    data.enforceInterface(DESCRIPTOR);
                    int _channel = data.readInt();
                    int _value = data.readInt();
                    int _result = setLuminance(_channel, _value);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setBackLightAuto: {
                    data.enforceInterface(DESCRIPTOR);
                    int _channel = data.readInt();
                    boolean _isOpen = data.readInt() != 0;
                    int _result = setBackLightAuto(_channel, _isOpen);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setSwitch: {
                    data.enforceInterface(DESCRIPTOR);
                    int _channel = data.readInt();
                    boolean _isOpen = data.readInt() != 0;
                    int _result = setSwitch(_channel, _isOpen);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setCameraPreviewOnLcdScreen: {
                    data.enforceInterface(DESCRIPTOR);
                    int _channel = data.readInt();
                    boolean _isOpen = data.readInt() != 0;
                    setCameraPreviewOnLcdScreen(_channel, _isOpen);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ILCDServiceAIDL {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int open(UsbDevice device) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (device != null) {
                        data.writeInt(1);
                        device.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_open, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void release(int displayId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(displayId);
                    remote.transact(TRANSACTION_release, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void releaseAll() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_releaseAll, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerDisplayFrameCallback(int channel, IDisplayFrameAvailable callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(channel);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_registerDisplayFrameCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startCaptureScreen(int channel, int displayMode, ICaptureScreenCallbackAIDL callbackAIDL, int width, int height) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(channel);
                    data.writeInt(displayMode);
                    data.writeStrongBinder(callbackAIDL != null ? callbackAIDL.asBinder() : null);
                    data.writeInt(width);
                    data.writeInt(height);
                    remote.transact(TRANSACTION_startCaptureScreen, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getCurrentDisplayMode(int channel) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(channel);
                    remote.transact(TRANSACTION_getCurrentDisplayMode, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopCaptureScreen(int channel) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(channel);
                    remote.transact(TRANSACTION_stopCaptureScreen, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int setOledCalibration(int channel, int horizontalDisplacementLeftEye, int verticalDisplacementLeftEye, int horizontalDisplacementRightEye, int verticalDisplacementRightEye) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(channel);
                    data.writeInt(horizontalDisplacementLeftEye);
                    data.writeInt(verticalDisplacementLeftEye);
                    data.writeInt(horizontalDisplacementRightEye);
                    data.writeInt(verticalDisplacementRightEye);
                    remote.transact(TRANSACTION_setOledCalibration, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public OledInfo getDeviceParaOledCalibration(int channel) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(channel);
                    remote.transact(TRANSACTION_getDeviceParaOledCalibration, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? OledInfo.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int setDeviceParaOledCalibration(int channel, int horizontalDisplacementLeftEye, int verticalDisplacementLeftEye, int horizontalDisplacementRightEye, int verticalDisplacementRightEye) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(channel);
                    data.writeInt(horizontalDisplacementLeftEye);
                    data.writeInt(verticalDisplacementLeftEye);
                    data.writeInt(horizontalDisplacementRightEye);
                    data.writeInt(verticalDisplacementRightEye);
                    remote.transact(TRANSACTION_setDeviceParaOledCalibration, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public LCDInfo getLCDInfo(int channel) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(channel);
                    remote.transact(TRANSACTION_getLCDInfo, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? LCDInfo.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int setDisplayPortNumber(int channel, int waitTimeSeconds, int displayMode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(channel);
                    data.writeInt(waitTimeSeconds);
                    data.writeInt(displayMode);
                    remote.transact(TRANSACTION_setDisplayPortNumber, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int setLuminance(int channel, int value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(channel);
                    data.writeInt(value);
                    remote.transact(TRANSACTION_setLuminance, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int setBackLightAuto(int channel, boolean isOpen) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(channel);
                    data.writeInt(isOpen ? 1 : 0);
                    remote.transact(TRANSACTION_setBackLightAuto, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int setSwitch(int channel, boolean isOpen) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(channel);
                    data.writeInt(isOpen ? 1 : 0);
                    remote.transact(TRANSACTION_setSwitch, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setCameraPreviewOnLcdScreen(int channel, boolean isOpen) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(channel);
                    data.writeInt(isOpen ? 1 : 0);
                    remote.transact(TRANSACTION_setCameraPreviewOnLcdScreen, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

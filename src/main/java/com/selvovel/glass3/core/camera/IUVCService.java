package com.selvovel.glass3.core.camera;

import android.hardware.usb.UsbDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;
import com.selvovel.glass3.library.camera.entity.CameraAeData;
import com.selvovel.glass3.library.camera.entity.CameraAfData;
import com.selvovel.glass3.library.camera.entity.CameraCapability;
import com.selvovel.glass3.library.camera.entity.CameraExif;
import com.selvovel.glass3.library.camera.entity.CameraRoi;
import com.selvovel.glass3.library.camera.entity.RecordParameter;
import com.selvovel.glass3.library.camera.entity.Size;
import java.util.List;

/**
 * Binder interface of UVCService, the glasses camera: a client opens the camera of a device and gets
 * a service id that, with the device key, names that camera in every later call.
 */
public interface IUVCService extends IInterface {
    int open(int cameraId, UsbDevice usbDevice, IUVCServiceCallback callback) throws RemoteException;

    void close(int deviceKey, int serviceId) throws RemoteException;

    void connect(int deviceKey, int serviceId) throws RemoteException;

    void disconnect(int deviceKey, int serviceId) throws RemoteException;

    boolean isOpened(int deviceKey, int serviceId) throws RemoteException;

    boolean isConnected(int deviceKey, int serviceId) throws RemoteException;

    boolean isRecording(int deviceKey, int serviceId) throws RemoteException;

    RecordParameter getRecordParameter(int deviceKey, int serviceId) throws RemoteException;

    int setRecordParameter(int deviceKey, int serviceId, RecordParameter recordParameter) throws RemoteException;

    Size getPreviewSize(int deviceKey, int serviceId) throws RemoteException;

    List<Size> getSupportedPreviewSizeList(int deviceKey, int serviceId) throws RemoteException;

    void setPreviewSize(int deviceKey, int serviceId, int width, int height, int format) throws RemoteException;

    void setPreviewSize2(int deviceKey, int serviceId, int width, int height, int minFps, int maxFps) throws RemoteException;

    void adjustFps(int deviceKey, int serviceId, int fps) throws RemoteException;

    void setPreviewDisplay(int deviceKey, int serviceId, Surface surface) throws RemoteException;

    void setRenderSurface(int deviceKey, int serviceId, Surface surface) throws RemoteException;

    int getRenderDisplayId(int deviceKey, int serviceId) throws RemoteException;

    void resize(int deviceKey, int serviceId, int width, int height, int format) throws RemoteException;

    void addSurface(int deviceKey, int serviceId, int id, Surface surface, boolean isRecordable) throws RemoteException;

    void removeSurface(int deviceKey, int serviceId, int id) throws RemoteException;

    void takePicture(int deviceKey, int serviceId, IUVCServicePictureCallback pictureCallback) throws RemoteException;

    void captureStillImage(int deviceKey, int serviceId, String savePath) throws RemoteException;

    void captureScreen(int deviceKey, int serviceId, String savePath) throws RemoteException;

    void startRecording(int deviceKey, int serviceId) throws RemoteException;

    void reStartRecording(int deviceKey, int serviceId) throws RemoteException;

    void stopRecording(int deviceKey, int serviceId) throws RemoteException;

    void pauseRecording(int deviceKey, int serviceId) throws RemoteException;

    void setRecordStatusCallback(int deviceKey, int serviceId, IUVCServiceRecordCallback recordCallback) throws RemoteException;

    void setRecordAudioCallback(int deviceKey, int serviceId, IUVCServiceRecordAudioCallback recordAudioCallback) throws RemoteException;

    void setFrameCallback(int deviceKey, int serviceId, IUVCServiceOnFrameAvailable callback, int pixelFormat) throws RemoteException;

    int setVideoPath(int deviceKey, int serviceId, String videoPath) throws RemoteException;

    CameraRoi getRoi(int deviceKey, int serviceId) throws RemoteException;

    int setRoi(int deviceKey, int serviceId, CameraRoi cameraRoi) throws RemoteException;

    void setAf(int deviceKey, int serviceId) throws RemoteException;

    void setMf(int deviceKey, int serviceId, int val) throws RemoteException;

    void setManualAfValue(int deviceKey, int serviceId, int val) throws RemoteException;

    int getAe(int deviceKey, int serviceId) throws RemoteException;

    int setAe(int deviceKey, int serviceId, int val) throws RemoteException;

    int getEc(int deviceKey, int serviceId) throws RemoteException;

    int setEc(int deviceKey, int serviceId, int val) throws RemoteException;

    int getAntibanding(int deviceKey, int serviceId) throws RemoteException;

    int setAntibanding(int deviceKey, int serviceId, int val) throws RemoteException;

    int getAeLock(int deviceKey, int serviceId) throws RemoteException;

    int setAeLock(int deviceKey, int serviceId, int val) throws RemoteException;

    int getAfLock(int deviceKey, int serviceId) throws RemoteException;

    int setAfLock(int deviceKey, int serviceId, int val) throws RemoteException;

    int getEvBias(int deviceKey, int serviceId) throws RemoteException;

    int setEvBias(int deviceKey, int serviceId, int val) throws RemoteException;

    int setFov(int deviceKey, int serviceId, int val) throws RemoteException;

    boolean setAutoFocusCallback(int deviceKey, int serviceId, IUVCServicesAutoFocusCallback autoFocusCallback) throws RemoteException;

    int startSaf(int deviceKey, int serviceId, CameraAfData cameraSafData) throws RemoteException;

    int setCafRoi(int deviceKey, int serviceId, CameraAfData cameraAfData) throws RemoteException;

    int setConfigCaf(int deviceKey, int serviceId, CameraAfData cameraSafData) throws RemoteException;

    int startCaf(int deviceKey, int serviceId) throws RemoteException;

    int stopCaf(int deviceKey, int serviceId) throws RemoteException;

    int stopAf(int deviceKey, int serviceId) throws RemoteException;

    CameraCapability getCameraCapability(int deviceKey, int serviceId) throws RemoteException;

    CameraExif getExif(int deviceKey, int serviceId) throws RemoteException;

    CameraAeData getAutoExposure(int deviceKey, int serviceId) throws RemoteException;

    int setAutoExposure(int deviceKey, int serviceId, CameraAeData cameraAeData) throws RemoteException;

    int isSupportEis(int deviceKey, int serviceId) throws RemoteException;

    void startEis(int deviceKey, int serviceId) throws RemoteException;

    void stopEis(int deviceKey, int serviceId) throws RemoteException;

    void releaseAll() throws RemoteException;

    void release(int deviceKey, int serviceId) throws RemoteException;

    abstract class Stub extends Binder implements IUVCService {
        static final String DESCRIPTOR = "com.selvovel.glass3.core.camera.IUVCService";
        static final int TRANSACTION_open = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_close = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_connect = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_disconnect = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_isOpened = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_isConnected = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_isRecording = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getRecordParameter = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_setRecordParameter = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getPreviewSize = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getSupportedPreviewSizeList = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_setPreviewSize = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_setPreviewSize2 = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_adjustFps = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_setPreviewDisplay = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_setRenderSurface = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_getRenderDisplayId = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_resize = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_addSurface = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_removeSurface = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_takePicture = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_captureStillImage = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_captureScreen = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_startRecording = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_reStartRecording = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_stopRecording = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_pauseRecording = IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_setRecordStatusCallback = IBinder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_setRecordAudioCallback = IBinder.FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_setFrameCallback = IBinder.FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_setVideoPath = IBinder.FIRST_CALL_TRANSACTION + 30;
        static final int TRANSACTION_getRoi = IBinder.FIRST_CALL_TRANSACTION + 31;
        static final int TRANSACTION_setRoi = IBinder.FIRST_CALL_TRANSACTION + 32;
        static final int TRANSACTION_setAf = IBinder.FIRST_CALL_TRANSACTION + 33;
        static final int TRANSACTION_setMf = IBinder.FIRST_CALL_TRANSACTION + 34;
        static final int TRANSACTION_setManualAfValue = IBinder.FIRST_CALL_TRANSACTION + 35;
        static final int TRANSACTION_getAe = IBinder.FIRST_CALL_TRANSACTION + 36;
        static final int TRANSACTION_setAe = IBinder.FIRST_CALL_TRANSACTION + 37;
        static final int TRANSACTION_getEc = IBinder.FIRST_CALL_TRANSACTION + 38;
        static final int TRANSACTION_setEc = IBinder.FIRST_CALL_TRANSACTION + 39;
        static final int TRANSACTION_getAntibanding = IBinder.FIRST_CALL_TRANSACTION + 40;
        static final int TRANSACTION_setAntibanding = IBinder.FIRST_CALL_TRANSACTION + 41;
        static final int TRANSACTION_getAeLock = IBinder.FIRST_CALL_TRANSACTION + 42;
        static final int TRANSACTION_setAeLock = IBinder.FIRST_CALL_TRANSACTION + 43;
        static final int TRANSACTION_getAfLock = IBinder.FIRST_CALL_TRANSACTION + 44;
        static final int TRANSACTION_setAfLock = IBinder.FIRST_CALL_TRANSACTION + 45;
        static final int TRANSACTION_getEvBias = IBinder.FIRST_CALL_TRANSACTION + 46;
        static final int TRANSACTION_setEvBias = IBinder.FIRST_CALL_TRANSACTION + 47;
        static final int TRANSACTION_setFov = IBinder.FIRST_CALL_TRANSACTION + 48;
        static final int TRANSACTION_setAutoFocusCallback = IBinder.FIRST_CALL_TRANSACTION + 49;
        static final int TRANSACTION_startSaf = IBinder.FIRST_CALL_TRANSACTION + 50;
        static final int TRANSACTION_setCafRoi = IBinder.FIRST_CALL_TRANSACTION + 51;
        static final int TRANSACTION_setConfigCaf = IBinder.FIRST_CALL_TRANSACTION + 52;
        static final int TRANSACTION_startCaf = IBinder.FIRST_CALL_TRANSACTION + 53;
        static final int TRANSACTION_stopCaf = IBinder.FIRST_CALL_TRANSACTION + 54;
        static final int TRANSACTION_stopAf = IBinder.FIRST_CALL_TRANSACTION + 55;
        static final int TRANSACTION_getCameraCapability = IBinder.FIRST_CALL_TRANSACTION + 56;
        static final int TRANSACTION_getExif = IBinder.FIRST_CALL_TRANSACTION + 57;
        static final int TRANSACTION_getAutoExposure = IBinder.FIRST_CALL_TRANSACTION + 58;
        static final int TRANSACTION_setAutoExposure = IBinder.FIRST_CALL_TRANSACTION + 59;
        static final int TRANSACTION_isSupportEis = IBinder.FIRST_CALL_TRANSACTION + 60;
        static final int TRANSACTION_startEis = IBinder.FIRST_CALL_TRANSACTION + 61;
        static final int TRANSACTION_stopEis = IBinder.FIRST_CALL_TRANSACTION + 62;
        static final int TRANSACTION_releaseAll = IBinder.FIRST_CALL_TRANSACTION + 63;
        static final int TRANSACTION_release = IBinder.FIRST_CALL_TRANSACTION + 64;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IUVCService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IUVCService) {
                return (IUVCService) local;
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
                    int _cameraId = data.readInt();
                    UsbDevice _usbDevice = data.readInt() != 0 ? UsbDevice.CREATOR.createFromParcel(data) : null;
                    IUVCServiceCallback _callback = IUVCServiceCallback.Stub.asInterface(data.readStrongBinder());
                    int _result = open(_cameraId, _usbDevice, _callback);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_close: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    close(_deviceKey, _serviceId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_connect: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    connect(_deviceKey, _serviceId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_disconnect: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    disconnect(_deviceKey, _serviceId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isOpened: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    boolean _result = isOpened(_deviceKey, _serviceId);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isConnected: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    boolean _result = isConnected(_deviceKey, _serviceId);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isRecording: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    boolean _result = isRecording(_deviceKey, _serviceId);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getRecordParameter: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    RecordParameter _result = getRecordParameter(_deviceKey, _serviceId);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_setRecordParameter: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    RecordParameter _recordParameter = data.readInt() != 0 ? RecordParameter.CREATOR.createFromParcel(data) : null;
                    int _result = setRecordParameter(_deviceKey, _serviceId, _recordParameter);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getPreviewSize: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    Size _result = getPreviewSize(_deviceKey, _serviceId);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getSupportedPreviewSizeList: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    List<Size> _result = getSupportedPreviewSizeList(_deviceKey, _serviceId);
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_setPreviewSize: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    int _width = data.readInt();
                    int _height = data.readInt();
                    int _format = data.readInt();
                    setPreviewSize(_deviceKey, _serviceId, _width, _height, _format);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setPreviewSize2: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    int _width = data.readInt();
                    int _height = data.readInt();
                    int _minFps = data.readInt();
                    int _maxFps = data.readInt();
                    setPreviewSize2(_deviceKey, _serviceId, _width, _height, _minFps, _maxFps);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_adjustFps: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    int _fps = data.readInt();
                    adjustFps(_deviceKey, _serviceId, _fps);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setPreviewDisplay: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    Surface _surface = data.readInt() != 0 ? Surface.CREATOR.createFromParcel(data) : null;
                    setPreviewDisplay(_deviceKey, _serviceId, _surface);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setRenderSurface: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    Surface _surface = data.readInt() != 0 ? Surface.CREATOR.createFromParcel(data) : null;
                    setRenderSurface(_deviceKey, _serviceId, _surface);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getRenderDisplayId: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    int _result = getRenderDisplayId(_deviceKey, _serviceId);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_resize: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    int _width = data.readInt();
                    int _height = data.readInt();
                    int _format = data.readInt();
                    resize(_deviceKey, _serviceId, _width, _height, _format);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addSurface: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    int _id = data.readInt();
                    Surface _surface = data.readInt() != 0 ? Surface.CREATOR.createFromParcel(data) : null;
                    boolean _isRecordable = data.readInt() != 0;
                    addSurface(_deviceKey, _serviceId, _id, _surface, _isRecordable);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeSurface: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    int _id = data.readInt();
                    removeSurface(_deviceKey, _serviceId, _id);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_takePicture: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    IUVCServicePictureCallback _pictureCallback = IUVCServicePictureCallback.Stub.asInterface(data.readStrongBinder());
                    takePicture(_deviceKey, _serviceId, _pictureCallback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_captureStillImage: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    String _savePath = data.readString();
                    captureStillImage(_deviceKey, _serviceId, _savePath);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_captureScreen: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    String _savePath = data.readString();
                    captureScreen(_deviceKey, _serviceId, _savePath);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startRecording: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    startRecording(_deviceKey, _serviceId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reStartRecording: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    reStartRecording(_deviceKey, _serviceId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopRecording: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    stopRecording(_deviceKey, _serviceId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pauseRecording: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    pauseRecording(_deviceKey, _serviceId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setRecordStatusCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    IUVCServiceRecordCallback _recordCallback = IUVCServiceRecordCallback.Stub.asInterface(data.readStrongBinder());
                    setRecordStatusCallback(_deviceKey, _serviceId, _recordCallback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setRecordAudioCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    IUVCServiceRecordAudioCallback _recordAudioCallback = IUVCServiceRecordAudioCallback.Stub.asInterface(data.readStrongBinder());
                    setRecordAudioCallback(_deviceKey, _serviceId, _recordAudioCallback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setFrameCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    IUVCServiceOnFrameAvailable _callback = IUVCServiceOnFrameAvailable.Stub.asInterface(data.readStrongBinder());
                    int _pixelFormat = data.readInt();
                    setFrameCallback(_deviceKey, _serviceId, _callback, _pixelFormat);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setVideoPath: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    String _videoPath = data.readString();
                    int _result = setVideoPath(_deviceKey, _serviceId, _videoPath);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getRoi: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    CameraRoi _result = getRoi(_deviceKey, _serviceId);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_setRoi: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    CameraRoi _cameraRoi = data.readInt() != 0 ? CameraRoi.CREATOR.createFromParcel(data) : null;
                    int _result = setRoi(_deviceKey, _serviceId, _cameraRoi);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setAf: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    setAf(_deviceKey, _serviceId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setMf: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    int _val = data.readInt();
                    setMf(_deviceKey, _serviceId, _val);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setManualAfValue: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    int _val = data.readInt();
                    setManualAfValue(_deviceKey, _serviceId, _val);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAe: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    int _result = getAe(_deviceKey, _serviceId);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setAe: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    int _val = data.readInt();
                    int _result = setAe(_deviceKey, _serviceId, _val);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getEc: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    int _result = getEc(_deviceKey, _serviceId);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setEc: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    int _val = data.readInt();
                    int _result = setEc(_deviceKey, _serviceId, _val);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getAntibanding: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    int _result = getAntibanding(_deviceKey, _serviceId);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setAntibanding: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    int _val = data.readInt();
                    int _result = setAntibanding(_deviceKey, _serviceId, _val);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getAeLock: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    int _result = getAeLock(_deviceKey, _serviceId);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setAeLock: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    int _val = data.readInt();
                    int _result = setAeLock(_deviceKey, _serviceId, _val);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getAfLock: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    int _result = getAfLock(_deviceKey, _serviceId);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setAfLock: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    int _val = data.readInt();
                    int _result = setAfLock(_deviceKey, _serviceId, _val);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getEvBias: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    int _result = getEvBias(_deviceKey, _serviceId);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setEvBias: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    int _val = data.readInt();
                    int _result = setEvBias(_deviceKey, _serviceId, _val);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setFov: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    int _val = data.readInt();
                    int _result = setFov(_deviceKey, _serviceId, _val);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setAutoFocusCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    IUVCServicesAutoFocusCallback _autoFocusCallback = IUVCServicesAutoFocusCallback.Stub.asInterface(data.readStrongBinder());
                    boolean _result = setAutoFocusCallback(_deviceKey, _serviceId, _autoFocusCallback);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_startSaf: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    CameraAfData _cameraSafData = data.readInt() != 0 ? CameraAfData.CREATOR.createFromParcel(data) : null;
                    int _result = startSaf(_deviceKey, _serviceId, _cameraSafData);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setCafRoi: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    CameraAfData _cameraAfData = data.readInt() != 0 ? CameraAfData.CREATOR.createFromParcel(data) : null;
                    int _result = setCafRoi(_deviceKey, _serviceId, _cameraAfData);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setConfigCaf: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    CameraAfData _cameraSafData = data.readInt() != 0 ? CameraAfData.CREATOR.createFromParcel(data) : null;
                    int _result = setConfigCaf(_deviceKey, _serviceId, _cameraSafData);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_startCaf: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    int _result = startCaf(_deviceKey, _serviceId);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_stopCaf: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    int _result = stopCaf(_deviceKey, _serviceId);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_stopAf: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    int _result = stopAf(_deviceKey, _serviceId);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getCameraCapability: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    CameraCapability _result = getCameraCapability(_deviceKey, _serviceId);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getExif: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    CameraExif _result = getExif(_deviceKey, _serviceId);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getAutoExposure: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    CameraAeData _result = getAutoExposure(_deviceKey, _serviceId);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_setAutoExposure: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    CameraAeData _cameraAeData = data.readInt() != 0 ? CameraAeData.CREATOR.createFromParcel(data) : null;
                    int _result = setAutoExposure(_deviceKey, _serviceId, _cameraAeData);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isSupportEis: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    int _result = isSupportEis(_deviceKey, _serviceId);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_startEis: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    startEis(_deviceKey, _serviceId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopEis: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    stopEis(_deviceKey, _serviceId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_releaseAll: {
                    data.enforceInterface(DESCRIPTOR);
                    releaseAll();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_release: {
                    data.enforceInterface(DESCRIPTOR);
                    int _deviceKey = data.readInt();
                    int _serviceId = data.readInt();
                    release(_deviceKey, _serviceId);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IUVCService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int open(int cameraId, UsbDevice usbDevice, IUVCServiceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(cameraId);
                    if (usbDevice != null) {
                        data.writeInt(1);
                        usbDevice.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_open, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void close(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_close, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void connect(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_connect, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void disconnect(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_disconnect, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isOpened(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_isOpened, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isConnected(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_isConnected, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isRecording(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_isRecording, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public RecordParameter getRecordParameter(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_getRecordParameter, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? RecordParameter.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int setRecordParameter(int deviceKey, int serviceId, RecordParameter recordParameter) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    if (recordParameter != null) {
                        data.writeInt(1);
                        recordParameter.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_setRecordParameter, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Size getPreviewSize(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_getPreviewSize, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Size.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<Size> getSupportedPreviewSizeList(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_getSupportedPreviewSizeList, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArrayList(Size.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setPreviewSize(int deviceKey, int serviceId, int width, int height, int format) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    data.writeInt(width);
                    data.writeInt(height);
                    data.writeInt(format);
                    remote.transact(TRANSACTION_setPreviewSize, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setPreviewSize2(int deviceKey, int serviceId, int width, int height, int minFps, int maxFps) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    data.writeInt(width);
                    data.writeInt(height);
                    data.writeInt(minFps);
                    data.writeInt(maxFps);
                    remote.transact(TRANSACTION_setPreviewSize2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void adjustFps(int deviceKey, int serviceId, int fps) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    data.writeInt(fps);
                    remote.transact(TRANSACTION_adjustFps, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setPreviewDisplay(int deviceKey, int serviceId, Surface surface) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    if (surface != null) {
                        data.writeInt(1);
                        surface.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_setPreviewDisplay, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setRenderSurface(int deviceKey, int serviceId, Surface surface) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    if (surface != null) {
                        data.writeInt(1);
                        surface.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_setRenderSurface, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getRenderDisplayId(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_getRenderDisplayId, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void resize(int deviceKey, int serviceId, int width, int height, int format) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    data.writeInt(width);
                    data.writeInt(height);
                    data.writeInt(format);
                    remote.transact(TRANSACTION_resize, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addSurface(int deviceKey, int serviceId, int id, Surface surface, boolean isRecordable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    data.writeInt(id);
                    if (surface != null) {
                        data.writeInt(1);
                        surface.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(isRecordable ? 1 : 0);
                    remote.transact(TRANSACTION_addSurface, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeSurface(int deviceKey, int serviceId, int id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    data.writeInt(id);
                    remote.transact(TRANSACTION_removeSurface, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void takePicture(int deviceKey, int serviceId, IUVCServicePictureCallback pictureCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    data.writeStrongBinder(pictureCallback != null ? pictureCallback.asBinder() : null);
                    remote.transact(TRANSACTION_takePicture, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void captureStillImage(int deviceKey, int serviceId, String savePath) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    data.writeString(savePath);
                    remote.transact(TRANSACTION_captureStillImage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void captureScreen(int deviceKey, int serviceId, String savePath) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    data.writeString(savePath);
                    remote.transact(TRANSACTION_captureScreen, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startRecording(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_startRecording, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reStartRecording(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_reStartRecording, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopRecording(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_stopRecording, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void pauseRecording(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_pauseRecording, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setRecordStatusCallback(int deviceKey, int serviceId, IUVCServiceRecordCallback recordCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    data.writeStrongBinder(recordCallback != null ? recordCallback.asBinder() : null);
                    remote.transact(TRANSACTION_setRecordStatusCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setRecordAudioCallback(int deviceKey, int serviceId, IUVCServiceRecordAudioCallback recordAudioCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    data.writeStrongBinder(recordAudioCallback != null ? recordAudioCallback.asBinder() : null);
                    remote.transact(TRANSACTION_setRecordAudioCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setFrameCallback(int deviceKey, int serviceId, IUVCServiceOnFrameAvailable callback, int pixelFormat) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    data.writeInt(pixelFormat);
                    remote.transact(TRANSACTION_setFrameCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int setVideoPath(int deviceKey, int serviceId, String videoPath) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    data.writeString(videoPath);
                    remote.transact(TRANSACTION_setVideoPath, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public CameraRoi getRoi(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_getRoi, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? CameraRoi.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int setRoi(int deviceKey, int serviceId, CameraRoi cameraRoi) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    if (cameraRoi != null) {
                        data.writeInt(1);
                        cameraRoi.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_setRoi, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setAf(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_setAf, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setMf(int deviceKey, int serviceId, int val) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    data.writeInt(val);
                    remote.transact(TRANSACTION_setMf, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setManualAfValue(int deviceKey, int serviceId, int val) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    data.writeInt(val);
                    remote.transact(TRANSACTION_setManualAfValue, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getAe(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_getAe, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int setAe(int deviceKey, int serviceId, int val) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    data.writeInt(val);
                    remote.transact(TRANSACTION_setAe, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getEc(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_getEc, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int setEc(int deviceKey, int serviceId, int val) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    data.writeInt(val);
                    remote.transact(TRANSACTION_setEc, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getAntibanding(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_getAntibanding, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int setAntibanding(int deviceKey, int serviceId, int val) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    data.writeInt(val);
                    remote.transact(TRANSACTION_setAntibanding, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getAeLock(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_getAeLock, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int setAeLock(int deviceKey, int serviceId, int val) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    data.writeInt(val);
                    remote.transact(TRANSACTION_setAeLock, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getAfLock(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_getAfLock, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int setAfLock(int deviceKey, int serviceId, int val) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    data.writeInt(val);
                    remote.transact(TRANSACTION_setAfLock, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getEvBias(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_getEvBias, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int setEvBias(int deviceKey, int serviceId, int val) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    data.writeInt(val);
                    remote.transact(TRANSACTION_setEvBias, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int setFov(int deviceKey, int serviceId, int val) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    data.writeInt(val);
                    remote.transact(TRANSACTION_setFov, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean setAutoFocusCallback(int deviceKey, int serviceId, IUVCServicesAutoFocusCallback autoFocusCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    data.writeStrongBinder(autoFocusCallback != null ? autoFocusCallback.asBinder() : null);
                    remote.transact(TRANSACTION_setAutoFocusCallback, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int startSaf(int deviceKey, int serviceId, CameraAfData cameraSafData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    if (cameraSafData != null) {
                        data.writeInt(1);
                        cameraSafData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_startSaf, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int setCafRoi(int deviceKey, int serviceId, CameraAfData cameraAfData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    if (cameraAfData != null) {
                        data.writeInt(1);
                        cameraAfData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_setCafRoi, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int setConfigCaf(int deviceKey, int serviceId, CameraAfData cameraSafData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    if (cameraSafData != null) {
                        data.writeInt(1);
                        cameraSafData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_setConfigCaf, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int startCaf(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_startCaf, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int stopCaf(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_stopCaf, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int stopAf(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_stopAf, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public CameraCapability getCameraCapability(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_getCameraCapability, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? CameraCapability.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public CameraExif getExif(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_getExif, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? CameraExif.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public CameraAeData getAutoExposure(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_getAutoExposure, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? CameraAeData.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int setAutoExposure(int deviceKey, int serviceId, CameraAeData cameraAeData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    if (cameraAeData != null) {
                        data.writeInt(1);
                        cameraAeData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_setAutoExposure, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int isSupportEis(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_isSupportEis, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startEis(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_startEis, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopEis(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_stopEis, data, reply, 0);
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
            public void release(int deviceKey, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceKey);
                    data.writeInt(serviceId);
                    remote.transact(TRANSACTION_release, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

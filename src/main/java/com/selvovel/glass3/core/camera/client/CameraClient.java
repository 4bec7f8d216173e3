package com.selvovel.glass3.core.camera.client;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseArray;

import com.selvovel.glass3.core.camera.IUVCService;
import com.selvovel.glass3.library.GodApplicationHolder;
import com.selvovel.glass3.library.IDeviceAbility;
import com.selvovel.glass3.library.IGlassDevice;
import com.selvovel.glass3.library.ResultCode;
import com.selvovel.glxss.common.exception.BaseException;
import com.selvovel.glxss.common.utils.LogUtil;

/**
 * The camera client over UVCService's binder: one CameraDevice per pair of glasses, opened on the
 * service and kept until released.
 */
public class CameraClient implements ICameraClient {
    private static final String TAG = "CameraClient";
    private static final int CAMERA_ID = 0;
    private final IUVCService service;
    private final SparseArray<IDeviceAbility> cameras = new SparseArray<>();

    public CameraClient(IBinder binder) {
        if (binder == null || !binder.isBinderAlive()) {
            throw new RuntimeException(TAG + " can't find AIDL");
        }
        service = IUVCService.Stub.asInterface(binder);
    }

    @Override
    public synchronized ICameraDevice openCamera(IGlassDevice device, CameraStatusListener listener) throws BaseException {
        if (device == null) {
            throw new BaseException(ResultCode.ERROR_INVALID_PARAM,
                    ResultCode.getErrorMessage(GodApplicationHolder.sContext, ResultCode.ERROR_INVALID_PARAM));
        }
        if (!service.asBinder().isBinderAlive()) {
            throw new BaseException(ResultCode.CAMERA_ERROR_NOT_CONNECTED,
                    ResultCode.getErrorMessage(GodApplicationHolder.sContext, ResultCode.CAMERA_ERROR_NOT_CONNECTED));
        }
        IDeviceAbility ability = cameras.get(device.getDeviceId());
        if (ability != null && ability.getServiceId() != 0) {
            return (ICameraDevice) ability;
        }
        CameraDevice camera = new CameraDevice(GodApplicationHolder.sContext, device.getDeviceId(), CAMERA_ID, service, listener);
        try {
            int serviceId = service.open(CAMERA_ID, device.getUsbDevice(), camera);
            if (serviceId != 0) {
                camera.setServiceId(serviceId);
                cameras.put(device.getDeviceId(), camera);
                return camera;
            }
        } catch (RemoteException | CameraException e) {
            LogUtil.e(TAG, "open:", e);
        }
        throw new BaseException(ResultCode.CAMERA_ERROR_NOT_CREATED,
                ResultCode.getErrorMessage(GodApplicationHolder.sContext, ResultCode.CAMERA_ERROR_NOT_CREATED));
    }

    @Override
    public synchronized void release(int deviceId, IDeviceAbility ability) {
        if (ability == null) {
            return;
        }
        cameras.remove(deviceId);
        ability.release();
    }

    @Override
    public synchronized void releaseAll() {
        if (service.asBinder().isBinderAlive()) {
            try {
                service.releaseAll();
            } catch (RemoteException e) {
                LogUtil.e(TAG, "releaseAll:", e);
            }
        }
        cameras.clear();
    }

    @Override
    public void releaseDevice(int deviceId) {
        release(deviceId, cameras.get(deviceId));
    }
}

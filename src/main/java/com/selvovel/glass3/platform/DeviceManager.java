/*
 * Wraps the platform service's remote interface for one device. Each call forwards the stored
 * device id to the service and turns a RemoteException into a sentinel: null for object results,
 * -1 for int results and false for the boolean one. Glass3Device builds one through its Builder
 * and calls these protected methods. The release entry points all lead to release(), which asks
 * the service to release this device only while its binder is still alive.
 */
package com.selvovel.glass3.platform;

import android.os.IBinder;
import android.os.RemoteException;

import com.selvovel.glass3.library.IBaseClient;
import com.selvovel.glass3.library.IDeviceAbility;
import com.selvovel.glass3.library.boot.DeviceInfo;
import com.selvovel.glass3.library.boot.FirmwareInfo;
import com.selvovel.glxss.common.utils.LogUtil;

public class DeviceManager implements IBaseClient {
    private IPlatformServiceAIDL service;
    private int deviceId;
    private static final String TAG = "DeviceManager";

    /**
     * Rejects a null or dead binder up front, so later calls start from a live connection;
     * clientId becomes the device id sent with every remote request.
     */
    protected DeviceManager(int clientId, IBinder service) {
        if (service == null || !service.isBinderAlive()) {
            throw new IllegalArgumentException("Parameter iBinder cannot be null or dead");
        }
        this.deviceId = clientId;
        this.service = IPlatformServiceAIDL.Stub.asInterface(service);
    }

    @Override
    public void release(int deviceId, IDeviceAbility deviceAbility) {
        release();
    }

    @Override
    public void releaseAll() {
        // Nulling service after the release makes a repeat call a no-op instead of a second remote
        // release.
        if (service != null) {
            release();
            service = null;
        }
    }

    @Override
    public void releaseDevice(int deviceId) {
        release();
    }

    protected byte[] getCustomFields() {
        try {
            return service.getSNInfo(deviceId);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    protected int writeCustomFields(byte[] data) {
        try {
            return service.setSNInfo(deviceId, data);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    protected int setAESKey(byte[] aesKey, int num) {
        try {
            return service.setAESKey(deviceId, aesKey, num);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    protected FirmwareInfo getFirmwareInfo() {
        try {
            return service.getFirmwareInfo(deviceId);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    protected DeviceInfo getDeviceInfo() {
        try {
            return service.getDeviceInfo(deviceId);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Registers an anonymous listener with the service, whose methods the remote side invokes,
     * possibly on a binder thread rather than the caller's thread; they relay to the callback, and
     * errors are logged first. A dead binder reports onFail(-1) at once without contacting the
     * service. A RemoteException during registration is only printed, so the callback then hears
     * nothing.
     */
    protected void setUpdateFirmWareCallback(UpdateFirmWareCallBack callback) {
        if (service.asBinder().isBinderAlive()) {
            try {
                service.updateFirmWare(deviceId, new IUpdateFirmWareListener.Stub() {
                    @Override
                    public void onSuccess() {
                        callback.onSuccess();
                    }

                    @Override
                    public void onError(int code) {
                        LogUtil.e("update error code:" + code);
                        callback.onFail(code);
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            callback.onFail(-1);
        }
    }

    protected void release() {
        if (service.asBinder().isBinderAlive()) {
            try {
                service.release(deviceId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public int getFirmwareLog(String file_path) {
        try {
            return service.getFirmwareLog(deviceId, file_path);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    protected interface UpdateFirmWareCallBack {
        void onSuccess();
        void onFail(int errorCode);
    }


    /**
     * Does nothing once releaseAll has cleared service; remote failures are logged, not thrown.
     */
    public void registerSensorHubUpgradeListener(
            ISensorHubUpgradeListener listener){
        try {
            if (service != null) {
                service.registerSensorHubUpgradeListener(deviceId, listener);
            }
        } catch (RemoteException e) {
            LogUtil.e(TAG,e);
        }

    }


    public int getDeviceId() {
        return deviceId;
    }


    /**
     * False covers a missing service, a dead binder, a failed remote call and a false reply from
     * the service alike.
     */
    public boolean setAudioEchoCancelation(boolean enable) {
        if (service != null  && service.asBinder().isBinderAlive()) {
            try {
                return service.setAudioEchoCancelation(deviceId, enable);
            } catch (RemoteException e) {
                return false;
            }
        }
        return false;
    }
}

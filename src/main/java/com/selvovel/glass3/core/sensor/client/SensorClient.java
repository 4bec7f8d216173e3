/*
 * Connects to the sensor service through a binder and hands out one GlassSensor per device id,
 * cached in a SparseArray. getGlassSensor checks the device and the binder, chooses the load limit
 * exemption from the USB product id and calls openSensor. openSensor reuses a cached sensor whose
 * session is still open, or opens a new session otherwise. release and releaseDevice drop a cache
 * entry and release that sensor, while releaseAll only tells the service and clears the cache.
 */
package com.selvovel.glass3.core.sensor.client;

import android.hardware.usb.UsbDevice;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseArray;

import com.selvovel.glass3.core.sensor.ISensorServiceAIDL;
import com.selvovel.glass3.library.GodApplicationHolder;
import com.selvovel.glass3.library.IDeviceAbility;
import com.selvovel.glass3.library.IGlassDevice;
import com.selvovel.glass3.library.ResultCode;
import com.selvovel.glxss.common.exception.BaseException;
import com.selvovel.glxss.common.utils.LogUtil;

public class SensorClient implements ISensorClient {

    private final static String logTag = "SensorClient";
    private ISensorServiceAIDL sensorService;
    private SparseArray<IDeviceAbility> abilitiesById = new SparseArray<>();

    /**
     * Construction fails with a RuntimeException when the binder is null or already dead; later
     * methods still check the binder, because it can die afterwards.
     */
    public SensorClient(IBinder heartBinder) {
        if (heartBinder == null || !heartBinder.isBinderAlive()) {
            throw new  RuntimeException(logTag + " can't find AIDL");
        }
        sensorService = ISensorServiceAIDL.Stub.asInterface(heartBinder);
        abilitiesById.clear();
    }

    private GlassSensor openSensor(int deviceId, UsbDevice usbDevice,boolean supportedProduct) {
        if (sensorService == null || !sensorService.asBinder().isBinderAlive()) {
            return null;
        }
        GlassSensor sensor = null;
        IDeviceAbility ability = abilitiesById.get(deviceId);
        // A cached sensor with serviceId 0 has been released, so a new session is opened and
        // replaces it. A live cached sensor is returned as is and keeps the exemption flag it was
        // created with.
        if (ability == null || ability.getServiceId() == 0) {
            try {
                int serviceId = sensorService.open(usbDevice);
                // An id of 0 from open means no session: null is returned and nothing is cached.
                if (serviceId != 0) {
                    sensor = new GlassSensor(serviceId, sensorService,supportedProduct);
                    abilitiesById.put(deviceId, sensor);
                }
            } catch (RemoteException e) {
                LogUtil.e(logTag, "open:", e);
            }
        } else {
            sensor = (GlassSensor) ability;
        }
        return  sensor;
    }

    @Override
    public IGlassSensor getGlassSensor(IGlassDevice usbDevice) throws BaseException {
        // Each failure is raised as a BaseException carrying its code (-2, -805 or -804) and the
        // message ResultCode gives for that code.
        if (usbDevice == null) {
            throw new BaseException(-2, ResultCode.getErrorMessage(GodApplicationHolder.sContext,-2));
        }
        if (sensorService == null || !sensorService.asBinder().isBinderAlive()) {
            throw new BaseException(-805, ResultCode.getErrorMessage(GodApplicationHolder.sContext,-805));
        }
        boolean loadLimitExempt = isSupportedProduct(usbDevice);
        GlassSensor sensor = openSensor(usbDevice.getDeviceId(),usbDevice.getUsbDevice(),loadLimitExempt);
        if (sensor == null) {
            throw new BaseException(-804, ResultCode.getErrorMessage(GodApplicationHolder.sContext,-804));
        }
        return sensor;
    }

    @Override
    public void release(int deviceId, IDeviceAbility ability) {
        if (ability == null) {
            LogUtil.d(logTag, "IGlassSensor had already released.");
            return;
        }
        // The entry is removed before the sensor is released, so the next getGlassSensor for this
        // device opens a new session.
        abilitiesById.remove(deviceId);
        ability.release();
    }

    @Override
    public void releaseAll() {
        if (sensorService != null && sensorService.asBinder().isBinderAlive())
            try {
                // Only the service side is released here; the cached GlassSensor objects are
                // dropped without their release(), so this call does not detach their listener
                // stubs.
                sensorService.releaseAll();
            } catch (RemoteException e) {
                LogUtil.e(logTag, "release:", e);
            }
        abilitiesById.clear();
    }

    @Override
    public void releaseDevice(int deviceId) {
        release(deviceId, abilitiesById.get(deviceId));
    }

    // 这些产品不受传感器负载数量限制
    private boolean isSupportedProduct(IGlassDevice usbDevice) {
        // True for two product ids; GlassSensor objects for these devices skip every open limit.
        return usbDevice.getUsbDevice().getProductId() == 0x41 || usbDevice.getUsbDevice().getProductId() == 0x31;
    }
}

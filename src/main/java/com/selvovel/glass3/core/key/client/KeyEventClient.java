/*
 * Turns a key service binder into per-device GlassKeyEvent sessions. getGlassKeyEvent checks the
 * device and binder, then openGlassKeyEvent either reuses a live cached session or asks the
 * service to open the USB device. release and releaseDevice drop one entry and release that
 * session; releaseAll also releases everything on the service side and drops the binder.
 */
package com.selvovel.glass3.core.key.client;

import android.hardware.usb.UsbDevice;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.SparseArray;

import com.selvovel.glass3.core.key.IKeyServiceAIDL;
import com.selvovel.glass3.library.GodApplicationHolder;
import com.selvovel.glass3.library.IDeviceAbility;
import com.selvovel.glass3.library.IGlassDevice;
import com.selvovel.glass3.library.ResultCode;
import com.selvovel.glxss.common.exception.BaseException;
import com.selvovel.glxss.common.utils.LogUtil;

/**
 * Opens and caches one GlassKeyEvent per device id over a single key service binder.
 */
public class KeyEventClient implements IKeyEventClient {

    private static final String LOG_TAG = KeyEventClient.class.getSimpleName();
    private IKeyServiceAIDL keyService;
    private SparseArray<IDeviceAbility> glassKeyEvents = new SparseArray<>();

    public KeyEventClient(IBinder binder) {
        // A null or dead binder makes construction fail with a RuntimeException, so a constructed
        // client starts with a live service interface.
        if (binder != null && binder.isBinderAlive()){
            keyService = IKeyServiceAIDL.Stub.asInterface(binder);
            glassKeyEvents.clear();
        } else {
            throw new RuntimeException(LOG_TAG + " can't find AIDL");
        }
    }

    private GlassKeyEvent openGlassKeyEvent(int serviceId, final UsbDevice usbDevice) {
        if (keyService == null || !keyService.asBinder().isBinderAlive()) {
            return null;
        }

        // The cache is looked up and stored by device id; a reused entry must have a non-zero
        // service id.
        IDeviceAbility glassKey = glassKeyEvents.get(serviceId);
        if (glassKey != null && glassKey.getServiceId() != 0) {
            return (GlassKeyEvent) glassKey;
        }

        try {
            // The service returns the new session id; 0 means the open failed and nothing is
            // cached, which getGlassKeyEvent turns into error -304.
            int id = keyService.open(usbDevice);
            if(id != 0){
                GlassKeyEvent glassKeyEvent = new GlassKeyEvent(id, keyService);
                glassKeyEvents.put(serviceId, glassKeyEvent);
                return glassKeyEvent;
            }else {
                return null;
            }
        } catch (RemoteException e) {
            LogUtil.e(LOG_TAG, "open:", e);
        }
        return null;
    }

    @Override
    public IGlassKeyEvent getGlassKeyEvent(IGlassDevice glassDevice) throws BaseException {
        if(glassDevice == null){
            // Errors are thrown as BaseException with code -2 for a null device, -305 for a
            // missing or dead service and -304 when no session could be opened.
            throw new BaseException(-2, ResultCode.getErrorMessage(GodApplicationHolder.sContext, -2));
        }
        if(keyService == null || !keyService.asBinder().isBinderAlive()){
            throw new BaseException(-305, ResultCode.getErrorMessage(GodApplicationHolder.sContext, -305));
        }
        GlassKeyEvent glassKeyEvent = openGlassKeyEvent(glassDevice.getDeviceId(), glassDevice.getUsbDevice());
        if(glassKeyEvent != null){
            return glassKeyEvent;
        }
        throw new BaseException(-304, ResultCode.getErrorMessage(GodApplicationHolder.sContext, -304));
    }

    @Override
    public void release(int serviceId, IDeviceAbility iDeviceAbility) {
        if(iDeviceAbility == null){
            LogUtil.d(LOG_TAG, "IGlassKeyEvent had already released.");
            return;
        }
        // The cache entry is removed by the given id before the session releases itself.
        glassKeyEvents.remove(serviceId);
        iDeviceAbility.release();
    }

    @Override
    public void releaseAll() {
        if (keyService != null && keyService.asBinder().isBinderAlive()) {
            try {
                // keyService is nulled only when the remote releaseAll succeeds; after that every
                // getGlassKeyEvent call throws -305.
                keyService.releaseAll();
                keyService = null;
            } catch (RemoteException e) {
                LogUtil.e(LOG_TAG, "release:", e);
            }
        }
        // The cache is cleared even if the remote call failed; cached sessions are not released
        // one by one here.
        glassKeyEvents.clear();
    }

    @Override
    public void releaseDevice(int deviceId) {
        // A device with no cached session passes null to release, which only logs.
        IDeviceAbility iDeviceAbility = glassKeyEvents.get(deviceId);
        release(deviceId,iDeviceAbility);
    }
}

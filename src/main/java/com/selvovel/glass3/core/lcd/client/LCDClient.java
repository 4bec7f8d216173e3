/*
 * Wraps the LCD service binder and hands out one GlassDisplay per device id. getGlassDisplay
 * checks the device, the overlay permission and the binder. openDisplay then returns the display
 * cached in abilities, or asks the service to open the USB device and caches the result. release
 * and releaseDevice drop one cached entry and release it, while releaseAll asks the service to
 * release everything and empties the cache.
 */
package com.selvovel.glass3.core.lcd.client;

import android.hardware.usb.UsbDevice;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.SparseArray;

import com.selvovel.glass3.core.lcd.ILCDServiceAIDL;
import com.selvovel.glass3.library.GodApplicationHolder;
import com.selvovel.glass3.library.IDeviceAbility;
import com.selvovel.glass3.library.IGlassDevice;
import com.selvovel.glass3.library.ResultCode;
import com.selvovel.glxss.common.exception.BaseException;
import com.selvovel.glxss.common.utils.LogUtil;

public class LCDClient implements ILCDClient {

    private static final String TAG = "LCDClient";

    private ILCDServiceAIDL service;
    /**
     * Cache keyed by deviceId. openDisplay only ever stores GlassDisplay instances, which is what
     * lets it cast a cache hit back to GlassDisplay.
     */
    private SparseArray<IDeviceAbility> abilities = new SparseArray<>();

    public LCDClient(IBinder binder) {
        // A missing or dead binder makes construction fail with an unchecked exception instead of
        // a BaseException.
        if (binder == null || !binder.isBinderAlive()) {
            throw new RuntimeException(TAG + " can't find AIDL");
        }
        this.service = ILCDServiceAIDL.Stub.asInterface(binder);
        abilities.clear();
    }

    @Override
    public IGlassDisplay getGlassDisplay(IGlassDevice iGlassDevice) throws BaseException {
        if (iGlassDevice == null)
            throw new BaseException(-2, ResultCode.getErrorMessage(GodApplicationHolder.sContext, -2));

        // The overlay permission is only checked when a context is held. With a null context the
        // check is skipped, and the error-message lookups here also receive null.
        if (GodApplicationHolder.sContext != null && !Settings.canDrawOverlays(GodApplicationHolder.sContext)) {
            throw new BaseException(-912, ResultCode.getErrorMessage(GodApplicationHolder.sContext, -912));
        }

        IInterface serviceInterface = service;
        if (serviceInterface == null || !serviceInterface.asBinder().isBinderAlive())
            throw new BaseException(-105, ResultCode.getErrorMessage(GodApplicationHolder.sContext, -105));

        // openDisplay returns null both when the service answers with id 0 and when the remote
        // call throws, so both cases end in the same error.
        GlassDisplay display = openDisplay(iGlassDevice.getDeviceId(), iGlassDevice.getUsbDevice());
        if (display == null)
            throw new BaseException(-104, ResultCode.getErrorMessage(GodApplicationHolder.sContext, -104));

        return display;
    }

    @Override
    public void release(int deviceId, IDeviceAbility iDeviceAbility) {
        if (iDeviceAbility == null) {
            LogUtil.d(TAG, "IGlassDisplay had already released!");
            return;
        }

        // The entry is removed before release, so a later openDisplay for this id opens the device
        // again instead of reusing the released ability.
        abilities.remove(deviceId);
        iDeviceAbility.release();
    }

    @Override
    public void releaseAll() {
        // The cache is cleared even when the binder is dead, and the cached abilities are not
        // released one by one here.
        if (service != null && service.asBinder().isBinderAlive()) {
            try {
                service.releaseAll();
            } catch (RemoteException e) {
                LogUtil.e(TAG, "release:", e);
            }
        }

        abilities.clear();
    }

    @Override
    public void releaseDevice(int deviceId) {
        // An id with no cached ability reaches release with null and only logs.
        release(deviceId, abilities.get(deviceId));
    }

    private GlassDisplay openDisplay(int deviceId, UsbDevice usbDevice) {
        GlassDisplay glassDisplay = null;
        if (service != null && service.asBinder().isBinderAlive()) {
            IDeviceAbility ability = abilities.get(deviceId);
            // A cached ability whose service id is 0 counts as not open. If the new open also
            // returns 0, null is returned and the stale entry stays in the cache.
            if (ability == null || ability.getServiceId() == 0) {
                try {
                    int serviceId = service.open(usbDevice);
                    if (serviceId != 0) {
                        glassDisplay = new GlassDisplay(serviceId, service);
                        abilities.put(deviceId, glassDisplay);
                    }
                } catch (RemoteException e) {
                    LogUtil.e(TAG, "open:", e);
                }
            } else {
                glassDisplay = (GlassDisplay) ability;
            }
        }

        return glassDisplay;
    }
}

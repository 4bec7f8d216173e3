package com.selvovel.glass3.library;

import android.hardware.usb.UsbDevice;

/**
 * Glass基本功能接口
 * 其他类型设备接口可继承该接口进行拓展其他功能
 */
public interface IGlassDevice {
    /**
     * 获取deviceId
     * @return deviceId
     */
    int getDeviceId();

    /**
     * 获取usbdevice
     * @return usbDevice
     */
    UsbDevice getUsbDevice();

    /**
     * release Glass
     */
    void release();

}

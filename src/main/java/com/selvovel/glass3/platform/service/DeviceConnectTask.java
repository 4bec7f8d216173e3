/*
 * Runs on the service handler after PlatformServiceStub.onConnect posts it. It opens a newly
 * connected USB device and sends it to the matching service method by vendor and product id. It
 * records the device key on the stub and the ids on the service. It then opens and clones a
 * control block and stores it by device key, so the detach task can close it later. The init paths
 * receive the ConnectListenerProxy wrapper, while both force-download paths get the raw listener.
 */
package com.selvovel.glass3.platform.service;

import android.hardware.usb.UsbDevice;
import android.os.RemoteException;

import com.selvovel.glass3.library.usb.USBMonitor;
import com.selvovel.glass3.platform.IDeviceConnectListener;
import com.selvovel.glxss.common.utils.LogUtil;

import java.lang.reflect.Proxy;

class DeviceConnectTask implements Runnable {

    final PlatformServiceStub stub;
    final UsbDevice device;
    final IDeviceConnectListener listener;

    DeviceConnectTask(PlatformServiceStub stub, UsbDevice device,
                      IDeviceConnectListener l) {
        this.stub = stub;
        this.device = device;
        this.listener = l;
    }

    @Override
    public void run() {

        SelvoVelPlatformService service = stub.service;
        final int deviceKey = USBMonitor.getDeviceKey(device);
        stub.deviceId = deviceKey;
        service.productId = device.getProductId();
        service.vendorId = device.getVendorId();

        // The proxy implements every interface of the listener's class, so it can be cast to
        // IDeviceConnectListener, and every call on it lands in ConnectListenerProxy.invoke.
        IDeviceConnectListener proxy = (IDeviceConnectListener) Proxy.newProxyInstance(listener.getClass().getClassLoader(), listener.getClass().getInterfaces(),
                new ConnectListenerProxy(this, deviceKey));

        USBMonitor.UsbControlBlock block = null;

        // Drops the reference to any earlier update thread; startFirmwareUpdate sets a new one
        // only if this device takes that path.
        service.firmwareUpdateThread = null;
        try {
            USBMonitor.UsbControlBlock tmp = service.usbMonitor.openDevice(device);
            if (tmp != null) {
                block = tmp.clone();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If opening the device returned null or threw, the client gets error code 10 and nothing
        // is stored in the control-block map.
        if (block == null) {
            try {
                if (listener != null && listener.asBinder().isBinderAlive()) {
                    listener.onDeviceConnectedEorr(10);
                }
            } catch (RemoteException e) {
                LogUtil.w(SelvoVelPlatformService.getTag(), e);
            }
            return;
        }

        int vendorID = device.getVendorId();
        int productID = device.getProductId();
        service. usbControlBlocks.put(deviceKey, block);
        // Vendor 999 with these two product ids takes the force-download paths; every other routed
        // device needs vendor 11785.
        if (999 == vendorID && 8528 == productID) {
            LogUtil.i(SelvoVelPlatformService.getTag(), "MX2 download Firmware:" + device.toString());
            service.downloadMx2Firmware(block, device, listener);
        } else if (999 == vendorID && 9349 == productID) {
            LogUtil.i(SelvoVelPlatformService.getTag(), "G30 Usb Bootloader " + device.toString());
            service.downloadBootloaderFirmware(block, device, listener);
        } else if (11785 == vendorID) {
            // Product ids not listed reach default and get no handler, though their control block
            // stays stored in the map until detach.
            switch (productID) {
                case 49:
                case 81:
                case 97:
                case 113:
                case 129:
                    LogUtil.i(SelvoVelPlatformService.getTag(), "Flash device:" + device);
                    service.initR10Device(block, device, proxy);
                    break;
                case 50:
                case 80:
                case 82:
                case 96:
                case 98:
                case 112:
                case 128:
                    LogUtil.i(SelvoVelPlatformService.getTag(), "Upgrade firmware :" + device.toString());
                    service.startFirmwareUpdate(block, device);
                    break;
                case 65:
                    LogUtil.i(SelvoVelPlatformService.getTag(), "Ram device:" + device.toString());
                    service.initRamDevice(block, device, proxy);
                    break;
                default:
                    break;
            }
        }
    }
}

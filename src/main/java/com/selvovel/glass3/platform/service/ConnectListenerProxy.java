/*
 * Wraps a client's device-connect listener in a dynamic proxy so the platform can do its own work
 * before each callback is forwarded. When the method is onDeviceConnected, it first stores the
 * device's command proxy on the shared stub, broadcasts the connect action locally and logs the
 * device info. For product ids above 112 it may then pause. Every call is forwarded only while the
 * real listener's binder is alive, and the service's force-download failure counter is reset
 * afterwards.
 */
package com.selvovel.glass3.platform.service;

import com.selvovel.glass3.library.boot.DeviceInfo;
import com.selvovel.glass3.library.proxy.CommandProxyManager;
import com.selvovel.glass3.library.usb.USBMonitor;
import com.selvovel.glxss.common.utils.LogUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class ConnectListenerProxy implements InvocationHandler {

    final DeviceConnectTask task;
    final int deviceKey;

    ConnectListenerProxy(DeviceConnectTask task, int deviceKey) {
        this.task = task;
        this.deviceKey = deviceKey;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {

        Object realObj = null;
        if ("onDeviceConnected".equals(method.getName())) {
            task.stub.commandProxy = CommandProxyManager.getInstance().getCommandProxy(deviceKey);
            task.stub.service.sendDeviceBroadcast("com.selvovel.glass3.sdk.device.connect", task.device);     //发送设备连接的广播消息
            DeviceInfo deviceInfo = task.stub.getDeviceInfo(deviceKey);
            LogUtil.i(SelvoVelPlatformService.getTag(), "DeviceInfo :" + deviceInfo);
            if (task.device.getProductId() > 112) {
                task.stub.service.checkDeviceProxy(task.device);
                if (USBMonitor.sFirstRequestPermission) {
                    try {
                        // The pause is 1500 + 3000 + 1000 = 5500 ms and happens only while the
                        // first-permission flag is set. If the pause is interrupted, the callback
                        // is dropped: null is returned, and neither the real listener nor the
                        // failure counter is touched.
                        Thread.sleep(1500 + 1000 * 3 + 1000);
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            }
        }
        try {
            if (task.listener != null && task.listener.asBinder().isBinderAlive()) {
                realObj = method.invoke(task.listener, args);
            }
        } catch (Exception e) {
        }
        task.stub.service.forceDownloadFailures = 0;
        return realObj;
    }

}

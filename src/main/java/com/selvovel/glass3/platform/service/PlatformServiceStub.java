/*
 * Binder implementation of the platform AIDL interface, returned by the service's onBind. Most
 * calls either act on the service's package-private fields or look up the per-device CommandProxy,
 * Boot or Audio object from its manager by device key. A connection passes through three calls.
 * onAttach records whether a reboot is needed. onConnect cancels any pending detach and posts a
 * DeviceConnectTask to the service handler. onDisconnect posts the service's detach task. The
 * deviceId and commandProxy fields are filled in by the connect task and its listener proxy, and
 * banConnection reads deviceId.
 */
package com.selvovel.glass3.platform.service;

import android.hardware.usb.UsbDevice;
import android.text.TextUtils;

import com.selvovel.glass3.core.lcd.LCDManager;
import com.selvovel.glass3.library.audio.Audio;
import com.selvovel.glass3.library.audio.AudioManager;
import com.selvovel.glass3.library.boot.Boot;
import com.selvovel.glass3.library.boot.BootManager;
import com.selvovel.glass3.library.boot.DeviceInfo;
import com.selvovel.glass3.library.boot.FirmwareInfo;
import com.selvovel.glass3.library.proxy.CommandProxy;
import com.selvovel.glass3.library.proxy.CommandProxyManager;
import com.selvovel.glass3.library.usb.USBMonitor;
import com.selvovel.glass3.platform.IDeviceConnectListener;
import com.selvovel.glass3.platform.IPlatformServiceAIDL;
import com.selvovel.glass3.platform.ISensorHubUpgradeListener;
import com.selvovel.glass3.platform.IUpdateFirmWareListener;
import com.selvovel.glass3.platform.receiver.SelvoVelPlatformBroadcastReceiver;
import com.selvovel.glass3.platform.utils.PropertiesUtils;
import com.selvovel.glxss.common.utils.LogUtil;

class PlatformServiceStub extends IPlatformServiceAIDL.Stub {
    final SelvoVelPlatformService service;
    private IDeviceConnectListener connectListener;
    CommandProxy commandProxy;
    int deviceId;

    PlatformServiceStub(SelvoVelPlatformService service) {
        this.service = service;
    }

    /**
     * A null handler means the service was destroyed, so the call only logs. Otherwise the LCD
     * entry is removed at once, and the Boot and CommandProxy removal runs 10 ms later on the
     * handler thread, after work already queued there.
     */
    @Override
    public void release(final int deviceKey) {
        if (service.handler == null) {
            LogUtil.w(SelvoVelPlatformService.getTag(), "已执行release");
            return;
        }
        LCDManager.getInstance().remove(deviceKey);
        service.handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                BootManager.getInstance().removeBoot(deviceKey);
                CommandProxyManager.getInstance().removeCommandProxy(deviceKey);
            }
        }, 10);
    }

    @Override
    public boolean setSystemReset(int deviceId) {
        Boot boot = BootManager.getInstance().getBoot(deviceId);
        if (boot != null && boot.bootIsInited()) {
            boot.bootReboot(200);
            return true;
        }

        return false;
    }

    @Override
    public void registerSensorHubUpgradeListener(int deviceId,
                                                 ISensorHubUpgradeListener l) {
        // Any running progress thread is interrupted first, and the shared listener is replaced
        // before the new thread starts reading it.
        service.stopSensorHubThread();
        service.sensorHubListener = l;
        CommandProxy commandProxy = CommandProxyManager.getInstance().getCommandProxy(deviceId);
        service.startSensorHubUpgrade(commandProxy);
    }

    @Override
    public void updateFirmWare(final int deviceId, IUpdateFirmWareListener l) {
        if (l == null) {
            LogUtil.e(SelvoVelPlatformService.getTag(), "An instance of IUpdateFirmWareListener is null");
            return;
        }
        service.firmwareListener = l;
        if (service.productId == 129) {
            CommandProxyManager.getInstance().getCommandProxy(deviceId).enterBootloader2();
            service.updating = true;
        } else if (service.productId == 113) {
            try {
                FirmwareInfo firmwareInfo = getFirmwareInfo(deviceId);
                // Both versions are compared with 10000030. If the bundled version
                // (FirmwareVersionG40 in sdkConfig) is at or above it, a device below it takes
                // enterBootloader and a device at or above it takes enterBootloader2. A bundled
                // version below it with a device at or above it is a downgrade and gets error 14.
                // For example, bundled 10000031 with device 10000020 takes enterBootloader.
                Integer defaultvCode = Integer.parseInt(PropertiesUtils.getProperties(service.getApplicationContext(), "sdkConfig").get("FirmwareVersionG40").toString());
                if (defaultvCode >= 10000030 && firmwareInfo.version < 10000030) {
                    CommandProxyManager.getInstance().getCommandProxy(deviceId).enterBootloader();
                    service.updating = true;
                    return;
                } else if (defaultvCode >= 10000030 && firmwareInfo.version >= 10000030) {
                    CommandProxyManager.getInstance().getCommandProxy(deviceId).enterBootloader2();
                    service.updating = true;
                    return;
                } else if (defaultvCode < 10000030 && firmwareInfo.version >= 10000030) {    //降级
                    if (service.firmwareListener != null) {
                        service.firmwareListener.onError(14);
                    }
                    return;
                }
            } catch (Exception e) {
                LogUtil.e(SelvoVelPlatformService.getTag(), e);
            }
            // Reached when both versions are below the threshold, or when reading either version
            // threw. Entry is requested only if the command proxy is initialised.
            CommandProxy commandProxy = CommandProxyManager.getInstance().getCommandProxy(deviceId);
            if (commandProxy.isInit()) {
                commandProxy.enterBootloader();
                service.updating = true;
            }
        } else {
            // All other product ids enter the bootloader without version checks, and the return
            // code is only logged.
            int ret = CommandProxyManager.getInstance().getCommandProxy(deviceId).enterBootloader();
            service.updating = true;
            LogUtil.i(SelvoVelPlatformService.getTag(), "updateFirmware ret = " + ret);
        }
    }

    @Override
    public FirmwareInfo getFirmwareInfo(int deviceId) {
        CommandProxy commandProxy = CommandProxyManager.getInstance().getCommandProxy(deviceId);
        if (commandProxy != null && commandProxy.isInit()) {
            return commandProxy.syncFirmwareInfo();
        }
        LogUtil.e("not init commandProxy");
        return null;
    }

    @Override
    public DeviceInfo getDeviceInfo(int deviceId) {
        CommandProxy commandProxy = CommandProxyManager.getInstance().getCommandProxy(deviceId);
        if (commandProxy == null || !commandProxy.isInit()) {
            LogUtil.e("not init commandProxy");
            return null;
        }
        return commandProxy.syncDeviceInfo();
    }

    @Override
    public byte[] getSNInfo(int deviceId) {
        CommandProxy commandProxy = CommandProxyManager.getInstance().getCommandProxy(deviceId);
        if (commandProxy == null || !commandProxy.isInit()) {
            LogUtil.e("not init commandProxy");
            return null;
        }
        return commandProxy.syncSNInfo();
    }

    @Override
    public int setSNInfo(int deviceId, byte[] sn) {
        CommandProxy commandProxy = CommandProxyManager.getInstance().getCommandProxy(deviceId);
        if (commandProxy == null || !commandProxy.isInit()) {
            LogUtil.e("not init commandProxy");
            return 0;
        }
        return commandProxy.setSNInfo(sn);
    }

    @Override
    public void onAttach(UsbDevice device, boolean mdm) {
        service.needReboot = mdm;
        if (!mdm) {
            //第一次权限回调
            USBMonitor.sFirstRequestPermission = true;
        }
    }

    @Override
    public void onDisconnect(final UsbDevice device) {
        // The detach task is kept on the service so that a reconnect arriving before it runs can
        // cancel it in onConnect.
        service.pendingDetachTask = service.createDetachTask(device);
        if (service.handler != null) {
            service.handler.postDelayed(service.pendingDetachTask, 0);
        }
    }

    @Override
    public int getConnectStatus(final int deviceId) {
        return 0;
    }

    @Override
    public void onConnect(final UsbDevice device, final IDeviceConnectListener l) {
        if (service.handler == null) {
            LogUtil.w(SelvoVelPlatformService.getTag(), "Already destroy connection!!!");
            return;
        }

        //存在两次连接情况，需要剔除之前剩下的服务
        connectListener = l;
        // Removing the pending detach keeps a quick reconnect from being torn down by the
        // preceding disconnect. The listener is stored first so banConnection can reach it, and
        // the connect task then runs 10 ms later on the handler thread.
        if (service.pendingDetachTask != null && service.handler != null) {
            service.handler.removeCallbacks(service.pendingDetachTask);
        }
        service.handler.postDelayed(new DeviceConnectTask(this, device, l), 10);
    }

    @Override
    public void onCancel(UsbDevice usbDevice) {

    }

    @Override
    public void banConnection() {
        try {
            CommandProxy commandProxy = CommandProxyManager.getInstance().getCommandProxy(deviceId);
            try {
                if (connectListener != null && connectListener.asBinder().isBinderAlive()) {
                    connectListener.onDeviceConnectedEorr(-13);
                }
            } catch (Exception e) {

            } finally {
                if (commandProxy != null) {
                    commandProxy.reboot();
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public int getFirmwareLog(int deviceId, String filePath) {
        CommandProxy commandProxy = CommandProxyManager.getInstance().getCommandProxy(deviceId);
        if (commandProxy != null && commandProxy.isInit()) {
            return commandProxy.getFirmwareLog(filePath);
        }
        LogUtil.e("Not init commandProxy");
        return -3;

    }

    @Override
    public int setAESKey(int deviceId, byte[] aesKey, int keyLen) {
        CommandProxy commandProxy = CommandProxyManager.getInstance().getCommandProxy(deviceId);
        if (commandProxy != null && commandProxy.isInit()) {
            return commandProxy.setAESKey(aesKey, keyLen);
        }
        LogUtil.e("not init commandProxy");
        return -3;
    }

    @Override
    public void setMdmPackageName(String mdmPackageName) {
        if (TextUtils.isEmpty(mdmPackageName)) {
            return;
        }
        SelvoVelPlatformBroadcastReceiver.changeBanConnectionFlag(!TextUtils.isEmpty(mdmPackageName));
    }

    @Override
    public boolean setAudioEchoCancelation(int deviceId, boolean show) {
        Audio audio = AudioManager.getInstance().get(deviceId);
        if (audio == null) {
            audio = AudioManager.getInstance().put(deviceId);
        }
        int ret = audio.setAudioProfile(show ? 0 : 1);
        return ret == 0;
    }
    @Override
    public boolean setIndicatorLight(int deviceId, int status) {
        return false;
    }

}

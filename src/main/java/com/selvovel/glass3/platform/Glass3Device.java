/*
 * Represents one connected glasses device and routes its feature calls to per-feature clients.
 * Builder reads the connected service keys, creates only the clients whose type appears there and
 * copies them into a new instance, so a feature whose service is not connected stays null.
 * Device-level calls go through DeviceManager and throw BaseException with SERVICE_NOT_BIND when
 * it is absent. release() tears down every client that is present for this device id.
 */
package com.selvovel.glass3.platform;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;

import com.selvovel.glass3.library.IBaseClient;
import com.selvovel.glass3.library.ParameterHolder;
import com.selvovel.glass3.library.boot.DeviceInfo;
import com.selvovel.glass3.library.boot.FirmwareInfo;
import com.selvovel.glass3.library.usb.USBMonitor;
import com.selvovel.glxss.common.exception.BaseException;
import com.selvovel.glxss.common.utils.LogUtil;

public class Glass3Device implements IGlass3Device {
    /**
     * Overwritten in the constructor from USBMonitor.getDeviceKey; the same key is passed to each
     * client on release.
     */
    private int deviceKey = -1;
    private DeviceManager deviceManager; // 信号控制类
    private final UsbDevice usbDevice;
    private final Context context;

    private IBaseClient cameraClient; // 摄像管理类
    private IBaseClient lcdClient; // LCD管理类
    private IBaseClient sensorClient; // 传感器管理类
    private IBaseClient keyClient; // 按键管理类
    private IBaseClient aiClient; // ai管理类

    private static final String TAG = "Glass3Device";

    @Override
    public int getDeviceId() {
        return deviceKey;
    }

    /**
     * Private, so instances come only from Builder.build, which fills the client fields
     * afterwards.
     */
    private Glass3Device(Context context, UsbDevice usbDevice) {
        this.context = context;
        this.usbDevice = usbDevice;
        this.deviceKey = USBMonitor.getDeviceKey(usbDevice);
    }

    /**
     * Order matters for DeviceManager: it is released and then nulled, so after this call every
     * wrapper below throws SERVICE_NOT_BIND instead of calling a released device. The other
     * clients are only told to release this device id and stay referenced.
     */
    @Override
    public void release() {
        LogUtil.i(TAG, "device release id = " + getDeviceId());
        if (cameraClient != null) {
            cameraClient.releaseDevice(getDeviceId());
        }

        if (deviceManager != null) {
            deviceManager.release();
            deviceManager = null;
        }

        if (lcdClient != null) {
            lcdClient.releaseDevice(getDeviceId());
        }

        if (sensorClient != null) {
            sensorClient.releaseDevice(getDeviceId());
        }

        if (keyClient != null) {
            keyClient.releaseDevice(getDeviceId());
        }

        if (aiClient != null) {
            aiClient.releaseDevice(getDeviceId());
        }
    }

    @Override
    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    @Override
    public int getUsbDeviceVendorId() {
        // A missing USB device reports 0 rather than throwing.
        if(usbDevice == null) {
            return 0;
        }
        return usbDevice.getVendorId();
    }

    @Override
    public int getUsbDeviceProductId() {
        if(usbDevice == null) {
            return 0;
        }
        return usbDevice.getProductId();
    }

    @Override
    public void writeCustomFields(byte[] data) throws BaseException {
        if (deviceManager == null) {
            throw new BaseException(ErrorCode.SERVICE_NOT_BIND, ErrorCode.getErrorMessage(context, ErrorCode.SERVICE_NOT_BIND));
        }
        deviceManager.writeCustomFields(data);
    }

    @Override
    public byte[] getCustomFields() throws BaseException {
        if (deviceManager == null) {
            throw new BaseException(ErrorCode.SERVICE_NOT_BIND, ErrorCode.getErrorMessage(context, ErrorCode.SERVICE_NOT_BIND));
        }
        return deviceManager.getCustomFields();
    }

    @Override
    public int setAESKey(byte[] aeskey, int num) throws BaseException {
        if (deviceManager == null) {
            throw new BaseException(ErrorCode.SERVICE_NOT_BIND, ErrorCode.getErrorMessage(context, ErrorCode.SERVICE_NOT_BIND));
        }
        return deviceManager.setAESKey(aeskey, num);
    }

    @Override
    public FirmwareInfo getFirmwareInfo() throws BaseException{
        if (deviceManager == null) {
            throw new BaseException(ErrorCode.SERVICE_NOT_BIND, ErrorCode.getErrorMessage(context, ErrorCode.SERVICE_NOT_BIND));
        }
        return deviceManager.getFirmwareInfo();
    }

    @Override
    public DeviceInfo getDeviceInfo() throws BaseException {
        if (deviceManager == null) {
            throw new BaseException(ErrorCode.SERVICE_NOT_BIND, ErrorCode.getErrorMessage(context, ErrorCode.SERVICE_NOT_BIND));
        }
        return deviceManager.getDeviceInfo();
    }

    /**
     * Not part of IGlass3Device, so only same-package callers reach it; a dead binder is reported
     * through callback.onFail(-1) rather than an exception.
     */
    void setUpdateFirmWareCallback(DeviceManager.UpdateFirmWareCallBack callback) throws BaseException{
        if (deviceManager == null) {
            throw new BaseException(ErrorCode.SERVICE_NOT_BIND, ErrorCode.getErrorMessage(context, ErrorCode.SERVICE_NOT_BIND));
        }
        deviceManager.setUpdateFirmWareCallback(callback);
    }

    @Override
    public int getFirmwareLog(String logPath)  throws BaseException{
        if (deviceManager == null) {
            throw new BaseException(ErrorCode.SERVICE_NOT_BIND, ErrorCode.getErrorMessage(context, ErrorCode.SERVICE_NOT_BIND));
        }
        return deviceManager.getFirmwareLog(logPath);
    }

    /**
     * Unlike the other wrappers it never throws: a null deviceManager or any other failure is
     * caught and only logged.
     */
    @Override
    public void registerSensorHubUpgradeListener(ISensorHubUpgradeListener l){
        try {
            deviceManager.registerSensorHubUpgradeListener(l);
        } catch (Exception e) {
            LogUtil.e(TAG,e);
        }
    }

    static String getTag() {
        return TAG;
    }

    /**
     * Collects the clients before the device exists; its constructor does the work by scanning
     * service keys, and build() only copies the results.
     */
    public static class Builder  {
        int deviceKey;
        UsbDevice usbDevice;
        Context context;

        IBaseClient cameraClient; // 摄像管理类
        IBaseClient lcdClient; // LCD管理类
        IBaseClient sensorClient; // 传感器管理类
        IBaseClient keyClient; // 按键管理类
        IBaseClient aiClient; // ai管理类
        IBaseClient deviceManager; // 信号控制类

        public Builder(Context context, UsbDevice usbDevice) {
            this.context = context;
            this.usbDevice = usbDevice;
            // This key becomes the device id DeviceManager sends on every remote call.
            this.deviceKey = USBMonitor.getDeviceKey(usbDevice);
            // service keys have the form "<name>_<clientType>"
            for (String key : ServiceConnectionManager.getInstance().getServiceKey()) {
                if(key == null) {
                    continue;
                }
                // Example: "x_3" gives ["x", "3"] and creates the LCD client, while "x_y_3" splits
                // into three parts and is skipped.
                String[] split = key.split("_");
                if(split.length != 2) {
                    continue;
                }
                // A suffix that is not a number makes parseInt throw NumberFormatException out of
                // this constructor.
                Integer service = Integer.parseInt(split[1]);
                createClient(service);
            }
        }

        /**
         * Type 1 is the device manager; 2 to 6 match IGlass3Device.Glass3DeviceClient. Other
         * values are ignored, and a repeated type replaces the client made earlier.
         */
        private void createClient(Integer clientType) {
            switch (clientType) {
                case 1:
                    createDeviceManager(usbDevice);
                    break;
                case 2:
                    createCameraClient();
                    break;
                case 3:
                    createLcdClient();
                    break;
                case 4:
                    createSensorClient();
                    break;
                case 5:
                    createKeyClient();
                    break;
                case 6:
                    createAiClient();
                    break;
            }
        }

        private void createDeviceManager(UsbDevice usbDevice) {
            ServiceConnectionManager connectionManager = ServiceConnectionManager.getInstance();
            // Uses the binder registered under type 1; if it is null or dead, the DeviceManager
            // constructor throws IllegalArgumentException, which is not caught here and aborts the
            // Builder.
            deviceManager = new DeviceManager(deviceKey, connectionManager.getService(1));
        }

        private void createCameraClient() {
            ParameterHolder holder = new ParameterHolder(IBaseClient.ClientType.CAMERA);
            // Creation failures are logged and leave cameraClient null, so the device is built
            // without a camera.
            try {
                cameraClient = ClientFactory.getInstance().createClient(holder);
            } catch (Exception e) {
                LogUtil.e(getTag(), "", e);
            }
        }

        private void createLcdClient() {
            ParameterHolder holder = new ParameterHolder(IBaseClient.ClientType.LCD);
            try {
                lcdClient = ClientFactory.getInstance().createClient(holder);
            } catch (Exception e) {
                LogUtil.e(getTag(), "", e);
            }
        }

        private void createSensorClient() {
            ParameterHolder holder = new ParameterHolder(IBaseClient.ClientType.SENSOR);
            try {
                sensorClient = ClientFactory.getInstance().createClient(holder);
            } catch (Exception e) {
                LogUtil.e(getTag(), "", e);
            }
        }

        private void createKeyClient() {
            ParameterHolder holder = new ParameterHolder(IBaseClient.ClientType.KEY);
            try {
                keyClient = ClientFactory.getInstance().createClient(holder);
            } catch (Exception e) {
                LogUtil.e(getTag(), "", e);
            }
        }

        private void createAiClient() {
            ParameterHolder holder = new ParameterHolder(IBaseClient.ClientType.AI);
            try {
                // Only the AI client gets a Bundle, an empty one, in its parameter holder.
                holder.bundle = new Bundle();
                aiClient = ClientFactory.getInstance().createClient(holder);
            } catch (Exception e) {
                LogUtil.e(getTag(), "", e);
            }
        }

        public Glass3Device build() {
            Glass3Device m = new Glass3Device(context, usbDevice);
            m.cameraClient = cameraClient;
            // The field is typed IBaseClient, but only createDeviceManager assigns it, and it
            // always assigns a DeviceManager, so the cast holds.
            m.deviceManager = (DeviceManager) deviceManager;
            m.lcdClient = lcdClient;
            m.aiClient = aiClient;
            m.sensorClient = sensorClient;
            m.keyClient = keyClient;
            return m;
        }
    }

    @Override
    public boolean setAudioEchoCancelation(boolean enable) throws BaseException {
        // A missing manager throws even for unsupported products; for a supported one, false can
        // also come from DeviceManager when the binder is dead or the remote call fails.
        if (deviceManager == null) {
            throw new BaseException(ErrorCode.SERVICE_NOT_BIND, ErrorCode.getErrorMessage(context, ErrorCode.SERVICE_NOT_BIND));
        }
        // only these product ids support echo cancellation
        if(usbDevice.getProductId() == 81
                || usbDevice.getProductId() == 65
                || usbDevice.getProductId() == 97
                || usbDevice.getProductId() == 113
                || usbDevice.getProductId() == 129
        ) {
            return deviceManager.setAudioEchoCancelation(enable);

        } else {
            return false;

        }
    }
}

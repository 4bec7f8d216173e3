/*
 * Declares the device-level operations a Glass3 device exposes on top of IGlassDevice.
 * Glass3Device implements them, and the methods declaring BaseException throw it when its device
 * manager is missing.
 */
package com.selvovel.glass3.platform;

import com.selvovel.glass3.library.IGlassDevice;
import com.selvovel.glass3.library.boot.DeviceInfo;
import com.selvovel.glass3.library.boot.FirmwareInfo;
import com.selvovel.glxss.common.exception.BaseException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IGlass3Device  extends IGlassDevice {

    /**
     * Values 2 to 6 are the client types Glass3Device.Builder reads from service keys; type 1, the
     * device manager, has no constant here. CLASS retention keeps the annotation out of runtime
     * reflection.
     */
    @Retention(RetentionPolicy.CLASS)
    @interface Glass3DeviceClient {
        int CAMERA = 2;
        int LCD = 3;
        int SENSOR = 4;
        int KEY = 5;
        int AI = 6;
    }

    /**
     * 获取厂商id
     */
    int getUsbDeviceVendorId();

    /**
     * 获取产品id
     */
    int getUsbDeviceProductId();

    /**
     * 写入自定义信息
     */
    void writeCustomFields(byte[] data) throws BaseException;

    /**
     * 读取自定义信息
     */
    byte[] getCustomFields() throws BaseException;

    /**
     * 设置秘钥
     *
     * @return 返回成功或失败
     */
    int setAESKey(byte[] aeskey, int num)  throws BaseException;

    /**
     * 获取设备的 boot 信息
     */
    FirmwareInfo getFirmwareInfo() throws BaseException;

    /**
     * 获取设备信息
     */
    DeviceInfo getDeviceInfo() throws BaseException;


    /**
     * In Glass3Device, returns the service's status for logPath, or -1 when the remote call fails.
     */
    int getFirmwareLog(String logPath) throws BaseException;

    /**
     * 注册 SensorHub 的升级监听
     */
    void registerSensorHubUpgradeListener(ISensorHubUpgradeListener listener);

    /**
     * Set up audio echo cancellation
     */
    boolean setAudioEchoCancelation(boolean enableAEC) throws BaseException;
}

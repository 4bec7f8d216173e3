/*
 * Receives device information as raw bytes, the form DeviceInfo's byte constructor parses.
 */
package com.selvovel.glass3.library.boot;

/**
 *  同步设备信息
 */
public interface ISyncDeviceInfoCallback {
    void onDeviceInfoCallback(byte[] deviceInfo);
}

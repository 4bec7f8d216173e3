/*
 * Receives version, project name and chip id from nativeBootSyncInfo.
 */
package com.selvovel.glass3.library.boot;

/**
 * 同步固件信息
 */
public interface ISyncFirmwareInfoCallback {
    void onFirmwareInfoCallback(int version, String projectName, long chipId);
}

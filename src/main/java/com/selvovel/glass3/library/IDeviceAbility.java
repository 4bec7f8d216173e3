/*
 * Contract for one device ability: report its service id and release it.
 */
package com.selvovel.glass3.library;

/**
 * 设备能力接口，每种设备应实现该接口
 */
public interface IDeviceAbility {
    int getServiceId();
    void release();
}

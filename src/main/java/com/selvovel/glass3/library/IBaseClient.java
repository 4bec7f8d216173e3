package com.selvovel.glass3.library;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 客户端接口，提供释放服务的功能:
 * <ol>
 *     <li>释放某个类型的服务:{@link #release(int, IDeviceAbility)}</li>
 *     <li>释放所有服务:{@link #releaseAll()}</li>
 *     <li>释放某个设备:{@link #releaseDevice(int)}</li>
 * </ol>
 */

public interface IBaseClient {
    /**
     * CLASS retention keeps these type constants out of runtime reflection; they only mark int
     * parameters for static checks.
     */
    @Retention(RetentionPolicy.CLASS)
    @interface ClientType {
        int DEVICE = 1;
        int CAMERA = 2;
        int LCD = 3;
        int SENSOR = 4;
        int KEY = 5;
        int AI = 6;
    }


    /**
     * 释放某个对象
     * @param type 客户类型 {@link ClientType}
     * @param idDeviceAbility {@link IDeviceAbility}
     */

    void release(@ClientType int type, IDeviceAbility idDeviceAbility);


    /**
     * 释放所有服务
     */
    void releaseAll();

    /**
     * Releases by device id alone, with no client type, unlike release(int, IDeviceAbility).
     */
    void releaseDevice(int deviceId);


}

/*
 * Contract for getting the sensor handle of a glass device, with release methods coming from
 * IBaseClient.
 */
package com.selvovel.glass3.core.sensor.client;

import com.selvovel.glass3.library.IBaseClient;
import com.selvovel.glass3.library.IGlassDevice;
import com.selvovel.glxss.common.exception.BaseException;

public interface ISensorClient extends IBaseClient {
    IGlassSensor getGlassSensor(IGlassDevice usbDevice) throws BaseException;
}

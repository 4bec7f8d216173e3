package com.selvovel.glass3.core.camera.client;

import com.selvovel.glass3.library.IBaseClient;
import com.selvovel.glass3.library.IGlassDevice;
import com.selvovel.glxss.common.exception.BaseException;

/** The camera client of the platform: opens the camera of a pair of glasses. */
public interface ICameraClient extends IBaseClient {
    ICameraDevice openCamera(IGlassDevice device, CameraStatusListener listener) throws BaseException;
}

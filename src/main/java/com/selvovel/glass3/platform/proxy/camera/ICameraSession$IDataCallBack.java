/*
 * Receives frame bytes from CameraProxy, which passes each implementer its own copy.
 */
package com.selvovel.glass3.platform.proxy.camera;

public interface ICameraSession$IDataCallBack {
    void onFrame(byte[] data);
}

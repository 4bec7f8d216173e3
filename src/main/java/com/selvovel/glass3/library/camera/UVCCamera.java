package com.selvovel.glass3.library.camera;

import android.content.res.AssetManager;
import android.view.Surface;

import com.selvovel.glass3.library.camera.entity.CameraAeData;
import com.selvovel.glass3.library.camera.entity.CameraAfData;
import com.selvovel.glass3.library.camera.entity.CameraCapability;
import com.selvovel.glass3.library.camera.entity.CameraExif;
import com.selvovel.glass3.library.camera.entity.CameraRoi;
import com.selvovel.glass3.library.camera.entity.Size;

/**
 * The camera of the glasses, driven by the glasses' own native library (selvovel_UVCCamera, the
 * one VideoStab loads): open(deviceKey) opens the camera of the device whose USB connection the
 * platform registered under that key.
 */
public class UVCCamera {
    static {
        System.loadLibrary("selvovel_UVCCamera");
    }

    private long nativePtr;

    public native int open(int deviceKey);

    public native void destroy();

    public native String getSupportedSize();

    public native String getDeviceCpuName();

    public native void setFirmwareVersion(String projectName, int version);

    public native void setPreviewSize(int width, int height, int fps);

    public native void setPreviewSize(int width, int height, int frameFormat, int fps);

    public native void setPreviewSize(int width, int height, int frameFormat, int fps, int fov);

    public native Size getPreviewSize();

    public native void setPreviewDisplay(Surface surface);

    public native void setFrameCallback(IFrameCallback callback, int pixelFormat);

    public native void startPreview();

    public native void stopPreview();

    public native void adjustFps(int fps);

    public native void getAe(ISyncCameraInfoListener listener);

    public native int setAe(int ae);

    public native void getEc(ISyncCameraInfoListener listener);

    public native int setEc(int ec);

    public native void getAntibanding(ISyncCameraInfoListener listener);

    public native int setAntibanding(int antibanding);

    public native void getRoi(ISyncCameraInfoListener listener);

    public native int setRoi(CameraRoi roi);

    public native int getAeLock();

    public native int setAeLock(int lock);

    public native int getAfLock();

    public native int setAfLock(int lock);

    public native int getEvBias();

    public native int setEvBias(int evBias);

    public native int setFov(int fov);

    public native CameraCapability getCameraCapability();

    public native CameraExif getExif();

    public native CameraAeData getAutoExposure();

    public native int setAutoExposure(CameraAeData aeData);

    public native void setAF();

    public native void setMF(int position);

    public native void setManualAf(int value);

    public native int startSaf(CameraAfData afData);

    public native int setConfigCaf(CameraAfData afData);

    public native int setCafRoi(CameraAfData afData);

    public native int startCaf();

    public native int stopCaf();

    public native int stopAf();

    public native int startEis(AssetManager assetManager, int imuWidth, int imuHeight);

    public native int stopEis();
}

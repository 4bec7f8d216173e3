/*
 * Declares the contract for driving a USB camera: opening it from a USB control block, choosing
 * preview size and format, attaching a display target, starting preview or capture, and adjusting
 * exposure, focus, antibanding, face detection and stabilization. Integer constants give the codes
 * these methods exchange: frame and pixel formats, control and processing-unit bit flags, command
 * and report numbers, and mode values. Some queries return nothing and hand their value to an
 * ISyncCameraInfoListener, while most setters return an int status. Frames, status events and
 * button events reach callers through the frame, status and button callbacks registered here.
 */
package com.selvovel.glass3.library.camera;

import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.selvovel.glass3.library.camera.entity.CameraAeData;
import com.selvovel.glass3.library.camera.entity.CameraAfData;
import com.selvovel.glass3.library.camera.entity.CameraCapability;
import com.selvovel.glass3.library.camera.entity.CameraExif;
import com.selvovel.glass3.library.camera.entity.CameraFdData;
import com.selvovel.glass3.library.camera.entity.CameraRoi;
import com.selvovel.glass3.library.camera.entity.Size;
import com.selvovel.glass3.library.usb.USBMonitor;

import java.util.List;

public interface IUVCCameraService {
    /**
     * Preview defaults: 1280x720, a frame rate range of 1 to 30, preview mode 0 and a bandwidth
     * factor of 1.0, matching the argument types of the setPreviewSize overloads.
     */
    int DEFAULT_PREVIEW_WIDTH = 1280;
    int DEFAULT_PREVIEW_HEIGHT = 720;
    int DEFAULT_PREVIEW_MODE = 0;
    int DEFAULT_PREVIEW_MAX_FPS = 30;
    int DEFAULT_PREVIEW_MIN_FPS = 1;
    float DEFAULT_BANDWIDTH = 1.0f;

    /**
     * Codes for the frameFormat argument of setPreviewSize, numbered separately from the
     * PIXEL_FORMAT_ codes, so FRAME_FORMAT_YV12 is 1 while PIXEL_FORMAT_YV12 is 6.
     */
    int FRAME_FORMAT_I420 = 0;
    int FRAME_FORMAT_YV12 = 1;
    int FRAME_FORMAT_JPEG = 2;
    int FRAME_FORMAT_H264 = 3;

    /**
     * Codes passed as the pixelFormat argument of setFrameCallback together with its
     * IFrameCallback.
     */
    int PIXEL_FORMAT_RAW = 0;
    int PIXEL_FORMAT_YUV = 1;
    int PIXEL_FORMAT_RGB565 = 2;
    int PIXEL_FORMAT_RGBX = 3;
    int PIXEL_FORMAT_YUV420SP = 4;
    int PIXEL_FORMAT_NV21 = 5;    // = YVU420SemiPlanar
    int PIXEL_FORMAT_YV12 = 6;    // = YVU420Planar
    int PIXEL_FORMAT_I420 = 7;    // = YUV420Planar
    int PIXEL_FORMAT_YUY2 = 8;    // = YUV422
    int PIXEL_FORMAT_RGBA8888 = 9;
    int PIXEL_FORMAT_H264 = 10;

    /**
     * Camera-control flags, each a single distinct bit, so several combine with OR and are tested
     * with AND; no constant here uses bit 0x8000 or 0x10000.
     */
    int CTRL_SCANNING = 0x00000001;
    int CTRL_AE = 0x00000002;
    int CTRL_AE_PRIORITY = 0x00000004;
    int CTRL_AE_ABS = 0x00000008;
    int CTRL_AR_REL = 0x00000010;
    int CTRL_FOCUS_ABS = 0x00000020;
    int CTRL_FOCUS_REL = 0x00000040;
    int CTRL_IRIS_ABS = 0x00000080;
    int CTRL_IRIS_REL = 0x00000100;
    int CTRL_ZOOM_ABS = 0x00000200;
    int CTRL_ZOOM_REL = 0x00000400;
    int CTRL_PANTILT_ABS = 0x00000800;
    int CTRL_PANTILT_REL = 0x00001000;
    int CTRL_ROLL_ABS = 0x00002000;
    int CTRL_ROLL_REL = 0x00004000;
    int CTRL_FOCUS_AUTO = 0x00020000;
    int CTRL_PRIVACY = 0x00040000;
    int CTRL_FOCUS_SIMPLE = 0x00080000;
    int CTRL_WINDOW = 0x00100000;

    /**
     * Processing-unit flags carry the top bit 0x80000000 plus one low bit, so each is a negative
     * int, for example PU_BRIGHTNESS is -2147483647; the top bit tells every PU_ value apart from
     * every CTRL_ value.
     */
    int PU_BRIGHTNESS = 0x80000001;
    int PU_CONTRAST = 0x80000002;
    int PU_HUE = 0x80000004;
    int PU_SATURATION = 0x80000008;
    int PU_SHARPNESS = 0x80000010;
    int PU_GAMMA = 0x80000020;
    int PU_WB_TEMP = 0x80000040;
    int PU_WB_COMPO = 0x80000080;
    int PU_BACKLIGHT = 0x80000100;
    int PU_GAIN = 0x80000200;
    int PU_POWER_LF = 0x80000400;
    int PU_HUE_AUTO = 0x80000800;
    int PU_WB_TEMP_AUTO = 0x80001000;
    int PU_WB_COMPO_AUTO = 0x80002000;
    int PU_DIGITAL_MULT = 0x80004000;
    int PU_DIGITAL_LIMIT = 0x80008000;
    int PU_AVIDEO_STD = 0x80010000;
    int PU_AVIDEO_LOCK = 0x80020000;
    int PU_CONTRAST_AUTO = 0x80040000;

    /**
     * Command codes 0 through 21 and report codes 22 through 24 share one numbering, so no command
     * and report have the same value.
     */
    int CAMERA_CMD_OPEN = 0;
    int CAMERA_CMD_CLOSE = 1;
    int CAMERA_CMD_GET_CAPABILITY = 2;
    int CAMERA_CMD_START_FACE_DETECTION = 3;
    int CAMERA_CMD_STOP_FACE_DETECTION = 4;
    int CAMERA_CMD_SET_AUTO_EXPOSURE = 5;
    int CAMERA_CMD_GET_AUTO_EXPOSURE = 6;
    int CAMERA_CMD_START_SAF = 7;
    int CAMERA_CMD_START_CAF = 8;
    int CAMERA_CMD_CONFIG_CAF = 9;
    int CAMERA_CMD_PAUSE_CAF = 10;
    int CAMERA_CMD_STOP_AF = 11;
    int CAMERA_CMD_GET_ANTIBANDING = 12;
    int CAMERA_CMD_SET_ANTIBANDING = 13;
    int CAMERA_CMD_GET_AE_LOCK = 14;
    int CAMERA_CMD_SET_AE_LOCK = 15;
    int CAMERA_CMD_GET_AF_LOCK = 16;
    int CAMERA_CMD_SET_AF_LOCK = 17;
    int CAMERA_CMD_GET_EV_BIAS = 18;
    int CAMERA_CMD_SET_EV_BIAS = 19;
    int CAMERA_CMD_SET_ISO = 20;
    int CAMERA_CMD_GET_EXIF = 21;
    int CAMERA_REPORT_AF_RESULT = 22;
    int CAMERA_REPORT_CAF_STATUS = 23;
    int CAMERA_REPORT_FD_RESULT = 24;


    /**
     * These groups each restart at 0, so a value has meaning only within its own group: 0x01 is a
     * touch focus area, continuous AF or center AE depending on which setting carries it.
     */
    int CAMERA_AF_AREA_CENTER = 0x00;
    int CAMERA_AF_AREA_TOUCH = 0x01;
    int CAMERA_AF_AREA_FACE = 0x02;

    int AF_MODE_SINGLE = 0x00;
    int AF_MODE_CONTINUOUS = 0x01;

    int AE_MODE_ALL_BLOCK = 0x00;
    int AE_MODE_CENTER = 0x01;
    int AE_MODE_SPOT = 0x02;
    int AE_MODE_TOUCH = 0x03;
    int AE_MODE_FACE = 0x04;

    /**
     * Range 0 to 4 for the antflag argument of setAntibanding, with 4 turning anti-flicker off.
     */
    int ANTIBANDING_AUTO = 0;
    int ANTIBANDING_50HZ = 1;
    int ANTIBANDING_60HZ = 2;
    int ANTIBANDING_50HZ_60HZ = 3;
    int ANTIBANDING_OFF = 4;  // Disable anti-flicker

    /**
     * Codes matching the statusClass and statusAttribute parameters of IStatusCallback.onStatus;
     * UNKNOWN is 0xff, outside the 0 to 2 range of the other attributes.
     */
    int STATUS_CLASS_CONTROL = 0x10;
    int STATUS_CLASS_CONTROL_CAMERA = 0x11;
    int STATUS_CLASS_CONTROL_PROCESSING = 0x12;
    int STATUS_ATTRIBUTE_VALUE_CHANGE = 0x00;
    int STATUS_ATTRIBUTE_INFO_CHANGE = 0x01;
    int STATUS_ATTRIBUTE_FAILURE_CHANGE = 0x02;
    int STATUS_ATTRIBUTE_UNKNOWN = 0xff;

    void destroy();

    void setFrameCallback(IFrameCallback callback, int pixelFormat);

    void setStatusCallback(IStatusCallback callback);

    void setButtonCallback(IButtonCallback callback);

    void startCapture(Surface surface);

    void stopCapture();

    /**
     * Returns nothing; the value goes to listener.getAntibanding, and getAe, getEc and getRoi
     * follow the same listener pattern.
     */
    void getAntibanding(final ISyncCameraInfoListener listener);

    int setAntibanding(int antflag);

    void getAe(final ISyncCameraInfoListener listener);

    int setAe(int ae);

    int setAeLock(int islock);

    void getEc(final ISyncCameraInfoListener listener);

    int setEc(int ec);

    String getSupportedSize();

    /**
     * Unlike getAe, the AE lock state comes back directly as an int.
     */
    int getAeLock();

    void getRoi(final ISyncCameraInfoListener listener);

    void adjustFps(int frameRate);

    void stopPreview();

    void startPreview();

    UsbDevice getDevice();

    String getDeviceName();

    /**
     * Takes the same asset manager, width and height arguments as VideoStab.init and returns an
     * int status.
     */
    int startEis(AssetManager assetManager, int width, int height);

    int stopEis();

    int stopAf();

    void setMF(int mfPosition);

    public CameraFdData getReportFdResult();

    /**
     * getUsbControlBlock returns the same control block type that this method takes.
     */
    int open(USBMonitor.UsbControlBlock ctrlBlock);

    /**
     * close device
     */
    void close();

    USBMonitor.UsbControlBlock getUsbControlBlock();


    void setPreviewDisplay(SurfaceHolder holder);

    /**
     * The five overloads differ in which of size, frame rate range, frame format, bandwidth factor
     * and preview mode the caller supplies; IllegalArgumentException is unchecked, so the throws
     * clause documents it without forcing callers to catch it.
     */
    void setPreviewSize(final int frameWidth, final int frameHeight, final int frameFormat) throws IllegalArgumentException;

    void setPreviewSize(int width, int height, int frameFormat, float bandwidthFactor, int previewMode) throws IllegalArgumentException;

    void setPreviewSize(int width, int height, int minFps, int maxFps) throws IllegalArgumentException;

    void setPreviewSize(int width, int height, int minFps, int maxFps, int frameFormat) throws IllegalArgumentException;

    void setPreviewSize(int width, int height, int minFps, int maxFps, int frameFormat, float bandwidthFactor) throws IllegalArgumentException;

    Size getPreviewSize();

    /**
     * return all of supported camera preview sizes
     */
    List<Size> getSupportedSizeList();


    /**
     * With the SurfaceHolder overload and setPreviewTexture, this gives three ways to hand over a
     * preview target.
     */
    void setPreviewDisplay(Surface surface);

    /**
     * set the Surface to draw preview image, cancel previously set surface
     *
     * @param surface
     */
    void setPreviewTexture(SurfaceTexture surface);


    void setAF();

    void setManualAf(int manualAf);

    /**
     * Exposure settings as a CameraAeData object, separate from the int-based setAe and setAeLock
     * calls.
     */
    int setAutoExposure(CameraAeData aeData);

    CameraAeData getAutoExposure();

    int startCamera();

    int stopCamera();

    CameraCapability getCameraCapability();

    int startFaceDetection();

    int stopFaceDetection();

    /**
     * Single-shot and continuous focus both use CameraAfData: startSaf and setConfigCaf take it,
     * while startCaf takes no arguments.
     */
    int startSaf(CameraAfData camera_af_data);

    int setConfigCaf(CameraAfData camera_af_data);

    int startCaf();

    int stopCaf();

    int setAfLock(int enable_lock);

    int getAfLock();

    int setEvBias(int ev_bias);

    int getEvBias();

    int setRoi(CameraRoi camera_roi);

    int getAutoFocusStatus();

    /**
     * Takes the version string together with its size given separately in fvSize.
     */
    void setFirmwareVersion(String fv, int fvSize);

    CameraExif getExif();

}

package com.selvovel.glass3.core.camera.client;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import com.selvovel.glass3.library.camera.entity.CameraAeData;
import com.selvovel.glass3.library.camera.entity.CameraAfData;
import com.selvovel.glass3.library.camera.entity.CameraExif;
import com.selvovel.glass3.library.camera.entity.Size;

/**
 * The rest of the glasses camera's controls: focus, exposure and preview details.
 */
public interface ICameraDevice2 {
    boolean getAfLock() throws CameraException;

    int getAntibanding() throws CameraException;

    CameraAeData getAutoExposure() throws CameraException;

    int getCameraId();

    int getEvBias() throws CameraException;

    CameraExif getExif() throws CameraException;

    Size getPreviewSize() throws CameraException;

    void setAeLock(boolean lock) throws CameraException;

    void setAfLock(boolean lock) throws CameraException;

    void setAfRoi(CameraAfData cameraCafData) throws CameraException;

    void setAntibanding(int antibanding) throws CameraException;

    void setAutoExposure(CameraAeData autoExposure) throws CameraException;

    void setAutoFocusCallback(IAutoFocusMoveCallback iAutoFocusMoveCallback) throws CameraException;

    void setEvBias(int evBias) throws CameraException;

    void setH264FrameCallback(IFrameCallback iFrameCallback) throws CameraException;

    void setPreviewDisplay(SurfaceHolder surfaceHolder) throws IllegalArgumentException, CameraException;

    void stopAf() throws CameraException;

    void stopCaf() throws CameraException;

    void setPreviewDisplay(SurfaceTexture texture) throws IllegalArgumentException, CameraException;

    void setPreviewDisplay(Surface surface) throws IllegalArgumentException, CameraException;
}

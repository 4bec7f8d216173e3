package com.selvovel.glass3.core.camera.client;

import com.selvovel.glass3.library.IDeviceAbility;
import android.view.Surface;
import android.view.View;
import com.selvovel.glass3.library.camera.entity.CameraCapability;
import com.selvovel.glass3.library.camera.entity.CameraRoi;
import com.selvovel.glass3.library.camera.entity.RecordParameter;
import com.selvovel.glass3.library.camera.entity.Size;
import java.util.List;

/**
 * The glasses camera as its clients use it (CameraClient.openCamera gives one).
 */
public interface ICameraDevice extends IDeviceAbility {
    void addSurface(Surface surface, boolean isRecordable) throws CameraException, IllegalArgumentException;

    void adjustFps(int fps);

    void connect() throws CameraException;

    void disconnect() throws CameraException;

    int getAe() throws CameraException;

    boolean getAeLock() throws CameraException;

    CameraCapability getCameraCapability() throws CameraException;

    int getEc() throws CameraException;

    RecordParameter getRecordParameter() throws CameraException;

    CameraRoi getRoi() throws CameraException;

    List<Size> getSupportedPreviewSizeList() throws CameraException;

    boolean isCameraConnected();

    boolean isCameraOpened();

    boolean isRecording() throws CameraException;

    boolean isSupportEis();

    void pauseRecording() throws CameraException;

    void reStartRecording() throws CameraException;

    void removeSurface(Surface surface) throws CameraException, IllegalArgumentException;

    void resize(int previewWidth, int previewHeigh, int pictureWidth) throws CameraException;

    void setAe(int ae) throws CameraException;

    void setAfMode(int i);

    void setEc(int ec) throws CameraException;

    void setFov(int fov) throws CameraException;

    void setFrameCallback(IFrameCallback iFrameCallback, int pixelFormat) throws CameraException;

    void setManualAfValue(int i);

    void setPreviewSize(int width, int height, int pictureWidth) throws CameraException;

    void setRecordParameter(RecordParameter recordParameter) throws CameraException;

    void setRoi(CameraRoi cameraRoi) throws CameraException;

    void startCaf() throws CameraException;

    void startEis() throws CameraException;

    void startRecording() throws CameraException;

    void startRenderCameraStream(View renderView, IRenderFrameCallback renderCallback, int outFormat) throws CameraException;

    void stopEis() throws CameraException;

    void stopRecording() throws CameraException;

    void stopRenderCameraStream() throws CameraException;

    void takePicture(String path) throws CameraException;

    void startRecording(RecordStatusListener recordStatusListener) throws CameraException;

    void startRecording(RecordStatusListener recordStatusListener, RecordAudioListener recordAudioListener) throws CameraException;

    void startRecording(String videoPath, RecordStatusListener recordStatusListener) throws CameraException;

    void setPreviewSize(int width, int height, int pictureWidth, int pictureHeight) throws CameraException;

    void takePicture(ShutterCallback shutterCallback, PictureCallback rawCallback, PictureCallback jpegCallback) throws CameraException;

    void startRecording(String videoPath, RecordStatusListener recordStatusListener, RecordAudioListener recordAudioListener) throws CameraException;
}

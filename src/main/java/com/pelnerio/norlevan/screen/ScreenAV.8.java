package com.pelnerio.norlevan.screen;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.binding.CallAudioBinding;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.ux.Drawing1;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.norlevan.rtsp.RtspClient;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.ButtonMicrophone;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.mcu.RemoteGuidanceInformation;
import com.pelnerio.norlevan.screen.ui.CallOptionItem;
import app.conference.ConferenceMediaController;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import org.norlevan.ngn.media.camera.CameraUtils;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.webrtc.SurfaceTextureHelper;
import app.databinding.shared.ArDrawManager;

@SuppressLint("InflateParams")
public class ScreenAV extends BaseScreen implements Observer, Scene.OnUpdateListener, Scene.OnPeekTouchListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private BottomSheetBehavior bottomSheet;

    private CallAudioBinding inCallAudioBinding;
    private RemoteGuidanceInformation guidanceInfo;
    DataChannelControlManager conferenceController;
    private ConferenceMediaController audioController;
    private Drawing1 drawing;
    private float scaleFactor;
    private ArDrawManager arAnnotations;
    private AvCallSession sipSession;
    private RtspClient rtspClient;

    private NgnContact remoteContact;
    private boolean autoOpenExternalCamera;

    private ButtonMicrophone microphoneButton;
    private ImageView speakerButton, chatButton, cameraButton, cameraIcon;

    private BroadcastReceiver broadcastReceiver;
    private Timer callTimer;

    private View rootView, overlayView, cameraPreviewView;
    private TextView statusText2;
    private ImageView cameraIcon2;

    SurfaceTextureHelper surfaceHelper;

    private VideoViewRenderer remoteRenderer;
    private VideoViewRenderer localRenderer;

    private Timer hideTimer = null;
    private TimerTask refreshTask;

    private boolean isScreenShareActive = false;
    private boolean controlStarted;
    private Handler uiHandler;
    private boolean cameraBusy = false;
    private boolean guidanceEnabled;
    private boolean accelerometerEnabled;
    boolean cameraActive = false;
    private boolean cameraRunning;

    boolean arStarted3 = false;

    boolean cameraRetrying = false;
    private UVCCameraHelper usbCameraHelper;

    boolean remoteVideoOn = false;

    boolean callActive = false;
    private int retryCount2 = 0;
    private int cameraId = 0;
    int callState = 0;

    private ImageView flashIcon;

    /**
     * Order matters here: external camera mode is switched off and the surface listener stopped
     * before sending state is changed, so frames stop before capability is re-announced.
     */
    private void stopVideoSession() {
        remoteVideoOn = false;
        updateVideoButton();
        sipSession.setExternalCameraMode(false, guidanceEnabled, false);
        audioController.resetExternalCamera();
        if (surfaceHelper != null) {
            surfaceHelper.stopListening();
        }

        if (!guidanceEnabled) {
            // Capability and preview size are updated only when video was actually being sent; a
            // remote-guidance call announces the new camera capability to the contact.
            if (sipSession.isSendingVideoData()) { //In case, we are sending video data
                audioController.setCameraOn(false);

                writeLog("stopSendingVideoData > false");

                if (isInVideoCall()) {
                    conferenceController.sendCameraCapability(remoteContact.getUserId(), buildCameraCapabilityBundle(ScreenAV.this, sipSession, audioController, usbCameraHelper, ipCameraController));

                    sipSession.adjustPreviewSizeByName("increase-remote-guidance", false);
                } else {
                    sipSession.adjustPreviewSizeOnly(2, false);
                }
            }

            setViewEnabled(cameraButton, !sipSession.isOnHold());
            setViewEnabled(cameraIcon, !sipSession.isOnHold());

            VideoViewRenderer renderer;
            // Chooses which renderer shows the local preview: the local one during control in a
            // video call, otherwise depending on cameraRunning, or none in picture-in-picture,
            // control or photo editing.
            if (controlStarted && isInVideoCall()) {
                renderer = localRenderer;
            } else if (!isPictureInPicture() && !controlStarted && !isPhotoEditorShown()) {
                renderer = cameraRunning ? remoteRenderer : localRenderer;
            } else {
                renderer = null;
            }

            if (renderer != null) {
                // Mirroring is turned off during control or screen share and on otherwise.
                renderer.setMirror((controlStarted || isScreenShareActive) ? false : true, sipSession.isPreviewStarted());
            }

            if (sipSession.isOnHold()) {
                if (cameraRunning && renderer != null) {
                    renderer.setForceHideVideoView(true);
                } else {
                    // While on hold, a running camera with a chosen renderer is only force-hidden;
                    // otherwise the flag is toggled instead of hiding, so this branch changes
                    // layout state rather than the view.
                    cameraRunning = !cameraRunning;
                    // Reached only when on hold with no renderer or with cameraRunning false;
                    // flipping cameraRunning swaps which renderer the conference layout treats as
                    // the main view before it is rebuilt.
                    if (!isPictureInPicture() && !controlStarted && !isPhotoEditorShown()) {
                        updateConferenceLayout();
                    }
                }
            }

            // Zero output size is passed to reset adaptive output once external capture ends.
            sipSession.setAdaptOutput(0, 0, 0);
        }

        // A running RTSP stream is stopped last, whether or not guidance is enabled.
        if (rtspClient != null && rtspClient.isRunning()) {
            rtspClient.stop();
        }
    }

    static ImageView accessFlashIcon(ScreenAV screen) {
        return screen.flashIcon;
    }

    static BottomSheetBehavior accessBottomSheet(ScreenAV screen) {
        return screen.bottomSheet;
    }

    static void accessCheckRemoteGuidanceMenu(ScreenAV screen) {
        screen.checkRemoteGuidanceMenu();
    }

    static boolean accessIsPictureInPictureMode(ScreenAV screen) {
        return screen.isPictureInPictureMode();
    }

    static void accessUpdateConferenceLayout(ScreenAV screen) {
        screen.updateConferenceLayout();
    }

    private String getActiveExpertId() {
        return guidanceInfo.getmActiveExpertId();
    }

    private void initCallControls() {
        rootView.findViewById(R.id.hangup_call).setOnClickListener(callControlListener);
        chatButton = (ImageView) rootView.findViewById(R.id.start_chat);
        speakerButton = (ImageView) rootView.findViewById(R.id.incall_control_speaker);
        microphoneButton = (ButtonMicrophone) rootView.findViewById(R.id.incall_control_microphone);
        microphoneButton.setMainControlButton(true);
        microphoneButton.setMicrophoneOnAndSelectedParent(audioController.isMicrophoneOn());
        overlayView = rootView.findViewById(R.id.bg_incall_control_microphone);

        overlayView.setOnClickListener(callControlListener);
        chatButton.setOnClickListener(callControlListener);
        speakerButton.setOnClickListener(callControlListener);
        speakerButton.setSelected(audioController.isSpeakerPhoneOn());
        setButtonState(speakerButton, audioController.isSpeakerPhoneOn() ? CallOptionItem.State.Selected : CallOptionItem.State.Normal);
    }

    private void openExternalCamera(boolean flag, int index, int retry) {
        arStarted3 = true;
        AppLog.debug("openExternalCamera > " + flag + ", xopen = " + usbCameraHelper.W() + ", isCameraRunning ? " + sipSession.isCameraRunning()
                + ", isSendingVideo ? " + audioController.isCameraOn() + ", index = " + retry);

        // On a request to open with a nonzero retry while guidance is off and the session camera
        // is not running, the camera is started through the normal camera control first and the
        // external open is abandoned for this call; callActive records that this path was taken.
        if (!guidanceEnabled && flag && !sipSession.isCameraRunning() && retry != 0) {
            callActive = true;
            cameraIcon.performClick();
            return;
        }

        // With auto-open on and no camera sending yet, the camera control is clicked but execution
        // continues, so the external camera is still opened below in the same call.
        if (!guidanceEnabled && autoOpenExternalCamera && !audioController.isCameraOn()) {
            cameraIcon.performClick();
            //Don't return here.
        }

        callActive = false;

        retryCount2 = 0;

        cameraActive = flag;

        if (flag) { // open camera

            // W() is treated as "already open": returning early clears arStarted3 so a later open
            // request is not blocked by a stale in-progress flag.
            if (usbCameraHelper.W()) { // Hey, Camera is already open. Aha... skip it.
                arStarted3 = false;
                return;
            }

            // stop screen capture if it is running
            if (sipSession.isScreenCaptureActive()) {
                stopScreenCapture(3);
            }

            // On devices named "embt4" the built-in preview is stopped before the USB camera is
            // opened; elsewhere the preview is left running.
            if (Build.DEVICE != null && Build.DEVICE.equalsIgnoreCase("embt4")) {
                Log.d("whlwhl", "stopCameraPreview:" + sipSession.isPreviewStarted());
                if (sipSession.isPreviewStarted()) {
                    sipSession.stopCameraPreview(true);
                }
            }

            // Query the external camera size
            int[] size2 = sipSession.getExternalCameraSize();

            AppLog.debug("External camera size:" + size2[0] + "x" +  size2[1]);

            // In a video call the width is raised to at least HD; a camera reporting 640x480 would
            // be set to the HD width and height, both replaced together so the aspect follows HD
            // rather than the camera.
            if (isInVideoCall()) {     // use at least the HD resolution
                if( size2[0] <  CameraUtils.VideoGraphicSize.HD.width) {       // width below HD: use the HD width and height
                    usbCameraHelper.s0(CameraUtils.VideoGraphicSize.HD.width , CameraUtils.VideoGraphicSize.HD.height);
                } else {    // otherwise use the size reported by the camera
                    usbCameraHelper.s0(size2[0] , size2[1]);
                }
            } else { // in case of normal videocall uvc camera info assign as it is.
                usbCameraHelper.s0(size2[0], size2[1]);
            }

            // An index of -1 means "use the default camera id" reported by the helper; any other
            // value is used as given.
            if (index == -1) {
                cameraId = usbCameraHelper.F(); // Get the default camera id
            } else {
                cameraId = index;
            }

            // Try to open USB camera
            if (!usbCameraHelper.m0(cameraId)) {
                arStarted3 = false;
                return;
            }
        } else {    // Close the camera
            // Closing cancels any pending retry timer; cancel errors are swallowed so the close
            // always continues to y0().
            cameraRetrying = false;
            if (callTimer != null) {
                try {
                    callTimer.cancel();
                } catch (Throwable t) {
                    // ignored
                }
                callTimer = null;
            }

            usbCameraHelper.y0();

            // Listener and state are reset only when r() reports false after y0(); otherwise
            // cameraActive and arStarted3 keep their values.
            if (!usbCameraHelper.r()) {
                cameraActive = false;
                usbDeviceListener.b(null);
                arStarted3 = false;
            }

            if (cameraPreviewView != null) {
                cameraPreviewView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Despite its name this cancels and clears both the hide timer and the refresh task; safe to
     * call repeatedly since each is nulled after cancelling.
     */
    private void logInfo(String tag) {
        AppLog.info("SAV stopReconnectWaitingTimer " + (hideTimer != null) + ", " + (refreshTask != null) + ", reason: " + tag);
        if (hideTimer != null) {
            hideTimer.cancel();
            // purge() drops cancelled tasks from the timer queue before the timer is released.
            hideTimer.purge();
            hideTimer = null;
        }

        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    private static void writeLog(String content) {
        AppLog.debug(content);
    }

    static ImageView accessCameraButton(ScreenAV screen) {
        return screen.cameraButton;
    }

    static TextView accessStatusText(ScreenAV screen) {
        return screen.statusText2;
    }

    static void accessCheckVisibilityStartControlButton(ScreenAV screen) {
        screen.checkVisibilityStartControlButton();
    }

    static boolean accessIsLocalStreamTag(ScreenAV screen, String tag) {
        return screen.isLocalStreamTag(tag);
    }

    static void accessAttachSession(ScreenAV screen, AvCallSession session, boolean on) {
        screen.attachSession(session, on);
    }

    private int setFlashlight(boolean isOn, boolean isInternal) {
        // -7 is returned without touching any camera while cameraBusy is set.
        if (cameraBusy) {
            return -7;
        }

        int res = 0;

        // Returns 0 on success; the accelerometer flag and mic state follow the requested value
        // only when the toggle succeeds.
        if (isOn) // Turn on the flashlight
        {
            if (audioController.isUsingExternalCamera()) {
                if (audioController.isExternalIpCameraPv600()) {
                    res = ipCameraController.toggleFlash(isInternal);
                } else if (!audioController.isRtspCamera()) {
                    res = usbCameraHelper.A(isInternal);
                }
            } else {
                res = sipSession.toggleFlash(isInternal);
            }

            if (res == 0) {
                accelerometerEnabled = isInternal;
                setMicState(isInternal);
            }
            return res;
        } else { // Turn off the flashlight
            // While the expert is editing, the off request is forwarded as a recording command and
            // res stays 0 with no local state change.
            if (isExpertEditing()) {
                conferenceController.sendRecordingCommand(isInternal);
            } else {
                if (audioController.isUsingExternalCamera()) {
                    if (audioController.isExternalIpCameraPv600()) {
                        res = ipCameraController.toggleFlash(isInternal);
                    } else if (audioController.isRtspCamera()) {
                        res = 0;
                    } else {
                        res = usbCameraHelper.A(isInternal);
                    }
                } else {
                    res = sipSession.toggleFlash(isInternal);
                }

                if (res == 0) {
                    accelerometerEnabled = isInternal;
                    setMicState(isInternal);

                    // Only a non-expert in a video call notifies the meeting of the new mode.
                    if (!isActiveExpert() && isInVideoCall()) {
                        conferenceController.sendMeetingModeUpdate(isInternal);
                    }
                } else if (res == -1) {
                    accelerometerEnabled = false;
                    showToastForCode(R.string.notify_camera_not_support_flashlight, 0, true);
                }
            }
        }

        return res;
    }

}

package com.pelnerio.norlevan.screen;

import static app.discovery.DiscoveryDefaults.DEFAULT_CONFIG;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import callcontrol.CallManager;
import app.conference.CallObservable;
import app.conference.CallSessionHandler;
import app.conference.ConferenceMediaController;
import app.ar.ChatUtils;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.SceneView;
import com.google.ar.sceneform.ux.Coordinator;
import com.google.ar.sceneform.ux.PlaneDiscoveryController;
import com.norlevan.rtsp.RtspClient;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.call.PhonecallReceiver;
import com.pelnerio.norlevan.customview.ButtonMicrophone;
import com.pelnerio.norlevan.customview.CanvasView;
import com.pelnerio.norlevan.customview.PTZMenu;
import com.pelnerio.norlevan.customview.PhotoEditorView;
import com.pelnerio.norlevan.customview.RemoteGuidanceMenu;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.im.ChatSession;
import com.pelnerio.norlevan.im.ImAttachmentHelper;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.mcu.RemoteGuidanceInformation;
import com.pelnerio.norlevan.photoeditor.AddTextPopup;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;
import com.pelnerio.norlevan.service.RecordingHandlerService;
import com.pelnerio.norlevan.service.ScreenCaptureService;
import app.binding.DialogInputBinding;
import app.binding.InCallBaseBinding;
import debugging.DebugLog;
import app.colors.ColorPickerDialog;
import java.util.ArrayList;
import java.util.Map;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.vecmath.Vector2f;
import app.notification.NotificationEngine;
import org.norlevan.ngn.model.CameraBundle;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.StringUtils2;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.SurfaceTextureHelper;
import app.util.UiHelper;

@SuppressLint("InflateParams")
public class ScreenAV extends BaseScreen implements Observer, Scene.OnUpdateListener, Scene.OnPeekTouchListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private TextView statusText;
    private ImageView cameraIcon;
    private AvCallSession sipSession;
    private ImageView cameraButton;
    private RemoteGuidanceInformation guidanceInfo;
    private ButtonMicrophone microphoneButton;
    private VideoViewRenderer fullscreenRenderer;
    private NgnContact remoteContact;
    private RtspClient rtspClient;
    private NgnContact localContact;
    private PlaneDiscoveryController planeDiscovery;
    private ImageView annotateButton;
    private Vector2f drawStartPoint;
    private ConferenceMediaController audioController;
    private Coordinator coordinator;
    private ImageView externalCameraButton;
    private Path drawPath;
    private PhonecallReceiver phoneReceiver;
    private BroadcastReceiver bluetoothReceiver;
    private InCallBaseBinding arFragment;
    private Map activeRenderers;
    private CallManager callManager;
    Intent pendingIntent;
    private OrientationEventListener orientationListener;
    private CameraVideoCapturer.CameraSwitchHandler cameraSwitchHandler2;
    private boolean cameraPaused;
    private Drawable placeholderDrawable;
    private GestureDetector gestureDetector;
    private BluetoothAdapter bluetoothAdapter;
    private boolean isVideoCall;
    private PhotoEditorView photoEditorView;
    private ColorPickerDialog colorPicker;
    private PhotoEditorMainMenu photoEditorMenu;
    private boolean arStarted;
    private long startTime;
    private ImageView chatButton;
    private TimerTask refreshTask;
    private PTZMenu ptzMenu;
    RemoteGuidanceMenu remoteGuidanceMenu;
    DataChannelControlManager conferenceController;
    private ImageView deleteLocalButton;
    private AddTextPopup photoEditorController;
    private String localUserId;
    private boolean controlStarted;
    private boolean guidanceEnabled;
    private RelativeLayout rootLayout;
    private boolean hideSmallVideo;
    DialogInputBinding mediaSession;
    private View contentView;
    private View rootView;
    private boolean recording;
    private View pipView;
    private boolean cameraRunning;
    private boolean mainRendererActive;
    private View overlayView2;
    private boolean inPictureInPicture;
    SurfaceTextureHelper surfaceHelper;
    private VideoViewRenderer remoteRenderer;
    private CanvasView canvasView;
    private VideoViewRenderer localRenderer;
    private boolean backgrounded;
    private ViewType viewType = ViewType.ViewNone;
    private Activity activity = this;
    private AtomicBoolean terminated = new AtomicBoolean(false);
    private boolean isPaused = false;
    private Timer refreshTimer = null;
    private boolean isScreenShareActive = false;
    private float maxZoom = 3.0F;
    private float minZoom = 1.0F;
    private boolean editingPhoto = false;
    String lastDrawText = "";
    boolean cameraBusy2 = false;
    boolean remoteVideoOn = false;
    boolean callActive = false;
    private int cameraIndex = 0;
    private boolean isCallEnding = false;
    Messenger serviceMessenger = null;
    Messenger replyMessenger = null;

    private enum ViewType {
        ViewNone,
        ViewTrying,
        ViewInCall,
        ViewTermwait,
        ViewReconnecting
    }

    private void hideFullScreenUiForPip() {
        AppLog.logInfo("SAV @hideFullScreenUI4PiP isInPictureInPictureMode ? " + inPictureInPicture + ", isPausedActivity=" + isPaused);
        // The backgrounded flag is set before any view changes, even when the steps below fail
        // part way.
        backgrounded = true;

        // The color picker is dismissed here so it is not left over the small picture-in-picture
        // window.
        if (isDialogShowing()) colorPicker.dismiss();

        overlayView2.setVisibility(View.GONE);

        if (isVideoCall) {
            if (!hideSmallVideo)
                remoteRenderer.setVisibility(View.GONE);

            if (isScreenShareActive)
                deleteLocalButton.setVisibility(View.GONE);

            if (photoEditorView != null && photoEditorView.isActive())
                photoEditorView.setInPictureInPictureMode(true);

            localRenderer.setVisibilityDisplayName(View.GONE);
        } else {
            // Audio-only calls have no video to shrink, so the call manager is minimized and the
            // contact card is scaled down instead.
            if (callManager != null) callManager.minimize();

            rootView.findViewById(R.id.hangup_call).setVisibility(View.GONE);
            // The avatar is set to 80 dp, converted to pixels for this display, and the name text
            // to 18.
            final int n = UiHelper.dpToPx(activity, 80);

            rootView.findViewById(R.id.contact_item_avatar).getLayoutParams().width = n;
            rootView.findViewById(R.id.contact_item_avatar).getLayoutParams().height = n;
            ((TextView) rootView.findViewById(R.id.contact_item_displayname)).setTextSize(18);
        }
    }


    private void handleTerminated(final boolean displayText) {
        logDebug2(">>>>>>>>>>>>>>>> ON TERMINATED > " + displayText + ", " + terminated.get() + ", " + viewType.name());
        if (arFragment != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && arFragment.sceneView != null) {
            arFragment.sceneView.setOnStopping(true);
        }
        if (isScreenCaptureServiceRunning()) {
            stopScreenCapture(0);
        }

        // The terminated flag is checked only after the scene-stop flag and screen capture
        // shutdown, so those two run on every call, even a repeated one; everything below runs at
        // most once per screen.
        if (terminated.get()) return;
        // get and set are two separate steps, so two threads reaching here together could both
        // pass the check; the guard holds only while callers stay on one thread.
        terminated.set(true);

        if (cameraBusy2) {
            setDisplayMode(false, 1);
        }

        if (remoteVideoOn) {
            stopVideoSession();
        }

        // Every session callback is cleared before the renderers are released, so no camera, data
        // channel or stream event can reach a renderer that is already gone.
        sipSession.setTextureView(null);
        sipSession.setReusePeerConnection(false);
        sipSession.registerPeerConnectionCallback(null);
        sipSession.setOnCameraEventListener(null);
        sipSession.registerDataChannelListener(null);
        sipSession.registerUserStreamListener(null);

        // A media message goes out only when this side placed the call and the AR flag never
        // became true.
        if (!arStarted && sipSession.isOutgoingCall()) {
            final String str = ChatUtils.withDefaultSuffix(remoteContact.getUserId());
            new ChatSession(str).sendMediaMessage(sipSession.getMediaType(), sipSession.getCallCode());
        }

        // Each renderer is detached from its touch listener, released and then nulled, so a later
        // pass or a stray touch finds null rather than a released renderer.
        VideoViewRenderer temp;
        if ((temp = localRenderer) != null) {
            temp.setVideoViewTouchListener(null);
            localRenderer.release();
            localRenderer = null;
        }

        if ((temp = remoteRenderer) != null) {
            temp.setVideoViewTouchListener(null);
            remoteRenderer.release();
            remoteRenderer = null;
        }

        if ((temp = fullscreenRenderer) != null) {
            temp.setVideoViewTouchListener(null);
            fullscreenRenderer.release();
            fullscreenRenderer = null;
        }

        CallSessionHandler.callback = null;

        if (this.orientationListener != null)
            this.orientationListener.disable();

        // The clock updater is removed before the Termwait early return, so the call timer stops
        // even when the screen stays open.
        this.mHandler.removeCallbacks(this.clockUpdater);

        // In the Termwait view the screen is left open: no end text, no sound stop, no reset of
        // the meeting start time and no closeScreen.
        if (viewType == ViewType.ViewTermwait) {
            return;
        }

        if (displayText)
            showCallEnded(getString(R.string.string_call_terminated));

        getEngine().getSoundService().stopAll();

        // The stored meeting start time is cleared to an empty string when the screen closes.
        NotificationEngine.getInstance().getConfigurationService().putString("TIME_MEETING_STARTED", "", true);

        closeScreen("onTerminated " + displayText);
    }

    private void startRtsp(int cameraType) {
        remoteVideoOn = true;
        // With guidance off, no external camera in use and a camera type other than 0, the RTSP
        // stream is not started; only the camera icon click and the external camera mode run, and
        // the method returns.
        if (!guidanceEnabled && !sipSession.isExternalCameraInUse() && cameraType != 0) {
            DebugLog.log(sipSession.getLogger(), "SAV @startRTSP: IGNOREEEEEEEEEEEEEEEEEEEEEEEEEEEE index = " + cameraType);
            callActive = true;

            cameraIcon.performClick();
            sipSession.setExternalCameraMode(true, guidanceEnabled, true);
            audioController.setCameraOn(true);
            return;
        }
        // callActive is true only when the branch above returned early, and is reset to false on
        // every other path.
        callActive = false;

        // PTZ options are set only when an IP camera is configured and the current URL equals its
        // RTSP URL; flash counts as supported when either a flash-on or a flash-off URL is set.
        if (DEFAULT_CONFIG.hasIpCamera() && this.rtspURL.equals(DEFAULT_CONFIG.getRtspUrl())) {
            if (!isExpertEditing() && !isExpertInAR()) {
                if (isInVideoCall()) {
                    if (this.ptzMenu != null) {
                        this.ptzMenu.setFeatureSupport(DEFAULT_CONFIG.getPtzSettings().getPtzUrl() != null
                                , false
                                , false
                                , true
                                , DEFAULT_CONFIG.getPtzSettings().getFlashOnUrl() != null || DEFAULT_CONFIG.getPtzSettings().getFlashOffUrl() != null);
                    }
                }
            } else {
                remoteGuidanceMenu.setPtzFlags(DEFAULT_CONFIG.getPtzSettings().getPtzUrl() != null
                        , false
                        , false
                        , true
                        , DEFAULT_CONFIG.getPtzSettings().getFlashOnUrl() != null || DEFAULT_CONFIG.getPtzSettings().getFlashOffUrl() != null);
            }
        }

        String src = this.rtspURL;
        AppLog.logDebug("Start streaming from: " + src);
        // An empty URL stops here with remoteVideoOn still true, and with the PTZ menus possibly
        // already updated.
        if (StringUtils2.isNullOrEmpty(src)) return;

        updateVideoButton();
        sipSession.setExternalCameraMode(true, guidanceEnabled, true);
        audioController.setExternalCameraName(this.rtspURL);
        audioController.setExternalCamera(true, "rtsp");

        SurfaceTextureHelper localTextureHelper;

        // With guidance on, the surface helper comes from the session's IP capturer; when that
        // capturer or its helper is null the method returns before any RTSP client is made.
        if (guidanceEnabled) {
            if (sipSession.getIpCapturer() == null) {
                DebugLog.log(sipSession.getLogger(), "SGC @startRTSP1 video track already is removed in PCF, it's going to close!");
                return;
            }
            localTextureHelper = sipSession.getIpCapturer().getSurfaceHelper();
            if (localTextureHelper == null) {
                DebugLog.log(sipSession.getLogger(), "SAV @startRTSP video track already is removed in PCF, it's going to close!");
                return;
            }
        } else {
            // With guidance off, a new surface texture helper is made on the session's EGL
            // context, and the camera buttons are disabled while the external stream plays.
            localTextureHelper = SurfaceTextureHelper.create("IP_CAMERA_CAPTURER", sipSession.getEglBase().getEglBaseContext());
            audioController.setCameraOn(true);
            setViewEnabled(cameraButton, false);
            setViewEnabled(cameraIcon, false);
            // The RTSP frames go to the local renderer during control mode, and otherwise to the
            // remote renderer when the camera is running; in picture-in-picture or while the photo
            // editor is shown, no renderer is chosen.
            VideoViewRenderer videoRenderer = null;
            if (controlStarted && isInVideoCall()) {
                videoRenderer = localRenderer;
            } else if (!isPictureInPicture() && !controlStarted && !isPhotoEditorShown()) {
                if (cameraRunning) {
                    videoRenderer = remoteRenderer;
                } else {
                    videoRenderer = localRenderer;
                }
            }
            if (videoRenderer != null) {
                // Mirroring is off for the external stream, and the vertical flip follows the
                // session setting.
                videoRenderer.setMirror(false, sipSession.isVerticalFlip());
                if (sipSession.isLocalVideoHidden()) {
                    videoRenderer.setForceHideVideoView(false);
                }
            }

            if (isCallEnding && !isScreenShareActive && !controlStarted)
                handleSecondDisplayScreen(false, isScreenShareActive || controlStarted, localUserId);
        }

        surfaceHelper = localTextureHelper;

        // The RTSP client is reused between starts; only the listeners and init are applied again
        // on each start.
        if (rtspClient == null)
            rtspClient = new RtspClient();

        rtspClient.setStatusListener(rtspStatusListener);
        rtspClient.setDecodeListener(videoDecodeListener);

        // Empty strings are passed for the two credential arguments.
        rtspClient.init(new Surface(surfaceHelper.getSurfaceTexture()), Uri.parse(src), "", "", "rtsp-client-android");

        rtspClient.start(true, false);
    }

    static ImageView getPreviewImage(ScreenAV screenAV) {
        return screenAV.externalCameraButton;
    }

    static PTZMenu getPtzMenu(ScreenAV screenAV) {
        return screenAV.ptzMenu;
    }

    static void updateLayoutState(ScreenAV screenAV) {
        screenAV.enterPipMode();
    }

    static boolean isMenuShowing(ScreenAV screenAV) {
        return screenAV.isDialogShowing();
    }

    static boolean forwardTouch(ScreenAV screenAV, MotionEvent motionEvent) {
        return screenAV.handleTouchDrag(motionEvent);
    }

    // Returns the stream key that belongs to the remote contact, or "" if there is none.
    private String findRemoteStreamKey() {
        // The key set is copied before the loop, so a change to the map while it runs cannot break
        // the iteration.
        for (String key : new ArrayList<String>(activeRenderers.keySet())) {
            // The match is by prefix, so the first key found that starts with the remote user ID
            // is returned; map order decides which key wins when several match.
            if (key.startsWith(remoteContact.getUserId())) {
                return key;
            }
        }
        return "";
    }

    private void hidePhotoEditorMenu() {
        photoEditorMenu.clearAnimation();
        photoEditorMenu.setVisibility(View.GONE);
    }

    private void onTrackingPlane() {
        // This runs once per AR readiness: the ready flag is set after the first call, so the UI
        // update and the "ready" message are not sent again.
        if (!guidanceInfo.isARCoreReady2Draw()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getArRenderer(ScreenAV.this).setTvARState(true);
                    getPlaneDiscovery(ScreenAV.this).hide();
                }
            });
            AppLog.logVerbose("SAV AR onTrackingPlane > ");
            guidanceInfo.setARCoreReady2Draw(true);
            conferenceController.sendArState("ready");
        }
    }

    private void startScreenCapture() {
        ScreenCaptureService.logInfo("SAV startScreenCapture");
        // The pending intent is cleared before the permission prompt, and the leave-hint handling
        // is skipped so the prompt does not count as leaving the call.
        pendingIntent = null;
        ignoreHandleEventLeaveHint();
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Request code 103 identifies the screen-capture permission result.
        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 103);
    }

    static ButtonMicrophone getButtonMicrophone(ScreenAV screenAV) {
        return screenAV.microphoneButton;
    }

    static RtspClient getRtspClient(ScreenAV screenAV) {
        return screenAV.rtspClient;
    }

    static void hideRenderers(ScreenAV screenAV) {
        screenAV.checkLocationPermissionAndStartLocationService();
    }

    static boolean isCameraSwitchable(ScreenAV screenAV) {
        return screenAV.isCallDialing();
    }

    static void refreshStream(ScreenAV screenAV) {
        screenAV.updateVideoButton();
    }

    private String getVictimName() {
        return this.guidanceInfo.getmVictim();
    }

    private void initMcuController() {
        ImAttachmentHelper attachmentHelper = new ImAttachmentHelper(this);

        conferenceController = new DataChannelControlManager(true, remoteContact.getUserId());

        conferenceController.init(this, sipSession, guidanceInfo);
        conferenceController.setAttachmentHelper(attachmentHelper);
        conferenceController.setMcuListener(new ScreenAvMcuListener(this));
        conferenceController.setMeetingUiListener(new DataChannelControlManager.MeetingUiListener() {
            @Override
            public void showRaiseHand(boolean show, String userId) {
            }

            @Override
            public void showFocusMode(boolean show) {
                if (show) {
                    // Focus-lock and flashlight changes take effect only when show is true; when
                    // it is false only a log line is written.
                    setLayoutLocked(ScreenAV.this, conferenceController.isFocusLocked());
                } else {
                    Log.e("dc_camera", "SAV still old FOCUS state");
                }
            }

            @Override
            public void showPermissionChange(boolean isScreenShareAllowed, String senderId
                    , boolean isUnmuteAllowed, String victimId) {
            }

            @Override
            public void showLaser(boolean show, boolean isRemoteSupportAR) {
                if (show) {
                    CameraBundle bundle = (CameraBundle) getMenuItems(ScreenAV.this).get(getCallerName(ScreenAV.this));
                    if (bundle != null) bundle.supportFaceDetect = isRemoteSupportAR;
                }
            }

            @Override
            public void showFlashlight(boolean show) {
                if (show) {
                    setVideoEnabled(ScreenAV.this, conferenceController.isFlashlightOn());
                } else {
                    Log.e("dc_camera", "SAV still old FLASH state");
                }
            }

            @Override
            public void showZoom(boolean show, int speed) {
                if (show) {
                    Log.e("dc_camera", "SAV still old ZOOM state");
                    CameraBundle bundle = (CameraBundle) getMenuItems(ScreenAV.this).get(getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                    if (bundle != null)
                        bundle.zoomCurrent = conferenceController.getZoomLevel();
                } else {
                    applyZoomLevel(ScreenAV.this, conferenceController.getZoomLevel());
                }
            }

            @Override
            public void showExposure(boolean show, String exposure) {
                if (show) {
                    CameraBundle bundle = (CameraBundle) getMenuItems(ScreenAV.this).get(getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());

                    // Any exposure value other than "auto" turns the auto-exposure lock on.
                    bundle.autoExposureLockValue = !"auto".equals(exposure);

                    // Exposure strings that are not numbers, such as "auto", leave exposureCurrent
                    // unchanged.
                    try {
                        bundle.exposureCurrent = Integer.valueOf(exposure);
                    } catch (NumberFormatException e) {
                    }
                }
            }

            @Override
            public void showUnmuteMicrophone(boolean showUnmuteRequest, String senderId) {
            }
        });

        conferenceController.setCameraSettingListener(new DataChannelControlManager.CameraSettingListener() {
            @Override
            public void setExposureValue(int exposureRange, boolean autoExposureLockValue) {
                if (!canStartArCore(ScreenAV.this)) return;

                CameraBundle bundle = (CameraBundle) getMenuItems(ScreenAV.this).get(getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());

                if (bundle == null) return;

                bundle.exposureCurrent = exposureRange;
                // The stored lock value is the inverse of the value received, while the menus are
                // given the received value as it is.
                bundle.autoExposureLockValue = !autoExposureLockValue;

                if (isSessionActive(ScreenAV.this) || isScreenShareMode(ScreenAV.this)) {
                    remoteGuidanceMenu.setExposureAuto(autoExposureLockValue);
                } else {
                    getPtzMenu(ScreenAV.this).setExposureAuto(autoExposureLockValue);
                }
            }

            @Override
            public void setAntibandingMode(String antibanding) {
                if (!canStartArCore(ScreenAV.this)) return;

                CameraBundle bundle = (CameraBundle) getMenuItems(ScreenAV.this).get(getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());

                if (bundle == null) return;

                // The antibanding strings map as follows: "auto" to 3, "60" to 2, "50" to 1 and
                // "off" to 0; any other string is ignored.
                int mode = -1;

                if ("auto".equals(antibanding)) {
                    mode = 3;
                } else if ("60".equals(antibanding)) {
                    mode = 2;
                } else if ("50".equals(antibanding)) {
                    mode = 1;
                } else if ("off".equals(antibanding)) {
                    mode = 0;
                }

                if (mode == -1) return;

                bundle.currentAntibanding = String.valueOf(mode);

                // The setting is shown on the guidance menu during a session or screen share, and
                // on the PTZ menu otherwise.
                if (isSessionActive(ScreenAV.this) || isScreenShareMode(ScreenAV.this)) {
                    remoteGuidanceMenu.setSelectedAntibanding(String.valueOf(mode));
                } else {
                    getPtzMenu(ScreenAV.this).setSelectedAntibanding(String.valueOf(mode));
                }
            }

            @Override
            public void setZoomValue(int speed) {
                applyZoomLevel(ScreenAV.this, speed);
            }

            @Override
            public void setLaserValue(boolean supportFaceDetect) {
                if (isSessionActive(ScreenAV.this)) {
                    CameraBundle bundle = (CameraBundle) getMenuItems(ScreenAV.this).get(getCallerName(ScreenAV.this));

                    if (bundle != null) bundle.supportFaceDetect = supportFaceDetect;
                }
            }

            @Override
            public void setFocusValue(boolean focusModeIsLocked) {
                setLayoutLocked(ScreenAV.this, focusModeIsLocked);
            }

            @Override
            public void setFlashlightValue(boolean flashlightOn) {
                setVideoEnabled(ScreenAV.this, flashlightOn);
            }


        });
        conferenceController.setP2pListener(new DataChannelControlManager.P2pListener() {
            @Override
            public void onVerifyIdentity(String requestId, String senderId) {
                // The camera is closed before the verify screen opens; 700 is passed to
                // closeCamera2. Request code 102 identifies the verify result.
                getSipSession(ScreenAV.this).closeCamera2(700);
                Intent intent = new Intent(ScreenAV.this, ScreenVerifyUser.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.putExtra("requestId", requestId);
                intent.putExtra("senderId", senderId);
                intent.putExtra("threadId", getRemoteContact(ScreenAV.this).getSipId());
                ignoreHandleEventLeaveHint();
                startActivityForResult(intent, 102);
            }

            @Override
            public void onQueryCapability(String senderId, String uuid) {
                if (isVideoMode(ScreenAV.this)) {
                    conferenceController.sendCameraCapabilityTo(senderId, uuid,
                            buildCameraCapabilityBundle(ScreenAV.this,
                                    getSipSession(ScreenAV.this),
                                    getAudioController(ScreenAV.this),
                                    getUsbCameraHelper(ScreenAV.this),
                                    ipCameraController));
                }
            }

            @Override
            public void onCancelVerify(String userId, String senderId) {
                CallObservable.getInstance().cancelVerification();
                UiHelper.showToast(R.string.sender_cancelled_verification_request, Toast.LENGTH_LONG);
            }

            @Override
            public void onMicrophoneState(String senderId, String microphoneState) {
                // In this state the microphone flag is applied without checking the sender;
                // otherwise only messages from the remote contact are applied.
                if (isVideoPaused(ScreenAV.this)) {
                    boolean enabled = microphoneState.equals("1");
                    setEnabledFlag(ScreenAV.this, enabled);
                    if (needsAdvancedVersion(ScreenAV.this)) {
                        showToastWithGravity(getString(R.string.string_need_advancedversion), Toast.LENGTH_LONG, true);
                    }
                    return;
                }
                if (!senderId.equals(getRemoteContact(ScreenAV.this).getUserId()))
                    return;
                // The value "1" means enabled; any other string means disabled.
                boolean enabled = microphoneState.equals("1");
                setEnabledFlag(ScreenAV.this, enabled);

                if (!isPendingFlag(ScreenAV.this) && isMainRendererActive(ScreenAV.this)) {
                    if (!isGuidanceActive(ScreenAV.this) && isMainRendererActive(ScreenAV.this)
                            || isGuidanceActive(ScreenAV.this) && !isVideoActive(ScreenAV.this)) {
                        getArRenderer(ScreenAV.this).setCameraIsOff(!enabled);
                    }
                } else {
                    getRemoteRenderer(ScreenAV.this).setCameraIsOff(!enabled);
                }

                if (canShowPreview(ScreenAV.this)) {
                    applyState(ScreenAV.this, RecordingHandlerService.MSG_STREAM_UPDATE);
                }
            }

            @Override
            public void onHoldConference(String holdMessage, boolean holdRenderer) {
                // An empty or null hold message is ignored.
                if (TextUtils.isEmpty(holdMessage)) return;

                applyStatus(ScreenAV.this, holdMessage, holdRenderer);
            }

            @Override
            public void onCameraState(String senderId, String cameraState) {
                if (!senderId.equals(getRemoteContact(ScreenAV.this).getUserId()))
                    return;

                cameraState.equals("1");
            }
        });

        conferenceController.setScreenShareListener(new DataChannelControlManager.ScreenShareListener() {
            @Override
            public void onScreenShareState(boolean isScreenShareActive) {
                setScreenShareActive(ScreenAV.this, isScreenShareActive);
                setRecordingState(ScreenAV.this, isRecording(ScreenAV.this));
            }

            @Override
            public void onScreenShareCommand(String senderId, boolean isAttachMode, int color) {
                if (isPendingFlag(ScreenAV.this)) {
                    // A remote draw is synced only while the pending flag is set, and attach-mode
                    // commands are skipped while recycle is selected.
                    if (!isAttachMode || !getMainMenu(ScreenAV.this).isRecycleSelected()) {
                        getHostActivity(ScreenAV.this).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getArRenderer(ScreenAV.this).syncDrawState(senderId, color);
                                getArRenderer(ScreenAV.this).notifyFrame();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * openExternalCamera is called with -1 as its middle argument.
     */
    private void setDisplayMode(boolean displayMode, int remoteMode) {
        openExternalCamera(displayMode, -1, remoteMode);
    }
}

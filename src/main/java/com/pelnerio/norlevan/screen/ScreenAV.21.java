package com.pelnerio.norlevan.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.ar.core.Camera;
import com.google.ar.core.HitResult;
import com.google.ar.core.TrackingState;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.utilities.ExtensionsKt;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.pelnerio.norlevan.NorleVan;
import com.pelnerio.norlevan.customview.PTZMenu;
import com.pelnerio.norlevan.customview.PhotoEditorView;
import com.pelnerio.norlevan.customview.RemoteGuidanceMenu;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.maps.LocationInfo;
import com.pelnerio.norlevan.mcu.ConferenceConfiguration;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.mcu.JsonMessage;
import com.pelnerio.norlevan.mcu.RemoteGuidanceInformation;
import com.pelnerio.norlevan.photoeditor.AddTextPopup;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;
import com.pelnerio.norlevan.screen.ui.ConferenceView;
import com.pelnerio.norlevan.service.ConferenceHelperService;
import com.pelnerio.norlevan.service.RecordingHandlerService;
import com.norlevan.rtsp.RtspClient;
import conference.CallManager;
import app.conference.ConferenceMediaController;
import app.binding.InCallBaseBinding;
import app.notification.NotificationEngine;
import app.discovery.DiscoveryDefaults;
import debug.DebugLog;
import events.CallEvent;
import util.DeviceUtils;
import app.util.NetworkUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import org.norlevan.ngn.media.camera.CameraUtils;
import org.norlevan.ngn.model.CameraBundle;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.SurfaceViewRenderer;

@SuppressLint("InflateParams")
public class ScreenAV extends BaseScreen implements
        Observer,
        Scene.OnUpdateListener,
        Scene.OnPeekTouchListener,
        CompoundButton.OnCheckedChangeListener,
        View.OnClickListener {

    private enum ViewType {
        ViewNone, ViewTrying, ViewInCall, ViewTermwait, ViewReconnecting;
    }

    private TextView statusText;
    private TextView statusText2;
    private ImageView flashIcon;
    private AvCallSession sipSession;
    private ConferenceView glassOverlay;
    private RemoteGuidanceInformation guidanceInfo;
    private NgnContact remoteContact;
    private RtspClient rtspClient;
    private View contentView;
    private NgnContact localContact;
    private ConferenceMediaController audioController;
    private ImageView cameraIcon;
    private ImageView inactiveIcon;
    private BroadcastReceiver broadcastReceiver;
    private InCallBaseBinding arFragment;
    private Bitmap snapshotBitmap;
    private BroadcastReceiver broadcastReceiver2;
    private Map activeRenderers;
    private CallManager callManager;
    private BottomSheetBehavior bottomSheetBehavior;
    private boolean zoomActive;
    private Drawable cachedDrawable;
    private PopupWindow popupWindow;
    private GestureDetector gestureDetector;
    private BluetoothAdapter bluetoothAdapter;
    private boolean isVideoCall;
    private Runnable hideControlsTask;
    private PhotoEditorView photoEditorView;
    private PTZMenu ptzMenu;
    RemoteGuidanceMenu remoteGuidanceMenu;
    private LocationInfo locationInfo;
    private ImageView cameraIcon2;
    DataChannelControlManager conferenceController;
    private AddTextPopup photoEditorController;
    private UVCCameraHelper usbCameraHelper;
    private ConferenceConfiguration.MenuState menuState;
    private String localUserId;
    private boolean arSessionStarted;
    private AvCallSession.CallLogWriter logger;
    private boolean guidanceActive;
    private boolean callConnected;
    private boolean controlStarted;
    private boolean guidanceEnabled;
    private LayoutInflater inflater;
    PopupMenu popupMenu;
    private RelativeLayout rootLayout;
    private boolean hideSmallVideo;
    private View rootView;
    private View overlayView;
    private View overlayView2;
    private View reconnectingView;
    private boolean isPhotoEditorMenuShown;
    float touchX;
    private View pipView;
    float touchY;
    private VideoViewRenderer remoteRenderer;
    private VideoViewRenderer localRenderer;
    private String remoteParty;

    private ViewType viewType = ViewType.ViewNone;

    private Activity activity = this;

    private AtomicBoolean leavingRequested = new AtomicBoolean(false);
    private AtomicBoolean hangupRequested = new AtomicBoolean(false);

    private boolean isActivityRotated = false;
    private int displayMode = 1;

    private Boolean pendingAudioState = null;
    private Boolean pendingVideoState = null;

    private List pendingItems = new ArrayList<>();
    private Map<String, CameraBundle> cameraInfoMap = new TreeMap<>();

    AtomicBoolean busy = new AtomicBoolean(false);

    private float minZoom = 1.0F;
    private float maxZoom = 3.0F;
    private float currentZoom = 1.0F;
    private boolean dragging = false;

    private int audioRouteState = -1;
    private int audioRouteState2 = -1;

    /**
     * Read once, while the instance is being constructed. A change to the preference during the
     * call is not seen until the screen is created again.
     */
    private boolean pipInScreenShare = getEngine().getPreferences().getBoolean("PICTURE_IN_PICTURE_IN_SCREENSHARE", false);
    private boolean cameraBusy = false;

    private boolean bluetoothActive = false;

    private boolean isPhotoEditorShown = false;
    private boolean isTransitioning = false;

    private boolean dragActive = false;

    private int retryCount = 0;

    boolean cameraBusy2 = false;
    boolean cameraActive = false;

    boolean arStarted = false;
    boolean pendingCameraOpen = false;
    boolean callActive = false;

    private boolean freezeActive = false;

    int callState = 0;

    Messenger serviceMessenger = null;

    private void loadInCallView() {
        logDebug2("@loadInCallView current view-type = " + viewType.name());

        Bundle bundle = new Bundle();
        bundle.putString("conferenceType", "p2p");
        bundle.putString("remoteUserId", remoteContact.getSipId());
        bundle.putBoolean("videoCall", isVideoCall);
        bundle.putLong("sessionId", sipSession.getSessionId());
        ConferenceHelperService.startConference(this, bundle);

        // The conference service is started before the early return below, so it runs on every
        // call, including a repeat call while already in-call.
        if (isLeavingCall()) {
            sendStateBroadcast(RecordingHandlerService.MSG_STREAM_UPDATE);
        }

        // When already in-call, only the layout is refreshed. The one-time setup below (gesture
        // detector, views, callbacks, popup, USB camera) is not repeated.
        if (viewType == ViewType.ViewInCall) {
            updateConferenceLayout();
            return;
        }

        audioRouteState2 = -1;

        // System auto-rotate setting, where 1 means on. With it on, audioRouteState2 becomes 0 and
        // isActivityRotated is true. With it off, audioRouteState2 stays -1, and
        // handleStartControl later passes it to updateOrientation.
        boolean isScreenRotationEnabled = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;

        if (isScreenRotationEnabled) {
            isActivityRotated = true;
            audioRouteState2 = 0;
        }

        displayMode = getResources().getConfiguration().orientation;

        sipSession.attachSessionToFactory();
        initMcuController();
        initScaleDetector();

        // The double tap and the single tap act only when an output device name is set. Each then
        // branches on whether checkDevice accepts that device.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (TextUtils.isEmpty(getOutputDeviceName(ScreenAV.this))) {
                    return false;
                }

                if (checkDevice(ScreenAV.this, getOutputDeviceName(ScreenAV.this))) {
                    // Double tap toggles between exactly two zoom levels. Any level that is not
                    // exactly the minimum (an exact float compare) jumps back to the minimum. For
                    // example, 1.0 goes to 3.0, and both 3.0 and 1.7 go to 1.0. The new factor is
                    // then pushed to both the zoom state and the AR renderer's EGL scale.
                    if (getScaleFactor(ScreenAV.this) == getMinZoom(ScreenAV.this)) {
                        setZoomLevel2(ScreenAV.this, getMaxZoom(ScreenAV.this));
                    } else {
                        setZoomLevel2(ScreenAV.this, getMinZoom(ScreenAV.this));
                    }
                    setZoomLevel(ScreenAV.this, getScaleFactor(ScreenAV.this));
                    getArRenderer(ScreenAV.this).setEglScale(getScaleFactor(ScreenAV.this));
                } else {
                    if (matchesViewState(ScreenAV.this, getOutputDeviceName(ScreenAV.this)) && !ScreenAV.this.isPictureInPicture() && !canStartArCore(ScreenAV.this)) {
                        getPhotoButton(ScreenAV.this).callOnClick();
                    }
                }
                return super.onDoubleTap(e);
            }

            @Override
            public boolean onSingleTapConfirmed(final MotionEvent e) {

                // Any single tap first hides an open bottom sheet, even when nothing else happens
                // afterwards.
                if (getBottomSheetBehavior(ScreenAV.this) != null && getBottomSheetBehavior(ScreenAV.this).getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    getBottomSheetBehavior(ScreenAV.this).setState(BottomSheetBehavior.STATE_HIDDEN);
                }

                if (TextUtils.isEmpty(getOutputDeviceName(ScreenAV.this))) {
                    return false;
                }

                if (checkDevice(ScreenAV.this, getOutputDeviceName(ScreenAV.this))) {
                    if (isGuidanceActive(ScreenAV.this) && (isVideoActive(ScreenAV.this) && getBadgeView(ScreenAV.this).isSelected() && getTopContainer(ScreenAV.this).getVisibility() == View.VISIBLE || isInCallLayout(ScreenAV.this) && ScreenAV.this.remoteGuidanceMenu.isDrawingEnabled() && ScreenAV.this.remoteGuidanceMenu.getVisibility() == View.VISIBLE)) {
                        forwardTouchMove(ScreenAV.this, e);
                    } else {
                        if (getRemoteGuidanceInfo(ScreenAV.this).isARCoreStarted() && !getMainMenu(ScreenAV.this).isMenuShown()) {
                            // While ARCore has started but has not yet found a surface, the tap is
                            // consumed with a toast and no drawing starts.
                            if (!getRemoteGuidanceInfo(ScreenAV.this).isARCoreReady2Draw()) {
                                ScreenAV.this.showToast("ARcore is searching the surface!", 0);
                                return false;
                            } else {
                                if (!isVideoActive(ScreenAV.this)) {
                                    if (getMainMenu(ScreenAV.this).getToolType() == PhotoEditorMainMenu.ToolType.SolidArrow) {
                                        forwardTouchStart(ScreenAV.this, e);
                                    } else if (getMainMenu(ScreenAV.this).getToolType() == PhotoEditorMainMenu.ToolType.InsertText) {
                                        // The tap position is kept so the inserted text can be
                                        // placed where the user tapped. The text input is then
                                        // reset to empty and given the currently selected color.
                                        setScale(ScreenAV.this, e.getX());
                                        setLayoutScale(ScreenAV.this, e.getY());
                                        getPhotoEditorMenu(ScreenAV.this).showAtView(getVideoContainer(ScreenAV.this));
                                        getPhotoEditorMenu(ScreenAV.this).setInputTextColor(getCallController(ScreenAV.this).getSelectedColor());
                                        getPhotoEditorMenu(ScreenAV.this).setInputText("");
                                    }
                                }
                            }
                        } else if (isGuidanceActive(ScreenAV.this) && (isInCallLayout(ScreenAV.this)) && ScreenAV.this.remoteGuidanceMenu.isPtzMenuVisible()) {
                            ScreenAV.this.remoteGuidanceMenu.toggleZoomVisibility();
                        } else if (isGuidanceActive(ScreenAV.this) && isVideoActive(ScreenAV.this) && getHintImage(ScreenAV.this).isSelected()) {
                            getHintImage(ScreenAV.this).performClick();
                        } else if (getVideoContainer(ScreenAV.this).getVisibility() == View.VISIBLE) {
                            hideHintView(ScreenAV.this);
                        } else {
                            refreshLayoutState(ScreenAV.this);
                        }
                    }
                } else {
                    if (matchesViewState(ScreenAV.this, getOutputDeviceName(ScreenAV.this)) && !ScreenAV.this.isPictureInPicture() && !canStartArCore(ScreenAV.this)) {
                        if (!isSingleVideoMode(ScreenAV.this)) {
                            // In multi-video mode the remote renderer is unbound first. Then the
                            // local AR renderer is unbound, and the layout is rebuilt with the
                            // visibility flag flipped.
                            String conferenceIdForRenderer = getRemoteRendererOf(ScreenAV.this).getTag().toString();
                            updateRenderer(ScreenAV.this, null, conferenceIdForRenderer);
                        }

                        String localConferenceId = getArRenderer(ScreenAV.this).getTag().toString();
                        updateRenderer(ScreenAV.this, null, localConferenceId);

                        setVisibleFlag(ScreenAV.this, !getViewType(ScreenAV.this));
                        refreshVideoLayout(ScreenAV.this);
                    }
                }
                return super.onSingleTapConfirmed(e);
            }

        });

        if (isVideoCall) {
            initViews();

            // Rotation state is reset to 0 before the video view loads, so a rotation left over
            // from an earlier call is not applied to the new renderers.
            CameraEnumerationAndroid.extraRotation = 0;
            SurfaceViewRenderer.setRemoteRotation(0);

            loadInCallVideoView();
            updateConferenceLayout();
        } else {
            loadInCallAudioView();

            // A call manager is created for audio-only calls, and only on device models not known
            // to NorleVan.
            if (!NorleVan.isKnownDeviceModel()) {
                callManager = new CallManager();
                callManager.start();
            }
        }

        // A headset already plugged in when the call view loads produces no plug event, so the
        // plugged state is applied here once.
        if (audioController.isHeadphonePlugged()) {
            audioController.onHeadphonePlugged(true);
            AppLog.i(TAG + " load in call");
        }

        refreshCameraSettings();

        updateUnreadBadge();
        mHandler.post(clockUpdater);

        popupWindow = new PopupWindow(this);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View secondaryView = inflater.inflate(com.pelnerio.facepro.R.layout.conference_notifier_message_view, null);

        popupWindow.setContentView(secondaryView);

        // Session callbacks are registered only after the views and renderers above exist, so
        // events arriving from now on have their targets.
        sipSession.registerPeerConnectionCallback(peerCallback);
        sipSession.setOnCameraEventListener(cameraEventListener);
        sipSession.registerUserStreamListener(remoteTrackListener);
        sipSession.registerDataChannelListener(sessionListener);

        if (isVideoCall) {
            registerUsbCamera();

            // The RTSP login is deferred until here, when a camera open was requested earlier, so
            // it runs after the USB camera registration.
            if (pendingCameraOpen) {
                loginRTSP();
            }
        }

        // Runs last, after all listeners and views are in place, so queued control commands are
        // applied to a fully built screen.
        conferenceController.processPendingCommands();
    }

    /**
     * Applies a remote flash state to the control manager and the guidance menu.
     */
    private void setUIRemoteFlash(boolean enable) {
        conferenceController.setFlashlightOn(enable);
        remoteGuidanceMenu.setLightSelected(enable);
        Log.e("dc_camera", "SAV @setUIRemoteFlash > " + enable);
    }

    /**
     * Applies a remote focus-mode state to the control manager and the guidance menu.
     *
     * @param focusEnabled focusMode enable status
     */
    private void setUIRemoteFocusMode(boolean focusEnabled) {
        conferenceController.setFocusModeOn(focusEnabled);
        remoteGuidanceMenu.setFocusSelected(focusEnabled);
        Log.e("dc_camera", "SAV @setUIRemoteFocusMode > " + focusEnabled);
    }

    /**
     * Shows the call-end message for the given SIP response code and, after a delay
     * that depends on the code, hands over to the screen-share handling.
     */
    private void closeConferenceScreen(int code, String reason) {
        AppLog.write("SAV @closeConferenceScreen: code=" + code + ", phrase=" + reason);

        // These defaults apply when a case does not override them. 902 and 903 keep the 1500 ms
        // delay. Unknown codes show the generic text followed by the code, for example "… (408)".
        // For 484 the reason phrase is appended instead.
        int toastResId = com.pelnerio.facepro.R.string.call_terminating;
        int delayMs = 1500;
        String reasonSuffix = "";

        switch (code) {
            case 200:
                toastResId = com.pelnerio.facepro.R.string.string_call_terminated;
                delayMs = 1500;
                break;
            case 404:
                toastResId = com.pelnerio.facepro.R.string.string_not_available;
                delayMs = 3000;
                break;
            case 478:
                toastResId = com.pelnerio.facepro.R.string.string_p2p_incompatible_version;
                delayMs = 3000;
                break;
            case 484:
                toastResId = com.pelnerio.facepro.R.string.string_call_terminated;
                reasonSuffix = " (" + reason + ")";
                delayMs = 3000;
                break;
            case 486:
                toastResId = com.pelnerio.facepro.R.string.string_user_busy;
                delayMs = 3000;
                break;
            case 603:
                toastResId = com.pelnerio.facepro.R.string.string_remote_hang_up;
                delayMs = 3000;
                break;
            case 902:
                toastResId = com.pelnerio.facepro.R.string.call_terminating;
                break;
            case 903:
                toastResId = com.pelnerio.facepro.R.string.string_call_terminated;
                break;
            default:
                toastResId = com.pelnerio.facepro.R.string.call_terminating;
                reasonSuffix = " (" + code + ")";
                break;
        }

        // The pending hang-up timer from countTimeForHangup is cancelled, so it cannot fire after
        // the call has already ended.
        if (hideControlsTask != null) {
            mHandler.removeCallbacks(hideControlsTask);
            hideControlsTask = null;
        }

        mHandler.removeCallbacks(keepCallingTask);
        showCallEnded(getString(toastResId) + reasonSuffix);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed hand-over is skipped if the activity has finished during the 1.5 to
                // 3 second delay.
                if (!NotificationEngine.isActivityFinished(ScreenAV.this)) {
                    forwardScreenShare(ScreenAV.this, false);
                }
            }
        }, delayMs);
    }

    static GestureDetector getGestureDetector(ScreenAV screenAV) {
        return screenAV.gestureDetector;
    }

    static AddTextPopup getPhotoEditorMenu(ScreenAV screenAV) {
        return screenAV.photoEditorController;
    }

    static void setZoomActive(ScreenAV screenAV, boolean active) {
        screenAV.zoomActive = active;
    }

    static void applyPreviewState(ScreenAV screenAV, boolean visible) {
        screenAV.handleStartARAnotate(visible);
    }

    static void handleCallEvent(ScreenAV screenAV, String metadata, String callId, CallEvent event) {
        screenAV.sendFileMessage(metadata, callId, event);
    }

    private void handleStartControl(String conferenceId) {
        controlStarted = true;
        // The second flag is true whenever the controlled stream is not the local user's own
        // stream, or guidance is disabled. It is false only for a local stream with guidance
        // enabled.
        audioController.setRemoteGuidance(true, !localUserId.equals(conferenceId) || !guidanceEnabled);
        updateRecordMenu();
        syncCameraState();

        cameraIcon.setVisibility(View.GONE);
        cameraIcon2.setVisibility(View.GONE);

        // Status is sent only for the parties whose renderers are currently active.
        if (activeRenderers.containsKey(findLocalStreamKey())) {
            sendGuidanceStatus();
        }
        if (activeRenderers.containsKey(findTrackedContactKey())) {
            sendCameraStatus();
        }

        updateLandscapeLayout(displayMode);

        // The small remote video is unbound and hidden, unless small-video hiding is already on.
        if (!hideSmallVideo) {
            remoteRenderer.setVisibility(View.GONE);
            remoteRenderer.resetForNewStream();

            if (remoteRenderer.getTag() != null) {
                bindRenderer(null, remoteRenderer.getTag().toString());
            }

            setRemoteViewsVisibility(View.GONE);
        }

        // If the local renderer was showing another stream, that stream is unbound first. The
        // renderer is then rebound to the stream under control. A stream that is already bound is
        // rebound only when it is the local user's own.
        String existing = "";
        if (localRenderer.getTag() != null) {
            existing = localRenderer.getTag().toString();
            if (!conferenceId.equals(existing)) {
                localRenderer.resetForNewStream();
                bindRenderer(null, existing);
            }
        }

        // Bind local video
        if (!conferenceId.equals(existing) || conferenceId.equals(localUserId)) {
            bindRenderer(localRenderer, conferenceId);
        }

        refreshMainControls();

        if (freezeActive) {
            applyFreezeState(false, true, conferenceId);
        }

        CameraBundle cameraInfo = cameraInfoMap.get(guidanceInfo.getmStreamId());
        if (cameraInfo != null) {
            if (!isExpertEditing() && !isExpertInAR()) {
                // The menus receive the negation of supportExposureAuto.
                ptzMenu.setExposureAuto(!cameraInfo.supportExposureAuto);
                // Pan and tilt share one capability flag, and set-position and go-to-position
                // share another.
                ptzMenu.setCapabilities(cameraInfo.supportZoom, cameraInfo.supportExposure, cameraInfo.supportAntibanding, cameraInfo.supportPan || cameraInfo.supportTilt, cameraInfo.supportSetPosition || cameraInfo.supportGoToPosition);
                ptzMenu.setSelectedAntibanding(cameraInfo.currentAntibanding);
            } else {
                remoteGuidanceMenu.setExposureAuto(!cameraInfo.supportExposureAuto);
                remoteGuidanceMenu.setCapabilities(cameraInfo.supportZoom, cameraInfo.supportExposure, cameraInfo.supportAntibanding, cameraInfo.supportPan || cameraInfo.supportTilt, cameraInfo.supportSetPosition || cameraInfo.supportGoToPosition);
                remoteGuidanceMenu.setSelectedAntibanding(cameraInfo.currentAntibanding);
                remoteGuidanceMenu.setOptionsMenuVisible(cameraInfo.isLaserSupport);
            }
        }

        if (audioController.isExternalCamera() && audioController.isRtspCamera()) {
            // The PTZ menu is shown only when the connected RTSP camera is the one at rtspURL.
            // Otherwise it is hidden.
            if (DiscoveryDefaults.DEFAULT_CONFIG.isRtspConnected() && rtspURL.equals(DiscoveryDefaults.DEFAULT_CONFIG.getRtspUrl())) {
                if (!isExpertEditing() && !isExpertInAR()) {
                    if (isRecallReceived() && ptzMenu != null) {
                        // For RTSP cameras, zoom and focus come from the discovered PTZ support.
                        // Exposure and antibanding are always reported as unsupported, and
                        // pan/tilt as supported.
                        ptzMenu.setCapabilities(DiscoveryDefaults.DEFAULT_CONFIG.getPtzSupport().getPtzControl() != null, false, false, true, DiscoveryDefaults.DEFAULT_CONFIG.getPtzSupport().getAutoFocusControl() != null || DiscoveryDefaults.DEFAULT_CONFIG.getPtzSupport().getManualFocusControl() != null);
                    }
                } else {
                    remoteGuidanceMenu.setCapabilities(DiscoveryDefaults.DEFAULT_CONFIG.getPtzSupport().getPtzControl() != null, false, false, true, DiscoveryDefaults.DEFAULT_CONFIG.getPtzSupport().getAutoFocusControl() != null || DiscoveryDefaults.DEFAULT_CONFIG.getPtzSupport().getManualFocusControl() != null);
                }
            } else {
                ptzMenu.setVisibility(View.GONE);
            }
        }

        if (isRecallReceived()) {
            DebugLog.log(sipSession.getLogTag(), "@handleStartControl " +
                    audioController.isExternalCamera() + " - " +
                    audioController.getExternalCameraType() + " - " +
                    DiscoveryDefaults.DEFAULT_CONFIG.isRtspConnected() + " - " +
                    DiscoveryDefaults.DEFAULT_CONFIG.getRtspUrl());

            conferenceController.sendCameraCapability(remoteContact.getUserId(), buildCameraCapabilityBundle(
                            this,
                            sipSession,
                            audioController,
                            usbCameraHelper,
                            this.ipCameraController
                    )
            );

            if (audioController.isExternalCamera()) {

                if (audioController.isIpCamera()) {
                    ipCameraController.startPreview(CameraUtils.VideoGraphicSize.HD.width, CameraUtils.VideoGraphicSize.HD.height, false);

                } else if (!audioController.isRtspCamera()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The USB preview is raised to HD only when its current width is below
                            // the HD width. A preview that is already HD or larger is left as it
                            // is.
                            if (getUsbCameraHelper(ScreenAV.this).M() < CameraUtils.VideoGraphicSize.HD.width) {
                                setPendingCountValue(ScreenAV.this, 0);
                                getUsbCameraHelper(ScreenAV.this).D0(CameraUtils.VideoGraphicSize.HD.width, CameraUtils.VideoGraphicSize.HD.height, false);
                            }
                        }
                    });
                }
            } else {
                sipSession.adjustPreviewSizeByName("increase-remote-guidance", false);
            }
        }

        // The stored orientation state is applied only when auto-rotate was off when the call view
        // loaded.
        if (!isActivityRotated) {
            updateOrientation(audioRouteState2);
        }

        if (isLeavingCall()) {
            sendStateBroadcast(RecordingHandlerService.MSG_STREAM_UPDATE);
        }
    }

    /**
     * Shows the reconnecting view; video calls keep the in-call view instead.
     */
    private void loadReconnectingView() {
        if (isVideoCall) {
            loadReconnectingView2();
            return;
        }

        // isTransitioning is set before the view-type check and is not cleared in this method.
        // Once set, later calls return immediately, even when this call made no change.
        if (isTransitioning) {
            return;
        }

        isTransitioning = true;

        logDebug2(">>>>>>>>>>>>>>>> @loadReconnectingView, currrent view = " + viewType.name());

        if (viewType == ViewType.ViewReconnecting) {
            return;
        }

        reconnectingView = inflater.inflate(com.pelnerio.facepro.R.layout.call_reconnecting, null);

        reconnectingView.findViewById(com.pelnerio.facepro.R.id.hangup_call).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // This guard ignores a second hang-up after one has already been requested. The
                // button is also made unclickable before the hang-up starts.
                if (getHangupRequested(ScreenAV.this).get()) {
                    return;
                }

                view.setClickable(false);

                hangUpCallFromView(ScreenAV.this);
                forwardScreenShare(ScreenAV.this, true);

                // Release the session when no network is available
                if (!NetworkUtils.checkNetworkAvailable(getHostActivity(ScreenAV.this), false)) {
                    AvCallSession.releaseSession(getSipSession(ScreenAV.this));
                }
            }

        });

        final TextView hintTextView = reconnectingView.findViewById(com.pelnerio.facepro.R.id.tv);
        hintTextView.setText(com.pelnerio.facepro.R.string.call_reconnecting_myself_broken);

        setCurrentView(reconnectingView, ViewType.ViewReconnecting);
    }

    static LocationInfo getLocationInfo(ScreenAV screenAV) {
        return screenAV.locationInfo;
    }

    static NgnContact getRemoteContact(ScreenAV screenAV) {
        return screenAV.remoteContact;
    }

    static void setCameraBusy(ScreenAV screenAV, boolean value) {
        screenAV.cameraBusy = value;
    }

    static void triggerGuidanceUpdate(ScreenAV screenAV) {
        screenAV.updateGuidanceState();
    }

    static void handleTextMessage(ScreenAV screenAV, String first, String second) {
        screenAV.sendTextMessage(first, second);
    }

    /**
     * Schedules a hang-up check that runs after two minutes.
     */
    private void countTimeForHangup() {
        // The task is stored in hideControlsTask so closeConferenceScreen can cancel it. After
        // 120000 ms (2 minutes), the call is hung up only if busy is still true at that moment.
        hideControlsTask = new Runnable() {
            @Override
            public void run() {
                AppLog.write("@countTimeForHangup timer run now, ok ? " + ScreenAV.this.busy.get());
                if (ScreenAV.this.busy.get()) {
                    hangUpCallFromView(ScreenAV.this);
                }
            }
        };
        AppLog.write("@countTimeForHangup schedule now!");
        mHandler.postDelayed(hideControlsTask, 120000L);
    }

    private void openPhotoEditor(String freezeId, String localPath, String remotePath, String sender, String size,
            boolean liveboard, PhotoEditorView.TypeDisplay display) {
        // An empty or null size is sent as "0,0".
        String sizeValue = TextUtils.isEmpty(size) ? "0,0" : size;
        Bundle bundle = new Bundle();
        bundle.putString("size", sizeValue);
        bundle.putString("sender", sender);
        bundle.putString("type", String.valueOf(display.getType()));
        bundle.putString("freezeid", freezeId);
        bundle.putBoolean("liveboard", liveboard);
        bundle.putInt("orientation", DeviceUtils.getOrientation(activity));
        bundle.putString("local_path", localPath);
        bundle.putString("remote_path", remotePath);
        // The same bundle is sent as command 15 and then command 0, in that order.
        photoEditorView.sendCommand(15, bundle);
        photoEditorView.sendCommand(0, bundle);
    }

    private void loadReconnectingView2() {
        // This shares the isTransitioning flag with loadReconnectingView, and it is likewise set
        // before the view-type check. Nothing happens unless the in-call view is showing. In that
        // case the local renderer is rebound and the remote binding is cleared.
        if (isTransitioning) {
            return;
        }

        isTransitioning = true;
        logDebug2("@loadReconnectingView2 current view type = " + viewType.name());

        if (viewType != ViewType.ViewInCall) {
            return;
        }

        bindRemoteOrLocalVideo(localRenderer, true);
        bindRemoteOrLocalVideo(null, false);

        if (!hideSmallVideo) {
            remoteRenderer.setVisibility(View.GONE);
        }
    }

    private void setUIRemoteZoom(int levelID) {
        // The zoom level held before this update is recorded in the camera bundle of the guided
        // stream, and only then is the new level set.
        CameraBundle cameraBundle = cameraInfoMap.get(guidanceInfo.getmStreamId());
        if (cameraBundle != null) {
            cameraBundle.zoomCurrent = conferenceController.getZoomLevel();
        }
        conferenceController.setZoomLevel(levelID);
        remoteGuidanceMenu.setUnusedIndex(levelID);
        Log.e("dc_camera", "SAV @setUIRemoteZoom > " + levelID);
    }

    static AtomicBoolean getHangupRequested(ScreenAV screenAV) {
        return screenAV.hangupRequested;
    }

    static RemoteGuidanceInformation getRemoteGuidanceInfo(ScreenAV screenAV) {
        return screenAV.guidanceInfo;
    }

    static void setUiMenu(ScreenAV screenAV, ConferenceView overlay) {
        screenAV.glassOverlay = overlay;
    }

    static void applyRemoteConfig(ScreenAV screenAV, JsonMessage message) {
        screenAV.startARAnnotate(message);
    }

    static void setRecordingState(ScreenAV screenAV, boolean active) {
        screenAV.setSpeakerphone(active);
    }

    /**
     * Performs an ARCore hit test at the given screen coordinates to locate the best matching surface point.
     *
     * @param x The horizontal screen x-coordinate of the press event.
     * @param y The vertical screen y-coordinate of the press event.
     * @return The best matching {@link HitResult}, or {@code null} if the camera is not tracking or no hit is detected.
     */
    private HitResult hitTestAtPoint(float x, float y) {
        // Returns null whenever the AR camera is not tracking, because hit tests then give no
        // reliable surface.
        Camera camera = arFragment.sceneView.getArFrame().getCamera();
        if (camera.getTrackingState() != TrackingState.TRACKING) {
            return null;
        }

        List<HitResult> hitResults = arFragment.sceneView.getArFrame().hitTest(x, y);
        // Picks one result from all hits relative to the camera. If there are no hits, the result
        // is null.
        HitResult arHitResult = ExtensionsKt.getTheBestHitResult(hitResults, camera);

        if (arHitResult != null) {
            return arHitResult;
        }

        return null;
    }
}

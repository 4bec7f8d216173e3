package com.pelnerio.norlevan.screen;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import app.ar.ChatUtils;
import app.colors.ColorPickerDialog;
import conference.CallManager;
import app.conference.ConferenceMediaController;
import app.settings.UserAccount;
import app.util.UiHelper;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.ux.Measuring;
import com.google.ar.sceneform.ux.Nodes;
import com.google.ar.sceneform.ux.PlaneDiscoveryController;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.norlevan.rtsp.RtspClient;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.call.PhonecallReceiver;
import com.pelnerio.norlevan.customview.CanvasView;
import com.pelnerio.norlevan.customview.PTZMenu;
import com.pelnerio.norlevan.customview.PhotoEditorView;
import com.pelnerio.norlevan.customview.RemoteGuidanceMenu;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.maps.AddressCallback;
import com.pelnerio.norlevan.mcu.ConferenceConfiguration;
import com.pelnerio.norlevan.mcu.ConferenceEvent;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.screen.ui.CallOptionItem;
import com.pelnerio.norlevan.screen.ui.ConferenceView;
import com.pelnerio.norlevan.service.RecordingHandlerService;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;
import org.norlevan.ngn.events.NgnMessagingEventArgs;
import org.norlevan.ngn.events.NgnMessagingEventTypes;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.ParticipantPermissions;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.webrtc.EglRenderer;
import logging.DebugLog;

@SuppressLint("InflateParams")
public class ScreenAV extends BaseScreen implements Observer, Scene.OnUpdateListener,
        Scene.OnPeekTouchListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private enum ViewType {
        ViewNone,
        ViewTrying,
        ViewInCall,
        ViewTermwait,
        ViewReconnecting
    }

    private long callSessionId;

    private ImageView speakerButton;

    private ImageView callOptionButton;

    private AvCallSession sipSession;

    private ConferenceView glassOverlay;

    private RtspClient rtspClient;

    private Measuring measuring;

    private PlaneDiscoveryController planeDiscoveryController;

    private ConferenceMediaController audioController;

    private Path drawPath;

    private PhonecallReceiver phoneReceiver;

    private Map activeRenderers;

    private CallManager callManager;

    Nodes nodes;

    private boolean layoutInitialized;

    private Drawable callEndedBackground;

    private BluetoothHeadset bluetoothHeadset;

    private Drawable headsetIcon;

    private AudioManager.OnCommunicationDeviceChangedListener communicationDeviceListener;

    private boolean isVideoCall;

    private PointF firstTouchPoint;

    private Runnable hideControlsRunnable;

    private PointF lastTouchPoint;

    private PhotoEditorView photoEditorView;

    private ViewGroup drawContainer;

    private ColorPickerDialog colorPicker;

    private ImageView autoFocusButton;

    private ImageView flashButton;

    private ImageView exposureButton;

    private ImageView annotateButton;

    private AddressCallback addressCallback;

    private PTZMenu ptzMenu;

    RemoteGuidanceMenu remoteGuidanceMenu;

    private ImageView cameraIcon2;

    DataChannelControlManager conferenceController;

    private ImageView deleteLocalButton;

    private boolean autoFocusEnabled;

    private boolean accelerometerEnabled;

    private UVCCameraHelper usbCameraHelper;

    private ConferenceConfiguration.MenuState menuState;

    private AvCallSession.CallLogWriter logger;

    private boolean callAnswered;

    private float touchScale;

    private boolean controlStarted;

    private boolean guidanceEnabled;

    private boolean remoteHold;

    private boolean localHold;

    private RelativeLayout rootLayout;

    private boolean hideSmallVideo;

    private View rootView;

    private boolean cameraRunning;

    private boolean cameraPaused;

    float frameScale;

    private View overlayView2;

    private boolean inPictureInPicture;

    private VideoViewRenderer remoteRenderer;

    private CanvasView canvasView;

    private VideoViewRenderer localRenderer;

    private boolean backgrounded;

    private ViewType viewType = ViewType.ViewNone;

    private Activity activity = this;

    private AtomicBoolean leaving = new AtomicBoolean(false);

    private boolean isActivityRotated = false;

    private int participantCount = 1;

    private boolean autoPreview = true;

    private Boolean lastSpeakerState = null;

    private Boolean lastMicState = null;

    private boolean isPaused = false;

    private boolean arStarted = false;

    private boolean firstFrame = true;

    AtomicBoolean refreshPending = new AtomicBoolean(false);

    private boolean remoteVideoOn = false;

    private String lastMessage = "";

    private int selectedIndex = -1;

    private boolean pipInScreenShare = getEngine().getConfigurationService().getBoolean("PICTURE_IN_PICTURE_IN_SCREENSHARE", false);

    private int brightnessLevel = 100;

    private boolean isRecallReceived = false;

    boolean callDialing = false;

    boolean callTerminating = false;

    int retryCount = 0;

    private void refreshControlVisibility() {
        setHdMode(!isRemoteGuidanceActive() && (!audioController.isUsingExternalCamera() ||
                guidanceEnabled) && !sipSession.isSharingPaused());
        ((View) annotateButton.getParent()).setVisibility(UserAccount.getInstance().canTakePhoto() &&
                ConferenceConfiguration.isReleaseMode && controlStarted ? View.VISIBLE :
                View.GONE);

        // While the drawing container is visible, the zoom panel is hidden so the two do not
        // overlap. The remote guidance menu has the same rule for the auto-focus control.
        if (drawContainer.getVisibility() == View.VISIBLE) {
            hideZoomPanel();
        }

        if (remoteGuidanceMenu.getVisibility() == View.VISIBLE) {
            hideAutoFocus();
        }

        if (ConferenceConfiguration.isReleaseMode && controlStarted) {
            // Both conditions must hold: annotation must be enabled for release mode and remote
            // control must have started. Otherwise the previous icon stays in place.
            annotateButton.setImageResource(2131231179);
        }
    }

    private void updateScreenshareView(boolean applyDrawingState, String sessionId, boolean isSharingScreen) {
        // The renderer is reset before any rebinding. If a tag is present, the old stream keyed by
        // that tag is unbound first, so the renderer is never attached to two sessions at once.
        localRenderer.resetForNewStream();
        if(localRenderer.getTag() != null)
            bindRenderer(null, localRenderer.getTag().toString());
        if (isSharingScreen) {
            if (canvasView == null) {
                canvasView = new CanvasView(activity, true);
            }
            canvasView.setScreenshareAnnotation(true);
            int drawId = ChatUtils.randomId();
            localRenderer.initDrawTool(drawId, canvasView, strokeTouchListener, cameraPaused);
            localRenderer.setActivityRotate(isActivityRotated);
            localRenderer.setFrameRotationChangedListener(new EglRenderer.FrameRotationChangedListener() {
                @Override
                public void onRotationChanged(boolean b, int i,
                                              boolean arScreenRotated, float mediaHeight, float displayHeight) {
                    // The rotation callback can arrive off the main thread, so view and size
                    // updates are posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The AR renderer can be gone by the time the posted runnable runs. In
                            // that case nothing is updated.
                            if (getArRenderer(ScreenAV.this) == null) return;
                            updateDisplaySize(ScreenAV.this, getArRenderer(ScreenAV.this).getVideoSizeDisplay());
                            getMainMenu(ScreenAV.this).setSize((int) (getCallController(ScreenAV.this).getStrokeWidth() * frameScale));
                            // The stroke size is recomputed only at unzoomed scale (1.0). For
                            // example, a 1080 px parent showing a 540 px wide video gives a factor
                            // of 2.0.
                            if (getScaleFactor(ScreenAV.this) == 1.0f) {
                                EglRenderer.SizeVideoDisplay sizeVideoDisplay = getArRenderer(ScreenAV.this).getVideoSizeDisplay();
                                float DISPLAY_WIDTH = ((float) getVideoParent(ScreenAV.this).getWidth()) / ((float) sizeVideoDisplay.getmWidth());
                                getCallController(ScreenAV.this).onStrokeSizeChanged(DISPLAY_WIDTH);
                            }
                            getPlayerController(ScreenAV.this).onStrokeWidthChanged(getCallController(ScreenAV.this).getStrokeWidth());
                            getArRenderer(ScreenAV.this).applyRotation(getCurrentOrientation(ScreenAV.this), arScreenRotated, mediaHeight, displayHeight);
                            // The whole screen is rotated only when no frame rotation is in
                            // progress, which avoids applying the orientation twice.
                            if (!isFrameRotating(ScreenAV.this)) {
                                applyRotation(ScreenAV.this, getCurrentOrientation(ScreenAV.this));
                            }
                        }
                    });
                }
            });
            if (applyDrawingState) {
                setSpeakerphone(remoteVideoOn);
            }
            // Display mode 2 is used while sharing the screen. The non-sharing path below uses
            // mode 3.
            localRenderer.setDisplayMode(2);
            bindRenderer(localRenderer, sessionId);
            return;
        }
        // Leaving screen share turns the speakerphone off only if remote video had been on, and
        // clears that flag at the same time.
        if (remoteVideoOn) {
            remoteVideoOn = false;
            setSpeakerphone(false);
        }
        // The draw tool, rotation listener, scale and translation are all reset so the next camera
        // stream starts unzoomed and centred at the origin.
        localRenderer.removeDrawTool();
        localRenderer.setFrameRotationChangedListener(null);
        localRenderer.setDisplayMode(3);
        localRenderer.setEglScale(1.0f);
        localRenderer.translateSurface(0.0f, 0.0f);
        if (cameraRunning) {
            bindRemoteOrLocalVideo(localRenderer, false);
        } else {
            bindRemoteOrLocalVideo(localRenderer, true);
        }
    }

    static boolean isGuidanceEnabled(ScreenAV av) {
        return av.guidanceEnabled;
    }

    static AvCallSession.CallLogWriter getLogger(ScreenAV av) {
        return av.logger;
    }

    static void setRemoteHold(ScreenAV av, boolean remoteHold) {
        av.remoteHold = remoteHold;
    }

    static int invokeResolveVideoSlot(ScreenAV av, boolean enabled, String key, int first, int second) {
        return av.resolveVideoSlot(enabled, key, first, second);
    }

    static void invokeUpdateCallLayout(ScreenAV av) {
        av.updateCallLayout();
    }

    private VideoViewRenderer removeRenderer(String key) {
        // activeRenderers is shared across threads, so every removal is made under its own lock.
        synchronized (activeRenderers) {
            return (VideoViewRenderer) activeRenderers.remove(key);
        }
    }

    private void updateMainScreenshare(boolean isSharingScreen) {
        // An empty session id is passed. With clearFirst true, that id is not used for binding.
        updateScreenshareAtSmallArea(true, "", isSharingScreen);
    }

    private void applySessionTag() {
        String local = findLocalStreamKey();
        // The other camera event is sent only when a local stream key exists. An empty or null key
        // leaves the state unchanged.
        if (!TextUtils.isEmpty(local)) {
            handleAnotherCameraEvent(true, local);
        }
    }

    private void handleTouchFocus(MotionEvent motionEvent) {
        boolean supportFocus = true;
        // An expert outside a video call always allows focus. Otherwise support is decided by the
        // active camera source. An RTSP external camera keeps the default of true.
        if (isActiveExpert() && !isInVideoCall()) {
            supportFocus = true;
        } else {
            if (!audioController.isUsingExternalCamera()) {
                supportFocus = sipSession.isFocusSupported();
            } else {
                if (audioController.isExternalIpCamera()) {
                    supportFocus = ipCameraController.isFocusSupported();
                } else if (!audioController.isRtspCamera()) {
                    supportFocus = usbCameraHelper.b0();
                }
            }
        }

        if (!supportFocus) {
            showToastForCode(R.string.notify_camera_not_support_focus_capability, Toast.LENGTH_SHORT, true);
            return;
        }

        EglRenderer.SizeVideoDisplay display = localRenderer.getVideoSizeDisplay();
        // A touch outside the displayed video rectangle, or any touch while no display size is
        // known yet, is ignored.
        if (display == null
                || motionEvent.getX() < display.getmPositionX()
                || motionEvent.getX() > (display.getmPositionX() + display.getmWidth())
                || motionEvent.getY() < display.getmPositionY()
                || motionEvent.getY() > (display.getmPositionY() + display.getmHeight())) {
            return;
        }
        FocusTouchCallback callback = new FocusTouchCallback(this, display, motionEvent);
        // Focus is applied from the next rendered frame at full scale (1.0), using the display
        // geometry captured at the moment of the touch.
        localRenderer.addFrameListener(callback, 1.0f, false);
    }

    static boolean isCallAnswered(ScreenAV av) {
        return av.callAnswered;
    }

    static View getOverlayView(ScreenAV av) {
        return av.overlayView2;
    }

    static void setFirstFrame(ScreenAV av, boolean firstFrame) {
        av.firstFrame = firstFrame;
    }

    static void invokeHandleAnotherCameraEvent(ScreenAV av, boolean enabled, String key) {
        av.handleAnotherCameraEvent(enabled, key);
    }

    static void invokeApplyRemoteEvent(ScreenAV av, String first, String second, String third) {
        av.applyRemoteEvent(first, second, third);
    }

    private boolean isSharingLocalOrNot() {
        return this.isUserLeaveHint || sipSession.isRemoteSharing();
    }

    private void handleHeadsetState(final Intent intent) {
        // A state extra of 1 means a headset is plugged in. A missing extra (-1) or any other
        // value counts as unplugged.
        int state = intent.getIntExtra("state", -1);
        if (state == 1) {
            audioController.onHeadphonePlugged(true);
        } else {
            audioController.onHeadphonePlugged(false);
        }

        // The speaker button mirrors the speakerphone state only when there is a single output
        // choice. With several devices, the button is left alone.
        if (speakerButton != null && !audioController.hasMultipleAudioOutputDevice()) {
            speakerButton.setSelected(audioController.isSpeakerPhoneOn());
            setButtonState(speakerButton, audioController.isSpeakerPhoneOn()
                    ? CallOptionItem.State.Selected : CallOptionItem.State.Normal);
        }

        refreshCameraSettings();
    }

    private void sendStreamRequest(boolean audio, boolean camera, boolean drawing, boolean video, boolean audioStream, boolean resume, boolean send, boolean receive) {
        // No request is made once the screen is finishing or leaving has begun.
        if (isFinishing() || leaving.get()) {
            return;
        }
        // RTSP streaming stops when guidance is on, unless the request both resumes and sends.
        if (rtspClient != null && rtspClient.isStreaming() && guidanceEnabled && (!resume || !send)) {
            rtspClient.stop();
        }
        // Audio and resume are requested only while guidance is enabled. The log line records
        // whether permissions came back.
        ParticipantPermissions permissions = sipSession.requestMediaUpdate(true, drawing, audio && guidanceEnabled,
                video, audioStream, resume && guidanceEnabled,
                send, receive, isLocalVideoEnabled());

        logger.log("SAV requestStreamHandler ok ? "
                + (permissions != null ? "yes, " + permissions.getId() : "no"));
    }

    private void updateScreenshareAtSmallArea(boolean clearFirst, String sessionId, boolean isSharingScreen) {
        // With the small video hidden, screen share is never placed in the small area.
        if (hideSmallVideo) {
            DebugLog.log(logger, "SAV @updateScreenshareAtSmallArea IGNORE with small renderer, HIDE_SMALL_VIDEO ? " + hideSmallVideo);
            return;
        }

        remoteRenderer.resetForNewStream();
        if (isSharingScreen) {
            remoteRenderer.setDisplayMode(1);
            // With clearFirst, every binding is cleared before the small renderer is rebound.
            // Otherwise the renderer is bound directly to the given session.
            if (clearFirst) {
                this.bindRemoteOrLocalVideo(null, true);
                this.bindRemoteOrLocalVideo(this.remoteRenderer, false);
            } else {
                bindRenderer(this.remoteRenderer, sessionId);
            }

            if (!clearFirst) {
                remoteRenderer.setCameraIsOff(!autoPreview);
                if (!isPictureInPictureMode()) {
                    this.remoteRenderer.setVisibility(View.VISIBLE);
                }
            }

            // In picture-in-picture, the camera icon click is skipped so the small view is not
            // toggled while the window is reduced.
            if (!isPictureInPictureMode()) {
                cameraIcon2.callOnClick();
            }
            return;
        }
        remoteRenderer.setDisplayMode(3);

        // The small renderer is shown at the origin only before control starts and outside
        // picture-in-picture. Otherwise it is hidden and unbound.
        if (!controlStarted && !isPictureInPictureMode()) {
            this.remoteRenderer.setX(0.0f);
            this.remoteRenderer.setY(0.0f);
            if (cameraRunning) {
                this.bindRemoteOrLocalVideo(this.remoteRenderer, true);
            } else {
                this.bindRemoteOrLocalVideo(this.remoteRenderer, false);
            }
            if (!isPictureInPictureMode()) {
                this.remoteRenderer.setVisibility(View.VISIBLE);
            }
        } else {
            this.remoteRenderer.setVisibility(View.GONE);
            this.bindRemoteOrLocalVideo(null, true);
        }
        cameraIcon2.setVisibility(View.GONE);
        deleteLocalButton.setVisibility(View.GONE);
    }

    static boolean isRemoteHold(ScreenAV av) {
        return av.remoteHold;
    }

    static ConferenceConfiguration.MenuState getMenuState(ScreenAV av) {
        return av.menuState;
    }

    static void setBluetoothHeadset(ScreenAV av, BluetoothHeadset headset) {
        av.bluetoothHeadset = headset;
    }

    static void invokeHandleBroadcastIntent(ScreenAV av, Intent intent) {
        av.handleBroadcastIntent(intent);
    }

    static void invokeHandleOptionClick(ScreenAV av, View view) {
        av.handleOptionClick(view);
    }

    private void fadeOutControls() {
        // Nothing animates until the overlay exists. When the fade ends, the hint view is hidden.
        if (overlayView2 == null) {
            return;
        }
        AlphaAnimation anima = new AlphaAnimation(1.0f, 0.0f);
        anima.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                ScreenAV.hideHintView(ScreenAV.this);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        // The fade runs for one second, going from fully opaque to transparent.
        anima.setDuration(1000);
        overlayView2.startAnimation(anima);
    }

    private void updateLandscapeLayout(int orientation) {
        // Only the active expert uses the guidance menu, so others skip the layout change.
        if (!isActiveExpert()) {
            return;
        }

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            remoteGuidanceMenu.setLandscapeLayout(true);
        } else {
            remoteGuidanceMenu.setLandscapeLayout(false);
        }
    }

    private boolean isDialogShowing() {
        // The dialog counts as showing only when it is added and shown as a dialog. Being merely
        // created is not enough.
        return colorPicker != null && colorPicker.isAdded() && colorPicker.getShowsDialog();
    }

    private void syncCameraState() {
        // While the expert is editing, menu and controller state are reset before the camera
        // settings are applied again.
        if (isExpertEditing()) {
            remoteGuidanceMenu.setUnusedIndex(100);
            remoteGuidanceMenu.setZoomVisible(true);
            remoteGuidanceMenu.setLightSelected(false);
            remoteGuidanceMenu.setFocusSelected(false);
            remoteGuidanceMenu.resetPtzMenu();
            conferenceController.resetStates();
        }

        // Audio-only calls reset the flags to their defaults: off, and level 100. The PTZ menu is
        // hidden and its callbacks are detached.
        if (isAudioOnly()) {
            accelerometerEnabled = false;
            brightnessLevel = 100;
            autoFocusEnabled = false;
            autoFocusButton.setSelected(false);

            if (ptzMenu.getVisibility() == View.VISIBLE) {
                ptzMenu.setVisibility(View.GONE);
                ptzMenu.disableCallbacks();
            }
            flashButton.setSelected(accelerometerEnabled);
            exposureButton.setSelected(autoFocusEnabled);
        } else if (isInVideoCall()) {
            ptzMenu.disableCallbacks();
            setMicState(accelerometerEnabled);
            setBrightness(brightnessLevel);
            setFlashState(autoFocusEnabled);

            // Non-experts broadcast their settings to the conference. The expert only updates the
            // zoom visibility in the local menu.
            if (!isActiveExpert()) {
                conferenceController.sendMeetingModeUpdate(accelerometerEnabled);
                conferenceController.sendZoom(brightnessLevel);
                conferenceController.sendFocusUpdate(autoFocusEnabled);
            } else {
                remoteGuidanceMenu.setZoomVisible(!autoFocusButton.isSelected());
            }
        }

        if (ConferenceConfiguration.isNotDebugMode) {
            // The zoom target depends on the camera source: IP camera, USB helper, or the session
            // camera if it supports zoom. RTSP cameras get no zoom. Listeners are notified of the
            // zoom in every case.
            if (audioController.isUsingExternalCamera()) {
                if (audioController.isExternalIpCamera()) {
                    ipCameraController.setZoom(brightnessLevel);
                } else {
                    if (!audioController.isRtspCamera()) {
                        usbCameraHelper.E0(brightnessLevel);
                    }
                }
            } else if (sipSession.isZoomSupported()) {
                sipSession.applyZoom(brightnessLevel);
            }
            sipSession.notifyZoomUpdate(brightnessLevel);
            if (audioController.isUsingExternalCamera()) {
                if (audioController.isExternalIpCamera()) {
                    ipCameraController.setFocus(autoFocusEnabled);
                } else {
                    if (!audioController.isRtspCamera()) {
                        usbCameraHelper.x(autoFocusEnabled);
                    }
                }
            } else if (sipSession.isFocusSupported()) {
                sipSession.setManualFocus(autoFocusEnabled);
            }
            // Flash is toggled only on the built-in camera, and only when it reports having a
            // flash.
            if (!this.audioController.isUsingExternalCamera() && sipSession.hasFlash()) {
                sipSession.toggleFlash(accelerometerEnabled);
            }
        }
    }

    private void refreshCameraSettings() {
        updateCameraSwitchButtons(true);
    }

    static boolean isLocalHold(ScreenAV av) {
        return av.localHold;
    }

    static ViewType getViewType(ScreenAV av) {
        return av.viewType;
    }

    static void setTouchScale(ScreenAV av, float touchScale) {
        av.touchScale = touchScale;
    }

    static void invokeHandleConferenceEvent(ScreenAV av, ConferenceEvent event) {
        av.handleConferenceEvent(event);
    }

    static void invokeToggleControls(ScreenAV av, boolean show) {
        av.toggleControls(show);
    }

    private void bindRecordingService() {
        // Recording binds only when overlay drawing is allowed and the media type is video.
        if (!canDrawOverlays() || !NgnMediaType.isVideoType(sipSession.getMediaType())) {
            return;
        }
        Intent recIntent = new Intent(activity, RecordingHandlerService.class);
        recIntent.putExtra("sessionId", sipSession.getSessionId());
        this.bindService(recIntent, recordingConnection, 1);
    }

    private void handleMessagingIntent(Intent sessionIntent) {
        NgnMessagingEventArgs msgArgs = sessionIntent.getParcelableExtra(NgnMessagingEventArgs.EXTRA_EVENT_ARGS);
        if (msgArgs.getEventType() == NgnMessagingEventTypes.INCOMING) {
            // Messages from any party other than the current remote party are dropped, as are
            // empty payloads.
            if (!sessionIntent.getStringExtra(NgnMessagingEventArgs.EXTRA_REMOTE_PARTY).equalsIgnoreCase(sipSession.getRemoteParty())) {
                return;
            }
            if (msgArgs.getPayload() == null || msgArgs.getPayload().length == 0) {
                return;
            }
            String content = new String((byte[]) msgArgs.getPayload());
            String type = sessionIntent.getStringExtra(NgnMessagingEventArgs.EXTRA_CONTENT_TYPE);
            // Only command XML payloads are acted on. Other content types return before the
            // message is logged.
            if (!type.equals("application/cmd+xml")) {
                return;
            }
            logDebug2("handleMessagingEvent, msg content = [" + content + "]");

            // A recall keeps the peer connection for reuse and stops observing this session, then
            // dismisses after 100 ms. A streaming error only dismisses.
            if (content.equals("NOTIFY recall")) {
                logInfo("Received NOTIFY recall");
                this.isRecallReceived = true;
                this.callSessionId = sipSession.getSessionId();
                if (sipSession != null) {
                    sipSession.markSelfHangup();
                    sipSession.hangupHoldMedia();
                    sipSession.setReusePeerConnection(true);
                    sipSession.deleteObserver(this);
                }
                mHandler.postDelayed(dismissRunnable, 100);
            } else if (content.equals("NOTIFY streaming-error")) {
                mHandler.postDelayed(dismissRunnable, 100);
            } else {
                return;
            }
            // The session id is stored before the delayed hangup, so the 50 ms runnable looks up
            // the session that was current at this point.
            this.callSessionId = sipSession.getSessionId();
            // Hang up the previous session shortly after the current one is recorded
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    AvCallSession session = AvCallSession.findSessionById(getCallSessionId(ScreenAV.this));
                    if (session != null) {
                        logDebug2("---- HANGUP PREVIOUS = " + getCallSessionId(ScreenAV.this));
                        sendHangupReason(session, "reason", "discard");
                    }
                }
            }, 50);
        }
    }

    private boolean isCallDialing() {
        return this.callDialing;
    }

    private void restoreFullScreenUi() {
        AppLog.log("SAV @restoreFullScreenUI4PiP isInPictureInPictureMode ? "
                + this.inPictureInPicture + ", isPausedActivity=" + isPaused);
        backgrounded = true;
        overlayView2.setVisibility(View.VISIBLE);
        if (isVideoCall) {
            // The small renderer reappears when it is not hidden and either no guidance or
            // picture-in-picture is active, or picture-in-picture is active with the camera icon
            // not showing.
            if (!hideSmallVideo && (!isRemoteGuidanceActive() && !isPictureInPicture()
                    || isPictureInPicture() && cameraIcon2.getVisibility() != View.VISIBLE)) {
                remoteRenderer.setVisibility(View.VISIBLE);
            }
            if (isPictureInPicture() && cameraIcon2.getVisibility() != View.VISIBLE) {
                cameraIcon2.callOnClick();
            }
            if (photoEditorView != null && photoEditorView.isActive()) {
                photoEditorView.setInPictureInPictureMode(false);
            }
            this.localRenderer.setVisibilityDisplayName(View.GONE);
        } else {
            if (callManager != null) {
                callManager.refresh();
            }
            rootView.findViewById(R.id.hangup_call).setVisibility(View.VISIBLE);
            // Audio calls restore the full-screen avatar at 128 dp square and the name at text
            // size 28.
            int imageWidth = UiHelper.dpToPx(activity, 128.0f);
            rootView.findViewById(R.id.contact_item_avatar).getLayoutParams().width = imageWidth;
            rootView.findViewById(R.id.contact_item_avatar).getLayoutParams().height = imageWidth;
            ((TextView) rootView.findViewById(R.id.contact_item_displayname)).setTextSize(28);
        }
    }

}

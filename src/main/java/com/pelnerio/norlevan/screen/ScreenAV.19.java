package com.pelnerio.norlevan.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import app.ar.ChatUtils;
import app.colors.ColorPickerDialog;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.ux.Measuring;
import com.pelnerio.norlevan.call.PhonecallReceiver;
import com.pelnerio.norlevan.customview.ButtonMicrophone;
import com.pelnerio.norlevan.customview.CanvasView;
import com.pelnerio.norlevan.customview.PhotoEditorView;
import com.pelnerio.norlevan.customview.RemoteGuidanceMenu;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.maps.AddressCallback;
import com.pelnerio.norlevan.maps.LocationInfo;
import com.pelnerio.norlevan.maps.LocationService;
import com.pelnerio.norlevan.mcu.ConferenceConfiguration;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.mcu.RemoteGuidanceInformation;
import com.pelnerio.norlevan.photoeditor.AddTextPopup;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;
import com.pelnerio.norlevan.runtimepermission.RuntimePermissionHandler;
import com.pelnerio.norlevan.screen.ui.CallOptionItem;
import com.pelnerio.norlevan.screen.ui.ConferenceView;
import com.pelnerio.norlevan.service.RecordingHandlerService;
import debug.DebugLog;
import java.util.Observer;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import app.conference.ConferenceMediaController;
import messaging.SipNotifier;
import org.norlevan.ngn.events.NgnEventArgs;
import org.norlevan.ngn.events.NgnInviteEventArgs;
import org.norlevan.ngn.events.NgnInviteEventTypes;
import org.norlevan.ngn.events.NgnRegistrationEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventTypes;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.webrtc.EglRenderer;
import settings.AppSettings;
import util.DefaultSettings;
import app.util.UiHelper;

@SuppressLint("InflateParams")
public class ScreenAV extends BaseScreen implements Observer, Scene.OnUpdateListener, Scene.OnPeekTouchListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private long oldSessionId;
    private TextView callStatusText;
    private ImageView speakerButton;
    private ImageView cameraButton;
    private AvCallSession sipSession;
    private ConferenceView glassOverlay;
    private RemoteGuidanceInformation guidanceInfo;
    private ButtonMicrophone microphoneButton;
    private VideoViewRenderer glassRenderer;
    private NgnContact remoteContact;
    private Measuring measuring;
    private NgnContact localContact;
    private ConferenceMediaController audioController;
    private PhonecallReceiver phonecallReceiver;
    boolean isRecording;
    private boolean hasBluetooth;
    private Drawable inactiveIcon;
    private BluetoothHeadset bluetoothHeadset;
    private boolean audioOnly;
    private Runnable pendingReconnectRunnable;
    private PhotoEditorView photoEditorView;
    private ViewGroup annotationContainer;
    private ColorPickerDialog colorPicker;
    private PhotoEditorMainMenu photoEditorMenu;
    private boolean ringingReceived;
    private long callStartTime;
    private ImageView flashButton;
    private AddressCallback pixLocationCallback;
    private LocationInfo pixLocation;
    private ImageView arToolButton;
    private AddressCallback gpsLocationCallback;
    RemoteGuidanceMenu remoteGuidanceMenu;
    private ImageView recordButton;
    DataChannelControlManager conferenceController;
    private Toast toast;
    private ImageView switchCameraButton;
    private AddTextPopup photoEditorController;
    private ImageView startControlButton;
    private boolean isPipMode;
    private View overlayView;
    private ConferenceConfiguration.MenuState menuState;
    private String localUserId;
    private boolean arAnnotating;
    private AvCallSession.SessionLogger logger;
    private boolean controlAllowed;
    private boolean isInBackground;
    private float pinchScale;
    private ScaleGestureDetector scaleGestureDetector;
    private RelativeLayout rootLayout;
    private View tryingView;
    private View inCallView;
    private Timer callTimer;
    private View termwaitView;
    private boolean cameraPaused;
    float frameScale;
    private VideoViewRenderer previewRenderer;
    private CanvasView canvasView;
    private VideoViewRenderer mainRenderer;
    private ViewType viewType = ViewType.ViewNone;
    private Activity activity = this;
    private AtomicBoolean isHangingUp = new AtomicBoolean(false);
    private boolean activityRotated = false;
    private boolean autoPreview = true;
    private Boolean savedSpeakerState = null;
    private Boolean savedMicrophoneState = null;
    private Boolean savedCameraState = null;
    private boolean isMinimized = false;
    AtomicBoolean isReconnecting = new AtomicBoolean(false);
    private int callStatusCode = -1;
    private boolean isScreenSharing = false;
    private float scaleFactor = 1.0F;
    private String lastDrawText = "";
    private boolean isCaller = false;
    private int pendingOrientation = -1;
    private boolean layoutChanged = false;
    private boolean rotationApplied = false;
    String arStartUser = "";
    private boolean skipInitialMediaState = false;
    private boolean needReconnectCall = false;
    private int reconnectRetries = 0;
    boolean stopped = false;
    private boolean glassViewEnabled = false;

    private enum ViewType {
        ViewNone,
        ViewTrying,
        ViewInCall,
        ViewTermwait,
        ViewReconnecting
    }

    private void onPausedScreenShare(boolean paused) {
        if (isScreenSharing) {
            mainRenderer.setPausedScreenShare(paused);
            if (glassViewEnabled) {
                glassRenderer.setPausedScreenShare(paused);
            }
            logger.log("onPausedScreenshare SDK = " + Build.VERSION.SDK_INT + " _isPausedScreenShare ? " + paused);
            if (!forceLandscapeScreen) {
                if (paused) {
                    UiHelper.lockOrientation(activity);
                } else {
                    UiHelper.unlockOrientation(activity);
                }
            }
            refreshControlButtons();
        }
    }

    static CanvasView canvasViewOf(ScreenAV av) {
        return av.canvasView;
    }

    static Timer callTimerOf(ScreenAV av) {
        return av.callTimer;
    }

    static void setRotationApplied(ScreenAV av, boolean applied) {
        av.rotationApplied = applied;
    }

    static void invokeScreenShareStateChanged(ScreenAV av, boolean started, String userId) {
        av.onScreenShareStateChanged(started, userId);
    }

    static VideoViewRenderer invokeFindRendererByUserId(ScreenAV av, String userId) {
        return av.findRendererByUserId(userId);
    }

    private boolean checkAutoAnswer() {
        boolean autoAnswer = getEngine().getPreferences().getBoolean("AUTO_ANSWER", DefaultSettings.AUTO_ANSWER);
        if (autoAnswer) {
            View view = tryingView.findViewById(com.pelnerio.facepro.R.id.accept_call);
            if (view == null) {
                AppLog.debug("Oops! Why can not find the ACCEPT button on TRYING view???");
                acceptCall();
            } else {
                view.performClick();
            }
        }
        return autoAnswer;
    }

    /**
     * Runs under the instance lock, so SIP invite events are processed one at a time and never
     * overlap handleSipRegistrationChanged.
     */
    private synchronized void handleSipEvent(Intent intent) {
        // With no current session there is nothing to compare the event against, so the event is
        // dropped.
        if (sipSession == null) {
            logInfo("WARNING: handleSipEvent return now because current AV session was NULL!");
            return;
        }
        NgnInviteEventArgs args = (NgnInviteEventArgs) intent.getParcelableExtra(NgnInviteEventArgs.EXTRA_INVITE_ARGS);
        long time = intent.getLongExtra("time", 0L);
        long targetSessionId = args.getSessionId();
        AppLog.debug("SAV @handleSipEvent for sid = " + targetSessionId + ", event type = "
                + args.getEventType().name() + ", is reconnect session ? " + sipSession.isReconnectSession() + ", CURRENT SESSION: id=" + sipSession.getId()
                + ", rparty=" + sipSession.getRemoteParty() + ", time = " + time);
        // Events for any session other than the current one are ignored, so a late event from a
        // replaced session cannot change this screen.
        if (targetSessionId != sipSession.getId()) {
            logInfo("WARNING: handleSipEvent return now because mismatch session id!");
            return;
        }
        AvCallSession targetSession = AvCallSession.getSession(targetSessionId);
        boolean needCloseCallNow = false;
        switch (args.getEventType()) {
            case PREPARING_FOR_CONNECTED:
                callStatusCode = 705;
                switchView(4);
                break;
            case INPROGRESS:
                // The assignment is intended: isCaller is set here from the session direction and
                // read later when TERMINATED decides who redials.
                if (isCaller = sipSession.isOutgoing()) {
                    callStatusCode = 700;
                    break;
                }
                callStatusCode = 705;
                break;
            case RINGING:
                callStatusCode = 701;
                AppLog.debug("SAV handleSipEvent now trying at " + args.getEventType().name());
                // Always true inside the RINGING case; the flag is set whenever this branch runs.
                if (args.getEventType() == NgnInviteEventTypes.RINGING) {
                    ringingReceived = true;
                }
                // A reconnect session keeps the in-call view instead of going back to the ringing
                // view.
                if (!targetSession.isReconnectSession()) {
                    switchView(2);
                }
                break;
            case CONNECTED:
                {
                    if (isRecording) {
                        Bundle bundle = new Bundle();
                        bundle.putLong("sessionId", sipSession.getId());
                        sendDrawMessage(RecordingHandlerService.ACTION_CALL_CONNECTED, bundle);
                    }
                    // remember the current media states so they can be restored on a reconnected session
                    ButtonMicrophone microphone;
                    // These values are saved before the restore below, so a reconnect session gets
                    // back the microphone, camera and speaker states it had when it last
                    // connected.
                    savedMicrophoneState = new Boolean((microphone = microphoneButton) != null && !microphone.isMuted());
                    View view;
                    // Without a camera button the camera is taken to be on unless the call is
                    // audio only.
                    savedCameraState = new Boolean((view = cameraButton) == null ? !audioOnly : view.isSelected());
                    View view1;
                    // Without a speaker button the speaker is taken to be on only for an
                    // audio-only call.
                    savedSpeakerState = new Boolean((view1 = speakerButton) == null ? audioOnly : view1.isSelected());
                    long startTime = callStartTime;
                    // The first connect takes its start time from the session; later connects push
                    // the stored time onto the new session, so the call duration keeps running
                    // across reconnects.
                    if (startTime <= 0L) {
                        callStartTime = sipSession.getStartTime();
                    } else {
                        sipSession.setStartTime(startTime);
                    }
                    callStatusCode = 706;
                    getEngine().getSoundService().stopRingTone();
                    // The connected tone plays only for the first outgoing connect, not after a
                    // reconnect.
                    if (sipSession.isOutgoing() && !sipSession.isReconnectSession()) {
                        getEngine().getSoundService().playConnectedTone();
                    }
                    if (sipSession.isReconnectSession()) {
                        audioController.restoreStates(savedMicrophoneState, savedCameraState, savedSpeakerState);
                    } else if (!skipInitialMediaState) {
                        boolean turnOnCamera = getEngine().getPreferences().getBoolean("TURN_ON_CAMERA", true);
                        boolean turnOnMicrophone = getEngine().getPreferences().getBoolean("TURN_ON_MICROPHONE", true);
                        audioController.applyInitialStates(turnOnCamera, turnOnMicrophone);
                    }
                    // Bluetooth routing is set up again on each connect, since the audio route may
                    // have been reset by the new session.
                    if (hasBluetooth) {
                        audioController.enableBluetooth(true);
                        AppLog.info(TAG + " Have Bluetooth, init again");
                        audioController.initAudioRoute(true);
                    }
                    skipInitialMediaState = false;
                    onCallConnected();
                    // Reconnect state is cleared only once a session has connected, and any
                    // pending reconnect task is removed so it cannot redial a live call.
                    needReconnectCall = false;
                    isReconnecting.set(false);
                    Runnable runnable = pendingReconnectRunnable;
                    if (runnable != null) {
                        mHandler.removeCallbacks(runnable);
                        pendingReconnectRunnable = null;
                    }
                    refreshInCallView();
                    break;
                }
            case TERMWAIT:
                callStatusCode = 707;
                AppLog.debug("SAV @handleSipEvent TERMINATING targetSessionId=" + targetSessionId + ", mOldSessionId="
                        + oldSessionId + ", isHangingUp=" + isHangingUp.get());
                // A TERMWAIT for the old session during a reconnect is ignored unless the user is
                // hanging up; in every other case it is handled exactly like TERMINATED.
                if (targetSessionId == oldSessionId && !isHangingUp.get()) {
                    break;
                }
                // falls through to TERMINATED
            case TERMINATED:
                {
                    callStatusCode = 708;
                    AppLog.debug("SAV @handleSipEvent TERMINATED targetSessionId=" + targetSessionId
                            + ", mOldSessionId=" + oldSessionId + ", isHangingUp=" + isHangingUp.get() + ", " + viewType.name()
                            + ", needReconnectCall=" + needReconnectCall + ", caller ? " + isCaller);
                    // A missing sipCode extra reads as 0.
                    short sipCode = intent.getShortExtra("sipCode", (short) 0);
                    String phrase;
                    if (TextUtils.isEmpty(args.getPhrase())) {
                        phrase = "";
                    } else {
                        phrase = args.getPhrase();
                    }
                    ViewType currentType = viewType;
                    ViewType type = ViewType.ViewTrying;
                    // Outside the trying view, the end of the old session during a reconnect is
                    // expected and is not treated as the end of the call.
                    if (currentType != type) {
                        if (targetSessionId == oldSessionId && !isHangingUp.get()) {
                            break;
                        }
                        // When a reconnect is needed, only the caller redials, with 3 retries
                        // after 100 ms; the callee just shows a message and waits to be called
                        // again.
                        if (needReconnectCall && args.getEventType() == NgnInviteEventTypes.TERMINATED) {
                            if (isCaller) {
                                reconnectRetries = 3;
                                mHandler.postDelayed(reconnectRunnable, 100L);
                            } else {
                                showMessage("Connection is unstable, connecting again...", 1, true);
                            }
                            return;
                        }
                        // The old session id is cleared once its termination has been seen, so a
                        // second event for it is not skipped by this check.
                        if (targetSessionId == oldSessionId) {
                            oldSessionId = 0L;
                            return;
                        }
                    } else {
                        // A call that ends while still in the trying view must close the screen,
                        // even for phrases that are skipped below.
                        needCloseCallNow = true;
                    }
                    logInfo("SAV ---- TERMINATED with sipcode = " + (int) sipCode + ", phrase = " + phrase
                            + ", needCloseCallNow = " + needCloseCallNow);
                    // "discard" is the phrase this class passes when it ends the previous session
                    // itself in handleSipRegistrationChanged, so that ending never closes the
                    // screen.
                    if (phrase.equalsIgnoreCase("discard")) {
                        return;
                    }
                    // Transport errors and clean-up ends are ignored during a call so that a
                    // reconnect can take over; they close the call only from the trying view.
                    if ((phrase.startsWith("Transport error") || phrase.equalsIgnoreCase("Clean up")) && !needCloseCallNow) {
                        return;
                    }
                    // A 477 code while trying is retried after 4000 ms unless the user is hanging
                    // up; in any other view a 477 is ignored entirely.
                    if (sipCode == 477) {
                        if (viewType == type) {
                            if (isHangingUp.get()) {
                                getEngine().getSoundService().stopRingTone();
                                handleCallTerminated(sipCode, phrase);
                            } else {
                                callStatusCode = 704;
                                mHandler.postDelayed(retryCallRunnable, 4000L);
                            }
                        }
                    } else {
                        getEngine().getSoundService().stopRingTone();
                        handleCallTerminated(sipCode, phrase);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Depends on guidanceInfo and localUserId being set before it is called.
     */
    private boolean isUserVictim() {
        return guidanceInfo.isUserVictim(localUserId);
    }

    private void applyOptionState(ImageView view, CallOptionItem.State state) {
        if (state == CallOptionItem.State.Disabled) {
            view.setEnabled(false);
            // Disabled buttons are dimmed to half opacity, 128 of 255.
            view.setAlpha(128);
        } else if (state == CallOptionItem.State.Selected) {
            view.setSelected(true);
            view.setEnabled(true);
        } else {
            view.setSelected(false);
            view.setEnabled(true);
        }
    }

    /**
     * Both callbacks are created once and reused, so repeated calls do not add new listeners; no
     * lookup starts while location is disabled in the settings.
     */
    private void getMyLocation() {
        if (AppSettings.getInstance().isLocationDisabled()) {
            return;
        }
        if (pixLocationCallback == null) {
            pixLocationCallback = new AddressCallback() {
                @Override
                public void onError() {
                    LocationService.c("PIX onError");
                }

                @Override
                public void onResult(double latitude, double longitude, String address, String city, String fullAdd) {
                    LocationService.c("PIX onResult " + latitude + ", " + longitude + ", " + fullAdd);
                    // A new LocationInfo is stored on each result, so the fields of the previous
                    // fix are never partly overwritten.
                    ScreenAV.setPixLocation(ScreenAV.this, new LocationInfo());
                    ScreenAV.pixLocationOf(ScreenAV.this).latitude = latitude;
                    ScreenAV.pixLocationOf(ScreenAV.this).longitude = longitude;
                    ScreenAV.pixLocationOf(ScreenAV.this).fullAdd = fullAdd;
                }
            };
        }
        if (gpsLocationCallback == null) {
            gpsLocationCallback = new AddressCallback() {
                @Override
                public void onError() {
                    LocationService.c("native GPS onError");
                }

                @Override
                public void onResult(double latitude, double longitude, String address, String city, String fullAdd) {
                    LocationService.c("native GPS onResult " + latitude + ", " + longitude + ", " + fullAdd);
                    ScreenAV.setGpsLocation(ScreenAV.this, new LocationInfo());
                    ScreenAV.gpsLocationOf(ScreenAV.this).latitude = latitude;
                    ScreenAV.gpsLocationOf(ScreenAV.this).longitude = longitude;
                    ScreenAV.gpsLocationOf(ScreenAV.this).fullAdd = fullAdd;
                }
            };
        }
        startGettingLocation(this, pixLocationCallback, gpsLocationCallback);
    }

    static ColorPickerDialog colorPickerOf(ScreenAV av) {
        return av.colorPicker;
    }

    static long oldSessionIdOf(ScreenAV av) {
        return av.oldSessionId;
    }

    static void setPendingOrientation(ScreenAV av, int orientation) {
        av.pendingOrientation = orientation;
    }

    static void invokeHandleAnnotationState(ScreenAV av, boolean started, boolean fromRemote, String userId) {
        av.handleAnnotationState(started, fromRemote, userId);
    }

    static void invokeUpdateCallOptions(ScreenAV av, boolean option1, boolean option2, boolean option3, boolean option4,
            boolean option5, boolean option6, boolean option7, boolean option8) {
        av.updateCallOptions(option1, option2, option3, option4, option5, option6, option7, option8);
    }

    private void checkRemoteGuidanceMenu() {
        Log.e("myconference-monlayout",
                "@checkRemoteGuidanceMenu isUserViewer() = " + isUserViewer() + " isUserVictim ? " + isUserVictim()
                + " isActiveRemoteGuidanceSession ? " + isActiveRemoteGuidanceSession());
        // Java && binds tighter than ||: the menu shows for non-viewers in an active guidance
        // session, or for a worker outside the screen-share and photo-editor layouts.
        if (isActiveRemoteGuidanceSession() && !isUserViewer() || isUserWorker() && !isScreenShareLayout() && !isPhotoEditorLayout()) {
            showRemoteGuidanceMenu();
        } else {
            hideRemoteGuidanceMenu();
        }
    }

    /**
     * Synchronized with handleSipEvent so that a re-registration cannot run in the middle of
     * handling an invite event.
     */
    private synchronized void handleSipRegistrationChanged(Intent intent) {
        NgnRegistrationEventTypes types = ((NgnRegistrationEventArgs) intent.getParcelableExtra(NgnEventArgs.EXTRA_EVENT_ARGS)).getEventType();
        logInfo("SAV handleSipRegistrationChanged type = " + types.name() + ", isCaller = " + isCaller);
        if (types == NgnRegistrationEventTypes.REGISTRATION_OK) {
            showDebugToast("I reconnected to SIP server!");
            // Sessions are reset before redialling; the previous session is then looked up by its
            // saved id and ended with the phrase "discard", which handleSipEvent ignores.
            AvCallSession.resetSessions();
            // Only the caller redials; the callee sends a NOTIFY asking the caller to call again.
            if (isCaller) {
                long previousSessionId = sipSession.getId();
                mHandler.postDelayed(reconnectRunnable, 100L);
                AvCallSession previousSession = AvCallSession.getSession(previousSessionId);
                if (previousSession != null) {
                    terminateSession(previousSession, "reason", "discard");
                } else {
                    AppLog.debug("Previous session is null pid = " + previousSessionId);
                }
            } else {
                logInfo("handleSipRegistrationChanged => OK, but not caller, now send NOTIFY back to caller");
                SipNotifier.sendMessage("NOTIFY recall", sipSession.getRemoteParty(), "application/cmd+xml");
            }
        } else if (types == NgnRegistrationEventTypes.REGISTRATION_NOK && NgnMediaType.isAudioVideoType(sipSession.getMediaType())) {
            // When registration is lost on a video call, both remote and local renderers are
            // unbound.
            bindRemoteOrLocalVideo(null, true);
            bindRemoteOrLocalVideo(null, false);
        }
    }

    private boolean isUserViewer() {
        return !isUserActiveExpert() && !isUserVictim();
    }

    /**
     * Experts show the flash state in the guidance menu and workers in the flash button; other
     * roles show nothing.
     */
    private void setUILocalFlash(boolean on) {
        int code;
        if (isUserActiveExpert()) {
            remoteGuidanceMenu.setFlashSelected(on);
            code = 1;
        } else if (isUserWorker()) {
            flashButton.setSelected(on);
            code = 2;
        } else {
            code = 0;
        }
        Log.e("dc_camera", "SAV @setUILocalFlash > " + on + ", worker ? " + isUserVictim() + ", code = " + code);
    }

    static Activity activityOf(ScreenAV av) {
        return av.activity;
    }

    static RuntimePermissionHandler.PermissionCallback permissionCallbackOf(ScreenAV av) {
        return av.permissionCallback;
    }

    static void setPixLocation(ScreenAV av, LocationInfo location) {
        av.pixLocation = location;
    }

    static void invokeHandleCameraControl(ScreenAV av, int command, boolean enabled, boolean fromRemote) {
        av.handleCameraControl(command, enabled, fromRemote);
    }

    static void invokeOnRemoteCommand(ScreenAV av, String command, String value) {
        av.onRemoteCommand(command, value);
    }

    private void checkVisibilityStartControlButton() {
        boolean canControl;
        // Control can be started when allowed outside screen share, active guidance and photo
        // editing, or by the active expert; the user who started photo editing can always control
        // it.
        if (controlAllowed && (!isScreenShareLayout() && !isActiveRemoteGuidanceSession() && !isPhotoEditorLayout() || isUserActiveExpert()) || isPhotoEditorLayout() && photoEditorView.isUserStarted(localUserId)) {
            canControl = true;
        } else {
            canControl = false;
        }
        DebugLog.log(logger,
                "SAV @checkVisibilityStartControlButton isScreenShareLayout ? " + isScreenShareLayout()
                + " isActiveRemoteGuidanceSession() ? " + isActiveRemoteGuidanceSession() + " isPhotoEditorLayout() ? " + isPhotoEditorLayout()
                + " isUserStarted ? " + photoEditorView.isUserStarted(localUserId) + " canControl ? " + canControl + " isUserActiveExpert() ? " + isUserActiveExpert());
        if (canControl) {
            if (!isActiveRemoteGuidanceSession()) {
                startControlButton.setRotation(0.0F);
                startControlButton.setImageResource(2131231241);
            } else {
                // the same icon turned by 45 degrees acts as a close button
                startControlButton.setRotation(45.0F);
                startControlButton.setImageResource(2131230823);
            }
            startControlButton.setVisibility(View.VISIBLE);
        } else {
            startControlButton.setVisibility(View.GONE);
        }
    }

    /**
     * The recording service is told first, so its stored AR state matches what the screen is about
     * to show.
     */
    private void handleStartARAnotate(boolean fromRemote) {
        DebugLog.log(logger, "SAV @handleStartARAnotate ");
        Bundle bundle = new Bundle();
        bundle.putBoolean("ar_annotate", true);
        bundle.putBoolean("ar_started", true);
        bundle.putString("user_start_ar", getStartUserId());
        sendDrawMessage(RecordingHandlerService.ACTION_AR_ANNOTATE, bundle);
        arAnnotating = true;
        refreshLayout();
        // One canvas is created on first use and reset on every later start.
        if (canvasView == null) {
            canvasView = new CanvasView(activity);
        }
        canvasView.reset();
        canvasView.setScreenshareAnnotation(false);
        // The annotation belongs to the expert: the local user if this side is the active expert,
        // otherwise the remote contact.
        canvasView.setUserIdStarted((isUserActiveExpert() ? localContact : remoteContact).getUserId());
        // Zoom is reset to 1, so the stroke ratio below is worked out against an unscaled frame.
        scaleFactor = 1.0F;
        pinchScale = 1.0F;
        mainRenderer.setEglScale(1.0F);
        mainRenderer.setVideoViewTouchListener(videoTouchListener);
        mainRenderer.setDisplayMode(2);
        mainRenderer.initDrawTool(ChatUtils.randomId(), canvasView, strokeTouchListener, cameraPaused);
        mainRenderer.setActivityRotate(activityRotated);
        mainRenderer.setFrameRotationChangedListener(new EglRenderer.FrameRotationChangedListener() {
            @Override
            public void onRotationChanged(boolean isActivityRotated, int sensorOrientation, boolean isFrontCamera, float pivotX, float pivotY) {
                // Rotation events arrive off the main thread, so the view work is posted to the
                // main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.log(ScreenAV.loggerOf(ScreenAV.this), "SAV @handleStartARAnotate phone view");
                        if (ScreenAV.this.isRemoteVideoEnabled() && ScreenAV.mainRendererOf(ScreenAV.this) != null) {
                            ScreenAV av = ScreenAV.this;
                            ScreenAV.updateDisplaySize(av, ScreenAV.mainRendererOf(av).getVideoSizeDisplay());
                            ScreenAV.photoEditorMenuOf(ScreenAV.this)
                                    .setSize((int) (ScreenAV.colorPickerOf(ScreenAV.this).getStrokeSize() * ScreenAV.this.frameScale));
                            // The ratio is taken only when unzoomed; for example a container 1080
                            // px wide showing a 540 px frame gives 2.0.
                            if (ScreenAV.scaleFactorOf(ScreenAV.this) == 1.0F) {
                                EglRenderer.SizeVideoDisplay videoSizeDisplay = ScreenAV.mainRendererOf(ScreenAV.this)
                                        .getVideoSizeDisplay();
                                float ratio = (float) ScreenAV.videoContainerOf(ScreenAV.this).getWidth() / videoSizeDisplay.getmWidth();
                                ScreenAV.colorPickerOf(ScreenAV.this).setSizeRatio(ratio);
                            }
                            ScreenAV.penListenerOf(ScreenAV.this).onStrokeWidthChanged(ScreenAV.colorPickerOf(ScreenAV.this).getStrokeSize());
                            ScreenAV.mainRendererOf(ScreenAV.this).applyRotation(ScreenAV.currentOrientationOf(ScreenAV.this), isFrontCamera, pivotX, pivotY);
                            // The screen rotation is applied only when no frame rotation is in
                            // progress.
                            if (!ScreenAV.isFrameRotating(ScreenAV.this)) {
                                ScreenAV av1 = ScreenAV.this;
                                ScreenAV.applyRotation(av1, ScreenAV.currentOrientationOf(av1));
                            }
                        }
                    }
                });
            }
        });
        // The glass overlay draws into a mirror canvas, so strokes made on the phone canvas are
        // copied to it.
        if (glassViewEnabled) {
            DebugLog.log(logger, "SAV @handleStartARAnotate glass view 0");
            glassOverlay.prepareDrawing((isUserActiveExpert() ? localContact : remoteContact).getUserId());
            canvasView.setMirrorCanavs(glassOverlay.mirrorCanvas);
            canvasView.copyStateToMirror();
            glassRenderer.setDisplayMode(2);
            glassRenderer.initDrawTool(ChatUtils.randomId(), glassOverlay.mirrorCanvas, null, cameraPaused);
            glassRenderer.setFrameRotationChangedListener(new EglRenderer.FrameRotationChangedListener() {
                @Override
                public void onRotationChanged(boolean isActivityRotated, int sensorOrientation, boolean isFrontCamera, float pivotX, float pivotY) {
                    ScreenAV.activityOf(ScreenAV.this).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DebugLog.log(ScreenAV.loggerOf(ScreenAV.this), "SAV @handleStartARAnotate glass view");
                            if (ScreenAV.this.isRemoteVideoEnabled() && ScreenAV.glassRendererOf(ScreenAV.this) != null) {
                                DebugLog.log(ScreenAV.loggerOf(ScreenAV.this), "SAV @handleStartARAnotate glass view1");
                                ScreenAV.glassRendererOf(ScreenAV.this).applyRotation(ScreenAV.currentOrientationOf(ScreenAV.this), isFrontCamera, pivotX, pivotY);
                            }
                        }
                    });
                }
            });
        }
        photoEditorMenu.setOnClickListener(photoEditorMenuClickListener);
        photoEditorMenu.setExpertMode(isUserActiveExpert());
        colorPicker.resetSelection();
        photoEditorMenu.setColorAndSize(colorPicker.getSelectedColor(), (int) colorPicker.getStrokeSize());
        photoEditorMenu.setSelectColorListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks whether the dialog is already added, so a second tap cannot show it
                // twice.
                if (!ScreenAV.colorPickerOf(ScreenAV.this).isAdded()) {
                    ScreenAV.colorPickerOf(ScreenAV.this).show(ScreenAV.this.getSupportFragmentManager(), ColorPickerDialog.TAG);
                }
            }
        });
        colorPicker.setDrawSettingListener(drawSettingListener);
        photoEditorController.setAddTextListener(addTextListener);
        photoEditorController.init();
        ((View) arToolButton.getParent()).setVisibility(View.VISIBLE);
        if (ConferenceConfiguration.useAlternativeArIcon) {
            arToolButton.setImageResource(2131231178);
        }
        // The guidance menu and the annotation container are hidden so that the photo editor menu
        // is the only drawing menu on screen.
        if (remoteGuidanceMenu.getVisibility() == View.VISIBLE) {
            dismissRemoteGuidanceMenu();
        }
        if (annotationContainer.getVisibility() == View.VISIBLE) {
            hideAnnotationContainer();
        }
        if (photoEditorMenu.getVisibility() != View.VISIBLE) {
            showPhotoEditorMenu();
        }
        updateControlsLayout();
        // A recording in progress is told to record the AR session as well.
        if (isRecordingActive()) {
            sendServiceAction(RecordingHandlerService.ACTION_RECORD_AR);
        }
    }
}

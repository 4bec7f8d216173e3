package com.pelnerio.norlevan.screen;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Path;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.ar.core.TrackingState;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.rendering.MaterialProperties;
import com.google.ar.sceneform.utilities.ExtensionsKt;
import com.google.ar.sceneform.ux.Coordinator;
import com.google.ar.sceneform.ux.Drawing1;
import com.pelnerio.norlevan.call.PhonecallReceiver;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.mcu.ConferenceConfiguration;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.mcu.RemoteGuidanceInformation;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;
import com.pelnerio.norlevan.push.PushServiceManager;
import com.pelnerio.norlevan.service.ConferenceHelperService;
import com.pelnerio.norlevan.service.RecordingHandlerService;
import com.pelnerio.norlevan.service.ScreenCaptureService;
import app.binding.InCallBaseBinding;
import app.colors.ColorPickerDialog;
import conference.CallManager;
import app.conference.CallObservable;
import app.conference.CallSessionHandler;
import app.databinding.shared.ArDrawManager;
import app.notification.AppContext;
import app.notification.MeetingStatusTracker;
import app.notification.NotificationEngine;
import session.DebugLog;
import session.SessionManager;
import app.settings.UserAccount;
import app.util.AndroidUtils;
import app.util.AppFlags;
import app.util.AppLogger;
import com.norlevan.rtsp.RtspClient;
import com.pelnerio.norlevan.im.ImHistoryManager;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.NgnDefaults;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.vecmath.Vector2f;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.sip.NgnInviteSession;
import org.norlevan.ngn.sip.NgnSipSession;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.SurfaceTextureHelper;

@SuppressLint({"InflateParams"})
public class ScreenAV extends BaseScreen
        implements Observer, Scene.OnUpdateListener, Scene.OnPeekTouchListener,
        CompoundButton.OnCheckedChangeListener,
        View.OnClickListener {
    private Activity                  activity              = this;
    private AvCallSession             sipSession;
    private AvCallSession.CallLogWriter logger;
    private NgnContact                remoteContact;
    private NgnContact                localContact;
    private boolean                   callConnected;
    private boolean                   isVideoCall;
    private long                      startTime;
    private TimerTask                 refreshTask;
    private PhonecallReceiver         phoneReceiver;
    private BroadcastReceiver         broadcastReceiver;
    private Handler                   uiHandler;
    DataChannelControlManager conferenceController;
    private CallManager               callManager;
    private boolean                   inForeground;
    private String                    localUserId;
    private boolean guidanceEnabled;
    private ArDrawManager                arAnnotations;
    private PhotoEditorMainMenu          photoEditorMenu;
    private ViewType    viewType       = ViewType.ViewNone;
    private AtomicBoolean rebindPending         = new AtomicBoolean(false);
    private int         audioRouteState2        = -1;
    private ColorPickerDialog  colorPicker;
    private LayoutInflater     inflater;
    private RelativeLayout     rootLayout;
    private OrientationEventListener orientationListener;
    private InCallBaseBinding arFragment;
    private ConferenceConfiguration.MenuState menuState;
    // This is read at construction time, before onCreate runs, so getEngine() must already work
    // while the activity is being created.
    private boolean             pipInScreenShare      = getEngine().getSettings().getBoolean(
            "PICTURE_IN_PICTURE_IN_SCREENSHARE", false);
    private RemoteGuidanceInformation guidanceInfo;
    private boolean cameraSwitching;
    private boolean hideSmallVideo;
    private boolean exiting;
    private Vector2f                  drawStartPoint;
    private Drawing1                    drawing;
    private Path drawPath;
    private boolean pipAllowed;
    private VideoViewRenderer localRenderer;
    private VideoViewRenderer remoteRenderer;
    private boolean controlStarted;
    private ContentObserver rotationObserver;
    float pinchThreshold = 5.0F;
    boolean cameraBusy2 = false;
    int drawCounter = 0;
    SurfaceTextureHelper surfaceHelper;
    private CameraVideoCapturer.CameraSwitchHandler cameraSwitchHandler2;
    private BluetoothAdapter      bluetoothAdapter;
    private BluetoothHeadset      bluetoothHeadset;
    private Runnable hideControlsTask;
    private boolean editingPhoto;
    private boolean cameraPaused;
    private BroadcastReceiver broadcastReceiver2;
    private CameraVideoCapturer.CameraSwitchHandler cameraSwitchHandler;
    private boolean audioOnly;
    private boolean cameraRunning;
    private AudioManager.OnCommunicationDeviceChangedListener commDeviceListener;
    private Coordinator arCoordinator;
    private RtspClient rtspClient;
    private float lastPinchDistance;
    private BroadcastReceiver bluetoothReceiver;
    private float lastScale;
    private ImageView statusIconView;
    private ImageView badgeIconView;
    private float startDistance;
    private boolean autoOpenExternalCamera;
    private boolean chatVisible;
    private boolean backgrounded;
    private boolean stateChanged = false;
    private boolean isPaused = false;
    private boolean stopped = false;
    private float currentScale = 1.0F;

    private enum ViewType {
        ViewNone,
        ViewTrying,
        ViewInCall,
        ViewTermwait,
        ViewReconnecting
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(com.pelnerio.facepro.R.layout.call_root);
        // A missing extra gives id 0. If no session matches, onCreate returns early and leaves the
        // UI fields and receivers unset, and the other callbacks must cope with that.
        long sessionId = getIntent().getLongExtra("session-id", 0L);
        // Resolve the SIP session from the static registry
        AvCallSession session = AvCallSession.findSessionById(sessionId);
        if (session == null) {
            writeLog("SAV onCreate but null session > " + sessionId);
            return;
        }
        // The handler posts to the main thread, whatever thread created it.
        uiHandler = new Handler(Looper.getMainLooper());
        // If a screen-capture service is still running, stop it
        if (isScreenCaptureServiceRunning()) {
            Intent stopCaptureIntent = new Intent(activity, ScreenCaptureService.class);
            activity.stopService(stopCaptureIntent);
        }
        // The paused-camera flag is read before the engine's camera state is reset, so the reset
        // does not lose it.
        cameraPaused = getEngine().isCameraPaused();
        getEngine().resetCameraState();
        boolean videoType = NgnMediaType.isVideoType(session.getMediaType());
        boolean isOutgoing = session.isOutgoing();
        int sdk = Build.VERSION.SDK_INT;
        AppLog.info("SAV onCreate video call ? " + videoType + ", caller = " + isOutgoing
                + ", sdk = " + sdk);
        AppLog.debug("SAV onCreate bundle: " + AppLogger.describeBundle("SAV", getIntent().getExtras()));
        // Keep the screen powered on while the call is active
        letScreenOn();
        if (videoType) {
            getWindow().addFlags(128);
        } else {
            getWindow().addFlags(128);
        }
        // In landscape the window also goes full screen (FLAG_FULLSCREEN, 1024).
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            getWindow().addFlags(1024);
        }
        getEngine().getSettings().putString("TIME_MEETING_STARTED",
                AppLog.DATE_FORMAT.format(new Date(System.currentTimeMillis())), true);
        autoOpenExternalCamera         = getEngine().getSettings().getBoolean("AUTO_OPEN_EXTERNAL_CAMERA", NgnDefaults.autoOpenExternalCamera);
        guidanceEnabled    = getEngine().getSettings().getBoolean("OPEN_EXTERNAL_CAMERA_AS_NEW_STREAM", false);
        hideSmallVideo         = getEngine().getSettings().getBoolean("HIDE_SMALL_VIDEO", AppFlags.isDebug);
        // exiting starts as the inverse of the SG build flag.
        boolean isSgBuild       = !NgnProject.isSgBuild;
        exiting = isSgBuild;
        boolean local = getEngine().getSettings().getBoolean("SHOW_LOCAL_VIDEO_AT_BIG_FIRSTLY", AppFlags.isDebugCopy);
        cameraRunning = !local;
        editingPhoto = local;
        getEngine();
        chatVisible = SessionManager.getPreferences().getBoolean("SUPPORT_SELVOVEL_GLASS", AppFlags.featureFlagE);
        // Picture-in-picture needs both the user setting and the system feature.
        pipAllowed = getEngine().getSettings().getBoolean("PICTURE_IN_PICTURE", ConferenceConfiguration.sdkAtLeastNougat)
                && getPackageManager().hasSystemFeature("android.software.picture_in_picture");
        MeetingStatusTracker tracker = MeetingStatusTracker.getInstance();
        tracker.setEnabled(false);
        // Push data that was held back is handled here, with the tracker turned off first.
        if (!tracker.hasPending()) {
            Bundle pending = tracker.getPendingBundle();
            PushServiceManager.handlePushNotification(0, this, pending, pending.getBoolean("trustedTarget"), true);
        }
        localUserId = NotificationEngine.getInstance().getUserIdentity();
        phoneReceiver = new PhonecallReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PHONE_STATE");
        filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        // The phone-state receiver is registered before the session is attached, so call events
        // are seen from the start. It is unregistered in onDestroy.
        AndroidUtils.registerExportedReceiver(this, this.phoneReceiver, filter);
        attachSession(session, true);
        // isVideoCall is set from the attached session's media type, and cameraSwitching is its
        // inverse.
        cameraSwitching = !(isVideoCall = NgnMediaType.isVideoType(sipSession.getMediaType()));
        remoteContact = getEngine().getContacts().findContact(sipSession.getRemoteId());
        localContact = UserAccount.getInstance().getContact();

        // This static is cleared in onDestroy. Other code can read it to find the active remote
        // party.
        CallSessionHandler.currentSessionId = sipSession.getRemoteId();
        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        inForeground = NgnProject.isEsfp();
        guidanceInfo = new RemoteGuidanceInformation();

        DebugLog.log(logger, "", "SAV @onCreate VERSION_NAME = " + "4.7.52 " +
                "VERSION_RELEASE_DATE = " + "2024-10-22 11:57" + " ALLOW_USE_REMOTE_GUIDANCE ? " + inForeground + " USE_REMOTE_GUIDANCE ? " + controlStarted);
        registerReceivers();
        registerBluetoothReceiver();
        // OnCommunicationDeviceChangedListener exists only from API 31. An old listener is removed
        // before a new one is added, so two are never registered at once.
        if (sdk >= 31) {
            try {
                if (commDeviceListener != null) {
                    AppLog.notice(TAG + "SAV @onCommunicationDeviceChangedListener is not null, remve it firstly");
                    NgnApplication.getAudioManager().removeOnCommunicationDeviceChangedListener(commDeviceListener);
                }
            } catch (Throwable ignored) {
            }

            commDeviceListener = new AudioManager.OnCommunicationDeviceChangedListener() {
                @Override
                public void onCommunicationDeviceChanged(AudioDeviceInfo device) {
                    if (device == null) {
                        AppLog.notice(TAG + " SAV @onCommunicationDeviceChanged device ? null");
                    } else {
                        AppLog.notice(TAG + " SAV @onCommunicationDeviceChanged device ? " + device.getProductName() +
                                " type = " + device.getType() + " getId = " + device.getId() + " currentAudioOutputDeviceType = " + getPendingState(ScreenAV.this));
                        // The view is reset only when several outputs exist and the new device
                        // type differs from the pending route. This avoids redrawing for a change
                        // that was expected.
                        if (getAudioController(ScreenAV.this) != null && getAudioController(ScreenAV.this).hasMultipleAudioOutputDevice() &&
                                device.getType() != getPendingState(ScreenAV.this)) {
                            resetViewType(ScreenAV.this);
                        }
                    }
                }
            };
            // Callbacks arrive on the main executor, so they can touch views directly.
            NgnApplication.getAudioManager().addOnCommunicationDeviceChangedListener(getMainExecutor(), commDeviceListener);
        }

        menuState = ConferenceConfiguration.MenuState.MainMenu;
        inflater = LayoutInflater.from(this);
        rootLayout = findViewById(com.pelnerio.facepro.R.id.rootView);

        refreshCallState();
        AppLog.info("SAV session state = " + sipSession.getInviteState().name());
        // A session still in state NONE has not been dialled yet. The call is started here, after
        // the UI state has been refreshed.
        if (sipSession.getInviteState() == NgnInviteSession.InviteState.NONE) {
            sipSession.makeCall();
        }
        // An incoming call already accepted elsewhere, for example from a notification, goes
        // straight to connecting.
        if (getIntent().getBooleanExtra("accepted", false)) {
            prepareConnection();
        }
        ImHistoryManager.getInstance().addObserver(this);
        createP2pChat();
        CallObservable.getInstance().addObserver(this);
        // Device-specific tweak for model "w7": the voice-call stream (0) is set 2 below its
        // maximum with the UI shown, then raised by one step (ADJUST_RAISE). This ends one below
        // the maximum.
        if (Build.MODEL.compareToIgnoreCase("w7") == 0) {
            int maxVolume = NgnApplication.getAudioManager().getStreamMaxVolume(0);
            NgnApplication.getAudioManager().getStreamMaxVolume(0);
            NgnApplication.getAudioManager().getStreamVolume(0);
            NgnApplication.getAudioManager().setStreamVolume(0, maxVolume - 2, 1);
            NgnApplication.getAudioManager().adjustStreamVolume(0, 1, 1);
        }
        bindRecordingService();
    }

    @Override
    protected void onDestroy() {
        AppLog.info("SAV @onDestroy");
        // The AR scene view is destroyed first, so it stops rendering before the session and
        // camera it uses are released.
        if (this.arFragment != null) {
            ArSceneView sceneView = this.arFragment.arSceneView;
            if (sceneView != null) {
                sceneView.destroy();
            }
        }
        CallSessionHandler.currentSessionId = null;
        ImHistoryManager.getInstance().deleteObserver(this);
        CallObservable.getInstance().deleteObserver(this);
        // Screen capture is stopped before the recording service is unbound and the conference
        // helper is stopped.
        if (isScreenCaptureServiceRunning()) {
            stopScreenCapture(0);
        }
        unbindRecordingService();
        ConferenceHelperService.stopConference(this);
        if (rtspClient != null && rtspClient.isConnected()) {
            rtspClient.disconnect();
        }
        dismissPopup();
        if (callManager != null) {
            callManager.stop();
        }
        // This mirrors the registration in onCreate and runs only on API 31 and above. The field
        // is cleared so a later onCreate starts with no listener.
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                if (commDeviceListener != null) {
                    AppLog.notice(TAG + "SAV @onCommunicationDeviceChangedListener is not null, remve it firstly");
                    NgnApplication.getAudioManager().removeOnCommunicationDeviceChangedListener(commDeviceListener);
                }
            } catch (Throwable throwable) {
            }
            commDeviceListener = null;
        }
        if (phoneReceiver != null) {
            // Each unregister is wrapped in try/catch because unregistering a receiver that was
            // never registered throws IllegalArgumentException. This can happen when onCreate
            // returned early.
            try {
                unregisterReceiver(this.phoneReceiver);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        if (broadcastReceiver != null) {
            try {
                unregisterReceiver(this.broadcastReceiver);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            broadcastReceiver = null;
        }
        if (broadcastReceiver2 != null) {
            try {
                LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(broadcastReceiver2);
            } catch (Exception exception) {
            }
            broadcastReceiver2 = null;
        }
        // SCO audio is stopped together with the Bluetooth receiver that managed it.
        if (bluetoothReceiver != null) {
            NgnApplication.getAudioManager().stopBluetoothSco();
            try {
                unregisterReceiver(bluetoothReceiver);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            bluetoothReceiver = null;
        }
        // The headset proxy was obtained through getProfileProxy and must be closed on the same
        // adapter.
        if (bluetoothHeadset != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothHeadset.HEADSET, bluetoothHeadset);
        }
        if (hideControlsTask != null) {
            mHandler.removeCallbacks(hideControlsTask);
            hideControlsTask = null;
        }
        // Observers are removed before release and hangup, so this screen gets no callbacks while
        // it is being torn down. A hangup is sent only if the session is still connected.
        if (sipSession != null) {
            sipSession.deleteObservers();
            sipSession.setReusePeerConnection(false);
            sipSession.release();
            sipSession.releaseCallLog();
            if (sipSession.getConnectionState() == NgnSipSession.ConnectionState.CONNECTED) {
                sipSession.hangup();
            }
            sipSession = null;
        }
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
        if (conferenceController != null) {
            conferenceController.resetSession();
            conferenceController = null;
        }
        if (rotationObserver != null) {
            getContentResolver().unregisterContentObserver(rotationObserver);
            rotationObserver = null;
        }
        // Camera resources exist only for video calls.
        if (isVideoCall) {
            releaseCameraResources();
        }
        super.onDestroy();
        if (arFragment != null) {
            arFragment = null;
        }
        // The static call state and the listener fields are cleared after super.onDestroy, so no
        // callback keeps this activity alive.
        CallSessionHandler.reset();
        sessionListener = null;
        peerCallback = null;
        cameraEventListener = null;
        remoteTrackListener = null;
        permissionListener = null;
        cameraSwitchHandler = null;
        cameraSwitchHandler2 = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLog.info("SAV onNewIntent");
        // Picture-in-picture requested through an intent clears any pending hold before the window
        // shrinks.
        if (intent.getBooleanExtra("enter-pip", false)) {
            sipSession.setPendingHold(false);
            enterPipMode();
        }
        if (sipSession != null){
            // An accept is handled only while not yet in call, and only if it names this session's
            // id. Id 0 means no id was given.
            if (viewType != ViewType.ViewInCall) {
                Bundle extras = intent.getExtras();
                if (extras != null
                        && extras.getBoolean("accepted", false)) {
                    long acceptedSessionId =
                            extras.getLong("acceptedSession", 0);
                    if (acceptedSessionId != 0
                            && acceptedSessionId == sipSession.getSessionId()) {
                        prepareConnection();
                    }
                }
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // This flag is read by the picture-in-picture callback to decide whether to restore the
        // full UI right away.
        isPaused = true;
    }

    @Override
    public void onPeekTouch(HitTestResult hitTestResult, MotionEvent event) {
        // Arrow tool: a press (ACTION_DOWN) records the start point, and each move (ACTION_MOVE)
        // rotates the model along whichever axis moved more since the last event. The "pinch"
        // field names hold the previous touch X and Y here, not pinch data.
        if (this.photoEditorMenu.getToolType() == PhotoEditorMainMenu.ToolType.SolidArrow) {
            if (event.getAction() == 0) {
                handleToolTouch(event);
                this.lastPinchDistance = event.getX();
                this.lastScale = event.getY();
                return;
            }
            if (event.getAction() == 2) {
                float diffX = event.getX() - lastPinchDistance;
                float diffY = event.getY() - lastScale;
                AppLog.verbose("SAV @onTapArrow diffX " + diffX + " diffY = " + diffY +
                        "\n tap.getX() = " + event.getX() + " tap.getX() = " + event.getY() +
                        "\n previousTap.getX() = " + lastPinchDistance + " previousTap.getY() = " + lastScale);
                // The dominant axis wins, so a diagonal drag rotates one way only. For example,
                // diffX = 12 and diffY = -7 gives a rotation in direction 1 by 12, and the Y
                // movement is dropped.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // Moves of pinchThreshold (5 px) or less are ignored, so small jitter does not
                    // turn the model.
                    if (Math.abs(diffX) > this.pinchThreshold) {
                        if (diffX > 0.0F) {
                            rotateModelByArrow(1, diffX);
                        } else {
                            rotateModelByArrow(2, diffX);
                        }
                    }
                } else if (Math.abs(diffY) > this.pinchThreshold) {
                    if (diffY > 0.0F) {
                        rotateModelByArrow(4, diffY);
                    } else {
                        rotateModelByArrow(3, diffY);
                    }
                }
                // The reference point moves on every ACTION_MOVE, so each rotation uses only the
                // step since the last event, not the total drag.
                lastPinchDistance = event.getX();
                lastScale = event.getY();
            }
        } else if (this.photoEditorMenu.getToolType() != PhotoEditorMainMenu.ToolType.InsertText &&
                this.photoEditorMenu.getToolType() != PhotoEditorMainMenu.ToolType.Link &&
                this.photoEditorMenu.getToolType() != PhotoEditorMainMenu.ToolType.Selection) {
            if (this.photoEditorMenu.getToolType() == PhotoEditorMainMenu.ToolType.SolidPen ||
                    this.photoEditorMenu.getToolType() == PhotoEditorMainMenu.ToolType.HighlighterPen ||
                    photoEditorMenu.getToolType() == PhotoEditorMainMenu.ToolType.Line) {
                if (event.getAction() == 0) {
                    // Only start drawing while the AR camera is tracking
                    if (arFragment.arSceneView.getArFrame().getCamera().getTrackingState() != TrackingState.TRACKING) {
                        return;
                    }
                    MaterialProperties materialProperties = MaterialProperties.Companion.getDEFAULT();
                    materialProperties.setColor(colorPicker.getSelectedColor());
                    this.drawing = Drawing1.Companion.create(event.getX(), event.getY(), true,
                            materialProperties, arFragment.arSceneView, this.arCoordinator);
                    // create may return null, for example when the touch does not land on anything
                    // it can anchor to. Only a non-null stroke is tagged with the local user and
                    // added to the shared annotations.
                    if (drawing != null) {
                        AppLog.verbose("SAV @onPeekTouch " + drawing.isPlaneDrawing());
                        drawing.setDrawBy(localUserId);
                        this.arAnnotations.addDrawing(drawing);
                    }
                } else if (event.getAction() == 2 && this.drawing != null) {
                    this.drawing.extend(event.getX(), event.getY());
                }
            } else {
                if (this.photoEditorMenu.getToolType() == PhotoEditorMainMenu.ToolType.Oval ||
                        this.photoEditorMenu.getToolType() == PhotoEditorMainMenu.ToolType.Rectangle) {
                    if (event.getAction() == 0) {
                        // Only start drawing while the AR camera is tracking
                        if (arFragment.arSceneView.getArFrame().getCamera().getTrackingState() != TrackingState.TRACKING) {
                            return;
                        }
                        // The press point is kept as the fixed corner. Every move redraws the
                        // whole shape from this corner rather than adding to it.
                        this.drawStartPoint = new Vector2f(event.getX(), event.getY());
                        MaterialProperties materialProperties = MaterialProperties.Companion.getDEFAULT();
                        materialProperties.setColor(colorPicker.getSelectedColor());
                        this.drawing = Drawing1.Companion.create(event.getX(), event.getY(), true,
                                materialProperties, arFragment.arSceneView, this.arCoordinator);
                        if (this.drawing != null) {
                            this.drawing.setDrawBy(localUserId);
                            this.arAnnotations.addDrawing(drawing);
                        }
                    } else if (event.getAction() == 2 && this.drawing != null) {
                        ArrayList<Vector2f> vector2fs = new ArrayList<>();
                        if (drawPath == null) {
                            drawPath = new Path();
                        }
                        // The path is reset and rebuilt on every move, so the drawing always
                        // matches the current drag and not the sum of all moves.
                        this.drawPath.reset();
                        // Offsets from the start corner. For example, a start at (100, 200) and a
                        // finger at (160, 150) give diffX = 60 and diffY = -50, so the shape spans
                        // (100, 200) to (160, 150).
                        float diffX = -this.drawStartPoint.x + event.getX();
                        float diffY = -this.drawStartPoint.y + event.getY();
                        if (photoEditorMenu.getToolType() == PhotoEditorMainMenu.ToolType.Oval) {
                            this.drawPath.addOval(drawStartPoint.x, drawStartPoint.y,
                                    drawStartPoint.x + diffX, drawStartPoint.y + diffY, Path.Direction.CCW);
                        } else if (photoEditorMenu.getToolType() == PhotoEditorMainMenu.ToolType.Rectangle) {
                            this.drawPath.addRect(drawStartPoint.x, drawStartPoint.y,
                                    drawStartPoint.x + diffX, drawStartPoint.y + diffY, Path.Direction.CCW);
                        }
                        ArrayList<Vector2f> points = ExtensionsKt.getPoints(drawPath,
                                1.0f, 1.0f, audioRouteState2, null, null);
                        // The shape's point list replaces the stroke's points instead of extending
                        // them.
                        drawing.updateAllPoint(points);
                    }
                }
            }
        } else {
            this.arCoordinator.onTouch(hitTestResult, event);
        }
    }

    @Override
    protected void onPermissionDenied(String[] strArr) {
        super.onPermissionDenied(strArr);
        // Pending code 903 is passed to the conference controller on denial. Otherwise a denied
        // permission while the call is still trying hangs up for good.
        if (this.pendingActionCode == 903) {
            this.conferenceController.onLocationDenied();
        } else if (this.sipSession != null && viewType == ViewType.ViewTrying) {
            this.sipSession.hangup();
            this.sipSession.hangupPermanently();
        }
    }

    @Override
    protected boolean onPermissionGranted(String[] strArr) {
        AppLog.info("SAV @onPermissionGranted: pending code = " + this.pendingActionCode);
        int i = this.pendingActionCode;
        // Codes 1 and 2 start Bluetooth headset discovery and answer incoming calls. From API 31
        // the adapter is fetched only if BLUETOOTH_CONNECT is granted.
        if (i == 1 || i == 2) {
            if (bluetoothAdapter == null) {
                if (Build.VERSION.SDK_INT >= 31) {
                    if (ContextCompat.checkSelfPermission(AppContext.getContext(), "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED) {
                        bluetoothAdapter = ((BluetoothManager) AppContext.getContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                    }
                } else {
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                }
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.getProfileProxy(this, bluetoothServiceListener, BluetoothProfile.HEADSET);
                }
            }
            if (!sipSession.isOutgoing()) {
                autoAnswerIfEnabled();
            } else {
                AppLog.info("Oops! Why outgoing call but need accept permission???");
                return true;
            }
            return true;
        }
        // Code 903 fetches the location and then runs onLeaveHint.
        if (i == 903) {
            getMyLocation();
            onLeaveHint();
            return true;
        }
        return super.onPermissionGranted(strArr);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration configuration) {
        AppLog.info("SAV @onPictureInPictureModeChanged isInPictureInPictureMode ? " + inPip + ", isPausedActivity=" + isPaused + ", isStopedActivity=" + stopped);
        // audioOnly follows the picture-in-picture state.
        this.audioOnly = inPip;
        this.backgrounded = false;
        if (inPip) {
            if (this.viewType == ViewType.ViewInCall) {
                hideFullScreenUiForPip();
            }
        }  else {
            CallObservable.getInstance().refresh();
            // The full UI is restored only if the activity is not paused. A paused but still
            // visible activity marks the call connected instead.
            if (!isPaused) {
                if (viewType == ViewType.ViewInCall) {
                    restoreFullScreenUi();
                }
            } else if (!stopped) {
                callConnected = true;
            }
            // On leaving picture-in-picture, the per-session UI flags are reset before the screen
            // is shown again.
            sipSession.setPendingHold(false);
            sipSession.setAttachedObject(null);
            sipSession.setRemoteSharing(false);
            sipSession.setConnecting(false);
            // If another app is in front, the camera is paused and the latest screen is
            // relaunched. Otherwise this screen is brought back with the same session id.
            boolean inme = NotificationEngine.getTopActivityName().startsWith("com.pelnerio.norlevan");
            if (!inme) {
                sipSession.setCameraPaused(true);
                RecordingHandlerService.launchLatestScreen(getApplicationContext());
            } else {
                Bundle bundle = new Bundle();
                bundle.putLong("session-id", sipSession.getSessionId());
                BaseScreen.showScreen2(getBaseContext(), ScreenAV.class, bundle);
            }
        }
        if (isVideoCall && localRenderer != null) {
            localRenderer.setInPictureInPictureMode(isInPipMode());
        }
        // While in picture-in-picture the session only sends. This is set after every mode change.
        sipSession.setSendingOnly(isInPipMode());
    }

}

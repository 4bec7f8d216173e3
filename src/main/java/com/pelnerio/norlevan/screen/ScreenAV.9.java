package com.pelnerio.norlevan.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.google.ar.sceneform.Scene;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.call.PhonecallReceiver;
import com.pelnerio.norlevan.customview.ButtonMicrophone;
import com.pelnerio.norlevan.customview.PTZMenu;
import com.pelnerio.norlevan.customview.PhotoEditorView;
import com.pelnerio.norlevan.customview.RemoteGuidanceMenu;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.maps.AddressCallback;
import com.pelnerio.norlevan.maps.LocationInfo;
import com.pelnerio.norlevan.mcu.ConferenceConfiguration;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.mcu.JsonMessage;
import com.pelnerio.norlevan.photoeditor.AddTextPopup;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;
import com.pelnerio.norlevan.runtimepermission.RuntimePermissionHandler;
import com.pelnerio.norlevan.screen.ui.CallOptionItem;
import app.colors.ColorPickerDialog;
import debug.DebugLog;
import app.discovery.DiscoveryDefaults;
import app.databinding.shared.IpCameraController;
import media.CallMediaController;
import app.settings.UserAccount;
import app.util.AppFlags;
import app.util.UiHelper;
import app.notification.AppContext;
import app.notification.NotificationEngine;
import org.norlevan.ngn.model.CameraBundle;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.StringUtil2;
import permissions.PermissionUtils;
import java.util.Map;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-call audio/video screen. It observes call state, receives AR scene updates and touches, and
 * handles checkbox and click events for the in-call controls.
 */
@SuppressLint("InflateParams")
public class ScreenAV extends BaseScreen
        implements
        Observer,
        Scene.OnUpdateListener,
        Scene.OnPeekTouchListener,
        CompoundButton.OnCheckedChangeListener,
        View.OnClickListener
{
    private ImageView speakerButton;
    private ImageView cameraIcon;
    private AvCallSession sipSession;
    private ImageView cameraButton;
    private ButtonMicrophone microphoneButton;
    private View overlayView;
    private ImageView chatButton;
    private CallMediaController audioController;
    private ImageView externalCameraButton;
    private PhonecallReceiver phonecallReceiver;
    private ImageView flashIcon;
    private float previousScale;
    private BroadcastReceiver broadcastReceiver;
    private Map stateMap;
    Intent callIntent;
    boolean isBound;
    private boolean inForeground;
    private PopupWindow popupWindow;
    private GestureDetector gestureDetector;
    private BluetoothAdapter bluetoothAdapter;
    private Drawable headsetIcon;
    private AudioManager.OnCommunicationDeviceChangedListener communicationDeviceListener;
    private PhotoEditorView photoEditorView;
    private ViewGroup annotationContainer;
    private ColorPickerDialog colorPicker;
    private ViewGroup bottomFrame;
    private PhotoEditorMainMenu photoEditorMenu;
    private ImageView localZoomButtonTmp;
    private ImageView screenshotButton;
    private long lastTapTime;
    private ImageView flashButton;
    private ImageView exposureButton;
    private ImageView annotateButton;
    private TimerTask timerTask;
    private PTZMenu ptzMenu;
    private LocationInfo locationInfo2;
    RemoteGuidanceMenu remoteGuidanceMenu;
    DataChannelControlManager conferenceController;
    private Toast toast;
    private AddTextPopup photoEditorController;
    private ImageView recordIcon;
    private String localUserId;
    private AvCallSession.CallState callState;
    private boolean isPaused;
    private boolean autoOpenExternalCamera;
    private boolean isFrontCamera;
    private ScaleGestureDetector scaleGestureDetector;
    private LayoutInflater layoutInflater;
    private boolean isVideoMuted;
    PopupMenu popupMenu;
    private RelativeLayout rootLayout;
    private boolean isRecording;
    private View bottomFrame2;
    private boolean isHangingUp;
    private View overlayView2;
    private boolean isSwitching;
    private View incallContentGroup;
    private View overlayElementGroup;
    private boolean isTransferring;
    private VideoViewRenderer videoRenderer;
    private Activity activity = this;
    /**
     * Set while a call control action runs, so a second tap cannot start an overlapping one.
     */
    private AtomicBoolean actionInProgress = new AtomicBoolean(false);
    private Map cameraInfoMap = new TreeMap<>();
    private boolean controlsLocked = false;
    private Timer timer = null;
    private boolean isZooming = false;
    private float currentScale = 1.0F;
    /**
     * Posted after a delay to auto-hide the call controls. It does nothing while a menu is open or
     * the user is interacting, so the controls never vanish under the user's finger.
     */
    Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            if (!ScreenAV.isMenuOpen(ScreenAV.this) && !ScreenAV.isUserInteracting(ScreenAV.this)) {
                ScreenAV.hideCallControls(ScreenAV.this);
            }
        }
    };
    private boolean isTransitioning = false;
    boolean hasExternalCamera = false;
    boolean cameraBusy2 = false;
    boolean isArMode = false;
    boolean isFreezeMode = false;
    boolean pendingCameraOpen = false;
    boolean isCaptureMode = false;
    boolean isLocationShared = false;
    private int reconnectCount = 0;
    Messenger serviceMessenger = null;
    Messenger replyMessenger = null;

    /**
     * Binds every in-call control in the given layout and attaches its listener. audioController,
     * sipSession, incallContentGroup and cameraInfoMap must already be set before this runs,
     * because they are read without null checks.
     */
    private void initCallControls(View view)
    {
        view.findViewById(R.id.hangup_call).setOnClickListener(callControlListener);

        speakerButton = ((ImageView) view.findViewById(R.id.incall_control_speaker));
        speakerButton.setOnClickListener(callControlListener);
        // The speaker button starts in the same state as the current speakerphone route, so its
        // first tap toggles the right way.
        setButtonState(speakerButton, audioController.isSpeakerPhoneOn() ? CallOptionItem.State.Selected : CallOptionItem.State.Normal);

        microphoneButton = ((ButtonMicrophone) view.findViewById(R.id.incall_control_microphone));
        microphoneButton.setMainControlButton(true);
        microphoneButton.setMicrophoneOnAndSelectedParent(audioController.isMicrophoneOn());

        overlayView = view.findViewById(R.id.bg_incall_control_microphone);
        overlayView.setOnClickListener(callControlListener);

        chatButton = ((ImageView) view.findViewById(R.id.start_chat));
        chatButton.setOnClickListener(callControlListener);

        flashIcon = ((ImageView) view.findViewById(R.id.incall_more));
        flashIcon.setOnClickListener(callControlListener);

        // Both camera configs are stored as JSON strings, and "" is the default when none is
        // saved. An empty or malformed value makes the JSONObject constructor throw, so each parse
        // falls back to an empty object and every optX() below returns its default.
        String normalExtCamInfo = getEngine().getPreferences().getString("EXTERNAL_NORMAL_CAMERA_INFO", "");
        String ipExtCamInfo = getEngine().getPreferences().getString("EXTERNAL_ONVIF_CAMERA_INFO", "");

        try {
            normalExternalCameraConfigInfo = new JSONObject(normalExtCamInfo);
            String cameraType = normalExternalCameraConfigInfo.optString("camera_type", "normal");
            // Only this camera_type gets an IpCameraController. Later exposure calls go through it
            // only when the audio controller reports one.
            if("pv600sh".equals(cameraType))
            {
                ipCameraController = new IpCameraController();
            }
        } catch (JSONException e) {
            normalExternalCameraConfigInfo = new JSONObject();
        }

        try {
            ipExternalCameraConfigInfo = new JSONObject(ipExtCamInfo);
        } catch (JSONException e) {
            ipExternalCameraConfigInfo = new JSONObject();
        }

        // A stored IP camera marked use_camera makes the external camera button visible even
        // before any USB camera is detected.
        pendingCameraOpen = ipExternalCameraConfigInfo.optBoolean("use_camera", false);
        rtspURL = ipExternalCameraConfigInfo.optString("rtsp_url", "");
        // The server address is stored URL-encoded and is decoded here. The RTSP URL, user name
        // and password are used as stored.
        onvifServer = StringUtil2.urlDecode(ipExternalCameraConfigInfo.optString("server", ""));
        onvifUsernam = ipExternalCameraConfigInfo.optString("username", "");
        onvifPassword = ipExternalCameraConfigInfo.optString("password", "");

        externalCameraButton = ((ImageView) view.findViewById(R.id.incall_external_camera));
        // The button stays in its layout default state unless an external camera is present or
        // configured. Its listener is attached in either case.
        if(hasExternalCamera || pendingCameraOpen) {
            externalCameraButton.setVisibility(View.VISIBLE);
        }
        externalCameraButton.setOnClickListener(callControlListener);

        // Switches straight to the external camera only when auto-open is on, a camera is
        // attached, and cameraBusy2 is not set.
        if(autoOpenExternalCamera && hasExternalCamera && !cameraBusy2) {
            setDisplayMode(true, 1);
        }
        cameraIcon = ((ImageView) view.findViewById(R.id.incall_control_video));
        cameraIcon.setOnClickListener(callControlListener);
        // A selected state means video is off. It is selected when the camera is turned off or the
        // session has no usable camera.
        cameraIcon.setSelected(!audioController.isCameraOn() || sipSession.isCameraUnavailable());

        cameraButton = ((ImageView) view.findViewById(R.id.incall_switch_camera));
        cameraButton.setOnClickListener(callControlListener);

        // Without a camera, both video toggle and camera switch are disabled and the user is told
        // once with a toast.
        if(sipSession.isCameraUnavailable())
        {
            setViewEnabled(cameraIcon, false);
            setViewEnabled(cameraButton, false);
            UiHelper.showToast(activity, R.string.warning_device_no_camera, Toast.LENGTH_SHORT);
        }
        annotateButton = ((ImageView)view.findViewById(R.id.incall_control_more_action));
        ((View)annotateButton.getParent()).setVisibility(View.GONE);
        annotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Option a : Add Annotation
                if(ScreenAV.canStartArCore(ScreenAV.this) && !isPhotoEditorShown() && !isRemoteVideoEnabled())
                {
                    if(ConferenceConfiguration.isReleaseMode && ScreenAV.checkViewReady(ScreenAV.this)) {

                        ScreenAV.getOverlayImage(ScreenAV.this).performClick();
                    }
                    else if(ScreenAV.isInCallLayout(ScreenAV.this))
                    {
                        ScreenAV.restoreToCallLayout(ScreenAV.this);
                    }
                    else if(ScreenAV.isVideoActive(ScreenAV.this))
                    {
                        ScreenAV.switchToGuidanceLayout(ScreenAV.this);
                    }
                }
                else if(ScreenAV.isPendingFlag(ScreenAV.this) || isPhotoEditorShown() || isRemoteVideoEnabled())
                {
                    ScreenAV.refreshMainControls(ScreenAV.this);
                }
                else if(ScreenAV.isRemoteStreamReady(ScreenAV.this))
                {
                    ScreenAV.switchToGuidanceLayout(ScreenAV.this);
                }
            }
        });

        // The photo editor menu stays hidden until an editing session shows it.
        photoEditorMenu = view.findViewById(R.id.lnMainControl);
        photoEditorMenu.setVisibility(View.GONE);

        // Looked up in incallContentGroup, not in the view passed in. That group must already be
        // inflated.
        recordIcon = ((ImageView) incallContentGroup.findViewById(R.id.incall_stop_controlling));

        recordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Screen sharing blocks this button entirely. The user must stop it first.
                if(isScreenCaptureServiceRunning())
                {
                    showToast("Please stop screensharing firstly!", Toast.LENGTH_SHORT);
                    return;
                }
                // The branches run from most to least specific state. The order matters, because
                // an editing session can exist while AR or remote video is also active.
                if(!ScreenAV.isGuidanceActive(ScreenAV.this))
                {
                    ScreenAV.refreshViewState(ScreenAV.this);
                }
                else if(ScreenAV.getPhotoEditorView(ScreenAV.this).isEditing()) {
                    //Stop|Save|Cancel Annotate
                    openDialog(R.string.confirm,
                            ScreenAV.getHostActivity(ScreenAV.this).getResources().getStringArray(R.array.menu_close_photo_editor),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(which == 2)
                                    {
                                        return;
                                    }
                                    // Only the owner of the current freeze id, and only after
                                    // changes, clears the shared editor info and tells the room.
                                    // Other participants just close their local editor.
                                    if(ScreenAV.getPhotoEditorView(ScreenAV.this).isModified()
                                            && ScreenAV.getPhotoEditorView(ScreenAV.this).isOwner(ScreenAV.getFreezeId5(ScreenAV.this)))
                                    {
                                        ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).setPhotoEditorInfo(null);
                                        conferenceController.sendRoomStatus(ScreenAV.getPhotoEditorView(ScreenAV.this).getFreezeId());
                                    }
                                    ScreenAV.getPhotoEditorView(ScreenAV.this).closeEditor(which == 0);
                                }
                            }, "");
                }
                else if(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).isARCoreStarted()) {

                    // Stops the ARCore session for everyone via the data channel before resetting
                    // the local AR state.
                    conferenceController.sendToggleRecording(false);
                    ScreenAV.resetARFor(ScreenAV.this);
                }
                else if(isRemoteVideoEnabled())
                {
                    // Remote-video guidance stops AR locally, announces the meeting setting as
                    // off, then restores the normal call view.
                    ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).stopAR();
                    conferenceController.sendMeetingSetting(false);
                    ScreenAV.resetCallViewFor(ScreenAV.this);

                }
                else if(ScreenAV.isGuidanceActive(ScreenAV.this) && ScreenAV.isInCallLayout(ScreenAV.this))
                {
                    ScreenAV.notifyCameraChange(ScreenAV.this, ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmVictim(), ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                }
            }
        });


        bottomFrame = view.findViewById(R.id.incall_personal_control);
        annotationContainer = view.findViewById(R.id.incall_video_control_more);

        localZoomButtonTmp = view.findViewById(R.id.incall_control_local_zoom);
        screenshotButton = view.findViewById(R.id.incall_control_take_screenshot);
        ((ViewGroup)screenshotButton.getParent()).setVisibility(UserAccount.getInstance().canTakePhoto() ? View.VISIBLE : View.GONE);
        flashButton = view.findViewById(R.id.incall_control_flash);
        exposureButton = view.findViewById(R.id.incall_control_focus);

        ptzMenu = view.findViewById(R.id.ptzMenuLocal);
        // The local PTZ menu is initialised from the camera capabilities reported for this user.
        // With no entry yet, the menu keeps its default feature set.
        CameraBundle localBundle = (CameraBundle) cameraInfoMap.get(localUserId);
        if(localBundle != null)
        {
            ptzMenu.setExposureAuto(!localBundle.exposureManual);
            ptzMenu.setFeatureSupport(localBundle.zoomSupported, localBundle.exposureSupported, localBundle.antibandingSupported, false, false);
            ptzMenu.setSelectedAntibanding(localBundle.antibanding);
        }
        ptzMenu.setPtzMenuClickListener(new PTZMenu.PtzMenuListener() {
            @Override
            public void onLongPress2(View view) {
                // Long press starts a continuous move: 1 starts and -1 stops. An unmatched id
                // falls back to MOVE_LEFT. Zoom buttons send smoothTrans = false and pan buttons
                // send true.
                int id = view.getId();
                AppLog.debug("SAV PTZ onLongTouch ");
                String direction = JsonMessage.MOVE_LEFT;
                boolean smoothTrans = true;
                if(id == R.id.btnMoveDown) {
                    direction = JsonMessage.MOVE_DOWN;
                }
                else if(id == R.id.btnMoveUp) {
                    direction = JsonMessage.MOVE_UP;
                }
                else if(id == R.id.btnMoveLeft) {
                    direction = JsonMessage.MOVE_LEFT;
                }
                else if(id == R.id.btnMoveLeftDown)
                {
                    direction = JsonMessage.MOVE_LEFT_DOWN;
                }
                else if(id == R.id.btnMoveLeftUp)
                {
                    direction = JsonMessage.MOVE_LEFT_UP;
                }
                else if(id == R.id.btnMoveRight) {
                    direction = JsonMessage.MOVE_RIGHT;
                }
                else if(id == R.id.btnMoveRightDown)
                {
                    direction = JsonMessage.MOVE_RIGHT_DOWN;
                }
                else if(id == R.id.btnMoveRightUp)
                {
                    direction = JsonMessage.MOVE_RIGHT_UP;
                }
                else if(id == R.id.ivZoomOut)
                {
                    direction = JsonMessage.ZOOM_OUT;
                    smoothTrans = false;
                }
                else if(id == R.id.ivZoomIn)
                {
                    direction = JsonMessage.ZOOM_IN;
                    smoothTrans = false;
                }
                ScreenAV.resolveAudioDevice(ScreenAV.this, 1, direction, "normal", smoothTrans);
            }

            @Override
            public void onLongPressReleased(View view) {
                // Release always sends the stop code -1. The direction is only a placeholder, but
                // smoothTrans must match the value sent on press for the same button.
                int id = view.getId();

                AppLog.debug("SAV PTZ onTouchUp #1");
                boolean smoothTrans = true;
                if(id == R.id.ivZoomOut || id == R.id.ivZoomIn)
                {
                    smoothTrans = false;
                }
                ScreenAV.resolveAudioDevice(ScreenAV.this, -1, JsonMessage.MOVE_LEFT, "normal", smoothTrans);
            }

            @Override
            public void onAntibandingSelected(int value) {
                // Capabilities are looked up by the current guidance stream id, not the local user
                // id. Nothing happens until that stream has reported a bundle with anti-banding
                // support.
                CameraBundle b = (CameraBundle) ScreenAV.getCameraInfoMap(ScreenAV.this).get(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                if(b != null && b.antibandingSupported) {
                    if(ScreenAV.isScreenShareActive(ScreenAV.this))
                    {
                        b.antibanding = String.valueOf(value);
                        ScreenAV.getAudioController(ScreenAV.this).isExternalCameraActive();
                    }
                    else
                    {
                        // Maps the menu index to the wire value: 3 is "auto", 2 is "60", 1 is "50"
                        // and 0 is "off". Any other index sends "".
                        String antiValue = "";
                        if (value == 3) {
                            antiValue = "auto";
                        } else if (value == 2) {
                            antiValue = "60";
                        } else if (value == 1) {
                            antiValue = "50";
                        }
                        else if(value == 0)
                        {
                            antiValue = "off";
                        }
                        conferenceController.sendAntibanding("", antiValue);
                    }
                }
            }

            @Override
            public void onExposureAutoChanged(boolean auto) {
                // Ignored until camera info exists and AR can start. Otherwise the change is
                // dropped without feedback.
                if(ScreenAV.getCameraInfoMap(ScreenAV.this) == null || !ScreenAV.canStartArCore(ScreenAV.this))
                {
                    return;
                }

                CameraBundle b = (CameraBundle) ScreenAV.getCameraInfoMap(ScreenAV.this).get(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                if(b == null)
                {
                    return;
                }
                b.exposureManual = !auto;
                // b3 is 1 for manual and 0 for auto. In auto mode the value passed down is 0 and
                // the stored exposure is kept for the next switch back to manual.
                int exposureValue;
                int b3;
                b3 = b.exposureManual ? 1 : 0;
                exposureValue = b3 == 0 ? 0 : b.exposure;
                // Picks the device path. An IP camera goes through its controller, a USB camera
                // through the helper, and the phone camera through the SIP session. An RTSP camera
                // without an IP controller is never adjusted, but peers are still told.
                if(ScreenAV.getAudioController(ScreenAV.this).isExternalCameraActive())
                {
                    if(ScreenAV.getAudioController(ScreenAV.this).hasIpCameraController())
                    {
                        ipCameraController.adjustZoom(exposureValue, b3);
                    }
                    else if(!ScreenAV.getAudioController(ScreenAV.this).isRtspCamera())
                    {
                        ScreenAV.getUsbCameraHelper(ScreenAV.this).setExposure(exposureValue, b3);
                    }
                }
                else
                {
                    ScreenAV.getSipSession(ScreenAV.this).adjustExposure2(exposureValue, b3);
                }
                // Peers receive "auto" or the manual exposure value as text.
                String autoString = auto ? "auto" : String.valueOf(b.exposure);
                conferenceController.sendExpertUpdate("", autoString);
            }

            @Override
            public void onClick(View view) {
                int id = view.getId();
                if(id == R.id.ivZoomOut)
                {
                    CameraBundle b = (CameraBundle) ScreenAV.getCameraInfoMap(ScreenAV.this).get(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                    // A press at the limit is logged and ignored, so no redundant zoom command is
                    // sent.
                    if(b.zoom == b.minZoom)
                    {
                        DebugLog.log(ScreenAV.getSipSession(ScreenAV.this).getLogger(), "SAV local PTZ @onClick IGNORE ACTION ZOOM OUT" + b.toString());
                        return;
                    }
                    // Coarse steps apply above the fine threshold and fine steps at or below it.
                    // Example: minZoom 0, zoomStep 5, zoomFineStep 1, threshold 8. Zoom 20 goes to
                    // 15, and zoom 8 goes to 7. If the threshold equals minZoom, fine stepping is
                    // off.
                    int s = b.zoom - b.zoomStep;
                    // Finer steps below the threshold
                    if(b.zoomFineThreshold != b.minZoom && b.zoom <= b.zoomFineThreshold) {
                        s = b.zoom - b.zoomFineStep;
                    }
                    // Clamped so a large step cannot undershoot. From zoom 3 with step 5, the
                    // result is minZoom 0 rather than -2.
                    s = s >= b.minZoom ? s : b.minZoom;
                    b.zoom = s;
                    DebugLog.log(ScreenAV.getSipSession(ScreenAV.this).getLogger(), "SAV local PTZ @ivZoomOut " + b.toString());
                    // An external RTSP camera is zoomed through the size-ratio path with direction
                    // -1. Every other camera uses the layout offset.
                    if(ScreenAV.getAudioController(ScreenAV.this).isExternalCameraActive() && ScreenAV.getAudioController(ScreenAV.this).isRtspCamera()) {
                        ScreenAV.computeSizeRatio(ScreenAV.this, false, s, -1);
                    }
                    else {
                        ScreenAV.computeLayoutOffset(ScreenAV.this, false, s);
                    }
                }
                else if(id == R.id.ivZoomIn)
                {
                    CameraBundle b = (CameraBundle) ScreenAV.getCameraInfoMap(ScreenAV.this).get(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                    if(b.zoom == b.maxZoom)
                    {
                        DebugLog.log(ScreenAV.getSipSession(ScreenAV.this).getLogger(), "SAV local PTZ @onClick IGNORE ACTION ZOOM IN" + b.toString());
                        return;
                    }
                    int s = b.zoom + b.zoomStep;
                    // For zoom-in the test is strict, so the coarse step applies once zoom reaches
                    // the threshold. With threshold 8 and fine step 1, zoom 7 goes to 8 and zoom 8
                    // goes to 8 + zoomStep.
                    if(b.zoomFineThreshold != b.minZoom && b.zoom < b.zoomFineThreshold) {
                        s = b.zoom + b.zoomFineStep;
                    }
                    // Clamped to maxZoom. With max 50 and step 5, zoom 48 becomes 50.
                    s = s <= b.maxZoom ? s : b.maxZoom;
                    b.zoom = s;
                    DebugLog.log(ScreenAV.getSipSession(ScreenAV.this).getLogger(), "SAV local PTZ @ivZoomIn " + b.toString());
                    if(ScreenAV.getAudioController(ScreenAV.this).isExternalCameraActive() && ScreenAV.getAudioController(ScreenAV.this).isRtspCamera()) {
                        ScreenAV.computeSizeRatio(ScreenAV.this, false, s, 1);
                    }
                    else {
                        ScreenAV.computeLayoutOffset(ScreenAV.this, false, s);
                    }
                }
                else if(id == R.id.ivExposureDecrease)
                {
                    CameraBundle b = (CameraBundle) ScreenAV.getCameraInfoMap(ScreenAV.this).get(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                    // Exposure steps only apply in manual mode. In auto mode the press is ignored.
                    int b3 = b.exposureManual ? 1 : 0;
                    if(b3 == 0)
                    {
                        return;
                    }
                    int oldExposure = b.exposure;
                    if(oldExposure == b.minExposure)
                    {
                        return;
                    }
                    // Example: exposure 2, step 3, min -4 gives -1. From -3 it clamps to -4.
                    int exposureValue = oldExposure - b.exposureStep;
                    exposureValue = exposureValue >= b.minExposure ? exposureValue : b.minExposure;
                    b.exposure = exposureValue;
                    // b3 is always 1 here, because auto mode returned above. The result is
                    // therefore the new exposure value.
                    int exposureResult = b3 == 0 ? 0 : exposureValue;
                    if(ScreenAV.getAudioController(ScreenAV.this).isExternalCameraActive())
                    {
                        if(ScreenAV.getAudioController(ScreenAV.this).hasIpCameraController())
                        {
                            ipCameraController.adjustZoom(exposureResult, b3);
                        }
                        else if(!ScreenAV.getAudioController(ScreenAV.this).isRtspCamera())
                        {
                            ScreenAV.getUsbCameraHelper(ScreenAV.this).setExposure(exposureResult, b3);
                        }
                    }
                    else
                    {
                        ScreenAV.getSipSession(ScreenAV.this).adjustExposure2(exposureResult, b3);
                    }
                    conferenceController.sendExpertUpdate("", String.valueOf(exposureValue));
                }
                else if(id == R.id.ivExposureIncrease)
                {
                    CameraBundle b = (CameraBundle) ScreenAV.getCameraInfoMap(ScreenAV.this).get(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                    int b3 = b.exposureManual ? 1 : 0;
                    if(b3 == 0)
                    {
                        return;
                    }
                    int oldExposure = b.exposure;
                    if(oldExposure == b.maxExposure)
                    {
                        return;
                    }
                    // Mirror of the decrease path, clamped to maxExposure. With exposure 3, step 3
                    // and max 4, the result is 4.
                    int exposureValue = oldExposure + b.exposureStep;
                    exposureValue = exposureValue <= b.maxExposure ? exposureValue : b.maxExposure;
                    b.exposure = exposureValue;
                    int exposureResult = b3 == 0 ? 0 : exposureValue;
                    if(ScreenAV.getAudioController(ScreenAV.this).isExternalCameraActive())
                    {
                        if(ScreenAV.getAudioController(ScreenAV.this).hasIpCameraController())
                        {
                            ipCameraController.adjustZoom(exposureResult, b3);
                        }
                        else if(!ScreenAV.getAudioController(ScreenAV.this).isRtspCamera())
                        {
                            ScreenAV.getUsbCameraHelper(ScreenAV.this).setExposure(exposureResult, b3);
                        }
                    }
                    else
                    {
                        ScreenAV.getSipSession(ScreenAV.this).adjustExposure2(exposureResult, b3);
                    }
                    conferenceController.sendExpertUpdate("", String.valueOf(exposureValue));
                }
                else if(id == R.id.tvPosition1)
                {
                    // Preset positions 1 to 6. The menu's go-position selection decides whether
                    // the slot is recalled or stored.
                    ScreenAV.updateAudioOutputState(ScreenAV.this, ScreenAV.getPtzMenu(ScreenAV.this).isGoPosSelected(), 1);
                }
                else if(id == R.id.tvPosition2)
                {
                    ScreenAV.updateAudioOutputState(ScreenAV.this, ScreenAV.getPtzMenu(ScreenAV.this).isGoPosSelected(), 2);
                }
                else if(id == R.id.tvPosition3)
                {
                    ScreenAV.updateAudioOutputState(ScreenAV.this, ScreenAV.getPtzMenu(ScreenAV.this).isGoPosSelected(), 3);
                }
                else if(id == R.id.tvPosition4)
                {
                    ScreenAV.updateAudioOutputState(ScreenAV.this, ScreenAV.getPtzMenu(ScreenAV.this).isGoPosSelected(), 4);
                }
                else if(id == R.id.tvPosition5)
                {
                    ScreenAV.updateAudioOutputState(ScreenAV.this, ScreenAV.getPtzMenu(ScreenAV.this).isGoPosSelected(), 5);
                }
                else if(id == R.id.tvPosition6)
                {
                    ScreenAV.updateAudioOutputState(ScreenAV.this, ScreenAV.getPtzMenu(ScreenAV.this).isGoPosSelected(), 6);
                }
                else if(id == R.id.ivZoomOut)
                {
                    ScreenAV.getRendererIndex(ScreenAV.this, 0, JsonMessage.ZOOM_OUT);
                }
                else if(id == R.id.ivZoomIn)
                {
                    ScreenAV.getRendererIndex(ScreenAV.this, 0, JsonMessage.ZOOM_IN);
                }
                else if(id == R.id.btnResetPosition)
                {
                    ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.RESET_POSITION);
                }
                else if(id == R.id.btnMoveDown)
                {
                    ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.MOVE_DOWN);
                }
                else if(id == R.id.btnMoveUp)
                {
                    ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.MOVE_UP);
                }
                else if(id == R.id.btnMoveLeft)
                {
                    ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.MOVE_LEFT);
                }
                else if(id == R.id.btnMoveLeftDown)
                {
                    ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.MOVE_LEFT_DOWN);
                }
                else if(id == R.id.btnMoveLeftUp)
                {
                    ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.MOVE_LEFT_UP);
                }
                else if(id == R.id.btnMoveRight)
                {
                    ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.MOVE_RIGHT);
                }
                else if(id == R.id.btnMoveRightDown)
                {
                    ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.MOVE_RIGHT_DOWN);
                }
                else if(id == R.id.btnMoveRightUp)
                {
                    ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.MOVE_RIGHT_UP);
                }
            }
        });

        remoteGuidanceMenu = view.findViewById(R.id.remoteGuidanceMenu);
        exposureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ScreenAV.computeFlags(ScreenAV.this, false, !view.isSelected());
            }
        });

        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ScreenAV.getAudioController(ScreenAV.this).isRtspCamera())
                {
                    showNotice(R.string.notify_camera_not_support_flashlight, Toast.LENGTH_SHORT, true);
                    return;
                }
                ScreenAV.computeViewMode(ScreenAV.this, false, !view.isSelected());
                if(!ScreenAV.isSessionActive(ScreenAV.this) && !ScreenAV.isVideoActive(ScreenAV.this))
                {
                    view.setSelected(!view.isSelected());
                }
            }
        });

        screenshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ScreenAV.isMirrorEnabled(ScreenAV.this))
                {
                    Log.e("monframe", "fabCapture isCapturingFrame ? true");
                    return;
                }

                if(ScreenAV.getArRenderer(ScreenAV.this).isCameraStopped())
                {
                    ScreenAV.setWhiteboardActive(ScreenAV.this, false);
                    showNotice(R.string.string_notice_camera_stopped, Toast.LENGTH_SHORT, true);
                }
                else if(ScreenAV.getArRenderer(ScreenAV.this).hasNoVideoData())
                {
                    ScreenAV.setWhiteboardActive(ScreenAV.this, false);
                    showNotice(R.string.string_no_video_data, Toast.LENGTH_SHORT, true);
                }
                else
                {
                    RuntimePermissionHandler.requestPermissions(6, ScreenAV.getHostActivity(ScreenAV.this), ScreenAV.getPermissionHandler(ScreenAV.this), PermissionUtils.STORAGE_PERMISSIONS);
                }
            }
        });

        localZoomButtonTmp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(ScreenAV.getAudioController(ScreenAV.this).isExternalCameraActive() && ScreenAV.getAudioController(ScreenAV.this).isRtspCamera())
                {
                    // PTZ on an RTSP camera is allowed only when the discovery config supports it
                    // and the stored RTSP URL equals the configured PTZ URL exactly.
                    if(!DiscoveryDefaults.DEFAULT_CONFIG.isPtzSupported() || !rtspURL.equals(DiscoveryDefaults.DEFAULT_CONFIG.getPtzRtspUrl()))
                    {
                        showToast("Camera does not support PTZ function!", Toast.LENGTH_SHORT);
                        return;
                    }
                }
                // Toggles the PTZ menu and keeps the button's selected state equal to the menu's
                // visibility.
                boolean oldVisible = ScreenAV.getPtzMenu(ScreenAV.this).getVisibility() == View.VISIBLE;
                ScreenAV.getPtzMenu(ScreenAV.this).setVisibility(oldVisible ? View.GONE : View.VISIBLE);
                view.setSelected(!oldVisible);
            }
        });

        annotationContainer.setVisibility(View.INVISIBLE);

        // The capture-screenshot action in the guidance menu follows the same photo permission as
        // the local button.
        remoteGuidanceMenu.setFabCaptureScreenshot(UserAccount.getInstance().canTakePhoto());
        remoteGuidanceMenu.setOnRemoteGuidanceMenuClickListener(new RemoteGuidanceMenu.OnRemoteGuidanceMenuClickListener() {

            @Override
            public void onClick(View view) {
                int i = view.getId();
                View v1 = view;
                if(i == R.id.fabSwapVideo)
                {
                    ScreenAV.refreshViewState(ScreenAV.this);
                }
                else if(i == R.id.fabTransferFile)
                {
                    // File transfer depends on an account permission. When it is missing, the user
                    // gets a long toast.
                    if(!UserAccount.getInstance().isSendFileEnabled())
                    {
                        UiHelper.showToast(ScreenAV.getHostActivity(ScreenAV.this), R.string.notify_user_permission_send_file, Toast.LENGTH_LONG);
                        return;
                    }
                    conferenceController.clearSavedDirectory();
                }
                else if(i == R.id.fabLight)
                {
                    // With video active on an RTSP camera there is no flashlight, so the tap ends
                    // with a notice.
                    if(ScreenAV.isVideoActive(ScreenAV.this) && ScreenAV.getAudioController(ScreenAV.this).isRtspCamera())
                    {
                        showNotice(R.string.notify_camera_not_support_flashlight, Toast.LENGTH_SHORT, true);
                        return;
                    }
                    ScreenAV.computeViewMode(ScreenAV.this, false, !v1.isSelected());
                }
                else if(i == R.id.fabFocus)
                {
                    ScreenAV.computeFlags(ScreenAV.this, false, !v1.isSelected());
                }
                else if(i == R.id.fabZoom)
                {
                    if(ScreenAV.getAudioController(ScreenAV.this).isExternalCameraActive() && ScreenAV.getAudioController(ScreenAV.this).isRtspCamera())
                    {
                        if(!DiscoveryDefaults.DEFAULT_CONFIG.isPtzSupported() || !rtspURL.equals(DiscoveryDefaults.DEFAULT_CONFIG.getPtzRtspUrl()))
                        {
                            showToast("Camera does not support PTZ function!", Toast.LENGTH_SHORT);
                            return;
                        }
                    }
                    // The zoom panel is not shown until the guided stream has reported its camera
                    // bundle, because zoom steps need its limits.
                    CameraBundle b = (CameraBundle) ScreenAV.getCameraInfoMap(ScreenAV.this).get(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                    if(b == null)
                    {
                        UiHelper.showTextToast("Victim still not report camera info!!!", Toast.LENGTH_SHORT, true);
                        return;
                    }
                    remoteGuidanceMenu.toggleZoomVisibility();
                }
                else if(i == R.id.fabOptionsMenu)
                {
                    ScreenAV.refreshLaserMenu(ScreenAV.this);
                }
                else if(i == R.id.fabLocation)
                {
                    if(ScreenAV.isVideoActive(ScreenAV.this))
                    {
                        AddressCallback cb = new AddressCallback() {
                            // Captured when the request starts. If the freeze id still matches
                            // when the address returns, the location goes to the room. If it has
                            // changed, it goes privately to the original target. An empty id drops
                            // the result.
                            String targetId = ScreenAV.getFreezeId5(ScreenAV.this);
                            @Override
                            public void onAddressUnavailable() {
                                if(TextUtils.isEmpty(targetId))
                                {
                                    return;
                                }
                                // Without a geocoded address, the last resolved location is used,
                                // then the app's last known location. If neither exists, the
                                // requester is told privately, or a local toast is shown.
                                LocationInfo locationInfo = ScreenAV.getLocationInfo(ScreenAV.this);
                                if(locationInfo == null)
                                {
                                    locationInfo = AppContext.getLastLocation();
                                }
                                if (locationInfo != null) {
                                    if(targetId.equals(ScreenAV.getFreezeId5(ScreenAV.this)))
                                    {
                                        conferenceController.sendLocation(String.valueOf(locationInfo.latitude), String.valueOf(locationInfo.longitude));
                                    }
                                    else
                                    {
                                        String info = locationInfo.latitude + "," + locationInfo.longitude;
                                        conferenceController.sendPrivateMessage(info, targetId);
                                    }
                                } else {
                                    if(targetId.equals(ScreenAV.getFreezeId5(ScreenAV.this)))
                                    {
                                        ScreenAV.this.showToast(ScreenAV.this.getString(R.string.failed_to_get_this_location), Toast.LENGTH_SHORT);
                                    }
                                    else
                                    {
                                        conferenceController.sendPrivateNotice(targetId);
                                    }
                                }
                            }

                            @Override
                            public void onAddressResolved
                            (
                                    double latitude,
                                    double longitude,
                                    String countryName,
                                    String countryCode,
                                    String fullAdd
                            )
                            {
                                if(TextUtils.isEmpty(targetId))
                                {
                                    return;
                                }
                                // Replaced with a new object on every result, so any earlier
                                // reference keeps its old coordinates.
                                ScreenAV.setLocationInfo(ScreenAV.this, new LocationInfo());
                                ScreenAV.getLocationInfo(ScreenAV.this).latitude = latitude;
                                ScreenAV.getLocationInfo(ScreenAV.this).longitude = longitude;
                                ScreenAV.getLocationInfo(ScreenAV.this).fullAdd = fullAdd;

                                if(targetId.equals(ScreenAV.getFreezeId5(ScreenAV.this)))
                                {
                                    conferenceController.sendLocation(String.valueOf(latitude), String.valueOf(longitude));
                                }
                                else
                                {
                                    String info = latitude + "," + longitude;
                                    conferenceController.sendPrivateMessage(info, targetId);
                                }
                            }

                        };
                        ScreenAV.this.getCurrentLocation(cb, null);
                    }
                    else {
                        conferenceController.requestLocationOnce();
                    }
                }
                else if(i == R.id.fabSwitchCamera) {
                    // During an active session the tap resends full status instead of switching
                    // the camera locally.
                    if (ScreenAV.isSessionActive(ScreenAV.this)) {
                        conferenceController.sendFullStatus();
                    } else {
                        if (ScreenAV.getSipSession(ScreenAV.this).canSwitchCamera()) {
                            ScreenAV.hideOverlayViews(ScreenAV.this);
                        } else {
                            showNotice(R.string.not_allow_switch_camera, Toast.LENGTH_SHORT, true);
                        }
                    }
                }
                else if(i == R.id.fabCapture)
                {
                    // Capture and freeze are blocked while mirroring or while AR is running,
                    // because both need the plain camera frame.
                    if (ScreenAV.isMirrorEnabled(ScreenAV.this) || ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).isARStarted()) {
                        return;
                    }
                    // A second tap while a capture is in progress only refreshes the guidance
                    // layout.
                    if(conferenceController.isCapturing())
                    {
                        ScreenAV.refreshGuidanceLayout(ScreenAV.this);
                    }
                    else if(ScreenAV.getArRenderer(ScreenAV.this).isCameraStopped())
                    {
                        ScreenAV.setWhiteboardActive(ScreenAV.this, false);
                        showNotice(R.string.string_notice_camera_stopped, Toast.LENGTH_SHORT, true);
                    }
                    else if(ScreenAV.getArRenderer(ScreenAV.this).hasNoVideoData())
                    {
                        ScreenAV.setWhiteboardActive(ScreenAV.this, false);
                        showNotice(R.string.string_no_video_data, Toast.LENGTH_SHORT, true);
                    }
                    else
                    {
                        // Request code 6 starts the capture after storage permission is granted.
                        // Freeze uses 7, and the permission handler tells them apart by this code.
                        RuntimePermissionHandler.requestPermissions(6, ScreenAV.getHostActivity(ScreenAV.this), ScreenAV.getPermissionHandler(ScreenAV.this), PermissionUtils.STORAGE_PERMISSIONS);
                    }
                }
                else if(i == R.id.fabFreezeVideo)
                {
                    if (ScreenAV.isMirrorEnabled(ScreenAV.this) || ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).isARStarted()) {
                        return;
                    }

                    if(ScreenAV.getArRenderer(ScreenAV.this).isCameraStopped())
                    {
                        ScreenAV.setWhiteboardActive(ScreenAV.this, false);
                        showNotice(R.string.string_notice_camera_stopped, Toast.LENGTH_SHORT, true);
                    }
                    else if(ScreenAV.getArRenderer(ScreenAV.this).hasNoVideoData())
                    {
                        ScreenAV.setWhiteboardActive(ScreenAV.this, false);
                        showNotice(R.string.string_no_video_data, Toast.LENGTH_SHORT, true);
                    }
                    else
                    {
                        //FreezeVideo
                        RuntimePermissionHandler.requestPermissions(7, ScreenAV.getHostActivity(ScreenAV.this), ScreenAV.getPermissionHandler(ScreenAV.this), PermissionUtils.STORAGE_PERMISSIONS);
                    }
                }
                else if(i == R.id.fabShowHideMenu)
                {
                    ScreenAV.restoreToCallLayout(ScreenAV.this);
                }
                else if(i == R.id.fabARAnnotate && !ScreenAV.isMirrorEnabled(ScreenAV.this)
                        && !ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).isARStarted())
                {
                    CameraBundle b = (CameraBundle) ScreenAV.getCameraInfoMap(ScreenAV.this).get(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                    if(b == null)
                        return;
                    if(ScreenAV.isVideoActive(ScreenAV.this))
                    {
                        // ARCore support is recalculated on every tap while video is active. It
                        // needs Android N or later, the built-in camera, the ENABLE_ARCORE
                        // preference and device support, so the result changes when the camera
                        // source changes.
                        b.arCoreSupported =
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                        && !ScreenAV.getAudioController(ScreenAV.this).isExternalCameraActive()
                                        && NotificationEngine.getInstance().getPreferences().getBoolean("ENABLE_ARCORE", AppFlags.useNewFileApi)
                                        && UiHelper.isArCoreSupported(ScreenAV.getHostActivity(ScreenAV.this), true, true)
                                ;
                    }
                    if(b.arCoreSupported)
                    {
                        // Taps are ignored while AR is still starting, so a toggle cannot race the
                        // startup.
                        if(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).isArWillStartSoon())
                        {
                            return;
                        }
                        conferenceController.sendToggleRecording(!ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).isARCoreStarted());
                        if(ScreenAV.isScreenShareActive(ScreenAV.this))
                        {
                            ScreenAV.refreshCallState(ScreenAV.this);
                        }
                    }
                    else
                    {
                        // Without ARCore, guidance falls back to the non-ARCore AR mode: it starts
                        // locally, is announced, and the preview state is applied.
                        ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).startAR();
                        conferenceController.sendMeetingSetting(true);
                        ScreenAV.applyPreviewState(ScreenAV.this, true);
                    }
                }

            }
        });

        remoteGuidanceMenu.setPtzMenuClickListener(new PTZMenu.PtzMenuListener() {
            @Override
            public void onLongPress2(View view) {
                int id = view.getId();
                AppLog.debug("SAV PTZ onLongTouch #2");
                // With video active the remote guidance menu drives this device's camera through
                // the local index path. Otherwise the command goes to the peer's stream as a start
                // (1) move.
                if(id == R.id.btnMoveDown) {
                    if(ScreenAV.isVideoActive(ScreenAV.this))
                    {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 1, JsonMessage.MOVE_DOWN);
                    }
                    else
                    {
                        conferenceController.sendStreamUpdate("", 1, JsonMessage.MOVE_DOWN, "normal");
                    }
                }
                else if(id == R.id.btnMoveUp) {
                    if(ScreenAV.isVideoActive(ScreenAV.this))
                    {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 1, JsonMessage.MOVE_UP);
                    }
                    else
                    {
                        conferenceController.sendStreamUpdate("", 1, JsonMessage.MOVE_UP, "normal");
                    }
                }
                else if(id == R.id.btnMoveLeft) {
                    if(ScreenAV.isVideoActive(ScreenAV.this))
                    {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 1, JsonMessage.MOVE_LEFT);
                    }
                    else
                    {
                        conferenceController.sendStreamUpdate("", 1, JsonMessage.MOVE_LEFT, "normal");
                    }
                }
                else if(id == R.id.btnMoveLeftDown)
                {
                    if(ScreenAV.isVideoActive(ScreenAV.this)) {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 1, JsonMessage.MOVE_LEFT_DOWN);
                    }
                    else
                    {
                        conferenceController.sendStreamUpdate("", 1, JsonMessage.MOVE_LEFT_DOWN, "normal");
                    }
                }
                else if(id == R.id.btnMoveLeftUp)
                {
                    if(ScreenAV.isVideoActive(ScreenAV.this))
                    {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 1, JsonMessage.MOVE_LEFT_UP);
                    }
                    else
                    {
                        conferenceController.sendStreamUpdate("", 1, JsonMessage.MOVE_LEFT_UP, "normal");
                    }
                }
                else if(id == R.id.btnMoveRight) {
                    if(ScreenAV.isVideoActive(ScreenAV.this))
                    {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 1, JsonMessage.MOVE_RIGHT);
                    }
                    else
                    {
                        conferenceController.sendStreamUpdate("", 1, JsonMessage.MOVE_RIGHT, "normal");
                    }
                }
                else if(id == R.id.btnMoveRightDown)
                {
                    if(ScreenAV.isVideoActive(ScreenAV.this))
                    {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 1, JsonMessage.MOVE_RIGHT_DOWN);
                    }
                    else
                    {
                        conferenceController.sendStreamUpdate("", 1, JsonMessage.MOVE_RIGHT_DOWN, "normal");
                    }
                }
                else if(id == R.id.btnMoveRightUp)
                {
                    if(ScreenAV.isVideoActive(ScreenAV.this))
                    {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 1, JsonMessage.MOVE_RIGHT_UP);
                    }
                    else
                    {
                        conferenceController.sendStreamUpdate("", 1, JsonMessage.MOVE_RIGHT_UP, "normal");
                    }
                }
                else if(id == R.id.ivZoomOut)
                {
                    if(ScreenAV.isVideoActive(ScreenAV.this))
                    {
                        ScreenAV.getRendererIndex(ScreenAV.this, 1, JsonMessage.ZOOM_OUT);
                    }
                    else
                    {
                        // With video not active, remote zoom long presses use their own fixed
                        // arguments, distinct from the click values below.
                        ScreenAV.applyRemoteZoom(ScreenAV.this, false, JsonMessage.ZOOM_OUT, 0, -10);
                    }
                }
                else if(id == R.id.ivZoomIn)
                {
                    if(ScreenAV.isVideoActive(ScreenAV.this))
                    {
                        ScreenAV.getRendererIndex(ScreenAV.this, 1, JsonMessage.ZOOM_IN);
                    }
                    else
                    {
                        ScreenAV.applyRemoteZoom(ScreenAV.this, false, JsonMessage.ZOOM_IN, 1, 10);
                    }
                }
            }

            @Override
            public void onLongPressReleased(View view) {
                int id = view.getId();
                AppLog.debug("SAV PTZ onTouchUp #2");
                boolean smoothTrans = false;
                // Local release mirrors the local press: zoom is sent non-smooth with ZOOM_IN as
                // the direction, and pans are sent smooth with MOVE_LEFT. The stop code -1 is what
                // ends the motion.
                if(ScreenAV.isVideoActive(ScreenAV.this)) {
                    if(id != R.id.ivZoomOut && id != R.id.ivZoomIn)
                    {
                        smoothTrans = true;
                    }
                    ScreenAV.resolveAudioDevice(ScreenAV.this, -1, smoothTrans ? JsonMessage.MOVE_LEFT : JsonMessage.ZOOM_IN, "normal", smoothTrans);
                }
                else
                {
                    // Remote release sends -1 with the same direction as the press, so the peer
                    // stops that motion.
                    if(id == R.id.btnMoveDown) {
                        conferenceController.sendStreamUpdate("", -1, JsonMessage.MOVE_DOWN, "normal");
                    }
                    else if(id == R.id.btnMoveUp) {
                        conferenceController.sendStreamUpdate("", -1, JsonMessage.MOVE_UP, "normal");
                    }
                    else if(id == R.id.btnMoveLeft) {
                        conferenceController.sendStreamUpdate("", -1, JsonMessage.MOVE_LEFT, "normal");
                    }
                    else if(id == R.id.btnMoveLeftDown)
                    {
                        conferenceController.sendStreamUpdate("", -1, JsonMessage.MOVE_LEFT_DOWN, "normal");
                    }
                    else if(id == R.id.btnMoveLeftUp)
                    {
                        conferenceController.sendStreamUpdate("", -1, JsonMessage.MOVE_LEFT_UP, "normal");
                    }
                    else if(id == R.id.btnMoveRight) {
                        conferenceController.sendStreamUpdate("", -1, JsonMessage.MOVE_RIGHT, "normal");
                    }
                    else if(id == R.id.btnMoveRightDown)
                    {
                        conferenceController.sendStreamUpdate("", -1, JsonMessage.MOVE_RIGHT_DOWN, "normal");
                    }
                    else if(id == R.id.btnMoveRightUp)
                    {
                        conferenceController.sendStreamUpdate("", -1, JsonMessage.MOVE_RIGHT_UP, "normal");
                    }
                    else if(id == R.id.ivZoomOut)
                    {
                        ScreenAV.applyRemoteZoom(ScreenAV.this, false, JsonMessage.ZOOM_OUT, 0, -11);
                    }
                    else if(id == R.id.ivZoomIn)
                    {
                        ScreenAV.applyRemoteZoom(ScreenAV.this, false, JsonMessage.ZOOM_OUT, 0, 11);
                    }
                }
            }

            @Override
            public void onAntibandingSelected(int value) {
                CameraBundle b = (CameraBundle) ScreenAV.getCameraInfoMap(ScreenAV.this).get(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                if(b != null && b.antibandingSupported) {
                    if(ScreenAV.isScreenShareActive(ScreenAV.this))
                    {
                        b.antibanding = String.valueOf(value);
                        ScreenAV.getAudioController(ScreenAV.this).isExternalCameraActive();
                    }
                    else
                    {
                        String antiValue = "";
                        if (value == 3) {
                            antiValue = "auto";
                        } else if (value == 2) {
                            antiValue = "60";
                        } else if (value == 1) {
                            antiValue = "50";
                        }
                        else if(value == 0)
                        {
                            antiValue = "off";
                        }
                        conferenceController.sendAntibanding("", antiValue);
                    }
                }
            }

            @Override
            public void onExposureAutoChanged(boolean auto) {
                CameraBundle b = (CameraBundle) ScreenAV.getCameraInfoMap(ScreenAV.this).get(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                // While screen sharing, exposure is applied to this device's camera. Otherwise it
                // is sent to the peer as "auto" or the manual value.
                if(b != null && b.exposureSupported) {
                    if(ScreenAV.isScreenShareActive(ScreenAV.this))
                    {
                        int b3 = (auto ? 0 : 1);
                        b.exposureManual = b3 != 0;
                        int exposureValue;
                        exposureValue = b3 == 0 ? 0 : b.exposure;
                        if(ScreenAV.getAudioController(ScreenAV.this).isExternalCameraActive())
                        {
                            if(ScreenAV.getAudioController(ScreenAV.this).hasIpCameraController())
                            {
                                ipCameraController.adjustZoom(exposureValue, b3);
                            }
                            else if(!ScreenAV.getAudioController(ScreenAV.this).isRtspCamera())
                            {
                                ScreenAV.getUsbCameraHelper(ScreenAV.this).setExposure(exposureValue, b3);
                            }
                        }
                        else
                        {
                            ScreenAV.getSipSession(ScreenAV.this).adjustExposure2(exposureValue, b3);
                        }
                    }
                    else
                    {
                        String autoString = auto ? "auto" : String.valueOf(b.exposure);
                        conferenceController.sendExposure("", autoString);
                    }
                }
            }

            @Override
            public void onClick(View view) {
                int id = view.getId();


                if(id == R.id.tvPosition1)
                {
                    // The PTZ-enabled state decides whether a position press sends a stream level
                    // or a stream command.
                    if(!remoteGuidanceMenu.isPtzMenuEnabled())
                    {
                        conferenceController.sendStreamCommand("", 1, "");
                    }
                    else
                    {
                        conferenceController.sendStreamLevel("", 1);
                    }
                }
                else if(id == R.id.tvPosition2)
                {
                    if(!remoteGuidanceMenu.isPtzMenuEnabled())
                    {
                        conferenceController.sendStreamCommand("", 2, "");
                    }
                    else
                    {
                        conferenceController.sendStreamLevel("", 2);
                    }
                }
                else if(id == R.id.tvPosition3)
                {

                    if(!remoteGuidanceMenu.isPtzMenuEnabled())
                    {
                        conferenceController.sendStreamCommand("", 3, "");
                    }
                    else
                    {
                        conferenceController.sendStreamLevel("", 3);
                    }
                }
                else if(id == R.id.tvPosition4)
                {

                    if(!remoteGuidanceMenu.isPtzMenuEnabled())
                    {
                        conferenceController.sendStreamCommand("", 4, "");
                    }
                    else
                    {
                        conferenceController.sendStreamLevel("", 4);
                    }
                }
                else if(id == R.id.tvPosition5)
                {

                    if(!remoteGuidanceMenu.isPtzMenuEnabled())
                    {
                        conferenceController.sendStreamCommand("", 5, "");
                    }
                    else
                    {
                        conferenceController.sendStreamLevel("", 5);
                    }
                }
                else if(id == R.id.tvPosition6)
                {
                    if(!remoteGuidanceMenu.isPtzMenuEnabled())
                    {
                        conferenceController.sendStreamCommand("", 6, "");
                    }
                    else
                    {
                        conferenceController.sendStreamLevel("", 6);
                    }
                }

                else if(id == R.id.ivZoomOut)
                {
                    CameraBundle b = (CameraBundle) ScreenAV.getCameraInfoMap(ScreenAV.this).get(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                    if(b == null)
                        return;
                    // Limits are skipped when the bundle reports ignoresZoomLimits, so the peer
                    // can keep zooming at a reported bound. The computed value is still clamped to
                    // min/max.
                    if(!b.ignoresZoomLimits() && b.zoom == b.minZoom)
                        return;

                    int s = b.zoom - b.zoomStep;
                    if (b.zoomFineThreshold != b.minZoom && b.zoom <= b.zoomFineThreshold) {
                        s = b.zoom - b.zoomFineStep;
                    }
                    // Only the target value is sent to the peer. The local bundle's zoom is not
                    // updated here, so it changes only when the peer reports back.
                    s = s >= b.minZoom ? s : b.minZoom;

                    Log.e("dc_camera", "SAV @ivZoomOut > " + b.zoom + ", " + s);
                    ScreenAV.applyRemoteZoom(ScreenAV.this, false, JsonMessage.ZOOM_OUT, s, -1);
                }
                else if(id == R.id.ivZoomIn)
                {
                    CameraBundle b = (CameraBundle) ScreenAV.getCameraInfoMap(ScreenAV.this).get(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                    if(b == null)
                        return;
                    if(!b.ignoresZoomLimits() && b.zoom == b.maxZoom)
                        return;

                    int s = b.zoom + b.zoomStep;
                    if (b.zoomFineThreshold != b.minZoom && b.zoom < b.zoomFineThreshold) {
                        s = b.zoom + b.zoomFineStep;
                    }
                    s = s > b.maxZoom ? b.maxZoom : s;

                    ScreenAV.applyRemoteZoom(ScreenAV.this, false, JsonMessage.ZOOM_IN, s, 1);
                }
                else if(id == R.id.ivExposureDecrease)
                {
                    CameraBundle b = (CameraBundle) ScreenAV.getCameraInfoMap(ScreenAV.this).get(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                    if(b == null)
                        return;
                    // Remote exposure steps need manual mode and reported exposure support.
                    if(!b.exposureManual || !b.exposureSupported)
                        return;
                    int oldExposure = b.exposure;
                    if(oldExposure == b.minExposure)
                    {
                        return;
                    }
                    int exposureValue = oldExposure - b.exposureStep;
                    exposureValue = exposureValue >= b.minExposure ? exposureValue : b.minExposure;

                    // While screen sharing, the new exposure is stored and applied locally, the
                    // same way as the local PTZ path. Otherwise only the value is sent, and the
                    // bundle waits for the peer's report.
                    if(ScreenAV.isScreenShareActive(ScreenAV.this))
                    {
                        b.exposure = exposureValue;
                        int b3 = b.exposureManual ? 1 : 0;
                        int exposureResult = b3 == 0 ? 0 : exposureValue;
                        if(ScreenAV.getAudioController(ScreenAV.this).isExternalCameraActive())
                        {
                            if(ScreenAV.getAudioController(ScreenAV.this).hasIpCameraController())
                            {
                                ipCameraController.adjustZoom(exposureResult, b3);
                            }
                            else if(!ScreenAV.getAudioController(ScreenAV.this).isRtspCamera())
                            {
                                ScreenAV.getUsbCameraHelper(ScreenAV.this).setExposure(exposureResult, b3);
                            }
                        }
                        else
                        {
                            ScreenAV.getSipSession(ScreenAV.this).adjustExposure2(exposureResult, b3);
                        }
                    }
                    else
                    {
                        conferenceController.sendExposure("", String.valueOf(exposureValue));
                    }
                }
                else if(id == R.id.ivExposureIncrease)
                {
                    CameraBundle b = (CameraBundle) ScreenAV.getCameraInfoMap(ScreenAV.this).get(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                    if(b == null)
                        return;
                    if(!b.exposureManual || !b.exposureSupported)
                        return;
                    int oldExposure = b.exposure;
                    if(oldExposure == b.maxExposure)
                    {
                        return;
                    }
                    int exposureValue = oldExposure + b.exposureStep;
                    exposureValue = exposureValue <= b.maxExposure ? exposureValue : b.maxExposure;

                    if(ScreenAV.isScreenShareActive(ScreenAV.this))
                    {
                        b.exposure = exposureValue;
                        int b3 = b.exposureManual ? 1 : 0;
                        int exposureResult = b3 == 0 ? 0 : exposureValue;
                        if(ScreenAV.getAudioController(ScreenAV.this).isExternalCameraActive())
                        {
                            if(ScreenAV.getAudioController(ScreenAV.this).hasIpCameraController())
                            {
                                ipCameraController.adjustZoom(exposureResult, b3);
                            }
                            else if(!ScreenAV.getAudioController(ScreenAV.this).isRtspCamera())
                            {
                                ScreenAV.getUsbCameraHelper(ScreenAV.this).setExposure(exposureResult, b3);
                            }
                        }
                        else
                        {
                            ScreenAV.getSipSession(ScreenAV.this).adjustExposure2(exposureResult, b3);
                        }
                    }
                    else
                    {

                        conferenceController.sendExposure("", String.valueOf(exposureValue));
                    }
                }
                else if(id == R.id.btnResetPosition)
                {
                    // Pan presses go to the local camera while screen sharing, and to the peer's
                    // stream otherwise with the one-shot code 0.
                    if(ScreenAV.isScreenShareActive(ScreenAV.this)) {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.RESET_POSITION);
                    }
                    else {
                        conferenceController.sendStreamUpdate("", 0, JsonMessage.RESET_POSITION, "normal");
                    }
                }
                else if(id == R.id.btnMoveDown)
                {
                    if(ScreenAV.isScreenShareActive(ScreenAV.this)) {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.MOVE_DOWN);
                    }
                    else {
                        conferenceController.sendStreamUpdate("", 0, JsonMessage.MOVE_DOWN, "normal");
                    }
                }
                else if(id == R.id.btnMoveUp)
                {
                    if(ScreenAV.isScreenShareActive(ScreenAV.this)) {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.MOVE_UP);
                    }
                    else {
                        conferenceController.sendStreamUpdate("", 0, JsonMessage.MOVE_UP, "normal");
                    }
                }
                else if(id == R.id.btnMoveLeft)
                {
                    if(ScreenAV.isScreenShareActive(ScreenAV.this)) {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.MOVE_LEFT);
                    }
                    else {
                        conferenceController.sendStreamUpdate("", 0, JsonMessage.MOVE_LEFT, "normal");
                    }
                }
                else if(id == R.id.btnMoveLeftDown)
                {
                    if(ScreenAV.isScreenShareActive(ScreenAV.this)) {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.MOVE_LEFT_DOWN);
                    }
                    else {
                        conferenceController.sendStreamUpdate("", 0, JsonMessage.MOVE_LEFT_DOWN, "normal");
                    }
                }
                else if(id == R.id.btnMoveLeftUp)
                {
                    if(ScreenAV.isScreenShareActive(ScreenAV.this)) {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.MOVE_LEFT_UP);
                    }
                    else {
                        conferenceController.sendStreamUpdate("", 0, JsonMessage.MOVE_LEFT_UP, "normal");
                    }
                }
                else if(id == R.id.btnMoveRight)
                {
                    if(ScreenAV.isScreenShareActive(ScreenAV.this)) {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.MOVE_RIGHT);
                    }
                    else {
                        conferenceController.sendStreamUpdate("", 0, JsonMessage.MOVE_RIGHT, "normal");
                    }
                }
                else if(id == R.id.btnMoveRightDown)
                {
                    if(ScreenAV.isScreenShareActive(ScreenAV.this)) {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.MOVE_RIGHT_DOWN);
                    }
                    else {
                        conferenceController.sendStreamUpdate("", 0, JsonMessage.MOVE_RIGHT_DOWN, "normal");
                    }
                }
                else if(id == R.id.btnMoveRightUp)
                {
                    if(ScreenAV.isScreenShareActive(ScreenAV.this)) {
                        ScreenAV.resolveAudioDeviceIndex(ScreenAV.this, 0, JsonMessage.MOVE_RIGHT_UP);
                    }
                    else {
                        conferenceController.sendStreamUpdate("", 0, JsonMessage.MOVE_RIGHT_UP, "normal");
                    }
                }
            }
        });

        // Created only after every control is bound, because the photo editor setup and the
        // following visibility checks read the views assigned above.
        colorPicker = new ColorPickerDialog(this);
        photoEditorController = new AddTextPopup(AppContext.getContext());

        setupPhotoEditor();
        checkRemoteGuidanceMenu();
        checkVisibilityStartControlButton();
    }

}

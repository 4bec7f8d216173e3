package com.pelnerio.norlevan.screen;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.binding.InCallBaseBinding;
import app.colors.ColorPickerDialog;
import com.google.ar.core.Anchor;
import com.google.ar.core.HitResult;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.ux.Nodes;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.pelnerio.norlevan.customview.ButtonMicrophone;
import com.pelnerio.norlevan.customview.PTZMenu;
import com.pelnerio.norlevan.customview.PhotoEditorView;
import com.pelnerio.norlevan.customview.RemoteGuidanceMenu;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.maps.LocationInfo;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.mcu.RemoteGuidanceInformation;
import com.pelnerio.norlevan.photoeditor.AddTextPopup;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;
import com.pelnerio.norlevan.service.RecordingHandlerService;
import com.pelnerio.norlevan.service.ScreenCaptureService;
import conference.ConferenceInfo;
import app.conference.ConferenceMediaController;
import config.AppConfig;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import app.databinding.shared.ArDrawManager;
import app.databinding.shared.IpCameraController;
import org.norlevan.ngn.media.camera.CameraUtils;
import org.norlevan.ngn.model.CameraBundle;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.SurfaceTextureHelper;
import ptz.RtspCameraManager;

/**
 * In-call audio/video screen. It handles the call controls, a draggable local preview, camera
 * switching, AR annotations and remote-guidance stream changes. The static one-line accessors let
 * the anonymous inner classes reach private state through an explicit instance.
 */
@SuppressLint("InflateParams")
public class ScreenAV extends BaseScreen
        implements Observer, Scene.OnUpdateListener,
        Scene.OnPeekTouchListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private TextView nameText;
    private TextView statusText;
    private ImageView cameraOptionsButton;
    private TextView durationText;
    private ImageView cameraIcon;
    private AvCallSession sipSession;
    private ImageView cameraButton;
    private RemoteGuidanceInformation guidanceInfo;
    private ButtonMicrophone microphoneButton;
    private NgnContact remoteContact;
    private View cameraControlsView;
    private NgnContact localContact;
    private ConferenceMediaController audioController;
    private ArDrawManager arAnnotations;
    private BroadcastReceiver broadcastReceiver;
    private Handler uiHandler;
    private InCallBaseBinding arFragment;
    private BroadcastReceiver broadcastReceiver2;
    private Map activeRenderers;
    private ConferenceInfo conferenceInfo;
    Nodes nodes;
    Anchor anchor;
    private CameraVideoCapturer.CameraSwitchHandler cameraSwitchHandler;
    private boolean callConnected;
    private PopupWindow popupWindow;
    private BluetoothAdapter bluetoothAdapter;
    private boolean isVideoCall;
    private PointF firstTouchPoint;
    private PointF lastTouchPoint;
    private PhotoEditorView photoEditorView;
    private ColorPickerDialog colorPicker;
    private ViewGroup bottomBar;
    private PhotoEditorMainMenu photoEditorMenu;
    private ImageView hintImage;
    private ImageView spotlightImage;
    private ImageView trackingImage;
    private ImageView screenShareButton;
    private TimerTask refreshTask;
    private PTZMenu ptzMenu;
    private LocationInfo locationInfo;
    private String pendingUserId;
    RemoteGuidanceMenu remoteGuidanceMenu;
    DataChannelControlManager conferenceController;
    private ImageView deleteLocalButton;
    private AddTextPopup photoEditorController;
    private UVCCameraHelper usbCameraHelper;
    private String localUserId;
    private boolean micMuted;
    private AvCallSession.CallLogWriter logger;
    private boolean isBasicVersion;
    private boolean isIncomingCall;
    private boolean guidanceEnabled;
    private boolean arModeEnabled;
    private boolean isSpeakerOn;
    PopupMenu popupMenu;
    private RelativeLayout rootLayout;
    private boolean isLocalVideoPinned;
    private View callingView;
    private boolean isOnHold;
    private View rootView;
    private boolean isMinimized;
    private Timer callTimer;
    private View pipView;
    private boolean viewsSwapped;
    private View reconnectingView;
    private boolean isRecordingPaused;
    private View overlayView2;
    SurfaceTextureHelper surfaceHelper;
    private VideoViewRenderer localRenderer;
    private VideoViewRenderer remoteRenderer;
    /**
     * Tracks which call view is shown. showPopupText only shows its toast while this is
     * ViewInCall.
     */
    private ViewType viewType = ViewType.ViewNone;
    /**
     * A shared flag for one-at-a-time work; compareAndSet on it is atomic across threads.
     */
    private AtomicBoolean busyFlag = new AtomicBoolean(false);
    private boolean skipZoomRestore = false;
    private boolean autoPreview = true;
    /**
     * A null value means support has not been determined yet, which is distinct from false.
     */
    private Boolean flashSupported = null;
    private Boolean focusSupported = null;
    private List pendingItems = new ArrayList<>();
    private Map cameraInfoMap = new TreeMap<>();
    private boolean overlayLocked = false;
    private boolean showHints = true;
    private boolean autoHideOverlay = false;
    private boolean overlayTouched = false;
    /**
     * The zoom scale starts at 1.0 (no zoom) and is capped at 3.0.
     */
    private float maxZoomScale = 3.0F;
    private float zoomScale = 1.0F;
    private boolean locationRequested = false;
    private boolean recordingRequested = false;
    private String lastMessage = "";
    /**
     * A value of -1 means no zoom level has been recorded yet.
     */
    private int zoomLevel = -1;
    private boolean isSwitchingCamera = false;
    private boolean isFullscreen = false;
    String lastDrawText = "";
    private String pendingArUserId = "";
    // hides the control overlay unless it is locked or being touched
    Runnable hideOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            if (!ScreenAV.isOverlayLocked(ScreenAV.this) && !ScreenAV.isOverlayTouched(ScreenAV.this)) {
                ScreenAV.hideOverlayFor(ScreenAV.this);
            }
        }
    };
    /**
     * A value of -1 means no camera has been selected yet.
     */
    private int selectedCameraIndex = -1;
    private int retryCount = 0;
    int drawCounter = 0;
    private boolean followStream = false;
    Messenger serviceMessenger = null;

    private enum ViewType {
        ViewNone,
        ViewTrying,
        ViewInCall,
        ViewTermwait,
        ViewReconnecting
    }

    /**
     * Static accessor so the hide-overlay runnable and other inner classes can read the lock
     * state.
     */
    static boolean isOverlayLocked(ScreenAV av) {
        return av.overlayLocked;
    }

    static TextView getNameText(ScreenAV av) {
        return av.nameText;
    }

    static void setLocationInfo(ScreenAV av, LocationInfo locationInfo) {
        av.locationInfo = locationInfo;
    }

    static void resumeCallFor(ScreenAV av) {
        av.resumeCall();
    }

    static void setUiRemoteZoomFor(ScreenAV av, int zoomLevel) {
        av.setUIRemoteZoom(zoomLevel);
    }

    /**
     * The switch button needs the camera enabled and a session that can switch. If the camera is
     * disabled, the switch button is disabled too, whatever canSwitchCamera reports.
     */
    private void updateCameraIcons(boolean enabled) {
        setViewEnabled(cameraIcon, enabled);
        boolean canSwitch = enabled && sipSession.canSwitchCamera();
        setViewEnabled(cameraButton, canSwitch);
    }

    /**
     * Drags the overlay inside its container and moves the delete button with it. Always returns
     * true so this view keeps getting the gesture's later events.
     */
    private boolean handleOverlayDrag(View overlayView, MotionEvent motionEvent) {
        PointF currentTouch;
        PointF newPosition;
        View container;
        int action;

        action = motionEvent.getAction();

        // Raw screen coordinates are used so the offset stays steady while the view itself moves
        // under the finger.
        currentTouch = new PointF(motionEvent.getRawX(), motionEvent.getRawY());

        // Records where inside the view the finger first landed. Subtracting this from the raw
        // position keeps that spot under the finger instead of snapping the view's corner to it.
        if (firstTouchPoint == null) {
            firstTouchPoint = new PointF(motionEvent.getX(), motionEvent.getY());
        }

        // Only set on the first event of a gesture and cleared on ACTION_UP. The slop check below
        // therefore measures from the start of the drag, not from the previous move.
        if (lastTouchPoint == null) {
            lastTouchPoint = new PointF(motionEvent.getRawX(), motionEvent.getRawY());
        }

        // A video call drags inside the picture-in-picture view; otherwise the bounds are the
        // whole root view.
        if (isVideoCall) {
            container = pipView;
        } else {
            container = rootView;
        }


        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The delete button is hidden while dragging and shown again when the gesture
                // ends.
                deleteLocalButton.setVisibility(View.INVISIBLE);
                break;
            case MotionEvent.ACTION_CANCEL:
                deleteLocalButton.setVisibility(View.VISIBLE);
                break;
            case MotionEvent.ACTION_UP:
                firstTouchPoint = null;
                lastTouchPoint = null;
                deleteLocalButton.setVisibility(View.VISIBLE);
                break;
            case MotionEvent.ACTION_MOVE:

                // Example: raw x 300 with a grab offset of 40 puts the view's left edge at 260
                // before clamping.
                newPosition = new PointF(currentTouch.x - firstTouchPoint.x, currentTouch.y - firstTouchPoint.y);

                // Clamping keeps the whole overlay on screen. Left and top are pinned at 0, and
                // right and bottom are pinned at the container size minus the view size.
                if (newPosition.x < 0.0F) {
                    newPosition.x = 0.0F;
                }

                if ((newPosition.x + overlayView.getWidth()) > container.getWidth()) {
                    newPosition.x = (container.getWidth() - overlayView.getWidth());
                }

                if (newPosition.y < 0.0F) {
                    newPosition.y = 0.0F;
                }

                if ((newPosition.y + overlayView.getHeight()) > container.getHeight()) {
                    newPosition.y = container.getHeight() - overlayView.getHeight();
                }

                // Moves of 5 px or less in both axes from the start are ignored, so a tap does not
                // nudge the view. Example: a start at (100,100) and a current point at (104,97)
                // leave the view in place.
                if ((currentTouch.x <= lastTouchPoint.x + 5.0f && currentTouch.x >= lastTouchPoint.x - 5.0f) &&
                        (currentTouch.y <= lastTouchPoint.y + 5.0f && currentTouch.y >= lastTouchPoint.y - 5.0f)) {
                    // still within the touch slop of the starting point
                    return true;
                } else {
                    deleteLocalButton.setX(newPosition.x);
                    deleteLocalButton.setY(newPosition.y);
                    overlayView.setX(newPosition.x);
                    overlayView.setY(newPosition.y);
                }
                break;
            default:
                break;
        }
        container.invalidate();
        return true;
    }


    /**
     * Places one AR annotation at the tapped surface point for the local or a remote user.
     * Synchronized so taps from different sources do not interleave while anchors and nodes are
     * being created.
     */
    private synchronized void handleArTap(MotionEvent motionEvent, PhotoEditorMainMenu.ToolType toolType, String actorId, String text, int drawColor) {
        Anchor anchor;
        HitResult hitResult;

        AppLog.debug("SAV AR @onArTap tap ? " + motionEvent.toString());

        // The selection tool never places anything.
        if (toolType == PhotoEditorMainMenu.ToolType.Selection) {
            return;
        }
        // Without a current AR frame there is nothing to hit-test against.
        if (arFragment.arSceneView.getArFrame() == null) {
            return;
        }

        hitResult = hitTestAtPoint(motionEvent.getX(), motionEvent.getY());
        if (hitResult != null) {
            anchor = hitResult.createAnchor();
        } else {
            anchor = null;
        }
        AppLog.debug("SAV AR @onArTap anchor ? " + (anchor == null));
        // Nothing is drawn when the tap hits no tracked surface.
        if (anchor == null) {
            return;
        }

        if (toolType == PhotoEditorMainMenu.ToolType.InsertText) {
            // For a local text insert, the anchor is kept and the text popup is opened. The text
            // node is added only after the user types. Remote text arrives already complete and is
            // placed at once.
            if (actorId.equals(localUserId)) {
                this.anchor = anchor;
                photoEditorController.showAtView(overlayView2);
                photoEditorController.setInputTextColor(colorPicker.getSelectedColor());
                photoEditorController.setInputText("");
            } else {
                arAnnotations.addTextLayout(anchor, actorId, text, drawColor);
            }
        } else if (toolType == PhotoEditorMainMenu.ToolType.SolidArrow) {
            // Only the local user's arrow is kept in nodes, so it can be worked on later. Remote
            // arrows are placed and not tracked here.
            if (localUserId.equals(actorId)) {
                nodes = arAnnotations.addArrow(hitResult, actorId, drawColor);
            } else {
                arAnnotations.addArrow(hitResult, actorId, drawColor);
            }
        } else if (toolType == PhotoEditorMainMenu.ToolType.Link) {
            // An empty link text would give an unusable URI, so the tap is dropped.
            if (TextUtils.isEmpty(text)) {
                return;
            }
            Uri uri = Uri.parse(text);
            arAnnotations.createLinkNode(anchor, actorId, uri);
        }
    }

    private void showPopupText(int resId) {
        View contentView;

        if (viewType != ViewType.ViewInCall) {
            return;
        }

        contentView = popupWindow.getContentView();
        ((TextView) contentView.findViewById(android.R.id.text1)).setText(resId);
        popupWindow.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
    }

    static boolean isOverlayTouched(ScreenAV av) {
        return av.overlayTouched;
    }

    static View getPipView(ScreenAV av) {
        return av.pipView;
    }

    static void setPendingArUserId(ScreenAV av, String userId) {
        av.pendingArUserId = userId;
    }

    static void selectDrawingUserFor(ScreenAV av, String userId) {
        av.selectDrawingUser(userId);
    }

    static void setLocalVideoVisibilityFor(ScreenAV av, int visibility) {
        av.setLocalVideoVisibility(visibility);
    }

    /**
     * Recursively sets clickability on every descendant of the group. A null group is ignored.
     */
    private void setChildrenClickable(ViewGroup group, boolean clickable, boolean propagate) {
        if (group == null) {
            return;
        }
        int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = group.getChildAt(i);
            if (child != null) {
                child.setClickable(clickable);
                if (child instanceof ViewGroup) {
                    setChildrenClickable((ViewGroup) child, clickable, propagate);
                }
            }
        }
    }

    /**
     * Turns the local camera on or off and rearranges the renderers. For audio calls only the
     * session's video mute changes.
     */
    private void setMyCameraOff(String userId, boolean cameraOff) {
        if (isVideoCall) {
            cameraOptionsButton.setVisibility(cameraOff ? View.INVISIBLE : View.VISIBLE);
            cameraIcon.setVisibility(cameraOff ? View.INVISIBLE : View.VISIBLE);
            cameraButton.setVisibility(cameraOff ? View.INVISIBLE : View.VISIBLE);
            cameraControlsView.setVisibility(!cameraOff ? View.VISIBLE : View.INVISIBLE);
            // The session mute is applied before the layout work, so it takes effect even in the
            // early-return branches below.
            sipSession.setLocalVideoMuted(cameraOff);
            // Basic version: after muting, it only warns when the camera is turned off and skips
            // all renderer layout changes.
            if (isBasicVersion) {
                if (cameraOff) {
                    showMessage(getString(com.pelnerio.facepro.R.string.string_need_advancedversion), 1, true);
                }
                return;
            }
            if (cameraOff) {
                // Without guidance, the local preview is hidden unless pinned, and the remote
                // stream takes the preview renderer.
                if (!guidanceEnabled) {
                    if (!isLocalVideoPinned) {
                        localRenderer.setVisibility(View.GONE);
                        setLocalVideoVisibility(View.GONE);
                    }
                    bindPreviewRenderer(null, false);
                    bindPreviewRenderer(remoteRenderer, true);
                } else {
                    // With guidance active, screen sharing cannot be started while the camera is
                    // off.
                    screenShareButton.setClickable(false);
                    // The remote renderer is moved to preview only if this user's stream is not
                    // the one being guided.
                    if (!isMyStreamGuided()) {
                        bindPreviewRenderer(remoteRenderer, true);
                    }
                    if (isGuidanceMenuMode()) {
                        if (remoteGuidanceMenu.getVisibility() == View.VISIBLE) {
                            hideGuidanceMenu();
                        }
                    } else if (bottomBar.getVisibility() != View.VISIBLE) {
                        showBottomBar();
                    }
                }
            } else if (!guidanceEnabled) {
                if (!isLocalVideoPinned) {
                    localRenderer.setVisibility(View.VISIBLE);
                    setLocalVideoVisibility(View.VISIBLE);
                    // On re-enable, the local and remote renderers go back to their swapped or
                    // unswapped places.
                    bindPreviewRenderer(localRenderer, viewsSwapped);
                }
                bindPreviewRenderer(remoteRenderer, !viewsSwapped);
            } else {
                screenShareButton.setClickable(true);
                bindPreviewRenderer(null, true);
                // With guidance on, the remote renderer goes back to whichever stream guidance
                // currently points at.
                bindRenderer(remoteRenderer, guidanceInfo.getmStreamId());
            }
            return;
        }
        sipSession.setLocalVideoMuted(cameraOff);
    }

    /**
     * Switches between device cameras. The flag blocks a second switch until the first one reports
     * done or error, and the buttons stay disabled in the meantime.
     */
    private void switchLocalCamera() {
        if (isSwitchingCamera) {
            return;
        }
        isSwitchingCamera = true;
        // The handler is created once and reused for every later switch.
        if (cameraSwitchHandler == null) {
            cameraSwitchHandler = new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFrontCamera, int cameraId) {
                    ScreenAV.setSwitchingCamera(ScreenAV.this, false);
                    // With ARCore running and no video capturer, the AR session is restarted and
                    // the UI refresh below is skipped.
                    if (ScreenAV.getMainRenderer(ScreenAV.this).isARCoreStarted()
                            && !ScreenAV.getSipSession(ScreenAV.this).hasVideoCapturer()) {
                        ScreenAV.restartArSession(ScreenAV.this);
                        return;
                    }
                    CameraBundle cameraBundle = ScreenAV.getSipSession(ScreenAV.this).getCameraBundle();
                    // Only elements 2 and 3 of the returned arrays are used, as the on-screen
                    // width and height.
                    int[] previewSize = ScreenAV.computePreviewUiSize(cameraBundle.previewWidth,
                            cameraBundle.previewHeight, cameraBundle.previewRotation);
                    cameraBundle.uiWidth = previewSize[2];
                    cameraBundle.uiHeight = previewSize[3];
                    int[] pictureSize = ScreenAV.computePictureUiSize(cameraBundle.pictureWidth,
                            cameraBundle.pictureHeight);
                    cameraBundle.pictureUiWidth = pictureSize[2];
                    cameraBundle.pictureUiHeight = pictureSize[3];
                    AppLog.info("Set camera UI: " + cameraBundle.previewWidth + ", " + cameraBundle.previewHeight
                            + ", " + cameraBundle.uiWidth + ", " + cameraBundle.uiHeight);
                    // The new camera's bundle is stored under the current user, then its
                    // capability is sent to the remote side so its controls match this camera.
                    ScreenAV.getCameraInfoMap(ScreenAV.this).put(ScreenAV.getCurrentUserId(ScreenAV.this), cameraBundle);
                    ScreenAV av = ScreenAV.this;
                    DataChannelControlManager controller = av.conferenceController;
                    String userId = ScreenAV.getRemoteContact(av).getUserId();
                    ScreenAV av1 = ScreenAV.this;
                    controller.sendCameraCapability(userId,
                            ScreenAV.buildCameraCapability(av1, ScreenAV.getSipSession(av1),
                                    ScreenAV.getAudioController(ScreenAV.this),
                                    ScreenAV.getUsbCameraHelper(ScreenAV.this),
                                    ScreenAV.this.ipCameraController));
                    AppLog.info("SAV onCameraSwitchDone > " + isFrontCamera);
                    ScreenAV.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DataChannelControlManager controller = ScreenAV.this.conferenceController;
                            if (controller != null) {
                                controller.refreshCameraControls();
                            }
                        }
                    });
                    // A preview-only view mirrors only in a conference. Otherwise the mirror goes
                    // on whichever renderer currently shows the local video, and screen sharing
                    // leaves it alone.
                    if (ScreenAV.isPreviewOnly(ScreenAV.this)) {
                        if (ScreenAV.isInConference(ScreenAV.this)) {
                            ScreenAV.getPreviewRenderer(ScreenAV.this).updateMirror(false, isFrontCamera);
                        }
                    } else if (!ScreenAV.isScreenSharing(ScreenAV.this)) {
                        VideoViewRenderer renderer;
                        if (ScreenAV.isViewsSwapped(ScreenAV.this)) {
                            renderer = ScreenAV.getLocalRenderer(ScreenAV.this);
                        } else {
                            renderer = ScreenAV.getPreviewRenderer(ScreenAV.this);
                        }
                        if (renderer != null) {
                            renderer.updateMirror(isFrontCamera, isFrontCamera);
                        }
                    }
                    ScreenAV.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("dc_camera",
                                    "SAV @onCameraSwitchDone > " + isFrontCamera + ", isMyCameraFlashlightOn="
                                    + ScreenAV.isFlashlightOn(ScreenAV.this) + ", isMyCameraFocusManuallyEnabled="
                                    + ScreenAV.isFocusManuallyEnabled(ScreenAV.this) + ", mMyCameraZoomLevel="
                                    + ScreenAV.getMyZoomLevel(ScreenAV.this));
                            ScreenAV.getCameraButton(ScreenAV.this).setClickable(true);
                            ScreenAV.getCameraIcon(ScreenAV.this).setEnabled(true);
                            // The flashlight state is cleared after every switch. A non-expert in
                            // a conference also tells the others.
                            if (ScreenAV.isFlashlightOn(ScreenAV.this)) {
                                ScreenAV.setFlashlightOn(ScreenAV.this, false);
                                ScreenAV.updateFlashlightButton(ScreenAV.this, false);
                                if (!ScreenAV.isExpert(ScreenAV.this) && ScreenAV.isInConference(ScreenAV.this)) {
                                    ScreenAV.this.conferenceController.sendFlashlightState(false);
                                }
                            }
                            // Zoom above 100 is reset to 100 for the new camera. The slider, the
                            // zoom button and the preview zoom are updated together, and a
                            // non-expert in a conference also sends the level.
                            if (ScreenAV.getMyZoomLevel(ScreenAV.this) > 100) {
                                ScreenAV.setMyZoomLevel(ScreenAV.this, 100);
                                ScreenAV.updateZoomSlider(ScreenAV.this, 100);
                                if (ScreenAV.getZoomButton(ScreenAV.this).isSelected()) {
                                    ScreenAV.getZoomButton(ScreenAV.this).performClick();
                                }
                                if (!ScreenAV.isExpert(ScreenAV.this) && ScreenAV.isInConference(ScreenAV.this)) {
                                    ScreenAV.this.conferenceController.sendZoomLevel(100);
                                }
                                ScreenAV.getSipSession(ScreenAV.this).setPreviewZoom(ScreenAV.getMyZoomLevel(ScreenAV.this));
                            }
                            // Manual focus is turned off after a switch, and a non-expert in a
                            // conference sends that state.
                            if (ScreenAV.isFocusManuallyEnabled(ScreenAV.this)) {
                                ScreenAV.setFocusManuallyEnabled(ScreenAV.this, false);
                                ScreenAV.updateFocusButton(ScreenAV.this, false);
                                if (!ScreenAV.isExpert(ScreenAV.this) && ScreenAV.isInConference(ScreenAV.this)) {
                                    ScreenAV.this.conferenceController.sendManualFocusState(false);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onCameraSwitchError(int errorCode, String errorDescription) {
                    ScreenAV.setSwitchingCamera(ScreenAV.this, false);
                    if (ScreenAV.getMainRenderer(ScreenAV.this).isARCoreStarted()
                            && !ScreenAV.getSipSession(ScreenAV.this).hasVideoCapturer()) {
                        ScreenAV.restartArSession(ScreenAV.this);
                        return;
                    }
                    ScreenAV.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DataChannelControlManager controller = ScreenAV.this.conferenceController;
                            if (controller != null) {
                                controller.refreshCameraControls();
                            }
                            ScreenAV av = ScreenAV.this;
                            av.showMessage(av.getString(com.pelnerio.facepro.R.string.switching_camera_unsuccessfully,
                                    Integer.valueOf(errorCode)), 0, true);
                            ScreenAV.getCameraButton(ScreenAV.this).setClickable(true);
                            ScreenAV.getCameraIcon(ScreenAV.this).setEnabled(true);
                        }
                    });
                }
            };
        }
        // The buttons are disabled right after starting the switch. Only the done and error
        // callbacks turn them back on.
        sipSession.switchCamera(cameraSwitchHandler, true);
        cameraButton.setClickable(false);
        cameraIcon.setEnabled(false);
    }

    /**
     * Shows the control overlay unless in full screen, and restarts any pending auto-hide.
     */
    private void showOverlay() {
        if (isFullScreenMode()) {
            return;
        }
        mHandler.removeCallbacks(hideOverlayRunnable);
        View overlay = overlayView2;
        if (overlay != null) {
            overlay.setVisibility(View.VISIBLE);
            // && binds tighter than ||. Auto-hide is scheduled when auto-hide is on and the
            // overlay is not being touched, or while annotating with the editor menu open and no
            // text input showing.
            if (autoHideOverlay && !overlayTouched || isAnnotating() && photoEditorMenu.isMenuOpen() && !isTextInputOpen()) {
                // Hides the overlay after 9 seconds unless it is locked or touched by then.
                mHandler.postDelayed(hideOverlayRunnable, 9000L);
            }
        }
    }

    static boolean isAutoPreview(ScreenAV av) {
        return av.autoPreview;
    }

    static UVCCameraHelper.g_2 getCameraViewProvider(ScreenAV av) {
        return av.cameraViewProvider;
    }

    static void setLocationRequested(ScreenAV av, boolean requested) {
        av.locationRequested = requested;
    }

    static boolean handleOverlayDragFor(ScreenAV av, View view, MotionEvent motionEvent) {
        return av.handleOverlayDrag(view, motionEvent);
    }

    static void showPopupMenuFor(ScreenAV av, View view) {
        av.showPopupMenu(view);
    }

    /**
     * Logs the reason to both the app log and the capture-service log before finishing.
     */
    private void finishCall(String reason) {
        AppLog.warn("SAV finish by > " + reason);
        ScreenCaptureService.appendLog("SAV finish by > " + reason);
        finish();
        // Recording is stopped only for app ids that do not start with this prefix.
        if (!AppConfig.getAppId().startsWith("com.pelnerio.norlevan")) {
            RecordingHandlerService.stopRecording(this);
        }
    }

    /**
     * Rebinds the main renderer to a newly guided stream and applies that stream's camera
     * settings.
     */
    private void onStreamChanged(String streamId) {
        resetGuidanceState();
        // Audio is made active, and the second flag is false only when the new stream is the local
        // user's and AR mode is on.
        audioController.updateActiveStream(true, !localUserId.equals(streamId) || !arModeEnabled);
        if (isAnnotating()) {
            // An empty user id resets the drawing selection so old annotations do not carry over
            // to the new stream.
            selectDrawingUser("");
        }
        // The old stream is unbound and the frame cleared before the new stream is bound, so its
        // last picture does not show on the new stream.
        bindRenderer(null, guidanceInfo.getmOldStreamId());
        remoteRenderer.clearFrame();
        bindRenderer(remoteRenderer, streamId);
        if (followStream) {
            updateFollowedStream(false, true, streamId);
        }
        refreshGuidanceControls();
        // Capabilities for the guided stream come from the bundle saved for it. With no bundle,
        // the menus keep their current state.
        CameraBundle cameraBundle = (CameraBundle) cameraInfoMap.get(guidanceInfo.getmStreamId());
        if (cameraBundle != null) {
            // Guidance and compact layouts use the remote-guidance menu; other layouts use the PTZ
            // menu.
            if (!isGuidanceLayout() && !isCompactLayout()) {
                ptzMenu.setExposureAuto(!cameraBundle.exposureManual);
                ptzMenu.setFeatureSupport(cameraBundle.zoomSupported, cameraBundle.focusSupported,
                        cameraBundle.exposureSupported, cameraBundle.flashSupported || cameraBundle.torchSupported,
                        cameraBundle.panSupported || cameraBundle.tiltSupported);
                ptzMenu.setSelectedAntibanding(cameraBundle.antibanding);
            } else {
                remoteGuidanceMenu.setExposureAuto(!cameraBundle.exposureManual);
                remoteGuidanceMenu.setPtzFlags(cameraBundle.zoomSupported, cameraBundle.focusSupported,
                        cameraBundle.exposureSupported, cameraBundle.flashSupported || cameraBundle.torchSupported,
                        cameraBundle.panSupported || cameraBundle.tiltSupported);
                remoteGuidanceMenu.setSelectedAntibanding(cameraBundle.antibanding);
                remoteGuidanceMenu.setOptionsMenuVisible(cameraBundle.optionsMenuVisible);
            }
        }
        // When this user's stream becomes guided, its capability is sent and a higher resolution
        // is requested from the active camera source.
        if (isMyStreamGuided()) {
            conferenceController.sendCameraCapability(remoteContact.getUserId(),
                    buildCameraCapability(this, sipSession, audioController, usbCameraHelper, this.ipCameraController));
            if (audioController.isExternalCamera()) {
                if (audioController.isIpCamera()) {
                    IpCameraController ipCameraController = this.ipCameraController;
                    CameraUtils.VideoGraphicSize size = CameraUtils.VideoGraphicSize.HD;
                    ipCameraController.setVideoSize(size.width, size.height, false);
                } else if (audioController.isRtspCamera()) {
                    // RTSP controls are shown only when the connected stream is the configured
                    // URL; otherwise the PTZ menu is hidden. Focus and exposure are always
                    // reported as unsupported for RTSP.
                    if (RtspCameraManager.INSTANCE.isConnected() && rtspURL.equals(RtspCameraManager.INSTANCE.getStreamUrl())) {
                        if (!isGuidanceLayout() && !isCompactLayout()) {
                            if (isMyStreamGuided()) {
                                PTZMenu menu = ptzMenu;
                                if (menu != null) {
                                    menu.setFeatureSupport(RtspCameraManager.INSTANCE.getCapabilities().getZoom() != null,
                                            false, false, true,
                                            RtspCameraManager.INSTANCE.getCapabilities().getPan() != null
                                                    || RtspCameraManager.INSTANCE.getCapabilities().getTilt() != null);
                                }
                            }
                        } else {
                            remoteGuidanceMenu.setPtzFlags(RtspCameraManager.INSTANCE.getCapabilities().getZoom() != null,
                                    false, false, true,
                                    RtspCameraManager.INSTANCE.getCapabilities().getPan() != null
                                            || RtspCameraManager.INSTANCE.getCapabilities().getTilt() != null);
                        }
                    } else {
                        ptzMenu.setVisibility(View.GONE);
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int currentWidth = ScreenAV.getUsbCameraHelper(ScreenAV.this).M();
                            CameraUtils.VideoGraphicSize size = CameraUtils.VideoGraphicSize.HD;
                            // A USB camera is only raised to HD when it is narrower than HD, and
                            // the pending-resolution count is reset first.
                            if (currentWidth < size.width) {
                                ScreenAV.setPendingResolutionCount(ScreenAV.this, 0);
                                ScreenAV.getUsbCameraHelper(ScreenAV.this).D0(size.width, size.height, false);
                            }
                        }
                    });
                }
            } else {
                sipSession.adjustPreviewSizeByName("increase-remote-guidance", false);
            }
        } else if (localUserId.equals(guidanceInfo.getmOldVictim())) {
            if (audioController.isExternalCamera()) {
                if (audioController.isIpCamera()) {
                    this.ipCameraController.adjustVideoSize(2, sipSession.getPreviewLevel(), false);
                } else if (!audioController.isRtspCamera()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ScreenAV.setPendingResolutionCount(ScreenAV.this, 0);
                            ScreenAV.getUsbCameraHelper(ScreenAV.this).C0(2,
                                    ScreenAV.getSipSession(ScreenAV.this).getPreviewLevel(), false);
                        }
                    });
                }
            } else {
                sipSession.adjustPreviewSizeByLevel(2, false);
            }
        }
        // The saved zoom is reapplied unless skipZoomRestore is set.
        if (!skipZoomRestore) {
            applyZoomLevel(zoomLevel);
        }
        // An active recording is restarted so that it captures the new stream.
        if (isRecordingActive()) {
            restartRecording(RecordingHandlerService.currentRecording);
        }
    }

    /**
     * Closes any progress dialog and then asks whether to retry the upload. Yes resends the same
     * file; No drops the edited bitmap and leaves photo editing.
     */
    private void onUploadFailed(String path, String name, String extension) {
        Dialog mProgressDialog = this.mProgressDialog;
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            this.mProgressDialog = null;
        }
        openDialog(com.pelnerio.facepro.R.string.confirm,
                com.pelnerio.facepro.R.string.str_upload_failed_and_retry,
                com.pelnerio.facepro.R.string.string_yes_dialog, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ScreenAV.this.conferenceController.sendMediaFile(path, name, extension);
            }
        }, com.pelnerio.facepro.R.string.string_no_dialog, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ScreenAV.getPhotoEditorView(ScreenAV.this).setmBitmap(null);
                ScreenAV.setPhotoEditing(ScreenAV.this, false);
            }
        });
        // The dialog cannot be dismissed, so the user must pick retry or discard.
        mScreenDialog.setCancelable(false);
    }

    /**
     * Fades the editor menu in over one second.
     */
    private void showPhotoEditorMenu() {
        Animation animation = new AlphaAnimation(0.0F, 1.0F);
        animation.setDuration(1000L);
        photoEditorMenu.startAnimation(animation);
        photoEditorMenu.setVisibility(View.VISIBLE);
    }

    static boolean isViewsSwapped(ScreenAV av) {
        return av.viewsSwapped;
    }
}

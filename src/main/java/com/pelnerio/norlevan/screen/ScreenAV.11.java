package com.pelnerio.norlevan.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.ar.core.Anchor;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.ux.Drawing1;
import com.google.ar.sceneform.ux.Nodes;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.zenravo.ZenraVo;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.pelnerio.facepro.R;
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
import com.pelnerio.norlevan.service.RecordingHandlerService;
import app.databinding.shared.ArDrawManager;
import app.binding.AudioRouteBinding;
import app.binding.CallAudioBinding;
import app.binding.InCallBaseBinding;
import app.colors.ColorPickerDialog;
import app.conference.ConferenceMediaController;
import app.discovery.DiscoveryDefaults;
import draw.DrawMessage;
import editor.PhotoEditorInfo;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.sip.AvCallSession;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglRenderer;

@SuppressLint("InflateParams")
public class ScreenAV extends BaseScreen implements Observer, Scene.OnUpdateListener, Scene.OnPeekTouchListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private TextView titleText;
    private ImageView menuToggleImage;
    private AvCallSession sipSession;
    private CameraVideoCapturer.CameraSwitchHandler cameraSwitchHandler;
    private NgnContact remoteContact;
    private ConferenceMediaController audioController;
    private ArDrawManager arAnnotations;
    private Drawing1 drawing;
    private BroadcastReceiver usbReceiver;
    private AudioRouteBinding audioRouteBinding;
    private float lastPinchDistance;
    private CallAudioBinding callAudioBinding;
    private InCallBaseBinding arFragment;
    private Map streamMap;
    private BottomSheetBehavior bottomSheetBehavior;
    Nodes nodes;
    Intent serviceIntent;
    Anchor anchor;
    boolean serviceBound;
    private boolean audioMuted;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothHeadset bluetoothHeadset;
    private PhotoEditorView photoEditorView;
    private ViewGroup videoContainer;
    private ColorPickerDialog colorPicker;
    private PhotoEditorMainMenu photoEditorMenu;
    private ImageView recordImage;
    private LocationInfo locationInfo;
    private AddressCallback mapController;
    RemoteGuidanceMenu remoteGuidanceMenu;
    DataChannelControlManager conferenceController;
    private View cameraPreviewView;
    private AddTextPopup photoEditorController;
    private boolean videoMuted;
    private boolean speakerEnabled;
    private UVCCameraHelper usbCameraHelper;
    private String localUserId;
    private AvCallSession.CallLogWriter logger;
    private boolean chatVisible;
    private boolean recording;
    private Timer callTimer;
    private View contentView;
    private boolean localPreviewHidden;
    private VideoViewRenderer localRenderer;
    private Activity activity = this;
    private Boolean speakerState = null;
    private List pendingList = new ArrayList<>();
    private boolean isPaused = false;
    private boolean stopped = false;
    AtomicBoolean initializing = new AtomicBoolean(false);
    private Timer hideTimer = null;
    private boolean dragging = false;
    private float maxZoom = 3.0F;
    private float currentZoom = 1.0F;
    private boolean isScreenShareActive = false;
    private String arStartUser = "";
    private int audioRouteState2 = -1;
    private boolean cameraBusy = false;
    private int brightnessLevel = 100;
    boolean hasExternalCamera = false;
    boolean cameraBusy2 = false;
    boolean arStarted3 = false;
    boolean cameraRetrying = false;
    boolean callActive = false;
    private int retryCount2 = 0;
    int frameCount = 0;
    Messenger remoteMessenger = null;
    Messenger serviceMessenger = null;

    private void setupPhotoEditor() {
        photoEditorView = new PhotoEditorView(activity, photoEditorMenu, colorPicker, photoEditorController);
        photoEditorView.setmLoger(logger);
        photoEditorView.setmPhotoEditorEventListener(new PhotoEditorView.PhotoEditorEventListener() {
            @Override
            public void onTap() {
                ScreenAV.refreshLayoutState(ScreenAV.this);
            }

            @Override
            public void onReady() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                if (ScreenAV.isGuidanceActive(ScreenAV.this) || ConferenceConfiguration.isLoggingEnabled) {
                    if (ScreenAV.isInCallLayout(ScreenAV.this) && remoteGuidanceMenu.getVisibility() == View.VISIBLE) {
                        ScreenAV.hideOverlay(ScreenAV.this);
                    } else if (ScreenAV.getBottomContainer(ScreenAV.this).getVisibility() != View.VISIBLE) {
                        ScreenAV.hideVideoOverlay(ScreenAV.this);
                    }
                }

                ((View) ScreenAV.getPreviewImage2(ScreenAV.this).getParent()).setVisibility(View.VISIBLE);

                if (ConferenceConfiguration.isReleaseMode) {
                    ScreenAV.getPreviewImage2(ScreenAV.this).setImageResource(R.drawable.bg_ic_expert);
                }

                if (ScreenAV.isGuidanceActive(ScreenAV.this)) {
                    ScreenAV.updateRenderer(ScreenAV.this, null, ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());

                } else {
                    ScreenAV.updateRendererMirror(ScreenAV.this, null, false);
                    ScreenAV.updateRendererMirror(ScreenAV.this, null, true);
                    ScreenAV.setOverlayVisibility(ScreenAV.this, View.GONE);
                }

                ScreenAV.getPhotoEditorView(ScreenAV.this).setInPictureInPictureMode(ScreenAV.canUseCamera(ScreenAV.this));

                // A saved picture means the view is already attached. Adding it again would throw,
                // because a view can have only one parent. Index 3 places it above the first three
                // children of the video container.
                if (!ScreenAV.getPhotoEditorView(ScreenAV.this).isPictureSaved()) {
                    ((ViewGroup) ScreenAV.getVideoParent(ScreenAV.this)).addView(ScreenAV.getPhotoEditorView(ScreenAV.this), 3, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                }

                if (!ScreenAV.getPhotoEditorView(ScreenAV.this).isLiveboardActive()) {

                    ScreenAV.getGuideImage(ScreenAV.this).setVisibility(View.GONE);
                    ScreenAV.getStatusText(ScreenAV.this).setVisibility(View.GONE);
                }

                ScreenAV.getPipControls(ScreenAV.this).setVisibility(View.GONE);

                ScreenAV.setWaitingForRegistration(ScreenAV.this, true);

                ScreenAV.updateCameraState(ScreenAV.this);
                ScreenAV.refreshAudioState(ScreenAV.this);

                ScreenAV.getPhotoEditorView(ScreenAV.this).setSelectColorPicker(ScreenAV.this);

                if (ScreenAV.getMainMenu(ScreenAV.this).getVisibility() != View.VISIBLE) {
                    ScreenAV.refreshMainControls(ScreenAV.this);
                }
                ScreenAV.refreshLayoutState(ScreenAV.this);

                //Process all pending command
                conferenceController.processPendingCommands();
            }

            @Override
            public void onShowDrawTool() {
                ScreenAV.refreshMainControls(ScreenAV.this);
            }

            @Override
            public void onSendEvent(String eventType, int controlCode, Bundle data, PhotoEditorView.TypeDisplay typeDisplay) {
                String freezeid = "";
                if (data != null) {
                    freezeid = data.getString("freezeid");
                }

                JsonMessage GObj;

                switch (controlCode) {
                    case 2: {
                        String actionType = data.getString("action");
                        String typeValue = data.getString("type");
                        String toolId = data.getString("value");
                        String widthValue = data.getString("width");
                        String colorId = data.getString("color");
                        String locationId = data.getString("position");
                        String angleId = data.getString("size");

                        if (typeDisplay == PhotoEditorView.TypeDisplay.Freeze) {
                            GObj = conferenceController.sendAndReturnCommand2(eventType, freezeid, new DrawMessage(actionType, typeValue, toolId, widthValue, colorId, locationId, angleId));
                        } else if (typeDisplay == PhotoEditorView.TypeDisplay.Screenshare) {
                            GObj = conferenceController.sendCommandWithPayload(eventType, new DrawMessage(actionType, typeValue, toolId, widthValue, colorId, locationId, angleId));
                        } else {
                            // Any other display type sends nothing, and a null message is
                            // forwarded.
                            GObj = null;
                        }
                        ScreenAV.forwardMcuState(ScreenAV.this, GObj, true);
                    }
                    break;
                    case 13: {
                        if (typeDisplay == PhotoEditorView.TypeDisplay.Freeze) {
                            conferenceController.sendStartCommand(eventType, freezeid, "undo");
                        } else if (typeDisplay == PhotoEditorView.TypeDisplay.Screenshare) {
                            conferenceController.sendCommandWithId(eventType, "undo");
                        }
                    }
                    break;
                    case 14: {

                        if (typeDisplay == PhotoEditorView.TypeDisplay.Freeze) {
                            conferenceController.sendStartCommand(eventType, freezeid, "redo");

                        } else if (typeDisplay == PhotoEditorView.TypeDisplay.Screenshare) {
                            conferenceController.sendCommandWithId(eventType, "redo");
                        }
                    }
                    break;
                    case 12: {
                        String clear_type = data.getString("clear_type");
                        if (typeDisplay == PhotoEditorView.TypeDisplay.Freeze) {
                            conferenceController.sendFreezeCommand(eventType, freezeid, "clear", clear_type);
                        } else if (typeDisplay == PhotoEditorView.TypeDisplay.Screenshare) {
                            conferenceController.sendWaitingCommand(eventType, "clear", clear_type);
                        }
                    }
                    break;

                    case 8:
                        if (typeDisplay == PhotoEditorView.TypeDisplay.Freeze) {
                            conferenceController.sendRoomStatus(freezeid);
                            ScreenAV.updateRenderer(ScreenAV.this, ScreenAV.getArRenderer(ScreenAV.this), ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                        } else if (typeDisplay == PhotoEditorView.TypeDisplay.Screenshare) {
                        }
                        break;
                }
            }

            @Override
            public void onImageLoaded(boolean restore, Bundle bundle, Exception exception) {

                if (restore) {
                    if (ScreenAV.isVideoShared(ScreenAV.this)) {
                        ScreenAV.getPhotoEditorView(ScreenAV.this).setMirrorPhotoEditorView(ScreenAV.getRemoteVideoController(ScreenAV.this).mirrorView);
                        ScreenAV.getPhotoEditorView(ScreenAV.this).syncMirror();
                        ScreenAV.refreshVideoVisibility(ScreenAV.this);
                    }

                    ScreenAV.applyState(ScreenAV.this, RecordingHandlerService.MSG_PHOTO_EDITOR);

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ScreenAV.applyRotation(ScreenAV.this, ScreenAV.getCurrentOrientation(ScreenAV.this));

                            ScreenAV.setWhiteboardActive(ScreenAV.this, false);
                        }
                    }, 500L);
                } else {
                    if (bundle != null &&
                            !TextUtils.isEmpty(bundle.getString("local_path", "")) &&
                            !TextUtils.isEmpty(bundle.getString("remote_path", ""))) {
                        PhotoEditorView photoEditorView = ScreenAV.getPhotoEditorView(ScreenAV.this);
                        photoEditorView.handleMessage(0, bundle);
                    } else if (exception != null) {
                        exception.printStackTrace();
                        StringWriter exeptionStacktrace = new StringWriter();
                        exception.printStackTrace(new PrintWriter(exeptionStacktrace));
                        String stacktrace = exeptionStacktrace.toString();
                        conferenceController.handleUploadMeetingLog(stacktrace);
                    }
                }
            }

            @Override
            public void onEditorClosed(boolean sentRequested, String accountId) {
                if (sentRequested) {
                    conferenceController.sendFile("share_frame", accountId);
                }
                if (!isPhotoEditorShown()) {
                    return;
                }

                if (ScreenAV.isGuidanceActive(ScreenAV.this)) {
                    ScreenAV.updateRenderer(ScreenAV.this, ScreenAV.getArRenderer(ScreenAV.this), ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId());
                } else if (ScreenAV.isCameraPaused(ScreenAV.this)) {
                    ScreenAV.updateRendererMirror(ScreenAV.this, ScreenAV.getArRenderer(ScreenAV.this), false);
                    ScreenAV.updateRendererMirror(ScreenAV.this, ScreenAV.getRemoteRenderer(ScreenAV.this), true);
                    ScreenAV.setOverlayVisibility(ScreenAV.this, View.VISIBLE);
                } else {
                    ScreenAV.updateRendererMirror(ScreenAV.this, ScreenAV.getArRenderer(ScreenAV.this), true);
                    ScreenAV.updateRendererMirror(ScreenAV.this, ScreenAV.getRemoteRenderer(ScreenAV.this), false);
                    ScreenAV.setOverlayVisibility(ScreenAV.this, View.VISIBLE);
                }

                ScreenAV.setWaitingForRegistration(ScreenAV.this, false);
                ScreenAV.updateCameraState(ScreenAV.this);

                ((ViewGroup) ScreenAV.getVideoParent(ScreenAV.this)).removeView(ScreenAV.getPhotoEditorView(ScreenAV.this));

                if (ScreenAV.isVideoShared(ScreenAV.this)) {
                    ScreenAV.refreshVideoVisibility(ScreenAV.this);
                }

                if (ScreenAV.getMainMenu(ScreenAV.this).getVisibility() == View.VISIBLE) {
                    ScreenAV.refreshMainControls(ScreenAV.this);
                }

                if (ScreenAV.isGuidanceActive(ScreenAV.this)) {
                    if (ScreenAV.isInCallLayout(ScreenAV.this)
                            && ScreenAV.getMenuState(ScreenAV.this) == ConferenceConfiguration.MenuState.SubMenu
                            && remoteGuidanceMenu.getVisibility() != View.VISIBLE) {
                        ScreenAV.hideOverlay(ScreenAV.this);
                    } else if (ScreenAV.isVideoActive(ScreenAV.this)
                            && ScreenAV.getMenuState(ScreenAV.this) == ConferenceConfiguration.MenuState.SubMenu
                            && ScreenAV.getTopContainer(ScreenAV.this).getVisibility() != View.VISIBLE) {
                        ScreenAV.hideVideoOverlay(ScreenAV.this);
                    } else if (ScreenAV.checkViewReady(ScreenAV.this)) {
                        if (ConferenceConfiguration.isReleaseMode) {
                            ScreenAV.getPreviewImage2(ScreenAV.this).setImageResource(R.drawable.bg_ic_guest);
                        } else {
                            ((View) ScreenAV.getPreviewImage2(ScreenAV.this).getParent()).setVisibility(View.GONE);
                        }
                    }
                } else {
                    ScreenAV.getPipControls(ScreenAV.this).setVisibility(View.VISIBLE);

                    ScreenAV.refreshControls(ScreenAV.this);
                }

                ScreenAV.refreshAudioState(ScreenAV.this);

                ScreenAV.getGuideImage(ScreenAV.this).setVisibility(View.VISIBLE);

                ScreenAV.updateUnreadBadge(ScreenAV.this);

                ScreenAV.refreshLayoutState(ScreenAV.this);

                if (ScreenAV.canStartArCore(ScreenAV.this)) {

                    if (ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).isARStarted()) {
                        ScreenAV.applyPreviewState(ScreenAV.this, false);

                    } else if (ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).isPhotoEditorStarted()
                            && !ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getPhotoEditorInfo().getOwnerId().equals(ScreenAV.getLocalUserId(ScreenAV.this))) {
                        PhotoEditorInfo info = ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getPhotoEditorInfo();
                        ScreenAV.showCallMessageFor(ScreenAV.this, info.getType(), "", info.getFreezeId(), info.getOwnerId(), info.getLayout(), PhotoEditorView.TypeDisplay.Freeze);
                    }
                }

                //Process all pending command
                conferenceController.processPendingCommands();

                if (ScreenAV.canShowPreview(ScreenAV.this)) {
                    ScreenAV.applyState(ScreenAV.this, RecordingHandlerService.MSG_STREAM_UPDATE);
                }
            }
        });
    }

    /**
     * Sends the command with the "normal" capability and state sync turned on.
     */
    private int controlCameraDefault(int direction, String action) {
        int result = controlCamera(direction, action, "normal", true);
        return result;
    }

    /**
     * The messengers are dropped and the flag is cleared before unbinding. A second call then does
     * nothing, because unbinding a service that is not bound would throw.
     */
    private void unbindRecordingService() {
        if (serviceBound) {
            serviceMessenger = null;
            remoteMessenger = null;
            serviceBound = false;
            unbindService(serviceConnection);
        }
    }

    static LocationInfo getLocationInfo(ScreenAV av) {
        return av.locationInfo;
    }

    static float getMaxZoom(ScreenAV av) {
        return av.maxZoom;
    }

    static void dispatchPointerTouch(ScreenAV av, PointF point, int action, EglRenderer.SizeVideoDisplay display) {
        av.handlePointerTouch(point, action, display);
    }

    static boolean callIsRemoteControlTarget(ScreenAV av) {
        return av.isRemoteControlTarget();
    }

    static void callUpdateMuteState(ScreenAV av, boolean enabled) {
        av.updateMuteState(enabled);
    }

    private int zoomControl(boolean local, int zoom, int direction) {
        return handleZoomControl(local, "", zoom, direction);
    }

    private void initVideoView() {
        localRenderer = new VideoViewRenderer(activity);
        localRenderer.setVisibility(View.VISIBLE);
        localRenderer.initRenderer(sipSession.getEglBase().getEglBaseContext(), null);
        localRenderer.setEnableHardwareScaler(false);
        localRenderer.setContact(remoteContact);
        localRenderer.setOnTouchListener(canvasTouchListener);
    }

    /**
     * Routes a pan command to whichever camera is active. Returns 0 when a controller took the
     * command, or -1 when no path handled it: an external camera with no matching controller, a
     * built-in camera that is not synced, or not zoomed past 1. direction 1 starts a move, -1
     * stops it and 0 sets a position; any other direction is accepted but ignored by the external
     * paths.
     */
    private int controlCamera(int direction, String action, String capability, boolean syncState) {
        if (audioController.isUsingExternalCamera()) {
            if (audioController.isExternalIpCameraPv600()) {
                ipCameraController.move(direction, action);
                return 0;
            }
            if (audioController.isRtspCamera()) {
                if (direction == 1) {
                    DiscoveryDefaults.DEFAULT_CONFIG.move(action, syncState, true);
                } else if (direction == -1) {
                    DiscoveryDefaults.DEFAULT_CONFIG.stop(true);
                } else if (direction == 0) {
                    DiscoveryDefaults.DEFAULT_CONFIG.setPosition(action, syncState);
                }
                return 0;
            }
            UVCCameraHelper usbCameraHelper = this.usbCameraHelper;
            if (usbCameraHelper != null) {
                if (direction == 1) {
                    usbCameraHelper.o0(action, syncState, true);
                } else if (direction == -1) {
                    usbCameraHelper.q0(true);
                } else if (direction == 0) {
                    usbCameraHelper.n0(action, syncState);
                }
                return 0;
            }
        } else if (syncState && sipSession.getCurrentZoom() > 1) {
            com.ixvatro.onvif.onvifcamera.b_2.a_2 commands = com.ixvatro.onvif.onvifcamera.b_2.s;
            // This action resets the crop offset with the -1, -1 pair instead of stepping it.
            if (commands.e().equals(action)) {
                sipSession.setTranslateOffset(-1.0F, -1.0F);
                return 0;
            }
            float move_x;
            float move_y;
            // Each recognised action steps the crop by 0.1 on one or both axes. An unknown action
            // returns -1 before any offset is applied.
            if (commands.a().equals(action)) {
                move_x = 0.0F;
                move_y = -0.1F;
            } else if (commands.i().equals(action)) {
                move_x = 0.0F;
                move_y = 0.1F;
            } else if (commands.b().equals(action)) {
                move_x = 0.1F;
                move_y = 0.0F;
            } else if (commands.c().equals(action)) {
                move_x = 0.1F;
                move_y = -0.1F;
            } else if (commands.d().equals(action)) {
                move_x = 0.1F;
                move_y = 0.1F;
            } else if (commands.f().equals(action)) {
                move_x = -0.1F;
                move_y = 0.0F;
            } else if (commands.g().equals(action)) {
                move_x = -0.1F;
                move_y = -0.1F;
            } else if (commands.h().equals(action)) {
                move_x = -0.1F;
                move_y = 0.1F;
            } else {
                return -1;
            }

            // Map the offset onto the current display rotation
            if (audioRouteState2 == 0) {
                sipSession.setTranslateOffset(move_x, move_y);
            } else if (audioRouteState2 == 90) {
                sipSession.setTranslateOffset(-move_y, move_x);
            } else if (audioRouteState2 == 270) {
                sipSession.setTranslateOffset(move_y, -move_x);
            }
            return 0;
        }
        return -1;
    }

    /**
     * Tears down the USB camera, the timer and the glasses hookup. Each step checks for null or
     * for its flag, so calling this again after a teardown does nothing.
     */
    private void releaseCameraResources() {
        writeLog("unregisterUsbReceiver");
        retryCount2 = 0;

        if (callTimer != null) {
            // Errors thrown while cancelling are swallowed so that the remaining resources are
            // still released.
            try {
                callTimer.cancel();
            } catch (Throwable ignored) {
            }
            callTimer = null;
        }

        if (cameraPreviewView != null) {
            ((CameraViewInterface) cameraPreviewView).setCallback(null);
            ((CameraViewInterface) cameraPreviewView).onPause();
            cameraPreviewView.destroyDrawingCache();
            cameraPreviewView = null;
        }

        if (usbCameraHelper != null) {
            usbCameraHelper.B0();

            usbCameraHelper.l0();

            usbCameraHelper = null;

            // These flags describe the USB camera that was just released, so they are cleared
            // together with it.
            hasExternalCamera = false;
            cameraBusy2 = false;
            arStarted3 = false;
        }

        if (chatVisible) {
            ZenraVo.x().F(glassesListener);
            glassesListener.b();
            ZenraVo.x().u();
        }
    }

    static String getLocalUserId(ScreenAV av) {
        return av.localUserId;
    }

    static float getCurrentZoom(ScreenAV av) {
        return av.currentZoom;
    }

    static String callGetParticipantLabel(ScreenAV av) {
        return av.getParticipantLabel();
    }

    static boolean callIsHostSide(ScreenAV av) {
        return av.isHostSide();
    }

    static void callRestartLocalCamera(ScreenAV av) {
        av.restartLocalCamera();
    }

    /**
     * Applies a zoom either locally or for a remote peer. A busy camera returns -7 at once. For
     * the RTSP camera, direction ±10 starts a continuous zoom, ±11 stops it and ±1 sets a single
     * step; the sign picks zoom in or zoom out. result stays 0 for RTSP, so the success path
     * always runs there.
     */
    private int handleZoomControl(boolean local, String streamId, int zoom, int direction) {
        Log.e("dc_camera", "SAV @handleActionControlZoom > " + local + ", " + streamId + ", " + zoom + ", direction = " + direction);
        // Camera is busy
        if (cameraBusy) {
            return -7;
        }
        int result = 0;
        // The local branch records the zoom and refreshes the indicator only on success, so a
        // failed zoom leaves the last good level shown.
        if (local) {
            if (audioController.isUsingExternalCamera()) {
                if (audioController.isExternalIpCameraPv600()) {
                    result = ipCameraController.zoom(zoom, direction);
                } else if (audioController.isRtspCamera()) {
                    if (direction != 10 && direction != -10) {
                        if (direction != 11 && direction != -11) {
                            if (direction == 1 || direction == -1) {
                                controlRtspCamera(0, direction == 1 ? JsonMessage.ZOOM_IN : JsonMessage.ZOOM_OUT);
                            }
                        } else {
                            controlRtspCamera(-1, direction == 11 ? JsonMessage.ZOOM_IN : JsonMessage.ZOOM_OUT);
                        }
                    } else {
                        controlRtspCamera(1, direction == 10 ? JsonMessage.ZOOM_IN : JsonMessage.ZOOM_OUT);
                    }
                } else {
                    result = usbCameraHelper.F0(zoom, direction);
                }
            } else if (direction != 11 && direction != -11) {
                result = sipSession.applyZoom(zoom);
            }
            if (result == 0) {
                updateZoomIndicator(zoom);
                brightnessLevel = zoom;
                sipSession.saveZoomLevel(zoom);
            }
            return result;
        }
        // When this side is driving a remote peer, the request is only sent over the data channel
        // and 0 is returned. The outcome is not known here.
        if (isRemoteControlTarget()) {
            if (TextUtils.isEmpty(streamId)) {
                conferenceController.sendZoom(zoom);
            } else {
                conferenceController.sendZoomWithDirection(zoom, direction);
            }
        } else {
            if (audioController.isUsingExternalCamera()) {
                if (audioController.isExternalIpCameraPv600()) {
                    result = ipCameraController.zoom(zoom, direction);
                } else if (audioController.isRtspCamera()) {
                    if (direction != 10 && direction != -10) {
                        if (direction != 11 && direction != -11) {
                            if (direction == 1 || direction == -1) {
                                controlRtspCamera(0, direction == 1 ? JsonMessage.ZOOM_IN : JsonMessage.ZOOM_OUT);
                            }
                        } else {
                            controlRtspCamera(-1, direction == 11 ? JsonMessage.ZOOM_IN : JsonMessage.ZOOM_OUT);
                        }
                    } else {
                        controlRtspCamera(1, direction == 10 ? JsonMessage.ZOOM_IN : JsonMessage.ZOOM_OUT);
                    }
                    result = 0;
                } else {
                    result = usbCameraHelper.F0(zoom, direction);
                }
            } else {
                result = sipSession.applyZoom(zoom);
            }
            // The new zoom is broadcast only by the side that shares its camera and is not the
            // expert side, so the peer's indicator follows.
            if (result == 0) {
                if (!isExpertSide() && isSharingCamera()) {
                    conferenceController.notifyZoomChanged(zoom);
                }
                sipSession.saveZoomLevel(zoom);
            } else if (result == -1) {
                brightnessLevel = 100;
                showToastForCode(R.string.notify_camera_not_support_zoom_capability, 0, true);
                updateZoomIndicator(100);
            }
        }
        return result;
    }
}

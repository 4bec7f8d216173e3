package com.pelnerio.norlevan.screen;
import android.annotation.SuppressLint;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Rational;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.ar.sceneform.Scene;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.pelnerio.norlevan.call.PhonecallReceiver;
import com.pelnerio.norlevan.customview.CanvasView;
import com.pelnerio.norlevan.customview.RemoteGuidanceMenu;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.im.ChatSession;
import com.pelnerio.norlevan.im.ImHistoryManager;
import com.pelnerio.norlevan.maps.AddressCallback;
import com.pelnerio.norlevan.maps.LocationInfo;
import com.pelnerio.norlevan.mcu.ConferenceConfiguration;
import com.pelnerio.norlevan.photoeditor.AddTextPopup;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;
import com.pelnerio.norlevan.screen.ui.ConferenceView;
import com.pelnerio.norlevan.service.RecordingHandlerService;

import app.binding.AudioRouteBinding;
import app.binding.InCallBaseBinding;
import app.ar.ChatUtils;
import app.colors.ColorPickerDialog;
import debug.DebugLog;
import app.databinding.shared.ArDrawManager;
import java.io.File;
import java.util.Map;
import java.util.Observer;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import media.AudioController;
import message.FileKind;
import message.MediaPayload;
import org.jivesoftware.smack.packet.Stanza;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.sip.NgnSipSession;
import org.norlevan.ngn.utils.AppLog;
import org.webrtc.EglRenderer;
import app.util.UiHelper;

@SuppressLint("InflateParams")
public class ScreenAV extends BaseScreen implements Observer, Scene.OnUpdateListener, Scene.OnPeekTouchListener,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private long callSessionId;
    private TextView infoTextView;
    private ImageView cameraIcon;
    private AvCallSession sipSession;
    private ImageView cameraButton;
    private ConferenceView glassOverlay;
    private VideoViewRenderer fullscreenRenderer;
    private NgnContact remoteContact;
    private NgnContact localContact;
    private AudioController audioController;
    private PhonecallReceiver phoneReceiver;
    private ArDrawManager arAnnotations;
    private InCallBaseBinding arFragment;
    private AudioRouteBinding audioOutputBinding;
    private Map activeRenderers;
    private boolean isVideoCall;
    private ColorPickerDialog colorPicker;
    private ViewGroup bottomBar;
    private PhotoEditorMainMenu photoEditorMenu;
    private long startTime;
    private ImageView flashButton;
    private AddressCallback locationController;
    private ImageView exposureButton;
    private LocationInfo locationInfo;
    private ImageView annotateButton;
    private AddressCallback mapController;
    private String currentStreamId;
    RemoteGuidanceMenu remoteGuidanceMenu;
    private AddTextPopup photoEditorController;
    private boolean arStarted1;
    private View arLayout;
    private boolean inForeground;
    private UVCCameraHelper usbCameraHelper;
    private float baseScale;
    private ConferenceConfiguration.MenuState menuState;
    private String localUserId;
    private boolean arStarted2;
    private AvCallSession.CallLogWriter logger;
    private boolean cameraSwitching;
    private boolean autoFocusEnabled;
    private boolean editingPhoto;
    private boolean controlStarted;
    private boolean guidanceEnabled;
    private ScaleGestureDetector scaleDetector;
    private boolean pipAllowed;
    private RelativeLayout rootLayout;
    private View rootView;
    private View contentView;
    private boolean autoOpenExternalCamera;
    private View pipView;
    private boolean cameraPaused;
    private VideoViewRenderer remoteRenderer;
    private CanvasView canvasView;
    private VideoViewRenderer localRenderer;
    private ViewType viewType = ViewType.ViewNone;
    private AtomicBoolean pendingRequest = new AtomicBoolean(false);
    private boolean isActivityRotated = false;
    private Boolean pendingAudioAction = null;
    private Map cameraInfoMap = new TreeMap<>();
    private boolean stopped = false;
    private int activeDrawIndex = -1;
    private Timer hideTimer = null;
    private boolean isScreenShareActive = false;
    private boolean isSmallAreaShown = false;
    private int audioRouteState = -1;
    private int audioRouteState2 = -1;
    private int retryCount = 0;
    boolean hasExternalCamera = false;
    boolean cameraBusy2 = false;
    boolean arStarted3 = false;

    /**
     * Enters picture-in-picture for an active call when the device supports it.
     */
    private void enterPipMode() {
        if (!pipAllowed) return;
        // Picture-in-picture is skipped while the external camera and AR are both running, while
        // leave-hint handling is suppressed, and in any view other than the in-call one.
        if ((hasExternalCamera && arStarted3) || ignoreHandleEventLeaveHint)
            return;
        if (viewType != ViewType.ViewInCall) {
            return;
        }
        Log.d("myapp", "callEnterPiPMode, old status:" + sipSession.isSendingOnly());

        try {
            if (getPackageManager().hasSystemFeature("android.software.picture_in_picture")) {
                // The session is switched to sending-only before the mode change is requested; if
                // the platform refuses with IllegalStateException, the flag is set back to false.
                sipSession.setSendingOnly(true);
                Log.d("myapp", "callEnterPiPMode true");
                if (Build.VERSION.SDK_INT >= 26) {
                    Rational aspectRatio;
                    // The picture-in-picture window follows the current orientation: 9:16 in
                    // portrait and 16:9 otherwise.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        aspectRatio = new Rational(9, 16);
                    } else {
                        aspectRatio = new Rational(16, 9);
                    }

                    PictureInPictureParams.Builder params = new PictureInPictureParams.Builder().setAspectRatio(aspectRatio);

                    enterPictureInPictureMode(params.build());
                } else {
                    enterPictureInPictureMode();
                }
            }
        } catch (IllegalStateException e) {
            sipSession.setSendingOnly(false);
        }
    }

    private void handleReconnectionCall(Intent intent) {
        long sessionId = intent.getLongExtra("session_id", 0L);
        AvCallSession newSession = AvCallSession.findSessionById(sessionId);
        AppLog.info("SAV handleReconnectionCall new session ok ? " + (newSession != null) + ", sid=" + sessionId);

        if (newSession == null) return;
        // A reconnection is only taken over when it targets the same remote party, compared
        // without regard to case, and the new session asked for the recall; anything else leaves
        // the current call as it is.
        if (!newSession.getRemotePartyUri().equalsIgnoreCase(sipSession.getRemotePartyUri())) return;
        if (!newSession.isRecallRequested()) return;

        // The old session is hung up, keeps its media and peer connection for reuse, and stops
        // notifying this screen before the new session is attached, so its later events do not
        // reach the new call state.
        NgnSipSession session = sipSession;
        if (session != null) {
            callSessionId = session.getId();
            sipSession.markSelfHangup();
            sipSession.hangupHoldMedia();
            sipSession.setReusePeerConnection(true);
            sipSession.deleteObserver(this);
        }
        activeDrawIndex = 703;
        retryCount = 0;
        attachSession(newSession, false);
        // attachSession replaces sipSession, so this accepts the new session, not the old one.
        sipSession.acceptCall();
    }

    private void setPhotoEditorActive(boolean active, String streamId) {
        // While a camera switch is running, the photo editor cannot be opened; a request to open
        // it only shows a toast, and a request to close it does nothing.
        if (cameraSwitching) {
            if (active) {
                showToastWithGravity(getString(com.pelnerio.facepro.R.string.string_need_advancedversion), 1, true);
            }
            return;
        }
        currentStreamId = streamId;
        // Both branches only act on a real change of state; a repeated request with the same value
        // skips straight to the menu and layout refresh at the end.
        if (active && !isScreenShareActive) {
            setRemoteViewsVisibility(View.GONE);
            // Status messages are sent only for streams that currently have a renderer.
            if (activeRenderers.containsKey(findLocalStreamKey())) {
                sendGuidanceStatus();
            }
            if (activeRenderers.containsKey(findTrackedContactKey())) {
                sendCameraStatus();
            }
            photoEditorMenu.setOnClickListener(toolClickListener);
            photoEditorMenu.enableDefaultTool();
            colorPicker.reset();
            photoEditorMenu.setColorAndSize(colorPicker.getSelectedColor(), (int) colorPicker.getStrokeWidth());
            photoEditorMenu.setSelectColorListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!ScreenAV.colorPickerOf(ScreenAV.this).isAdded()) {
                        ScreenAV.colorPickerOf(ScreenAV.this).show(ScreenAV.this.getSupportFragmentManager(), ColorPickerDialog.TAG);
                    }
                }
            });
            colorPicker.setPaintListener(penListener);
            photoEditorController.setListener(textListener);
            photoEditorController.reset();
            if (isVideoCall) {
                showMessage(currentStreamId, true);
                updateMainScreenshare(true);
                setViewEnabled(cameraIcon, false);
                setViewEnabled(cameraButton, false);
                ((View) annotateButton.getParent()).setVisibility(View.VISIBLE);
                // When control or logging is active, the side panel that is hidden depends on
                // whether this user is the active expert with the guidance menu visible.
                if (controlStarted || ConferenceConfiguration.isLoggingEnabled) {
                    if (isActiveExpert() && remoteGuidanceMenu.getVisibility() == View.VISIBLE) {
                        hideAutoFocus();
                    } else {
                        if (bottomBar.getVisibility() != View.VISIBLE) {
                            hideZoomPanel();
                        }
                    }
                }
            } else {
                toggleVideoLayout(true, currentStreamId);
            }
            isScreenShareActive = true;
        } else if (!active && isScreenShareActive) {
            setRemoteViewsVisibility(View.VISIBLE);
            if (isDialogShowing()) {
                colorPicker.dismiss();
            }
            if (photoEditorController.isShowingText()) {
                photoEditorController.cancel();
            }
            if (activeRenderers.containsKey(findLocalStreamKey())) {
                applySessionTag();
            }
            if (activeRenderers.containsKey(findTrackedContactKey())) {
                sendRemoteStatus();
            }
            if (isVideoCall) {
                updateMainScreenshare(false);
                showMessage(currentStreamId, false);
                setViewEnabled(cameraIcon, !audioController.isUsingExternalCamera());
                setViewEnabled(cameraButton, !audioController.isUsingExternalCamera());
                if (!controlStarted) {
                    ((View) annotateButton.getParent()).setVisibility(View.GONE);
                }
                if (photoEditorMenu.getVisibility() == View.VISIBLE) {
                    toggleMainControls();
                }
            } else {
                toggleVideoLayout(false, currentStreamId);
            }
            isScreenShareActive = false;
            checkRemoteGuidanceMenu();
            // The saved orientation is restored only when the activity was not rotated meanwhile.
            if (!isActivityRotated) {
                updateOrientation(audioRouteState2);
            }
        }
        updateRecordMenu();
        // The recording service is told about the stream change only while the call is being left.
        if (isLeavingCall()) {
            sendStateBroadcast(RecordingHandlerService.MSG_STREAM_UPDATE);
        }
        checkVisibilityStartControlButton();
        updateControlsLayout();
    }

    /**
     * Returns false when the local renderer has no tag. The argument must not be null.
     */
    private boolean isLocalStreamTag(String tag) {
        return localRenderer.getTag() != null && tag.equals(localRenderer.getTag().toString());
    }

    private void sendFileMessage(String filePath, String remoteUrl, FileKind fileKind) {
        String suffixedId = ChatUtils.withDefaultSuffix(remoteContact.getUserId());
        ChatSession chatSession = new ChatSession(suffixedId);
        File file = new File(filePath);
        NgnHistorySMSEvent event = chatSession.createFileEvent(filePath, "",
                UiHelper.guessMimeType(NgnApplication.getContext(), filePath), fileKind);
        event.setRemoteUrl(remoteUrl);
        new AsyncTask<Void, Void, Boolean>() {
            // The message is built and saved in the background, so this method returns before it
            // is stored.
            @Override
            protected Boolean doInBackground(Void... voids) {
                // Building the file message runs off the UI thread, and the stanza id is stored on
                // the event before the event is saved to history.
                Stanza uploadedStanza = chatSession.buildFileMessage(event, remoteUrl, String.valueOf(file.length()));
                event.setUniqueId(uploadedStanza.getStanzaId());
                ImHistoryManager.getInstance().addMessage(event);
                return Boolean.TRUE;
            }
        }.execute();
    }

    private void handleSecondDisplayScreen(boolean screenShare, boolean start, String streamId) {
        DebugLog.log(logger, "SAV handleSecondDisplay4GlassScreen > screenshare ? " + screenShare + " start ? " + start + " tag = " + fullscreenRenderer.getTag());
        // Any view already bound to the second display is unbound first, using the renderer's
        // current tag to pick the local or the remote variant, so the new binding never sits
        // alongside a stale one.
        if (fullscreenRenderer.getTag() != null) {
            String tag = fullscreenRenderer.getTag().toString();
            if (tag.equals(localUserId)) {
                sipSession.bindLocalViewToDisplay2(false, null);
            } else {
                sipSession.bindRemoteViewToDisplay2(false, tag, null);
            }
        }
        boolean isMirrored;
        if (start) {
            if (screenShare) {
                setSpeakerphone(isSmallAreaShown);
            }
            fullscreenRenderer.setDisplayMode(2);
            if (streamId.equals(localUserId)) {
                sipSession.bindLocalViewToDisplay2(true, fullscreenRenderer.getSurfaceRenderer());
            } else {
                sipSession.bindRemoteViewToDisplay2(true, streamId, fullscreenRenderer.getSurfaceRenderer());
            }
            if (arStarted2) {
                NgnContact contact = isActiveExpert() ? localContact : remoteContact;
                glassOverlay.showCanvasForUser(contact.getUserId());
                canvasView.setMirrorCanavs(glassOverlay.canvasView);
                canvasView.copyStateToMirror();
                fullscreenRenderer.initDrawTool(ChatUtils.randomId(), glassOverlay.canvasView, null, cameraPaused);
                fullscreenRenderer.setFrameRotationChangedListener(new EglRenderer.FrameRotationChangedListener() {
                    @Override
                    public void onRotationChanged(boolean changed, int rotation, boolean mirror, float pivotX, float pivotY) {
                        // The rotation callback comes from the renderer, so the work is moved to
                        // the UI thread before the views are touched.
                        ScreenAV.activityOf(ScreenAV.this).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ScreenAV.this.isRemoteVideoEnabled() && ScreenAV.rendererOf(ScreenAV.this) != null) {
                                    ScreenAV.rendererOf(ScreenAV.this).applyRotation(ScreenAV.rotationOf(ScreenAV.this), mirror, pivotX, pivotY);
                                }
                            }
                        });
                    }
                });
            }
            AppLog.debug("SAV handleSecondDisplay4GlassScreen OK: tag = " + fullscreenRenderer.getTag() + ", name= " + fullscreenRenderer.getDisplayName() + ", mirror ? " + fullscreenRenderer.mirror + ", isOff ? " + fullscreenRenderer.isCameraOffState() + ", streamId = " + streamId);
        } else if (cameraBusy2) {
            // While bound to the second display without a start request, the shown stream follows
            // the guidance mode: the tracked contact when guidance is enabled, otherwise the local
            // camera.
            streamId = guidanceEnabled ? findTrackedContactKey() : localUserId;
            if (streamId.equals(localUserId)) {
                sipSession.bindLocalViewToDisplay2(true, fullscreenRenderer.getSurfaceRenderer());
            } else {
                sipSession.bindRemoteViewToDisplay2(true, streamId, fullscreenRenderer.getSurfaceRenderer());
            }
            if (screenShare && isSmallAreaShown) {
                isSmallAreaShown = false;
                setSpeakerphone(false);
            }
        }
        if (start || cameraBusy2) {
            fullscreenRenderer.setVisibilityDisplayName(View.GONE);
            // Mirroring applies only to the local stream and is turned off whenever control has
            // started, the session camera is not mirrored, or the second display is busy without
            // guidance; otherwise it follows the session's mirror setting.
            isMirrored = (controlStarted || !sipSession.isCameraMirrored() || (cameraBusy2 && !guidanceEnabled)) ? false : true;
            fullscreenRenderer.setMirror(streamId.equals(localUserId) && isMirrored, sipSession.isFrontCamera());
            fullscreenRenderer.setCameraIsOff(false);
            fullscreenRenderer.setScreenShare(streamId.equals(currentStreamId));
            // Uses contains rather than equals, so any stream id that includes the local user id
            // is treated as a local renderer.
            fullscreenRenderer.setLocalRenderer(streamId.contains(localUserId));
            if (fullscreenRenderer.localRenderer) {
                fullscreenRenderer.setVideoZoom(usbCameraHelper.H());
                sipSession.addObserver(fullscreenRenderer);
            }
            // The tag is written last so that the unbinding step on the next call sees which
            // stream this renderer now shows.
            fullscreenRenderer.setTag(streamId);
            fullscreenRenderer.resetFrameChecker();
        }
        updateVideoVisibility();
    }

    /**
     * Returns false when the remote renderer has no tag. The argument must not be null.
     */
    private boolean isRemoteStreamTag(String tag) {
        return remoteRenderer.getTag() != null && tag.equals(remoteRenderer.getTag().toString());
    }

    private void sendVoiceMessage(String filePath, String remoteUrl) {
        ChatSession chatSession = new ChatSession(ChatUtils.withDefaultSuffix(remoteContact.getUserId()));
        File file = new File(filePath);
        MediaPlayer mediaPlayer = MediaPlayer.create(this, Uri.parse(file.getAbsolutePath()));
        // Rounds the duration to the nearest whole second: 2600 ms gives (2600 + 500) / 1000 =
        // 3.1, which becomes 3 after the int cast below. The player exists only to read the
        // duration and is released at once.
        double duration = (mediaPlayer.getDuration() + 500) / 1000.0f;
        mediaPlayer.release();
        MediaPayload payload = new MediaPayload();
        payload.mediaType = 3;
        payload.path = file.getAbsolutePath();
        payload.durationSeconds = (int) duration;
        NgnHistorySMSEvent event = chatSession.createEventFromPacket(payload);
        event.setRemoteUrl(remoteUrl);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                Stanza uploadedStanza = chatSession.buildFileMessage(event, remoteUrl, String.valueOf(file.length()));
                event.setUniqueId(uploadedStanza.getStanzaId());
                ImHistoryManager.getInstance().addMessage(event);
                return Boolean.TRUE;
            }
        }.execute();
    }

    private void checkLocationPermissionAndStartLocationService() {
        String[] missingPermissions = checkRequiredPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION"});
        Log.e("mylocation", "inactivePermissions " + missingPermissions);
        // A null result means both location permissions are already granted. Otherwise the pending
        // action code is stored so that the permission result can resume this flow.
        if (missingPermissions == null) {
            getMyLocation();
            startLocationService();
        } else {
            pendingActionCode = 903;
            requestRequiredPermissions(missingPermissions);
        }
    }

    private void closeMainCamera() {
        sipSession.closeCamera2(701);
        showToast(com.pelnerio.facepro.R.string.closing_main_camera, 0);
    }

    private enum ViewType {
        ViewNone,
        ViewTrying,
        ViewInCall,
        ViewTermwait,
        ViewReconnecting
    }
}

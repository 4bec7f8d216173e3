package com.pelnerio.norlevan.screen;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.ux.Nodes;
import com.norlevan.rtsp.RtspClient;
import com.norlevan.rtsp.codec.VideoDecodeThread;
import com.pelnerio.norlevan.customview.PhotoEditorView;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.mcu.ConferenceConfiguration;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.photoeditor.AddTextPopup;
import com.pelnerio.norlevan.runtimepermission.RuntimePermissionHandler;
import app.conference.ConferenceMediaController;
import app.databinding.shared.ArDrawManager;
import app.settings.UserAccount;
import app.util.UiHelper;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.DateTimeUtils;
import permissions.PermissionUtils;
import java.util.Map;
import java.util.Observer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.vecmath.Vector2f;
import org.webrtc.CameraSession;
import org.webrtc.EglRenderer;
import org.webrtc.SurfaceTextureHelper;

@SuppressLint("InflateParams")
public class ScreenAV extends BaseScreen implements Observer, Scene.OnUpdateListener, Scene.OnPeekTouchListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private enum ViewType {ViewNone, ViewTrying, ViewInCall, ViewTermwait, ViewReconnecting}
    private AtomicBoolean connectingFlag = new AtomicBoolean(false);
    private AtomicBoolean previewFlag = new AtomicBoolean(false);

    private boolean hasBluetooth;
    private boolean isActivityRotated = false;
    private boolean autoPreview = true;
    private Boolean pendingAudioAction = null;
    private boolean audioOnly;
    private boolean cameraRunning;

    private ImageView autoFocusButton;
    private ImageView overlayIcon;

    private VideoViewRenderer remoteRenderer;
    DataChannelControlManager conferenceController;
    private ConferenceMediaController audioController;
    private ArDrawManager arAnnotations;
    private AddTextPopup photoEditorController;
    private Map activeRenderers;
    private PhotoEditorView photoEditorView;
    Nodes nodes;
    boolean conferenceMode;

    SurfaceTextureHelper surfaceHelper;

    private View overlayView;
    private TimerTask refreshTask;
    private Drawable disabledIcon;
    private boolean exiting;
    private boolean editingPhoto;
    private long startTime;
    private boolean callConnected;
    private LayoutInflater inflater;
    PopupMenu optionsMenu;

    private long callSessionId;

    PopupMenu popupMenu;
    private RtspClient rtspClient;
    private Vector2f drawStartPoint;
    private Runnable pendingTask;
    private boolean backgrounded;
    private boolean playVideoPending = false;
    private int lastRotation = -1;

    Messenger serviceMessenger = null;

    PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int menuItem = item.getItemId();
            if (menuItem == com.pelnerio.facepro.R.id.record_my_screen) {
                if (!UserAccount.getInstance().isAppShareEnabled()) {
                    UiHelper.showToast(getHostActivity(ScreenAV.this), com.pelnerio.facepro.R.string.notify_account_permission_screenshare, 1);
                    return false;
                }

                if (isRemoteSharing(ScreenAV.this) || isWhiteboardOpen(ScreenAV.this)) return false;

                if (isPhotoMode(ScreenAV.this)) return false;

                // Calls through the MCU cannot start screen recording unless testing is enabled.
                if (!ConferenceConfiguration.isTestingEnabled && isMcuCall(ScreenAV.this)) return false;

                // This menu item acts as a toggle: a running capture service is stopped, and
                // otherwise recording begins.
                if (isScreenCaptureServiceRunning()) {
                    stopScreenCapture(5);
                } else {
                    setSessionTag(ScreenAV.this, "recordScreen");

                    if (ensureOverlayPermission(true)) {
                        // The 300 ms delay gives the capture service time to start before its
                        // state is checked. The session tag is cleared in both outcomes.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setSessionTag(ScreenAV.this, "");

                                // ARCore is stopped only if the capture service has not started
                                // yet. If it is already running, this branch only logs.
                                if (!isScreenCaptureServiceRunning())
                                    stopArCore(ScreenAV.this);
                                else
                                    getSipSession(ScreenAV.this).getLogger().d("SAV recording service has started before");
                            }
                        }, 300);
                    }
                }

            } else if (menuItem == com.pelnerio.facepro.R.id.collapse_conference_interface) {
                setSessionTag(ScreenAV.this, "collapseInterface");

                // The interface collapses only when overlay permission is already held. Without it
                // the session tag is left as "collapseInterface".
                if (hasOverlayPermission()) {
                    setSessionTag(ScreenAV.this, "");

                    // The user-leave hint and remote-sharing flag are set before leaving, so going
                    // to the background is treated as an intentional collapse.
                    isUserLeaveHint = true;
                    getSipSession(ScreenAV.this).setRemoteSharing(true);

                    if (hasFloatingWindow(ScreenAV.this)) {
                        updateLayoutState(ScreenAV.this);
                    } else {
                        showScreen(ScreenHome.class);
                    }
                }
            }

            // Every path that gets past the early returns reports the click as handled, even when
            // nothing ran because a permission was missing.
            return true;
        }
    };
    float pinchThreshold = 5f;

    Runnable autoHideTask = new Runnable() {
        @Override
        public void run() {
            // Controls stay visible while a menu is open or the user is touching the screen. This
            // run is then skipped rather than rescheduled.
            if (isMenuOpen(ScreenAV.this) || isTouching(ScreenAV.this)) return;
            hideControls(ScreenAV.this);
        }
    };
    private boolean isTransitioning = false;

    private final Runnable clockUpdater = new Runnable() {
        @Override
        public void run() {
            if (getTimerLabel(ScreenAV.this) != null) {
                // The elapsed time is counted in whole seconds. For example, a difference of
                // 65,400 ms becomes 65 s.
                long duration = (System.currentTimeMillis() - getStartTime(ScreenAV.this)) / 1000;
                getTimerLabel(ScreenAV.this).setText(DateTimeUtils.formatDuration(duration));
            }
            // The task reschedules itself every second whether or not the label exists. It keeps
            // running until removed from the handler.
            mHandler.postDelayed(this, 1000);
        }
    };

    private CameraSession.CameraCallback cameraCallback = new CameraSession.CameraCallback() {
        @Override
        public void dispatchOnFocusEnd(final boolean bFocused, final PointF pos) {
            getHostActivity(ScreenAV.this).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isTapToFocusEnabled(ScreenAV.this)) return;

                    getLocalRenderer(ScreenAV.this).animatePointerTap(bFocused);
                }
            });
        }

        @Override
        public void dispatchOnFocusStart(final PointF pos, final boolean isDrag) {
            Log.e("mon", "SAV dispatchOnFocusStart focus x = " + pos.x + " y = " + pos.y);

            getHostActivity(ScreenAV.this).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isTapToFocusEnabled(ScreenAV.this)) return;

                    EglRenderer.SizeVideoDisplay displayMetrics = getLocalRenderer(ScreenAV.this).getVideoSizeDisplay();
                    // A tap position arrives relative to the video and is shifted by the display
                    // offset. A drag position is instead mapped through the renderer's current
                    // rotation and display metrics.
                    if (!isDrag) {
                        pos.x += displayMetrics.getmPositionX();
                        pos.y += displayMetrics.getmPositionY();
                    } else {
                        mapFocusPoint(ScreenAV.this, pos,
                                getLocalRenderer(ScreenAV.this).getRotationValueChanged(),
                                displayMetrics);
                    }

                    getLocalRenderer(ScreenAV.this).showPointerAt(pos);
                    // Any focus reset already queued is cancelled first, so focus unlocks 7
                    // seconds after the most recent focus start, not an earlier one.
                    getHandler(ScreenAV.this).removeCallbacks(getPendingRunnable(ScreenAV.this));
                    getHandler(ScreenAV.this).postDelayed(getPendingRunnable(ScreenAV.this), 7000);
                }
            });
        }
    };

    private Runnable focusResetTask = new Runnable() {
        @Override
        public void run() {
            // The reset does nothing if the activity is finishing, the view has left the in-call
            // state, or tap-to-focus has been turned off during the delay.
            if (isFinishing()) return;
            if (getViewType(ScreenAV.this) != ViewType.ViewInCall) return;
            if (!isTapToFocusEnabled(ScreenAV.this)) return;

            getSipSession(ScreenAV.this).unlockFocus();
            getLocalRenderer(ScreenAV.this).animatePointerTap(false);
        }
    };

    private View.OnClickListener slideInClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The remote renderer and photo button start one renderer width off-screen to the
            // left. They then slide to x = 0 over 300 ms.
            getPhotoButton(ScreenAV.this).setX(-getRemoteRendererOf(ScreenAV.this).getWidth());
            getPhotoButton(ScreenAV.this).setY(0);
            getRemoteRendererOf(ScreenAV.this).setX(-getRemoteRendererOf(ScreenAV.this).getWidth());
            getRemoteRendererOf(ScreenAV.this).setY(0);
            // The start value is read after setX, so the animation runs from -width to 0. For a
            // width of 400 that is -400 to 0.
            ValueAnimator animator = ValueAnimator.ofFloat(getRemoteRendererOf(ScreenAV.this).getX(), 0);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    getPhotoButton(ScreenAV.this).setX((float) valueAnimator.getAnimatedValue());
                    getRemoteRendererOf(ScreenAV.this).setX((float) valueAnimator.getAnimatedValue());
                }
            });
            animator.setDuration(300);
            animator.start();

            if (isPhotoMode(ScreenAV.this)) {
                getPhotoButton(ScreenAV.this).setVisibility(View.VISIBLE);
            }

            getRemoteRendererOf(ScreenAV.this).setVisibility(View.VISIBLE);
            getCameraSwitchButton(ScreenAV.this).setVisibility(View.GONE);

            // Recording resumes and the layout refreshes only when the remote view was hidden,
            // local video is shown, and photo mode is off.
            if (isRemoteViewHidden(ScreenAV.this) && isLocalVideoShown(ScreenAV.this) && !isPhotoMode(ScreenAV.this)) {
                setRecordingPaused(ScreenAV.this, false);
                refreshVideoLayout(ScreenAV.this);
            }
        }
    };

    private boolean isRecallReceived = false;
    private int retryCount = 0;

    private RuntimePermissionHandler.PermissionCallback permissionListener = new RuntimePermissionHandler.PermissionCallback() {
        @Override
        public long onGranted(final Activity act, final int reqId, final String[] permissions, Bundle reqInfos) {
            // Request 6 either starts a capture at once or lets the user choose between a
            // screenshot and a high-quality photo. Which one happens depends on release mode and
            // whether the view is ready.
            if (reqId == 6) {
                if (ConferenceConfiguration.isReleaseMode && checkViewReady(ScreenAV.this)) {
                    setCaptureRequested(ScreenAV.this, true);
                    startCapture(ScreenAV.this, false);
                } else {
                    String shareScreen = getString(com.pelnerio.facepro.R.string.string_screenshot);
                    String capturePhoto = getString(com.pelnerio.facepro.R.string.str_capture_high_quality_photo);
                    openDialog(com.pelnerio.facepro.R.string.confirm, new String[]{shareScreen, capturePhoto}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            // Index 1 is the high-quality photo entry and index 0 is the
                            // screenshot entry, matching the order of the items in the array
                            // passed to the dialog.
                            if (i == 1) {
                                if (isInCallLayout(ScreenAV.this) && !isVideoActive(ScreenAV.this)) {
                                    // A photo request that is already pending only refreshes the
                                    // guidance layout, so a second request is not sent.
                                    if (conferenceController.isCapturePhotoPending())
                                        refreshGuidanceLayout(ScreenAV.this);
                                    else
                                        conferenceController.sendCapturePhotoRequest(true);
                                } else if (isVideoActive(ScreenAV.this))
                                    resetVideoState(ScreenAV.this);
                            } else if (i == 0) {
                                setCaptureRequested(ScreenAV.this, true);
                                startCapture(ScreenAV.this, false);
                            }
                        }
                    }, "");
                }
            } else if (reqId == 7 ||
                    reqId == 6 && isVideoActive(ScreenAV.this)) {
                setCaptureRequested(ScreenAV.this, true);
                // The second argument is true only for request 7. Request 6 always starts the
                // capture with false.
                startCapture(ScreenAV.this, reqId == 7);
            }
            return 0;
        }

        @Override
        public void onDenied(final RuntimePermissionHandler.PermissionRequest2 req, final Activity act, final int reqId, final String[] permissions, final int perPermission[], RuntimePermissionHandler.DENIED_REASON reasonDeniedPermission, Bundle reqInfos) {
            if (reqId == 6 || reqId == 7) {
                onPermissionDenied(permissions);
            }
        }

        @Override
        public void onNeverAskAgain(Activity act, int reqId, String[] permissions, int perPermission[], Bundle reqInfos) {
            String reason = "";
            if (reqId == 6 || reqId == 7)
                reason = act.getString(com.pelnerio.facepro.R.string.never_ask_again, act.getString(com.pelnerio.facepro.R.string.string_storage));

            // For any request other than 6 or 7 the reason stays empty, so no dialog is shown.
            if (TextUtils.isEmpty(reason)) return;

            openDialog(com.pelnerio.facepro.R.string.notice, reason, com.pelnerio.facepro.R.string.allow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PermissionUtils.openAppSettings(ScreenAV.getHostActivity(ScreenAV.this));
                }
            }, com.pelnerio.facepro.R.string.deny, null);

            // The dialog cannot be cancelled, so the user has to choose Allow or Deny explicitly.
            mScreenDialog.setCancelable(false);
        }

        @Override
        public void onShowRationale(final RuntimePermissionHandler.PermissionRequest2 req, final Activity act, final int reqId, final String[] permissions, final Bundle reqInfos) {
            if (reqId == 6 || reqId == 7) {
                String reason = act.getString(com.pelnerio.facepro.R.string.notice_use_permission, act.getString(com.pelnerio.facepro.R.string.string_storage));

                openDialog(com.pelnerio.facepro.R.string.notice, Html.fromHtml(reason),
                        com.pelnerio.facepro.R.string.allow, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Proceeding hands control back to the permission handler, which
                                // re-issues the request with the same id and permissions.
                                req.proceed(act, reqId, permissions);
                                dialog.dismiss();
                            }
                        }, com.pelnerio.facepro.R.string.deny, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                req.cancel(act, reqId, reqInfos, permissions);
                                dialog.dismiss();
                            }
                        });

                mScreenDialog.setCancelable(false);
            }
        }
    };

    boolean hasExternalCamera = false;
    boolean cameraBusy2 = false;
    boolean cameraActive = false;
    boolean arStarted3 = false;
    boolean externalCameraFlag = false;
    boolean cameraRetrying = false;
    boolean pendingCameraOpen = false;
    boolean remoteVideoOn = false;
    boolean callActive = false;
    private int cachedZoom = -1;
    private int cachedHeight = 0;
    private int cameraId = 0;
    int drawCounter = 0;
    int videoHeight = 0;

    private RtspClient.RtspListener rtspStatusListener = new RtspClient.RtspListener() {
        @Override
        public void onDisconnecting() {
            AppLog.log("onRtspStatusDisconnecting");
        }

        @Override
        public void onDisconnected() {
            AppLog.log("onRtspStatusDisconnected");
            if (isCameraSwitchable(ScreenAV.this))
                openDialog(com.pelnerio.facepro.R.string.string_warning, "RTSP camera is disconnected!", com.pelnerio.facepro.R.string.string_reconnect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The reconnect re-initialises the RTSP client on a new surface made from
                        // the helper's texture. It does this only if the call is still in progress
                        // when the user responds.
                        if (getViewType(ScreenAV.this) == ViewType.ViewInCall) {
                            getRtspClient(ScreenAV.this).init(new Surface(surfaceHelper.getSurfaceTexture()), Uri.parse(rtspURL), "", "", "rtsp-client-android");
                            getRtspClient(ScreenAV.this).start(true, false);
                        }
                    }
                }, com.pelnerio.facepro.R.string.string_close_dialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getViewType(ScreenAV.this) == ViewType.ViewInCall) {
                            // When reconnect is declined during local sharing, the menu flags are
                            // reset using the current camera and microphone states.
                            if (isSharingLocal(ScreenAV.this))
                                applyMenuFlags(ScreenAV.this, false, getAudioController(ScreenAV.this).isCameraOn(),
                                        getAudioController(ScreenAV.this).isMicrophoneOn(), false, false, true, false, false);
                            else
                                refreshLaserMenu(ScreenAV.this);
                        }
                    }
                });
        }

        @Override
        public void onConnected() {
            AppLog.log("onRtspStatusConnected");
        }

        @Override
        public void onFailedUnauthorized() {
            AppLog.log("onRtspStatusFailedUnauthorized");
        }

        @Override
        public void onFailed(String message) {
            AppLog.log("onRtspStatusFailed ? " + message);
        }

        @Override
        public void onConnecting() {
            AppLog.log("onRtspStatusConnecting");
        }
    };

    private VideoDecodeThread.VideoDecodeListener videoDecodeListener = new VideoDecodeThread.VideoDecodeListener() {
        @Override
        public void onStarted() {

        }

        @Override
        public void onFailed(String reason) {

        }

        @Override
        public void onStopped() {

        }

        @Override
        public void onVideoSizeChanged(final int videoWidth, final int videoHeight) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The decoder reports width and height together, and both fields are written
                    // on the UI thread. The frame listener reads them as a pair, so writing them
                    // in this order keeps the rule that both are set before any frame is fed.
                    drawCounter = videoWidth;
                    ScreenAV.this.videoHeight = videoHeight;

                    AppLog.log("SGC onVideoSizeChanged: videoWidth" + drawCounter + " x " + ScreenAV.this.videoHeight);

                    // The adapted output size takes the width and height that came with this
                    // callback, plus a frame rate of 15. For example, a 1280x720 stream yields
                    // output at 1280x720 and 15 fps.
                    getSipSession(ScreenAV.this).setAdaptOutput(drawCounter, ScreenAV.this.videoHeight, 15);
                    // The buffer size of the surface texture must match the decoded stream, or
                    // frames reach the encoder with the wrong dimensions.
                    surfaceHelper.getSurfaceTexture().setDefaultBufferSize(drawCounter, ScreenAV.this.videoHeight);
                    // Listening is started again on every size change, so each change installs a
                    // new listener that reads the shared width and height fields.
                    surfaceHelper.startListening(new SurfaceTextureHelper.OnTextureFrameAvailableListener() {
                        @Override
                        public void onTextureFrameAvailable(int oesTextureId, float[] transformMatrix, long timestampNs) {
                            // Drop frames until the decoder has reported a valid size
                            if (drawCounter * ScreenAV.this.videoHeight == 0) {
                                surfaceHelper.returnTextureFrame();
                                return;
                            }

                            // Local sharing feeds the frame as an IP camera source. Any other case
                            // sends it through the external-texture path, which also receives the
                            // helper so it can manage the texture.
                            if (isSharingLocal(ScreenAV.this))
                                getSipSession(ScreenAV.this).feedIpCameraFrame(drawCounter, ScreenAV.this.videoHeight, oesTextureId, transformMatrix, 0, timestampNs);
                            else
                                getSipSession(ScreenAV.this).feedExternalTextureFrame(drawCounter, ScreenAV.this.videoHeight, oesTextureId, transformMatrix, 0, timestampNs, 0, surfaceHelper);

                            // Every frame that gets past the size check must be returned here,
                            // after it has been fed; without this call the helper stops delivering
                            // frames.
                            surfaceHelper.returnTextureFrame();
                        }
                    });
                }
            });
        }

        @Override
        public void onFinished() {

        }
    };
    private boolean isCallEnding = false;
}

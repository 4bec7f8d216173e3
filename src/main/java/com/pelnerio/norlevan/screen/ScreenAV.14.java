package com.pelnerio.norlevan.screen;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.ar.sceneform.Scene;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.zenravo.ZenraVo;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.CanvasView;
import com.pelnerio.norlevan.customview.PhotoEditorView;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.maps.LocationInfo;
import com.pelnerio.norlevan.mcu.ConferenceConfiguration;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.mcu.JsonMessage;
import com.pelnerio.norlevan.mcu.RemoteGuidanceInformation;
import com.pelnerio.norlevan.photoeditor.AddTextPopup;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;
import com.pelnerio.norlevan.service.RecordingHandlerService;
import app.colors.ColorPickerDialog;
import app.conference.ConferenceMediaController;
import app.notification.AppFlags;
import drawing.DrawMessage;
import app.settings.UserAccount;
import app.util.BitmapUtils;
import app.util.UiHelper;
import java.util.Observer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import org.norlevan.ngn.events.NgnInviteEventArgs;
import org.norlevan.ngn.events.NgnInviteEventTypes;
import org.norlevan.ngn.services.impl.NgnSipService;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.StringUtil2;

@SuppressLint("InflateParams")
public class ScreenAV extends BaseScreen implements Observer, Scene.OnUpdateListener, Scene.OnPeekTouchListener,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private ConferenceMediaController audioController;
    DataChannelControlManager conferenceController;
    private AvCallSession sipSession;
    private RemoteGuidanceInformation guidanceInfo;
    private UVCCameraHelper usbCameraHelper;
    private ColorPickerDialog colorPicker;
    private AddTextPopup photoEditorController;
    private Bitmap snapshotBitmap;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private boolean exiting;
    boolean conferenceMode;
    private boolean isActivityRotated = false;
    boolean hasExternalCamera = false;
    boolean cameraBusy2 = false;
    boolean cameraActive = false;
    boolean cameraRetrying = false;
    boolean pendingCameraOpen = false;
    boolean remoteVideoOn = false;
    boolean callActive = false;
    PopupMenu optionsMenu;
    int callState = 0;
    private int retryCount = 0;
    private View overlayView2;
    private View cameraPreviewView;
    private VideoViewRenderer remoteRenderer;
    private VideoViewRenderer localRenderer;
    private View cameraContainer;
    private boolean guidanceEnabled;
    private boolean autoOpenExternalCamera;
    private boolean glassesEnabled;
    private boolean hasBluetooth;
    private boolean controlStarted;
    private TextView infoText;
    private View pipView;
    private String localUserId;
    private BluetoothAdapter bluetoothAdapter;
    private AvCallSession.CallLogWriter logger;
    private BottomSheetBehavior bottomSheet;
    private Drawable activeIcon;
    private Drawable inactiveIcon;
    private Drawable disabledIcon;
    private LocationInfo locationInfo;
    private TimerTask scheduledTask;
    private CanvasView canvasView;
    private boolean editingPhoto;
    private PhotoEditorView photoEditorView;
    private boolean chatVisible;
    private boolean hideSmallVideo;
    private PopupWindow popupWindow;
    private int activeDrawIndex = -1;
    private ViewType viewType = ViewType.ViewNone;
    private AtomicBoolean processingFlag = new AtomicBoolean(false);
    private AtomicBoolean pendingFlag = new AtomicBoolean(false);
    private AtomicBoolean updatingFlag = new AtomicBoolean(false);
    private boolean controlsVisible = true;
    private boolean cameraRunning;
    private boolean pipAllowed;
    private boolean arStarted2;
    private ConferenceConfiguration.MenuState menuState;
    private BroadcastReceiver broadcastReceiver;
    private float scaleFactor = 1.0F;
    private float maxZoom = 3.0F;
    private float baseScale;
    private String itemCode;
    private boolean pipInScreenShare = getEngine().getPreferences().getBoolean("PICTURE_IN_PICTURE_IN_SCREENSHARE", false);
    private boolean isPhotoEditorShown = false;
    private boolean isTransitioning = false;
    private ImageView cameraIcon2;
    private LayoutInflater inflater;
    private boolean cameraSwitching;


    private void registerUsbCamera() {

        writeLog("registerUsbReceiver ");

        if (glassesEnabled) {
            ZenraVo.x().z(getActivityContext());
            ZenraVo.x().q(glassesListener);
        }

        retryCount = 0;
        cameraPreviewView = overlayView2.findViewById(R.id.external_camera_view);
        ((CameraViewInterface) cameraPreviewView).setCallback(cameraViewCallback);
        cameraContainer = overlayView2.findViewById(R.id.ll_camera_view);


        // The previous helper is released before a new one is created, so calling this method
        // again does not leave two helpers holding the USB camera.
        if (this.usbCameraHelper != null)
            this.usbCameraHelper.l0();

        usbCameraHelper = new UVCCameraHelper();
        usbCameraHelper.r0(1);
        usbCameraHelper.T(this, cameraViewProvider, usbDeviceListener);

        if (AppFlags.isRokidDevice())
            usbCameraHelper.y("rokidcam");

        snapshotBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.cursoryellow);
        usbCameraHelper.t0(new AbstractUVCCameraHandler.OnPreViewResultListener() {
            double lastTemperature = 0;
            long lastFrameTime;
            int[] pixelBuffer = null;
            int pixelBufferSize = 0;

            @Override
            public void onImagePreviewResult(Bitmap bitmap, double temp, boolean shouldRotate) {

                // Any frame proves the camera is streaming, so the pending retry timer is
                // cancelled and cleared; cancel errors are ignored because the timer may already
                // have run.
                if (getHideTimer(ScreenAV.this) != null) {
                    // stop retry timer
                    try {
                        getHideTimer(ScreenAV.this).cancel();
                    } catch (Throwable ignored) {
                    }
                    setCallTimer(ScreenAV.this, null);
                }

                if (!cameraBusy2)
                    return;

                // The screen orientation value is mapped to a bitmap rotation: 0 gives 270, 9
                // gives 180, 8 gives 90, and any other value leaves the frame unrotated.
                if (shouldRotate) {
                    int rotate = UiHelper.getScreenOrientation(getHostActivity(ScreenAV.this));
                    if (rotate == 0) {
                        rotate = 270;
                    } else if (rotate == 9) {
                        rotate = 180;
                    } else if (rotate == 8) {
                        rotate = 90;
                    } else {
                        rotate = 0;
                    }
                    if (rotate != 0) {
                        bitmap = BitmapUtils.rotateBitmap(bitmap, rotate);
                    }
                }

                // refresh the shown temperature at most once a second
                if (System.currentTimeMillis() > lastFrameTime + 1000 || lastTemperature == 0) {
                    lastTemperature = temp;
                    lastFrameTime = System.currentTimeMillis();
                }

                // The text is formatted with one decimal place, e.g. 36.64 becomes "36.6℃".
                String text = String.format("%.1f℃", lastTemperature);
                Bitmap combinedBitmap = BitmapUtils.addWatermark(getActivityContext(), bitmap, getSnapshotBitmap(ScreenAV.this), text);
                // When watermarking succeeds, the source frame is recycled and replaced by the
                // combined bitmap; when it returns null, the unmarked frame is sent instead.
                if (combinedBitmap != null) {
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    bitmap = combinedBitmap;
                }

                final int width = bitmap.getWidth();
                final int height = bitmap.getHeight();

                // The pixel buffer is reused across frames and only regrown when a frame has more
                // pixels than it holds; a smaller frame reuses the larger buffer, e.g. a 640x480
                // frame after a 1280x720 one still uses the 921,600-int array.
                if (pixelBuffer == null || pixelBufferSize < width * height) {
                    pixelBufferSize = width * height;
                    pixelBuffer = new int[pixelBufferSize];
                }

                // Stride is the bitmap width, so only the first width*height entries are filled;
                // any extra entries are left over from an earlier, larger frame.
                bitmap.getPixels(pixelBuffer, 0, width, 0, 0, width, height);

                // The ARGB pixels are converted to NV21 because the session is fed frames through
                // the same feedExternalCameraFrame path as the raw YUV callbacks below.
                final byte[] yuv = BitmapUtils.argbToNv21(pixelBuffer, width, height);

                // Frames are dropped while the connecting flag is set or the camera is not marked
                // busy, so no video reaches the session before it is ready or after the camera is
                // released.
                if (!getConnectingFlag(ScreenAV.this).get() && cameraBusy2) {
                    // The adapt size is refreshed on every frame, so a change in resolution or a
                    // rotation that swaps width and height takes effect on the next frame.
                    getSipSession(ScreenAV.this).updateAdaptSize(width, height);
                    getSipSession(ScreenAV.this).feedExternalCameraFrame(yuv, width, height, 0);
                }

                // Whichever bitmap ends up being sent is recycled here, after its pixels have been
                // copied, so nothing holds on to it afterwards.
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }

            }

            @Override
            public void onPreviewFrameDecodeFail(int count) {
                // stop the retry timer and restart the preview once
                if (getHideTimer(ScreenAV.this) != null) {
                    logMessage("onPreviewFrameDecodeFail , stop retry timer");
                    try {
                        getHideTimer(ScreenAV.this).cancel();
                    } catch (Throwable ignored) {
                    }
                    setCallTimer(ScreenAV.this, null);
                }

                // The cameraRetrying flag makes sure only one restart is queued, however many
                // decode failures arrive. onClose clears the flag and then reopens the camera
                // after 500 ms.
                if (!cameraRetrying) {
                    cameraRetrying = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The flag is checked again on the UI thread, because onClose may
                            // already have cleared it before this runnable runs.
                            if (cameraRetrying) {
                                getUsbCameraHelper(ScreenAV.this).y0();
                                getUsbCameraHelper(ScreenAV.this).r();
                            }
                        }
                    });
                }
            }

            @Override
            public void onPreviewResult(byte[] yuv, int width, int height) {
                // stop the retry timer when data received
                if (getHideTimer(ScreenAV.this) != null) {
                    logMessage("have Data, stop retry timer, size=" + width + "x" + height + ", buffer length=" + yuv.length);
                    try {
                        getHideTimer(ScreenAV.this).cancel();
                    } catch (Throwable ignored) {
                    }
                    setCallTimer(ScreenAV.this, null);
                }

                if (!getConnectingFlag(ScreenAV.this).get() && cameraBusy2) {
                    getSipSession(ScreenAV.this).updateAdaptSize(width, height);
                    getSipSession(ScreenAV.this).feedExternalCameraFrame(yuv, width, height, 0);
                }
            }

            @Override
            public void onImagePreviewResult(byte[] yuv, int width, int height, double temperature) {

                // stop the retry timer when data received
                if (getHideTimer(ScreenAV.this) != null) {
                    logMessage("have Data, stop retry timer, size=" + width + "x" + height + ", buffer length=" + yuv.length);
                    try {
                        getHideTimer(ScreenAV.this).cancel();
                    } catch (Throwable ignored) {
                    }
                    setCallTimer(ScreenAV.this, null);
                }

                if (!getConnectingFlag(ScreenAV.this).get() && cameraBusy2) {
                    getSipSession(ScreenAV.this).updateAdaptSize(width, height);
                    getSipSession(ScreenAV.this).feedExternalCameraFrame(yuv, width, height, 0);
                }
            }

            @Override
            public void onPreviewResultOnSecondScreen(byte[] yuv, int width, int height) {
                // noop
            }

        });

        usbCameraHelper.u0(new AbstractUVCCameraHandler.OnUVCCameraEventListener() {

            @Override
            public void onOpening(int width, int height) {
                // noop
            }

            @Override
            public void onOpened(int width, int height) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CameraViewInterface cp = (CameraViewInterface) getCameraViewHolder(ScreenAV.this).getView();
                        // The preview aspect ratio is computed in float, e.g. 1280x720 gives
                        // 1.777…; plain integer division would give 1.
                        cp.setAspectRatio(width / (float) height);
                        // The session output is set to the camera's native size at 15 fps.
                        getSipSession(ScreenAV.this).setAdaptOutput(width, height, 15);
                    }
                });
            }

            @Override
            public void onClosed(int t) {
                // noop
            }

        });

        usbCameraHelper.v0(new AbstractUVCCameraHandler.CameraCallback() {

            @Override
            public void onOpen() {

                logMessage("SAV AbstractUVCCameraHandler.CameraCallback onOpen");

                // callState is reset when the camera opens, and the remote side is then sent the
                // current camera capability set.
                callState = 0;

                // Notify remote that camera has been opened
                conferenceController.sendCameraCapability(getRemoteContact(ScreenAV.this).getUserId(),
                        buildCameraCapabilityBundle(ScreenAV.this,
                                getSipSession(ScreenAV.this), getAudioController(ScreenAV.this),
                                getUsbCameraHelper(ScreenAV.this), ipCameraController));

            }

            @Override
            public void onClose() {
                logMessage("SAV AbstractUVCCameraHandler.CameraCallback onClose");

                // A close event only leads to a reopen when it was caused by a decode-failure
                // restart; any other close is ignored.
                if (!cameraRetrying) {
                    return;
                }
                cameraRetrying = false;

                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        getUsbCameraHelper(ScreenAV.this).m0(getNetworkQuality(ScreenAV.this));
                    }
                }, 500);
            }

            @Override
            public void onStartPreview() {
                logMessage("SAV AbstractUVCCameraHandler.CameraCallback onStartPreview");
            }

            @Override
            public void onStopPreview() {
                logMessage("SAV AbstractUVCCameraHandler.CameraCallback onStopPreview");
            }

            @Override
            public void onStartRecording() {
                // noop
            }

            @Override
            public void onStopRecording() {
                // noop
            }

            @Override
            public void onError(Exception t) {
                logMessage("SAV AbstractUVCCameraHandler.CameraCallback onError:" + (t != null ? t.toString() : ""));
            }

        });

        // The camera is only auto-started after all listeners are attached, so no early events are
        // missed.
        usbCameraHelper.k0();

        // The external camera is auto-opened only when that is enabled and pending, remote video
        // is off, and the ONVIF settings are incomplete; a fully configured ONVIF camera takes
        // precedence.
        if (autoOpenExternalCamera && pendingCameraOpen
                && !remoteVideoOn && (TextUtils.isEmpty(onvifServer) || TextUtils.isEmpty(onvifUsernam) || TextUtils.isEmpty(onvifPassword))
        ) {
            if (usbCameraHelper != null
                    && usbCameraHelper.R() == 0
                    && sipSession.hasVideo() && !isRemoteGuidanceActive()) {
                // When guidance is enabled, a stream request with the current camera and
                // microphone state is sent instead of starting RTSP directly.
                if (guidanceEnabled) {
                    sendStreamRequest(false, audioController.isCameraOn(), audioController.isMicrophoneOn(), false, false, true, true, true);
                } else {
                    startRtsp(6);
                }
            }
        }
    }

    /**
     * Binds the given session and (re)creates the media controller for it.
     *
     * @param session      The session to attach.
     * @param firstAttempt Whether the media controller is created for the first time.
     */
    private void attachSession(AvCallSession session, boolean firstAttempt) {
        // The session is attached and registered before the media controller is built, and the
        // controller is bound to the new session.
        this.sipSession = session;
        this.sipSession.attachSessionToFactory();
        this.sipSession.registerSession();

        // In conference mode the recording service is told the new session id, so it follows the
        // reconnect.
        if (conferenceMode) {
            Bundle data = new Bundle();
            data.putLong("sessionId", sipSession.getSessionId());
            sendDrawMessage(RecordingHandlerService.MSG_RECONNECT, data);
        }

        this.logger = this.sipSession.getLogger();

        if (firstAttempt) {
            this.audioController = new ConferenceMediaController(this.sipSession);
        } else {
            // Speaker and microphone state are read from the old controller before it is replaced,
            // so the user's choices survive the reconnect.
            boolean speakerOn = this.audioController.isSpeakerPhoneOn();
            boolean micStatus = this.audioController.isMicrophoneOn();
            this.audioController = new ConferenceMediaController(this.sipSession);
            // The microphone flag is passed negated, so a muted microphone stays muted after the
            // reconnect.
            this.audioController.reconnectDeviceStateP2P(!micStatus, false, speakerOn);

            // When a Bluetooth headset is present, it is announced again and SCO is restored,
            // because the new controller starts without that state.
            if (this.hasBluetooth) {
                this.audioController.onBluetoothHeadphonePlugged(true);
                AppLog.info(TAG + " Have Bluetooth, init again");
                this.audioController.setBluetoothSco(true);
            }
        }
    }

    static boolean isExiting(ScreenAV screenAV) {
        return screenAV.exiting;
    }

    static VideoViewRenderer getArRenderer(ScreenAV screenAV) {
        return screenAV.localRenderer;
    }

    static ScaleGestureDetector getScaleDetector(ScreenAV screenAV) {
        return screenAV.scaleDetector;
    }

    static int computeFlags(ScreenAV screenAV, boolean startControl, boolean allow) {
        return screenAV.handleControlFocusMode(startControl, allow);
    }

    static boolean isRemoteStreamReady(ScreenAV screenAV) {
        return screenAV.isArAvailable();
    }

    static void sendHangupReason(AvCallSession session, String display, String reason) {
        sendHangUp(session, display, reason);
    }

    private void handleMcuEvent(JsonMessage message) {
        dispatchDrawAnnotation(message, false);
    }

    private void initScaleDetector() {
        // The scale detector is created only once; later calls keep the existing one.
        if (scaleDetector != null) return;
        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newScale = detector.getScaleFactor();
                // Pinch scaling multiplies onto the current zoom and is clamped to the range from
                // the minimum zoom to maxZoom, which defaults to 3.0. With a factor of 1.2, a zoom
                // of 2.8 would become 3.36 and is clamped to 3.0.
                setScaleFactor(ScreenAV.this, getScaleFactor(ScreenAV.this) * newScale);
                if (getScaleFactor(ScreenAV.this) > getMaxZoom(ScreenAV.this)) {
                    setScaleFactor(ScreenAV.this, getMaxZoom(ScreenAV.this));
                } else if (getScaleFactor(ScreenAV.this) < getMinZoom(ScreenAV.this)) {
                    setScaleFactor(ScreenAV.this, getMinZoom(ScreenAV.this));
                }

                // The renderer is only updated when the clamped value differs from the current
                // zoom, so pinching past a limit does no redundant work.
                if (getLocalZoom(ScreenAV.this) != getScaleFactor(ScreenAV.this)) {
                    getArRenderer(ScreenAV.this).setEglScale(getScaleFactor(ScreenAV.this));
                    setZoomLevel(ScreenAV.this, getScaleFactor(ScreenAV.this));
                }
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                setScaling(ScreenAV.this, true);
                return super.onScaleBegin(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                super.onScaleEnd(detector);
                setScaling(ScreenAV.this, false);
            }
        });
    }

    private void sendCameraStatus() {
        String targetId = findTrackedContactKey();
        if (!TextUtils.isEmpty(targetId)) {
            handleAnotherCameraEvent(false, targetId);
        }
    }

    private void updateRecordMenu() {
        if (optionsMenu == null) return;

        MenuItem policyItem = optionsMenu.getMenu().findItem(R.id.record_my_screen);

        if (policyItem != null) {
            policyItem.setTitle(isScreenCaptureServiceRunning() ? R.string.stop_record_my_screen : R.string.record_my_screen);

            boolean isOn;
            // Screen recording is disabled when app sharing is off or in picture-in-picture. It is
            // also disabled during AR and photo editing. During remote control, it is allowed only
            // when testing is enabled.
            if (!UserAccount.getInstance().isAppShareEnabled() || isPictureInPicture()) {
                isOn = false;
            } else {
                isOn = (!controlStarted && !arStarted2 && !isPhotoEditorShown) ||
                        (ConferenceConfiguration.isTestingEnabled && controlStarted && !arStarted2 && !isPhotoEditorShown);
            }

            policyItem.setEnabled(isOn);
        }

        MenuItem collapseItem = optionsMenu.getMenu().findItem(R.id.collapse_conference_interface);

        if (collapseItem != null) {
            collapseItem.setVisible(true);
        }
    }

    static boolean isHideSmallVideo(ScreenAV screenAV) {
        return screenAV.hideSmallVideo;
    }

    static int getActiveDrawIndex(ScreenAV screenAV) {
        return screenAV.activeDrawIndex;
    }

    static float getScaleFactor(ScreenAV screenAV) {
        return screenAV.scaleFactor;
    }

    static int computeLayoutOffset(ScreenAV screenAV, boolean videoEnabled, int outgoingFlag) {
        return screenAV.computeOrientation(videoEnabled, outgoingFlag);
    }

    static void dispatchTouch(ScreenAV screenAV, MotionEvent motionEvent) {
        screenAV.handleToolTouch(motionEvent);
    }

    private boolean prepareConnection() {
        // The preparing-for-connected event is broadcast before acceptCall, so listeners see it
        // before the call connects.
        NgnSipService.broadcastInviteEvent(
                new NgnInviteEventArgs(sipSession.getSessionId(),
                        NgnInviteEventTypes.PREPARING_FOR_CONNECTED, sipSession.getRemoteUri(), ""), (short) 0);
        return this.sipSession.acceptCall();
    }

    private void dispatchDrawAnnotation(JsonMessage drawCommand, boolean loadOnly) {
        String action = drawCommand.getAction();
        String drawType = drawCommand.getType();
        String stroke = drawCommand.getValue();
        String strokeWidth = drawCommand.getWidth();
        String color = drawCommand.getColor();
        String position = drawCommand.getPosition();
        String size = drawCommand.getSize();
        String sender = drawCommand.getSender();
        String resolution = drawCommand.getResolution();
        int drawAction;
        Bundle data = new Bundle();
        data.putString("freezeid", drawCommand.getFreezeId());
        data.putString("color", color);
        data.putString("width", strokeWidth);
        data.putString("type", drawType);
        data.putString("sender", sender);
        if (action.equals("draw>text")) {
            drawAction = 9;
            // Text values are URL-decoded; the other strokes are passed on unchanged.
            data.putString("value", StringUtil2.urlDecode(stroke));
            data.putString("position", position);
        } else if (action.equals("draw>line")) {
            drawAction = 1;
            data.putString("value", stroke);
        } else if (action.equals("draw>arrow")) {
            drawAction = 18;
            data.putString("value", stroke);
        } else if (action.equals("draw>ellipse")) {
            drawAction = 19;
            // Ellipse and rectangle arrive as a start point plus a size and are turned into
            // "x1,y1>x2,y2". For example, position "10,20" and size "30,40" give
            // "10,20>40.0,60.0". A malformed position or size throws while parsing.
            stroke = position + ">";
            String[] posData = position.split(",");
            String[] sizeData = size.split(",");
            float startX = Float.parseFloat(posData[0]);
            float startY = Float.parseFloat(posData[1]);
            float endX = startX + Float.parseFloat(sizeData[0]);
            float endY = startY + Float.parseFloat(sizeData[1]);
            stroke += endX + "," + endY;
            data.putString("value", stroke);
        } else if (action.equals("draw>rectangle")) {
            drawAction = 20;
            stroke = position + ">";
            String[] posData = position.split(",");
            String[] sizeData = size.split(",");
            float startX = Float.parseFloat(posData[0]);
            float startY = Float.parseFloat(posData[1]);
            float endX = startX + Float.parseFloat(sizeData[0]);
            float endY = startY + Float.parseFloat(sizeData[1]);
            stroke += endX + "," + endY;
            data.putString("value", stroke);
        } else if (action.equals("tick")) {
            drawAction = 21;
            data.putString("position", position);
        } else if (action.equals("cross")) {
            drawAction = 22;
            data.putString("position", position);
        } else if (action.equals("clear")) {
            drawAction = 12;
        } else if (action.equals("undo")) {
            drawAction = 13;
        } else if (action.equals("redo")) {
            drawAction = 14;
        } else if (action.equals("erase")) {
            drawAction = 23;
        } else {
            // An unknown action is passed on with draw_type -1 and is not dropped.
            drawAction = -1;
        }
        String command = drawCommand.getCommand();
        // While screen capture runs, a live message (not loadOnly) goes only to the live board.
        // Otherwise it is applied locally to the photo editor or AR view and always forwarded as a
        // draw message.
        if (isScreenCaptureServiceRunning() && !loadOnly) {
            data.putInt("draw_type", drawAction);
            data.putString("id", drawCommand.getId());
            sendDrawMessage(RecordingHandlerService.MSG_LIVE_BOARD, data);
        } else {
            if (guidanceInfo.isPhotoEditorStarted() && (command.equals("freeze") || command.equals("drawtool"))) {
                int currentDrawIndex = photoEditorView.getDrawIndex();
                // With loadOnly, the local view is not redrawn, but the current draw index is
                // still recorded in the forwarded data.
                if (!loadOnly) {
                    photoEditorView.handleReceivedMessage(currentDrawIndex, drawAction, data, drawCommand.getId());
                }
                data.putInt("index", currentDrawIndex);
            } else if (guidanceInfo.isARStarted() && command.equals("ar_annotate")) {
                int currentDrawIndex = localRenderer.getDrawIndex();
                data.putString("resolution", resolution);
                if (!loadOnly) {
                    localRenderer.handleReceivedMessage(currentDrawIndex, drawAction, data, drawCommand.getId());
                }
                data.putInt("index", currentDrawIndex);
                data.putBoolean("ar_annotate", true);
            }

            data.putString("id", drawCommand.getId());
            data.putInt("draw_type", drawAction);
            sendDrawMessage(RecordingHandlerService.MSG_DRAW, data);
        }
    }

    private boolean isRemoteGuidanceActive() {
        return guidanceInfo != null && guidanceInfo.isStartRemoteGuidance();
    }

    private void sendGuidanceStatus() {
        String targetId = findLocalStreamKey();
        if (!TextUtils.isEmpty(targetId)) {
            handleAnotherCameraEvent(false, targetId);
        }
    }

    private void showMessage(String description, boolean type) {
        updateScreenshareView(true, description, type);
    }

    static boolean isCameraSwitching(ScreenAV screenAV) {
        return screenAV.cameraSwitching;
    }

    static UVCCameraHelper getUsbCameraHelper(ScreenAV screenAV) {
        return screenAV.usbCameraHelper;
    }

    static void setHideSmallVideo(ScreenAV screenAV, boolean hide) {
        screenAV.hideSmallVideo = hide;
    }

    static int getLayoutValue(ScreenAV screenAV, boolean videoEnabled, int first, int second) {
        return screenAV.calculateLayout(videoEnabled, first, second);
    }

    static void dispatchToolEvent(ScreenAV screenAV, MotionEvent motionEvent, PhotoEditorMainMenu.ToolType type,
                                  String first, String second, int value) {
        screenAV.handleToolEvent(motionEvent, type, first, second, value);
    }

    private void notifyTrackedCameraOn() {
        String targetId = findTrackedContactKey();
        if (!TextUtils.isEmpty(targetId)) {
            handleAnotherCameraEvent(true, targetId);
        }
    }

    private void sendTickAnnotation(MotionEvent event) {
        // The tick position is sent together with the canvas size, so the receiver can scale it to
        // its own resolution.
        if (!isAnnotationBlocked()) {
            String position = event.getX() + "," + event.getY();
            String size = canvasView.getWidth() + "," + canvasView.getHeight();
            DrawMessage message = new DrawMessage("tick", position, size);
            // The colour is sent as six lowercase hex digits, e.g. 0xFF0000 becomes "ff0000".
            // Alpha bits above 24 would widen the string.
            message.color = String.format("%06x", colorPicker.getColor());
            conferenceController.sendAnnotation(message);
        }
    }

    private boolean isSessionActive() {
        AvCallSession session = sipSession;
        return session != null && session.isActive();
    }

}

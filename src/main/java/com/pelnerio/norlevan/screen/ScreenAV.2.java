package com.pelnerio.norlevan.screen;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Messenger;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import app.databinding.shared.ArDrawManager;
import app.ar.ChatUtils;
import app.colors.ColorPickerDialog;
import app.colors.PaintListener;
import com.google.ar.core.Anchor;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.ux.Coordinator;
import com.google.ar.sceneform.ux.Measuring;
import com.google.ar.sceneform.ux.PlaneDiscoveryController;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.call.PhonecallReceiver;
import com.pelnerio.norlevan.customview.ButtonMicrophone;
import com.pelnerio.norlevan.customview.CanvasView;
import com.pelnerio.norlevan.customview.PhotoEditorView;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.mcu.JsonMessage;
import com.pelnerio.norlevan.photoeditor.AddTextPopup;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;
import drawing.DrawMessage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Observer;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.vecmath.Vector2f;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.utils.AppLog;
import org.webrtc.EglRenderer;
import app.notification.AppContext;
import app.util.MediaFileHelper;

// In-call screen: photo editor, drawing and text listeners, the bluetooth SCO checker,
// the captured frame callback and the call-control click handler.
@SuppressLint("InflateParams")
public class ScreenAV extends BaseScreen implements Observer, Scene.OnUpdateListener, Scene.OnPeekTouchListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {


    private View rootView;
    private View cameraContainer;
    private RelativeLayout rootLayout;


    private TextView statusText;
    private TextView titleText;

    private VideoViewRenderer remoteRenderer;

    boolean externalCameraOpened = false;
    private boolean cameraSwitching;
    private boolean bluetoothActive;

    private boolean isScreenShareActive = false;
    private ImageView cameraIcon;
    float frameScaleX;
    boolean externalCameraProcessing = false;
    boolean externalCameraRequested = false;
    private boolean audioOnly;
    boolean ipCameraAvailable = false;
    boolean ipCameraOpened = false;

    private Handler uiHandler;

    private GestureDetector gestureDetector;
    private TimerTask refreshTask;
    private View reconnectingView;


    private View overlayView;
    DataChannelControlManager conferenceController;
    private boolean usbCameraConnected;
    private View.OnClickListener toolClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tool clicks are ignored unless a pending flag is set or AR or ARCore has started.
            if (!isPendingFlag(ScreenAV.this) && !getRemoteGuidanceInfo(ScreenAV.this).isARStarted() && !getRemoteGuidanceInfo(ScreenAV.this).isARCoreStarted()) {
                return;
            }
            refreshLayoutState(ScreenAV.this);
            int id = v.getId();
            if (id == R.id.vSetting) {
                showSettings(ScreenAV.this, v);
            } else if (id == R.id.ivReload) {
                // Reload and add only act on the measuring tool; with other tools these buttons do
                // nothing.
                if (getMainMenu(ScreenAV.this).getToolType() == PhotoEditorMainMenu.ToolType.Measuring) {
                    getMeasuring(ScreenAV.this).reset();
                }
            } else if (id == R.id.ivAdd) {
                if (getMainMenu(ScreenAV.this).getToolType() == PhotoEditorMainMenu.ToolType.Measuring) {
                    getMeasuring(ScreenAV.this).addPoint();
                }
            } else {
                // The last flag is true only when ARCore is not running.
                applyDisplayState(ScreenAV.this, id, true, !getRemoteGuidanceInfo(ScreenAV.this).isARCoreStarted());
            }
        }
    };
    boolean cameraBusy = false;
    private ImageView autoFocusButton;
    private ImageView flashIcon;
    private ImageView externalCameraButton;
    private ImageView deleteLocalButton;
    private ButtonMicrophone microphoneButton;
    private boolean isPhotoEditorShown = false;
    private float currentZoom = 1f;
    private View.OnClickListener callControlListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Once a hangup has been requested every control is ignored, so no action races with
            // call teardown.
            if (getHangupRequested(ScreenAV.this).get()) {
                return;
            }
            int id = v.getId();
            if (id == R.id.hangup_call) {
                hangUpCallFromView(ScreenAV.this);
            } else if (id == R.id.incall_control_speaker) {
                // With more than one audio route a bottom sheet lets the user pick one and the
                // controls are disabled until then; with a single route the speaker is just
                // toggled.
                if (getAudioController(ScreenAV.this).hasMultipleAudioRoutes()) {
                    setControlsEnabled(ScreenAV.this, false);
                    // 3 is BottomSheetBehavior.STATE_EXPANDED.
                    getBottomSheetBehavior(ScreenAV.this).setState(3);
                } else {
                    getAudioController(ScreenAV.this).toggleSpeaker();
                    v.setSelected(getAudioController(ScreenAV.this).isSpeakerOn());
                }
            } else if (id == R.id.bg_incall_control_microphone) {
                getAudioController(ScreenAV.this).toggleMicrophone();
                getButtonMicrophone(ScreenAV.this).setMicrophoneOnAndSelectedParent(getAudioController(ScreenAV.this).isMicrophoneOn());
                // The new microphone state is sent to the conference so other participants see it.
                conferenceController.sendMicrophoneState("", getAudioController(ScreenAV.this).isMicrophoneOn());
            } else if (id == R.id.incall_external_camera) {
                List<UsbDevice> cameras = getUsbCameraHelper(ScreenAV.this).S();

                // An open IP camera is closed first; the USB camera list is not consulted in that
                // case.
                if (ipCameraOpened) {
                    setPendingViewState(ScreenAV.this, -1);
                    if (isSharingLocal(ScreenAV.this))
                        applyMenuFlags(ScreenAV.this, false, getAudioController(ScreenAV.this).isVideoOn(), getAudioController(ScreenAV.this).isMicrophoneOn(),
                                false, false, true, false, false);
                    else hideArViews(ScreenAV.this);
                } else if (ScreenAV.this.externalCameraOpened) {
                    // Requests are dropped while a previous open or close is still in progress, so
                    // toggles cannot overlap.
                    if (!ScreenAV.this.externalCameraProcessing) {
                        setPendingViewState(ScreenAV.this, 1);
                        ScreenAV.this.externalCameraRequested = !ScreenAV.this.externalCameraOpened;
                        toggleExternalCamera(ScreenAV.this, !ScreenAV.this.externalCameraOpened, 1);
                    }
                } else {
                    // The chooser dialog is skipped when there is at most one USB camera and no IP
                    // camera, or when there is only the IP camera and no USB camera.
                    if (cameras.size() <= 1 && (!ScreenAV.this.ipCameraAvailable || cameras.size() <= 0)) {
                        if (ScreenAV.this.ipCameraAvailable) {
                            if (isSharingLocal(ScreenAV.this))
                                applyMenuFlags(ScreenAV.this, false, getAudioController(ScreenAV.this).isVideoOn(), getAudioController(ScreenAV.this).isMicrophoneOn(),
                                        false, false, true, true, true);
                            else if (!isCameraSwitchable(ScreenAV.this))
                                onArStateChanged(ScreenAV.this, 3);
                            else hideArViews(ScreenAV.this);
                        } else {
                            if (!ScreenAV.this.externalCameraProcessing) {
                                ScreenAV.this.externalCameraRequested = !ScreenAV.this.externalCameraOpened;
                                toggleExternalCamera(ScreenAV.this, !ScreenAV.this.externalCameraOpened, 1);
                            } else {
                                logMessage("Can not open/close external camera now because externalCameraProcessing!");
                            }
                        }
                    } else {
                        // Dialog entries list the USB cameras in order, then the IP camera last
                        // when available; e.g. two USB cameras plus IP camera give three entries,
                        // with index 2 being the IP camera.
                        String[] externalCameras = new String[cameras.size() + (ScreenAV.this.ipCameraAvailable ? 1 : 0)];
                        for (int i = 0; i < cameras.size(); i++) {
                            externalCameras[i] = UVCCameraHelper.I(cameras.get(i));
                        }
                        if (ScreenAV.this.ipCameraAvailable) {
                            externalCameras[cameras.size()] = getString(R.string.ip_camera);
                        }
                        ScreenAV.this.openDialog(R.string.external_camera_type, externalCameras, -1, 0, null, 0, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // An index below the USB camera count selects that USB camera; the
                                // index equal to the count is the IP camera entry appended above.
                                if (which < cameras.size()) {
                                    // external usb camera
                                    setPendingViewState(ScreenAV.this, -1);
                                    if (!ScreenAV.this.externalCameraProcessing) {
                                        ScreenAV.this.externalCameraRequested = !ScreenAV.this.externalCameraOpened;
                                        toggleExternalCameraAt(ScreenAV.this, !ScreenAV.this.externalCameraOpened, which, 1);
                                    }
                                } else if (which == cameras.size()) {
                                    // ip camera
                                    setPendingViewState(ScreenAV.this, -1);
                                    if (isSharingLocal(ScreenAV.this))
                                        applyMenuFlags(ScreenAV.this, false, getAudioController(ScreenAV.this).isVideoOn(), getAudioController(ScreenAV.this).isMicrophoneOn(),
                                                false, false, true, true, true);
                                    else if (!isCameraSwitchable(ScreenAV.this))
                                        onArStateChanged(ScreenAV.this, 2);
                                    else hideArViews(ScreenAV.this);
                                }
                                // The dialog is dismissed for every choice, including one that
                                // changes nothing.
                                dialog.dismiss();
                            }
                        });
                    }
                }
            } else if (id == R.id.incall_control_video) {
                // The button is selected while video is off, so its selection is the inverse of
                // the new enabled state.
                boolean newEnabled = !getAudioController(ScreenAV.this).isVideoOn();
                v.setSelected(!newEnabled);
                getAudioController(ScreenAV.this).setVideoMuted(!newEnabled);

                // When the renderers are swapped the local camera is drawn in the remote renderer,
                // so the camera-off overlay goes on whichever view currently shows it.
                VideoViewRenderer cameraController =
                        isRenderersSwapped(ScreenAV.this) ? getRemoteRendererOf(ScreenAV.this) : getArRenderer(ScreenAV.this);

                if (!isGuidanceActive(ScreenAV.this)) {
                    cameraController.setCameraIsOff(!newEnabled);
                } else {
                    if (isVideoActive(ScreenAV.this)) {
                        getArRenderer(ScreenAV.this).setCameraIsOff(!newEnabled);
                    }
                }
                setViewVisible(getVideoToggleButton(ScreenAV.this), newEnabled);
                // The camera state is broadcast to the conference after the local views are
                // updated.
                conferenceController.sendCameraState("", newEnabled);
            } else if (id == R.id.incall_switch_camera) {
                if (getSipSession(ScreenAV.this).isCameraSwitchAllowed()) {
                    switchCamera(ScreenAV.this);
                } else {
                    showToastForCode(R.string.not_allow_switch_camera, Toast.LENGTH_SHORT, true);
                }
            } else if (id == R.id.start_chat) {
                // Chat opens directly unless recording is active without the screen capture
                // service; then it is deferred and the call enters picture-in-picture first.
                if (!isRecordingActive(ScreenAV.this) || isScreenCaptureServiceRunning()) {
                    ScreenChat.open(ScreenAV.this, ChatUtils.toChatId(getRemoteContact(ScreenAV.this).getUserId()));
                } else {
                    getSipSession(ScreenAV.this).setAttachedObject(ChatUtils.toChatId(getRemoteContact(ScreenAV.this).getUserId()));
                    getSipSession(ScreenAV.this).setChatPending(true);
                    getSipSession(ScreenAV.this).setEnterPipPending(true);
                    updateLayoutState(ScreenAV.this);
                }
            } else if (id == R.id.incall_more) {
                showMoreMenu(ScreenAV.this, v);
            }
        }
    };
    String pendingAction = "";
    private PhonecallReceiver phoneReceiver;

    private boolean callActive = false;
    Messenger serviceMessenger = null;

    private boolean isActivityRotated = false;

    private Runnable bluetoothScoChecker = new Runnable() {
        @Override
        public void run() {
            AppLog.i("@bluetoothScoChecker currentAudioOutputDeviceType: " + getCurrentAudioOutputDeviceType(ScreenAV.this) + ", isBluetoothScoOn " + NgnApplication.getAudioManager().isBluetoothScoOn());
            // 7 and 26 are the Bluetooth SCO and BLE headset output device types
            if ((getCurrentAudioOutputDeviceType(ScreenAV.this) != 7) && (getCurrentAudioOutputDeviceType(ScreenAV.this) != 26)) {
                // Acts only during an established call and once the headset profile proxy is
                // available.
                if (getViewType(ScreenAV.this) == ViewType.ViewInCall && getBluetoothHeadset(ScreenAV.this) != null) {
                    boolean isConnected = false;
                    for (BluetoothDevice bluetoothDevice : getBluetoothHeadset(ScreenAV.this).getConnectedDevices()) {
                        if (getBluetoothHeadset(ScreenAV.this).isAudioConnected(bluetoothDevice)) {
                            // SCO is stopped for every device that still reports audio connected,
                            // and the loop keeps running until none does.
                            NgnApplication.getAudioManager().stopBluetoothSco();
                            isConnected = true;
                        }
                        AppLog.i("@bluetoothScoChecker connected device: " + bluetoothDevice.getName() + ", alias " + bluetoothDevice.getAlias() + ", getAddress " + bluetoothDevice.getAddress() + ", connected ? " + isConnected + ", isAudioConnected ? " + getBluetoothHeadset(ScreenAV.this).isAudioConnected(bluetoothDevice));
                    }
                    if (isConnected) {
                        // Re-posts itself every 1000 ms while any headset still has audio
                        // connected; when none has, the checker stops on its own.
                        ScreenAV.this.mHandler.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    private ViewType viewType = ViewType.ViewNone;

    private enum ViewType
    {
        ViewNone,
        ViewTrying,
        ViewInCall,
        ViewTermwait,
        ViewReconnecting;
    }

    private AtomicBoolean hangupRequested = new AtomicBoolean(false);
    private boolean autoPreview = true;
    private Timer hideTimer = null;
    private boolean isBluetoothAudio = false;

    private boolean wasInCallBeforeScreenShare = false;
    private Coordinator arCoordinator;

    private PlaneDiscoveryController planeDiscovery;
    private float deltaX, deltaY;

    private float minZoom = 1f;
    private float maxZoom = 3f;

    private Vector2f drawStartPoint;
    private PointF touchPoint;
    private ViewGroup controlsContainer;
    private CanvasView canvasView;

    private boolean dismissOnStop = false;

    private ColorPickerDialog colorPicker;
    private AddTextPopup photoEditorController;
    private Measuring measuring;
    private PhotoEditorView photoEditorView;
    private int audioRouteState = -1;
    private int lastAudioMode = -1;
    private int pendingAudioRouteState = -1;
    private boolean pipInScreenShare = getEngine().getSettings().getBoolean("PICTURE_IN_PICTURE_IN_SCREENSHARE", false);


    private int brightnessLevel = 100;

    private BluetoothAdapter bluetoothAdapter;

    float frameScaleY;
    private boolean chatVisible;

    private boolean editingPhoto;
    Anchor anchor;

    private EglRenderer.FrameListener frameListener = new EglRenderer.FrameListener() {
        Random random = new Random();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

        @Override
        public void onCaptureTimeOut() {
            // Skipped once the screen is finishing, so no dialog or toast is touched on a closing
            // activity.
            if (ScreenAV.this.isFinishing()) {
                return;
            }
            setWhiteboardActive(ScreenAV.this, false);
            getHostActivity(ScreenAV.this).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Dismissing can throw if the dialog's window is already gone; the failure is
                    // ignored so the toast below is still shown.
                    try {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                    } catch (Exception e) {
                    }
                    showToastForCode(R.string.string_notice_stuck_video, Toast.LENGTH_SHORT, true);
                }
            });
        }

        @Override
        public void onFrame(Bitmap bitmap, boolean freeze) {
            if (ScreenAV.this.isFinishing()) {
                return;
            }
            // A null bitmap means the capture failed; the whiteboard is switched off and the
            // progress dialog cleared so the screen does not stay stuck waiting.
            if (bitmap == null) {
                setWhiteboardActive(ScreenAV.this, false);
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                showToastForCode(R.string.failed_on_capture_frame, Toast.LENGTH_SHORT, true);
            } else {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // Suffix is drawn from [100000000, 999999999], so it is always nine digits;
                // together with the per-second timestamp it keeps two frames captured in the same
                // second from sharing a file name.
                int index = random.nextInt(900000000) + 100000000;
                // The name is built from the media directory, the timestamp and the suffix, e.g.
                // ".../Frame_2024-01-31-09-15-02-482913557.jpg"; the same path is sent to the
                // conference or the frozen view below.
                String filename = AppContext.getMediaDir().getAbsolutePath() + "/Frame_" + dateFormat.format(new Date(System.currentTimeMillis())).toString() + "-" + index + ".jpg";
                Log.e("monframe", "SAV onFrame path = " + filename + " isMutable ? " + bitmap.isMutable());
                // Only after the save succeeds is the bitmap handed to the editors and the path
                // announced, so peers are never told about a file that was not written.
                boolean save = MediaFileHelper.saveBitmapToFile(bitmap, new File(filename), Bitmap.CompressFormat.JPEG, false);
                if (!save) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    setWhiteboardActive(ScreenAV.this, false);
                    showToastForCode(R.string.failed_on_save_frame, Toast.LENGTH_SHORT, true);
                } else {
                String resolution = width + "," + height;
                    getPhotoEditorView(ScreenAV.this).setmBitmap(bitmap);

                    if (isVideoShared(ScreenAV.this)) {
                        getRemoteVideoController(ScreenAV.this).editorView.setmBitmap(bitmap);
                    }
                    // A frozen frame is announced to the conference over the data channel;
                    // otherwise it is shown locally on the UI thread, since onFrame may run on the
                    // renderer thread.
                    if (freeze) {
                        conferenceController.sendFrame("freeze", filename, resolution);
                    } else {
                        getHostActivity(ScreenAV.this).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showFrozenFor(ScreenAV.this, filename, getEditId(ScreenAV.this), resolution);
                            }
                        });
                    }
                }
            }
        }
    };
    private PhotoEditorMainMenu.DrawToolChangedListener toolMenuListener = new PhotoEditorMainMenu.DrawToolChangedListener() {
        @Override
        public void onToolTypeChanged(PhotoEditorMainMenu.ToolType toolType) {
            // Same guard as the tool click listener: tool changes are ignored outside pending or
            // AR modes.
            if (!isPendingFlag(ScreenAV.this) && !getRemoteGuidanceInfo(ScreenAV.this).isARStarted() && !getRemoteGuidanceInfo(ScreenAV.this).isARCoreStarted()) {
                return;
            }
            refreshLayoutState(ScreenAV.this);
            if (getMeasuring(ScreenAV.this) != null) {
                // Measuring is enabled only while the measuring tool is selected and is switched
                // off for every other tool.
                getMeasuring(ScreenAV.this).setEnabled(toolType.getViewId() == R.id.vMeasuring);
            }
            applyDisplayState(ScreenAV.this, toolType.getViewId(), false, true);
        }
    };
    private PaintListener penListener = new PaintListener() {
        @Override
        public void onStrokeWidthChanged(float width) {
            // Pen changes apply only while remote video is enabled or in picture-in-picture.
            if (!isRemoteVideoEnabled() && !isPictureInPicture()) {
                return;
            }
            updateDisplaySize(ScreenAV.this, getArRenderer(ScreenAV.this).getVideoSizeDisplay());
            // The menu shows the width scaled to frame pixels; e.g. a width of 10 with frameScaleX
            // 1.5 shows 15.
            getMainMenu(ScreenAV.this).setSize((int) (frameScaleX * width));
            // Only the plain video renderer takes the stroke width directly
            if (!getSipSession(ScreenAV.this).isScreenShared() && !getRemoteGuidanceInfo(ScreenAV.this).isARCoreStarted()) {
                getArRenderer(ScreenAV.this).setStrokeWidth(width);
            }
        }

        @Override
        public void onColorChanged(int color) {
            if (!isRemoteVideoEnabled() && !isPictureInPicture()) {
                return;
            }
            getMainMenu(ScreenAV.this).setColor(color);

            if (!getSipSession(ScreenAV.this).isScreenShared() && !getRemoteGuidanceInfo(ScreenAV.this).isARCoreStarted()) {
                getArRenderer(ScreenAV.this).setColor(color);
            } else if (!isVideoActive(ScreenAV.this)) {
                // Highlighter strokes are drawn semi-transparent
                int lineColor = getMainMenu(ScreenAV.this).getToolType() == PhotoEditorMainMenu.ToolType.HighlighterPen ? Color.argb(99, Color.red(color), Color.green(color), Color.blue(color)) : color;
                getArRenderer(ScreenAV.this).getLineTouch().setColor(lineColor);
            }
        }
    };
    private AddTextPopup.AddTextListener textListener = new AddTextPopup.AddTextListener() {
        @Override
        public void onTextAdded(String text) {
            // Local text labels are drawn only with a non-pen tool, without ARCore, and while
            // remote video or picture-in-picture is active.
            if (!getMainMenu(ScreenAV.this).isPenTool()) {
                if (!getRemoteGuidanceInfo(ScreenAV.this).isARCoreStarted() && (isRemoteVideoEnabled() || isPictureInPicture())) {
                    addTextDraw(getAddTextPopup(ScreenAV.this).getText(), getTouchX(ScreenAV.this), getTouchY(ScreenAV.this), getColorPicker(ScreenAV.this).getColor(), getColorPicker(ScreenAV.this).getTextSize());
                }
            }
            if (getRemoteGuidanceInfo(ScreenAV.this).isARCoreStarted()) {
                if (getSipSession(ScreenAV.this).isScreenShared()) {
                    // With ARCore and screen sharing, text is anchored in the scene; without an
                    // anchor nothing is added.
                    if (anchor != null) {
                        getArDrawManager(ScreenAV.this).addText(anchor, getEditId(ScreenAV.this), text, getColorPicker(ScreenAV.this).getColor());
                    }
                } else {
                    String position = getTouchX(ScreenAV.this) + "," + getTouchY(ScreenAV.this);
                    EglRenderer.SizeVideoDisplay sizeVideoDisplay = getArRenderer(ScreenAV.this).getVideoSizeDisplay();
                    String resolution = sizeVideoDisplay.getmWidth() + "," + sizeVideoDisplay.getmHeight();
                    DrawMessage drawMessage = new DrawMessage("draw>text", position, resolution);
                    drawMessage.text = text;
                    // The color is sent as lowercase hex; a fully opaque color keeps its alpha
                    // byte, so it can print as eight digits rather than six.
                    drawMessage.color = String.format("%06x", getColorPicker(ScreenAV.this).getColor());
                    conferenceController.sendArDraw(drawMessage);
                }
            }
        }

        private void addTextDraw(String text, float x, float y, int color, float textSize) {
            EglRenderer.SizeVideoDisplay sizeVideoDisplay = getArRenderer(ScreenAV.this).getVideoSizeDisplay();
            // Without a display size no scale can be computed, so the text is not drawn or sent.
            if (sizeVideoDisplay == null) return;
            updateDisplaySize(ScreenAV.this, sizeVideoDisplay);
            getCaptureList(ScreenAV.this).clear();
            String colorCode = String.format("%06x", color);
            // Size and position are scaled to frame pixels for peers, while the local label uses
            // the view coordinates; e.g. a touch at 100,50 with scales 2 and 2 is sent as
            // 200.0,100.0.
            String scaledSize = String.valueOf(frameScaleX * textSize);
            String fo = frameScaleX * x + "," + frameScaleY * y;
            String xy = x + "," + y;
            String totalSize = sizeVideoDisplay.getmFrameWidth() + "," + sizeVideoDisplay.getmFrameHeight();
            // The label is tied to the current draw index and its previous step, so peers can
            // order it among other strokes.
            int drawCount = getArRenderer(ScreenAV.this).getDrawIndex();
            String lastDrawStep = getArRenderer(ScreenAV.this).getDrawStep(drawCount);
            getArRenderer(ScreenAV.this).drawLabel(drawCount, text, xy, textSize, color, getEditId(ScreenAV.this), lastDrawStep, sizeVideoDisplay.getmWidth(), sizeVideoDisplay.getmHeight());
            getArRenderer(ScreenAV.this).invalidate();
            getMainMenu(ScreenAV.this).getInsertText().setSelected(true);
            // With a pending flag the text goes to the remote contact only; otherwise it is
            // broadcast while remote video is enabled and the resulting message is forwarded to
            // the MCU state.
            if (isPendingFlag(ScreenAV.this)) {
                DrawMessage drawMessage = new DrawMessage("draw>text", "", text, scaledSize, colorCode, fo);
                conferenceController.sendDrawToUser(getRemoteContact(ScreenAV.this).getUserId(), lastDrawStep, drawMessage);
            } else if (isRemoteVideoEnabled()) {
                JsonMessage jsonMessage = conferenceController.sendDraw(lastDrawStep, new DrawMessage("draw>text", "", text, scaledSize, colorCode, fo, "", totalSize));
                refreshVideoState(ScreenAV.this);
                forwardMcuState(ScreenAV.this, jsonMessage, true);
            }
        }

        @Override
        public void onTextCancelled() {
        }
    };

    private String lastDrawText = "";
    private Runnable hideControlsTask;
    private boolean isCallEnding = false;

}

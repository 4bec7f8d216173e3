package com.pelnerio.norlevan.screen;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Handler;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.ux.PlaneDiscoveryController;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.zenravo.ZenraVo;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.pelnerio.norlevan.call.PhonecallReceiver;
import com.pelnerio.norlevan.customview.ButtonMicrophone;
import com.pelnerio.norlevan.customview.PhotoEditorView;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.maps.LocationInfo;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import conference.CallManager;
import app.notification.AppFlags;
import org.norlevan.ngn.sip.AvCallSession;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("InflateParams")
public class ScreenAV extends BaseScreen implements Observer, Scene.OnUpdateListener, Scene.OnPeekTouchListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private enum ViewType {
        ViewNone,
        ViewTrying,
        ViewInCall,
        ViewTermwait,
        ViewReconnecting
    }

    /**
     * Atomic because the hangup state is read from timer threads and delayed handler tasks as well
     * as the UI thread.
     */
    private AtomicBoolean hangupRequested = new AtomicBoolean(false);
    private AvCallSession sipSession; // SIP Session

    private boolean audioOnly;
    private boolean isVideoCall;
    private boolean callConnected;
    private long startTime;
    private TimerTask refreshTask;
    private boolean cameraSwitching;
    private boolean chatVisible;
    private boolean cameraPaused;
    private int displayMode = 1;
    private boolean showControls = true;

    private PhonecallReceiver phoneReceiver; // Phonecall Receiver
    private CallManager callManager;

    private LayoutInflater inflater; // layout inflater
    private Toast toast;
    private Handler uiHandler;

    private Runnable hideControlsTask;
    private boolean isActivityRotated = false;
    private AvCallSession.CallLogWriter logger;
    private View overlayView;
    private View overlayView2;
    private TextView infoTextView;
    private ImageView cameraIcon2;
    private Drawable headsetIcon;

    private VideoViewRenderer localRenderer;
    private VideoViewRenderer remoteRenderer;

    private boolean hasBluetooth;
    private BroadcastReceiver broadcastReceiver2; // Broadcast Receiver
    private BluetoothAdapter bluetoothAdapter;

    // Photo-Editor

    private PhotoEditorView photoEditorView; // photo-editor view

    private LocationInfo locationInfo3;
    private ButtonMicrophone microphoneButton;
    private PlaneDiscoveryController planeDiscovery;

    private List pendingItems = new ArrayList<>();
    private int activeDrawIndex = -1;
    private float maxZoom = 3.0f;
    private boolean isZoomLocked = false;
    private boolean dragging = false;

    DataChannelControlManager conferenceController;


    /**
     * Stays ViewNone until a call view is shown. The attach handler checks for ViewInCall before
     * it changes any streams.
     */
    private ViewType viewType = ViewType.ViewNone; // current view type
    PopupMenu popupMenu;

    /**
     * Listener for USB device events. d is attach, a is detach, c is connect and b is disconnect,
     * as each one's log label shows, and each gates on the helper and hangup state before touching
     * the session.
     */
    private UVCCameraHelper.f usbDeviceListener = new UVCCameraHelper.f() {
        private void logDeviceInfo(UsbDevice device) {
            String deviceInfo = device.getDeviceName()+", "+device.getDeviceClass()+", "+device.getDeviceId()+", "+device.getProductId()+", "+device.getVendorId()+", "+device.getInterfaceCount();
            deviceInfo += ", "+device.getManufacturerName()+", "+UVCCameraHelper.I(device)+", "+device.getConfigurationCount();
            deviceInfo += ", "+device.getVersion();
            logMessage("DEVICE: " + deviceInfo+". Full info: "+device.toString()+"\n\n");
        }
        @Override
        public void d(UsbDevice device) {

            // Device callbacks can still arrive after the helper is released, so each entry point
            // returns when it is null.
            if(getUsbCameraHelper(ScreenAV.this) == null) {
                logMessage("SAV @onAttachDev: usb camera helper already released!");
                return ;
            }

            logMessage("-----------------------------------------------------");
            logMessage("-----------------------------------------------------");
            logMessage("onAttachDev count = " + getUsbCameraHelper(ScreenAV.this).R());

            logDeviceInfo(device);

            // camera not available
            if (getUsbCameraHelper(ScreenAV.this).R() == 0)
                return ;
            if (!getUsbCameraHelper(ScreenAV.this).V(device)) {
                // not camera device
                logMessage("it is not camera device!");
                return ;
            }
            // TV boxes do not use the external camera
            if(android.os.Build.MODEL.toLowerCase().contains("tvbox")) {
                logMessage("it is TVBox, do not open the external camera");
                return;
            }
            // RockChip will NOT use external camera
            if(AppFlags.isRockchipDevice()) {
                logMessage("it is Rockchip device, do not open the external camera");
                return;
            }

            // A repeated attach is dropped only when the camera is both attached and connected. An
            // attached camera that is not yet connected goes through this setup again.
            if(hasExternalCamera && cameraBusy2) {
                logMessage("USB external device already connected");
                return;
            }
            hasExternalCamera = true;
            // Clearing the count here gives each new attach a fresh allowance of two watchdog
            // retries.
            setPendingCountValue(ScreenAV.this, 0);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // check if it is PVC
                    boolean isProductCarema = getUsbCameraHelper(ScreenAV.this).c0(device.getProductName(), device.getVendorId());
                    // initial ZenraVo SDK
                    if(!isCallConnecting(ScreenAV.this) && isProductCarema) {
                        setCallStarting(ScreenAV.this, true);
                        ZenraVo.getInstance().initSdk(getActivityContext());
                        ZenraVo.getInstance().addListener(glassesListener);
                    }

                    showToast(com.pelnerio.facepro.R.string.external_camera_attached, Toast.LENGTH_SHORT);

                    // The attach toast is shown in any view, but the stream and preview updates
                    // below happen only during an active call.
                    if(getViewType(ScreenAV.this) != ViewType.ViewInCall)
                        return;

                    // A product camera changes nothing here unless video is already shared.
                    if (isProductCarema && !isVideoShared(ScreenAV.this)) {
                        return;
                    }

                    if(isShareModeActive(ScreenAV.this) || externalCameraFlag) {
                        getHandler(ScreenAV.this).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Every condition is checked again after the 1-second delay,
                                // because the call may end, the view may change or the camera may
                                // be detached in the meantime.
                                if(hasExternalCamera && !remoteVideoOn && getViewType(ScreenAV.this) == ViewType.ViewInCall && isVideoMode(ScreenAV.this) && !getHangupRequested(ScreenAV.this).get() && !hasOverlayPermission(ScreenAV.this)) {
                                    forwardStreamState(ScreenAV.this, true, 1); // share mode
                                }
                            }
                        }, 1000L);
                    }

                    // update preview
                    if(getPreviewImage(ScreenAV.this) != null && !hasOverlayPermission(ScreenAV.this))
                        getPreviewImage(ScreenAV.this).setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void a(UsbDevice device) {
            logMessage("onDettachDev > "+hasExternalCamera+", "+cameraActive);

            if(!hasExternalCamera)
                return;

            // clean up the status
            hasExternalCamera = false;
            // Clearing cameraActive here keeps an armed watchdog from reopening the detached
            // camera.
            cameraActive = false;
            setPendingCountValue(ScreenAV.this, 0);
            // Clearing this flag means no retry is attempted after a detach.
            cameraRetrying = false; // do not retry


            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isShareModeActive(ScreenAV.this) || cameraBusy2) {
                        forwardStreamState(ScreenAV.this, false, 1);
                    }
                    // The preview image stays visible while a camera open is pending.
                    if(getPreviewImage(ScreenAV.this) != null && !pendingCameraOpen)
                        getPreviewImage(ScreenAV.this).setVisibility(View.GONE);

                    // show notification
                    if (!getHangupRequested(ScreenAV.this).get() && !isDestroyed() && !isFinishing())
                        showToast(com.pelnerio.facepro.R.string.external_camera_detached, Toast.LENGTH_SHORT);
                }
            });

            // The processing flag is cleared even when the UI work posted above has not yet run.
            arStarted3 = false;
        }


        @Override
        public void c(UsbDevice device, boolean isConnected) {

            logMessage("onConnectDev > "+isConnected+", "+cameraBusy2+", "+isSharingLocal(ScreenAV.this));

            // The flag is set before the release and hangup check, so it stays true even when this
            // callback returns early.
            cameraBusy2 = true;

            if(getUsbCameraHelper(ScreenAV.this) == null || getHangupRequested(ScreenAV.this).get()) {
                arStarted3 = false;
                return;
            }

            String cameraModel = normalExternalCameraConfigInfo.optString("camera_type", "normal");
            // Only the exact type string "pv600sh" counts as 4K. A missing key falls back to
            // "normal", which is not 4K.
            boolean is4kCamera = "pv600sh".equals(cameraModel);
            // update sip session & notify external camera source changed
            getSipSession(ScreenAV.this).setExternalCameraMode(true, isSharingLocal(ScreenAV.this), is4kCamera);
            getAudioController(ScreenAV.this).setExternalCamera(true, cameraModel);
            // When not sharing locally, the camera is turned on at once. When sharing, the menu
            // flags wait until the video is connected.
            if(!isSharingLocal(ScreenAV.this)) {
                getAudioController(ScreenAV.this).setCameraOn(true);
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // retry until the video is connected
                        if(getSipSession(ScreenAV.this).isVideoConnected()) {
                            applyMenuFlags(ScreenAV.this, true, getAudioController(ScreenAV.this).isCameraOn(), getAudioController(ScreenAV.this).isMicrophoneOn(), cameraBusy2, false, remoteVideoOn, canUseCamera(ScreenAV.this), false);
                        }else if(cameraBusy2) {
                            // Polls every 500 ms until the video connects. Polling stops once
                            // cameraBusy2 is cleared, which the disconnect handler does.
                            mHandler.postDelayed(this, 500L);
                        }
                    }
                });
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(getUsbCameraHelper(ScreenAV.this) == null || getHangupRequested(ScreenAV.this).get()) {
                        arStarted3 = false;
                        return;
                    }

                    logMessage("CONNECTED DEVICE ok: " + getUsbCameraHelper(ScreenAV.this).M() + "x" + getUsbCameraHelper(ScreenAV.this).L());

                    refreshStream(ScreenAV.this);
                    getOverlayViewA(ScreenAV.this).setVisibility(View.VISIBLE);

                    if(!isSharingLocal(ScreenAV.this)) {
                        setViewVisible(getVideoToggleButton(ScreenAV.this), false);
                        setViewVisible(getCameraButton(ScreenAV.this), false);

                        // The same renderer selection appears in the disconnect handler, and the
                        // two must stay in step. No renderer is chosen in picture-in-picture,
                        // guidance or photo-editor mode, unless guidance runs with video active.
                        VideoViewRenderer curFragment = null;
                        if(isGuidanceActive(ScreenAV.this) && isVideoActive(ScreenAV.this))
                            curFragment = getArRenderer(ScreenAV.this);
                        else if(isPictureInPicture() || isGuidanceActive(ScreenAV.this) || isPhotoEditorShown())
                            curFragment = null;
                        else if(isCameraPaused(ScreenAV.this))
                            curFragment = getRemoteRendererOf(ScreenAV.this);
                        else
                            curFragment = getArRenderer(ScreenAV.this);

                        if(curFragment != null) {
                            // Mirroring is off for the external camera. The disconnect handler
                            // turns it back on outside guidance and screen share.
                            curFragment.setMirror(false, getSipSession(ScreenAV.this).isMirrored());
                            if (getSipSession(ScreenAV.this).isRemoteVisible()) {
                                curFragment.setForceHideVideoView(false);
                            }
                        }

                        if(isVideoShared(ScreenAV.this) && !isScreenShareActive3(ScreenAV.this) && !isGuidanceActive(ScreenAV.this))
                            updateCallInfo(ScreenAV.this, false, isScreenShareActive3(ScreenAV.this) || isGuidanceActive(ScreenAV.this), getFreezeId5(ScreenAV.this));
                    }

                    // Z and elevation of -1 keep the camera overlay below the other views.
                    getOverlayViewA(ScreenAV.this).setZ(-1);
                    getOverlayViewA(ScreenAV.this).setElevation(-1);

                    try {
                        getOverlayView(ScreenAV.this).setVisibility(View.VISIBLE);
                        getOverlayView(ScreenAV.this).setZ(-1);
                        getOverlayView(ScreenAV.this).setElevation(-1);
                    }catch (Exception ex){}

                    setPendingCountValue(ScreenAV.this, getPendingCount(ScreenAV.this) + 1);

                    // check broken pipe, close - reopen flow
                    if(getPendingCount(ScreenAV.this) < 3) {

                        // A fresh Timer is created on each connect because a cancelled Timer
                        // cannot schedule again.
                        setCallTimer(ScreenAV.this, new Timer());
                        getHideTimer(ScreenAV.this).schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // stop timer
                                try { getHideTimer(ScreenAV.this).cancel();} catch (Throwable tt){}

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        logMessage("No Data, try agian > "+cameraActive);

                                        // The reopen runs only while cameraActive is still true.
                                        // Detach clears cameraActive, so a camera unplugged during
                                        // the 5-second wait is never reopened.
                                        if(cameraActive && getUsbCameraHelper(ScreenAV.this).X()) {
                                            // no data yet, try again
                                            cameraRetrying = true;
                                            getUsbCameraHelper(ScreenAV.this).y0();
                                            getUsbCameraHelper(ScreenAV.this).r(); // reopen again
                                        }
                                    }
                                });
                            }
                        }, 5 * 1000L );
                    }
                }
            });
            // The processing flag is cleared on the calling thread, without waiting for the posted
            // UI work to finish.
            arStarted3 = false;
        }

        @Override
        public void b(UsbDevice device) {

            logMessage("onDisConnectDev > externalCameraConnected = "+cameraBusy2+ ", isStartClicked="+cameraActive);

            // The watchdog is cancelled before any early return, so a disconnect always stops a
            // pending reopen, even when the rest of this handler is skipped.
            if(getHideTimer(ScreenAV.this) != null) {
                try {
                    getHideTimer(ScreenAV.this).cancel();
                } catch (Throwable tt){}
                setCallTimer(ScreenAV.this, null);
            }

            // A disconnect is ignored while cameraActive is set. Only a disconnect of a connected
            // camera that is not in that state resets the external-camera mode.
            if(cameraActive)
                return ;
            if(!cameraBusy2)
                return ;

            arStarted3 = false;
            cameraBusy2 = false;

            // update sip session & notify external camera source changed
            getSipSession(ScreenAV.this).setExternalCameraMode(false, isSharingLocal(ScreenAV.this), false);
            getAudioController(ScreenAV.this).resetExternalCamera();
            if (!isSharingLocal(ScreenAV.this)) {
                if(getSipSession(ScreenAV.this).isPreviewing()) {
                    getAudioController(ScreenAV.this).setCameraOn(false);
                    logMessage("stopSendingVideoData > false");

                    // data channel media CAPABILITY MESSAGE
                    if(isVideoActive(ScreenAV.this)) {
                        // The capability message is sent before the preview size changes back.
                        conferenceController.sendCameraCapability(getRemoteContact(ScreenAV.this).getUserId(), buildCameraCapabilityBundle(ScreenAV.this, getSipSession(ScreenAV.this), getAudioController(ScreenAV.this), getUsbCameraHelper(ScreenAV.this), ipCameraController));
                        getSipSession(ScreenAV.this).adjustPreviewSizeByName("increase-remote-guidance", false);
                    } else {
                        getSipSession(ScreenAV.this).adjustPreviewSizeOnly(2, false);
                    }
                }
            }else {
                if(getSipSession(ScreenAV.this).isVideoConnected())
                    applyMenuFlags(ScreenAV.this, true, getAudioController(ScreenAV.this).isCameraOn(), getAudioController(ScreenAV.this).isMicrophoneOn(), cameraBusy2, false, remoteVideoOn, canUseCamera(ScreenAV.this), false);
            }

            // update UI, audio and video mode to refresh icons
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    refreshStream(ScreenAV.this);
                    if(getOverlayViewA(ScreenAV.this) != null)
                        getOverlayViewA(ScreenAV.this).setVisibility(View.GONE);
                    if(getOverlayView(ScreenAV.this) != null)
                        getOverlayView(ScreenAV.this).setVisibility(View.GONE);

                    if (!isSharingLocal(ScreenAV.this)) {
                        setViewVisible(getVideoToggleButton(ScreenAV.this), !getSipSession(ScreenAV.this).isRemoteVisible());
                        setViewVisible(getCameraButton(ScreenAV.this), !getSipSession(ScreenAV.this).isRemoteVisible());

                        VideoViewRenderer curFragment = null;
                        if(isGuidanceActive(ScreenAV.this) && isVideoActive(ScreenAV.this))
                            curFragment = getArRenderer(ScreenAV.this);
                        else if(isPictureInPicture() || isGuidanceActive(ScreenAV.this) || isPhotoEditorShown())
                            curFragment = null; // no video fragment in PIP mode / Guidance mode / Photo Editor mode
                        else if(isCameraPaused(ScreenAV.this))
                            curFragment = getRemoteRendererOf(ScreenAV.this);
                        else
                            curFragment = getArRenderer(ScreenAV.this);

                        // update remote / local video fragment setting
                        if(curFragment != null) {
                            curFragment.setMirror(!isGuidanceActive(ScreenAV.this) && !isScreenShareActive3(ScreenAV.this), getSipSession(ScreenAV.this).isMirrored());
                            // The local renderer flag is set only with active video and either no
                            // external camera or local sharing.
                            curFragment.setLocalRenderer(isVideoActive(ScreenAV.this) && (!getAudioController(ScreenAV.this).isUsingExternalCamera() || isSharingLocal(ScreenAV.this)));
                        }

                        if(getSipSession(ScreenAV.this).isRemoteVisible()) {
                            // While the camera is paused, the chosen renderer is force-hidden and
                            // the layout is left unchanged.
                            if(isCameraPaused(ScreenAV.this) && curFragment != null)
                                curFragment.setForceHideVideoView(true);
                            else {
                                setVisibleFlag(ScreenAV.this, !isCameraPaused(ScreenAV.this));
                                if(!isPictureInPicture() && !isGuidanceActive(ScreenAV.this) && !isPhotoEditorShown()) {
                                    refreshVideoLayout(ScreenAV.this);
                                }

                            }
                        }
                    }

                    if(isVideoShared(ScreenAV.this)) {
                        refreshVideoVisibility(ScreenAV.this);
                    }

                    // Output adaptation is reset to zeros after the external camera goes away.
                    if(getSipSession(ScreenAV.this).isPreviewing())
                        getSipSession(ScreenAV.this).setAdaptOutput(0, 0, 0);

                }
            });

            // data channel media CAPABILITY MESSAGE
            if(getAudioController(ScreenAV.this).isCameraOn()) {
                conferenceController.sendCameraCapability(getRemoteContact(ScreenAV.this).getUserId(), buildCameraCapabilityBundle(ScreenAV.this, getSipSession(ScreenAV.this), getAudioController(ScreenAV.this), getUsbCameraHelper(ScreenAV.this), ipCameraController));
            }
        }

        @Override
        public void onCancel(UsbDevice device) {

            logMessage("onCancel > externalCameraProcessing ? "+arStarted3);

            // A cancelled request only ends the processing state. No other camera state changes.
            arStarted3 = false;
        }

    };

    /**
     * Starts and stops the camera preview as the preview surface is created and destroyed.
     */
    private CameraViewInterface.Callback cameraViewCallback = new CameraViewInterface.Callback() {

        @Override
        public void onSurfaceCreated(CameraViewInterface cameraViewInterface, Surface surface) {

            if(getUsbCameraHelper(ScreenAV.this) == null)
                return ;

            logMessage("onSurfaceCreated: cam-opened ? "+getUsbCameraHelper(ScreenAV.this).W()+", cam-previewed ? "+getUsbCameraHelper(ScreenAV.this).d0());

            // Returns unless W() is true and d0() is false, so preview is started at most once for
            // each surface.
            if (!getUsbCameraHelper(ScreenAV.this).W() || getUsbCameraHelper(ScreenAV.this).d0()) {
                return;
            }
            getUsbCameraHelper(ScreenAV.this).x0();
        }

        @Override
        public void onSurfaceChanged(CameraViewInterface cameraViewInterface, Surface surface, int width, int height) {

            if(getUsbCameraHelper(ScreenAV.this) == null)
                return ;

            logMessage("onSurfaceChanged: cam-opened ? "+getUsbCameraHelper(ScreenAV.this).W()+", cam-previewed ? "+getUsbCameraHelper(ScreenAV.this).d0());

        }

        @Override
        public void onSurfaceDestroy(CameraViewInterface cameraViewInterface, Surface surface) {

            if(getUsbCameraHelper(ScreenAV.this) == null)
                return ;

            logMessage("onSurfaceDestroy: cam-opened ? "+getUsbCameraHelper(ScreenAV.this).W()+", cam-previewed ? "+getUsbCameraHelper(ScreenAV.this).d0());

            // The mirror check of onSurfaceCreated: y0() runs only when both W() and d0() are
            // true.
            if (getUsbCameraHelper(ScreenAV.this).W() && getUsbCameraHelper(ScreenAV.this).d0()) {
                getUsbCameraHelper(ScreenAV.this).y0();
            }
        }
    };

    /**
     * Supplies the two overlay views to the USB camera helper.
     */
    private UVCCameraHelper.g_2 cameraViewProvider = new UVCCameraHelper.g_2() {
        @Override
        public View a() {
            // This may be called off the UI thread. The view is returned at once, before the
            // posted visibility change has run.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(getOverlayView(ScreenAV.this) != null) {
                        getOverlayView(ScreenAV.this).setVisibility(View.VISIBLE);
                        getOverlayView(ScreenAV.this).setZ(-1);
                        getOverlayView(ScreenAV.this).setElevation(-1);
                    }
                }
            });
            return getOverlayView(ScreenAV.this);
        }

        @Override
        public View b() {
            return getOverlayViewA(ScreenAV.this);
        }

    };

    boolean hasExternalCamera = false;
    /**
     * Set on connect and cleared on disconnect. The polling loop and the attach duplicate check
     * depend on it.
     */
    boolean cameraBusy2 = false; // external camera connected
    boolean cameraActive = false; // external camera start clicked
    boolean arStarted3 = false; // indicate that external-camera processing is in progress
    boolean externalCameraFlag = false;
    boolean cameraRetrying = false;
    boolean pendingCameraOpen = false;
    boolean remoteVideoOn = false;
    boolean callActive = false;

    int drawCounter = 0;


    int callState = 0;
    Messenger remoteMessenger=null;
    Messenger serviceMessenger=null;

}

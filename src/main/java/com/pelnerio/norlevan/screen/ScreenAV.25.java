package com.pelnerio.norlevan.screen;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioDeviceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.ar.sceneform.Scene;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.PTZMenu;
import com.pelnerio.norlevan.customview.PhotoEditorView;
import com.pelnerio.norlevan.customview.RemoteGuidanceMenu;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.maps.LocationInfo;
import com.pelnerio.norlevan.mcu.ConferenceConfiguration;
import com.pelnerio.norlevan.mcu.ConferenceController;
import com.pelnerio.norlevan.mcu.RemoteGuidanceInformation;
import com.pelnerio.norlevan.model.UserIdentityCardInfo;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;
import com.pelnerio.norlevan.service.RecordingHandlerService;
import com.pelnerio.norlevan.service.ScreenCaptureService;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.vecmath.Vector2f;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.sip.NgnSipSession;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.ConfigDefaults;
import org.norlevan.ngn.utils.StringUtil2;

import app.binding.AudioRouteBinding;
import app.binding.InCallBaseBinding;
import app.conference.ConferenceMediaController;
import dialog.DialogUtils;
import app.discovery.DiscoveryDefaults;
import util.DeviceUtils;

@SuppressLint("InflateParams")
public class ScreenAV extends BaseScreen implements
        Observer,
        Scene.OnUpdateListener,
        Scene.OnPeekTouchListener,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private TextView statusText2;
    private ImageView cameraIcon;
    private AvCallSession sipSession;
    private RemoteGuidanceInformation guidanceInfo;
    private NgnContact remoteContact;
    private View overlayView;
    private NgnContact localContact;
    private Vector2f touchPoint;
    private ConferenceMediaController audioController;
    private Handler uiHandler;
    private InCallBaseBinding arFragment;
    private AudioRouteBinding audioOutputBinding;
    private BottomSheetBehavior bottomSheet;
    Intent pendingIntent;
    private OrientationEventListener orientationListener;
    boolean callActive;
    private BluetoothAdapter bluetoothAdapter;
    private boolean isVideoCall;
    private PhotoEditorView photoEditorView;
    private PhotoEditorMainMenu photoEditorMenu;
    private LocationInfo localLocation;
    private TimerTask timerTask;
    private PTZMenu ptzMenu;
    RemoteGuidanceMenu remoteGuidanceMenu;
    private LocationInfo remoteLocation;
    ConferenceController conferenceController;
    private UVCCameraHelper usbCameraHelper;
    private ConferenceConfiguration.MenuState menuState;
    private boolean cameraBusy;
    private AvCallSession.CallLogWriter logger;
    private boolean callStarted;
    private boolean autoOpenExternalCamera;
    private float pinchScale;
    private boolean controlStarted;
    private boolean guidanceEnabled;
    private boolean controlsHidden;
    private LayoutInflater inflater;
    private boolean pipAllowed;
    PopupMenu popupMenu;
    private View rootView;
    private Timer refreshTimer;
    private View pipView;
    private View controlsView;
    private VideoViewRenderer remoteRenderer;
    private VideoViewRenderer localRenderer;
    private String itemCode;
    private ViewType viewType = ViewType.ViewNone;
    private Activity activity = this;
    private AtomicBoolean callTerminated = new AtomicBoolean(false);
    private boolean isActivityRotated = false;
    private int displayMode = 1;
    private boolean showControls = true;
    private List pendingItems = new ArrayList<>();
    private Timer durationTimer = null;
    private boolean isScreenShareActive = false;
    private float minZoom = 1.0F;
    private float maxZoom = 3.0F;
    private boolean isZoomLocked = false;
    private int audioRouteState = -1;
    private int pendingAudioRoute = -1;
    private boolean hqPhotoCapturing = false;
    private boolean isPhotoEditorShown = false;
    private String pendingAction = "";
    boolean hasExternalCamera = false;
    boolean cameraBusy2 = false;
    boolean pendingCameraOpen = false;
    boolean remoteVideoOn = false;
    boolean cameraStateFlag = false;
    int stateCounter = 0;
    Messenger remoteMessenger = null;
    Messenger serviceMessenger = null;

    private enum ViewType {
        ViewNone,
        ViewTrying,
        ViewInCall,
        ViewTermwait,
        ViewReconnecting
    }

    public void stopScreenCapture(int result) {
        ScreenCaptureService.logInfo("SAV stopScreenCapture isCallTerminated= " + callTerminated.get() + ", reason = " + result);

        sipSession.setFlashOn(false);

        // Screen-share mode 2 draws into a texture view, so that view is hidden and detached here.
        if (getEngine().getConfiguration().getInt("MISC_SCREENSHARE_MODE", ConfigDefaults.DEFAULT_SCREENSHARE_MODE) == 2) {
            arFragment.screenShareView.setVisibility(View.INVISIBLE);
            sipSession.setTextureViewOnly(null);
        }

        sendDrawMessage(RecordingHandlerService.MSG_STOP, null);
        Intent screenCaptureService = new Intent(activity, ScreenCaptureService.class);
        activity.stopService(screenCaptureService);
        // Once the call has terminated, the service is still stopped but the stream and layout are
        // not restored.
        if (callTerminated.get()) {
            return;
        }
        if (null != sipSession) {
            sipSession.setPendingRelease(false);
            sipSession.adjustPreviewSizeOnly(2, false);
        }
        sendStreamRequest(true, audioController.isCameraOn(), audioController.isAudioEnabled(), cameraBusy2, false, remoteVideoOn, isCallDialing(), false);
        updateConferenceLayout();
    }


    public boolean isRemoteVideoEnabled() {
        return cameraBusy;
    }

    public boolean isScreenCaptureServiceRunning() {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // The service counts as running only when the exact ScreenCaptureService class name
            // appears in the running services list.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (ScreenCaptureService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }


    public boolean isPhotoEditorShownFlag() {
        return isPhotoEditorShown;
    }


    public void showUploadProgress(final int percentage) {
        if (mProgressDialog != null) {
            mProgressDialog.setMessage(getString(R.string.str_uploading) + getString(R.string.label_document_uploading_x, percentage));
        }
    }

    public boolean isPictureInPicture() {
        return isScreenShareActive;
    }

    public boolean isHqPhotoCapturing() {
        return hqPhotoCapturing;
    }


    public void sendDrawMessage(int id, Bundle bundle) {
        // Messages are only sent while the call is active; a RemoteException while sending is
        // logged and the message is dropped.
        if (!callActive) {
            return;
        }
        Message mainMsg = Message.obtain(null, id, 0, 0);
        try {
            if (bundle != null) {
                mainMsg.setData(bundle);
            }
            AppLog.logMessaging("SAV @sendDrawMessage > action = " + id + " " + StringUtil2.bundleToString(bundle));
            // replyTo lets the service answer through remoteMessenger.
            mainMsg.replyTo = remoteMessenger;
            serviceMessenger.send(mainMsg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    void startHqPhotoCountdown() {
        runOnUiThread(new Runnable() {
            private ProgressDialog progressDialog;
            int countdown = 5;

            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(ScreenAV.this);
                    progressDialog.setMessage(getString(R.string.processing));
                    progressDialog.show();
                }
                // The shared countdown view is only updated for values 0 and above, so the final
                // -1 pass never pushes a negative count to it.
                if (isVideoShared(ScreenAV.this) &&  countdown >= 0) {
                     getRemoteVideoController(ScreenAV.this).getCountdownView().setCurrentCountTime(countdown);
                }
                if (countdown > 0) {
                    progressDialog.setMessage(getString(R.string.capture_hq_photo_delay_x, countdown));
                    // Each tick shows the remaining seconds, then reposts itself one second later;
                    // a countdown of 5 gives five one-second steps (5 down to 1) before the zero
                    // step.
                    mHandler.postDelayed(this, 1000);
                    countdown--;
                } else if (countdown == 0) {
                    progressDialog.dismiss();
                    showToast(R.string.capture_hq_photo_starting, 0);
                    countdown--;
                    mHandler.postDelayed(this, 200);
                }  else {
                    captureExternalCameraPhoto();
                }
            }
        });
    }

    void captureExternalCameraPhoto() {
        if (usbCameraHelper != null) {
            int width = usbCameraHelper.D();
            int height = usbCameraHelper.C();
            int delay = 0;
            // Only a frame smaller than 1280x720 in both dimensions is raised to 1280x720; the
            // one-second delay gives the camera time to apply the new size before capture.
            if (width < 1280 && height < 720) {
                usbCameraHelper.D0(1280, 720, true);
                delay = 1000;
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DateFormat df = new SimpleDateFormat("yyyyMMdd");
                    String name = String.format("IMG_%s.png", df.format(new Date(System.currentTimeMillis())));

                    File photo = new File(DeviceUtils.getPictureDirectory(), name);
                    int idx = 1;
                    try {
                        // Append an index until the file name is free
                        while (photo.exists()) {
                            name = String.format("IMG_%s_%d.png", df.format(new Date(System.currentTimeMillis())), idx);
                            photo = new File(DeviceUtils.getPictureDirectory(), name);
                            idx++;
                        }
                        photo.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    AppLog.logCamera("Starting external camera capturer at " + photo.getAbsolutePath());

                    getUsbCameraHelper(ScreenAV.this).o(photo.getAbsolutePath(), new AbstractUVCCameraHandler.OnCaptureListener() {
                        @Override
                        public void onCaptureFailed(int errorCode, String message) {
                            // Only error codes 300 and 301 show a toast; any other failure code is
                            // ignored here.
                            if (errorCode == 300 || errorCode == 301) {
                                showToast(R.string.failed_on_save_frame, 0);
                            }
                        }

                        @Override
                        public void onCaptureResult(String path) {
                            File image = new File(path);
                            AppLog.logCamera("External camera capturer done: existed ? " + image.exists() + ", path = " + path + ", len = " + image.length());

                            Intent data = new Intent();
                            data.putExtra("path", path);
                            data.putExtra("itemCode", getRemoteStreamId(ScreenAV.this));
                            // The captured path is reported under request code 110, the same code
                            // used for HQ photo results in onActivityResult, so both capture
                            // routes end in one handler.
                            conferenceController.onActivityResultHandled(110, RESULT_OK, data);
                        }
                    });
                }
            }, delay);
        } else {
            showToast(R.string.external_camera_general_error, 0);
        }
    }


    @Override
    public void connectRTSPSuccess() {
        super.connectRTSPSuccess();
        if (isFinishing() || viewType != ViewType.ViewInCall) {
            return;
        }
        AppLog.logRtsp("@connectRTSPSuccess OPEN_EXTERNAL_CAMERA_AUTOMATICALLY ? " + autoOpenExternalCamera + " useRTSPCamera ? " + pendingCameraOpen + " rtspCameraSelected ? " + remoteVideoOn + " externalCameraAttached ? " + hasExternalCamera);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                // Retry until the session is ready
                if (!getSipSession(ScreenAV.this).isMediaReady()) {
                    // The check reruns every 500 ms until the session's media is ready, and stops
                    // once the activity is finishing.
                    getHandler(ScreenAV.this).postDelayed(this, 500);
                    return;
                }
                if (isScreenShareActive3(ScreenAV.this)) {
                    if (pendingCameraOpen && !remoteVideoOn && !hasExternalCamera && !canStartArCore(ScreenAV.this)) {
                        // A helper state of 0 is required before the external camera path is
                        // taken.
                        if (getUsbCameraHelper(ScreenAV.this) != null && getUsbCameraHelper(ScreenAV.this).R() == 0) {
                            if (isSharingLocal(ScreenAV.this)) {
                                remoteVideoOn = true;
                                applyMenuFlags(ScreenAV.this, false, getAudioController(ScreenAV.this).isCameraOn(), getAudioController(ScreenAV.this).isAudioEnabled(), false, false, true, true, true );

                            } else {
                                onArStateChanged(ScreenAV.this, 4);
                            }
                        }
                    }
                }
            }
        }, guidanceEnabled || sipSession.isScreenSharing() ? 1000 : 2000);
        // PTZ controls are only configured when guidance is active and the external camera in use
        // is an RTSP camera; pan/tilt and zoom-or-focus support come from the discovery defaults.
        if (isRemoteGuidanceActive() && (audioController.isUsingExternalCamera() && audioController.isRtspCamera())) {
            if (isExpertEditing() || isExpertInAR()) {
                remoteGuidanceMenu.setPtzFlags(DiscoveryDefaults.DEFAULT_CONFIG.getPtzCapabilities().getPanTiltControl() != null,
                        false,
                        false,
                        true,
                        DiscoveryDefaults.DEFAULT_CONFIG.getPtzCapabilities().getZoomControl() != null || DiscoveryDefaults.DEFAULT_CONFIG.getPtzCapabilities().getFocusControl() != null);
            } else {
                if (isInVideoCall() && ptzMenu != null) {
                    ptzMenu.setFeatureSupport(DiscoveryDefaults.DEFAULT_CONFIG.getPtzCapabilities().getPanTiltControl() != null, false, false,true, DiscoveryDefaults.DEFAULT_CONFIG.getPtzCapabilities().getZoomControl() != null || DiscoveryDefaults.DEFAULT_CONFIG.getPtzCapabilities().getFocusControl() != null);
                    conferenceController.sendCameraCapability(remoteContact.getUserId(), buildCameraCapabilityBundle(ScreenAV.this, sipSession, audioController, usbCameraHelper, ipCameraController));
                }
            }
        }
    }

    public boolean hasOverlayPermission() {
        return ensureOverlayPermission(false);
    }


    void setInitialOrientation() {
        int orientation = DeviceUtils.getScreenOrientation(activity);
        AppLog.logRotation("SAV setInitAngle mAutoRotationEnabled ? " + isActivityRotated + " orientation = " + orientation + " mListener.canDetectOrientation = " + orientationListener.canDetectOrientation() + ", forceLandscapeScreen = " + forceLandscapeScreen);
        AppLog.logLifecycle("SAV orientation set 1: " + orientation);
        // With forced landscape, swap to the opposite landscape angle
        orientationListener.onOrientationChanged(forceLandscapeScreen ? (orientation == 270 ? 90 : 270) : orientation);
        // The initial angle above is applied even when the sensor cannot report orientation;
        // listening is only enabled when it can.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    public boolean ensureOverlayPermission(boolean forced) {
        // When picture-in-picture is allowed and the caller does not force the check, the overlay
        // permission is not required.
        if ((pipAllowed && !forced) || canDrawOverlays()) {
            return true;
        }
        // Suppresses the leave-hint handling, since opening the settings screen would otherwise
        // count as the user leaving the call.
        ignoreHandleEventLeaveHint();
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:com.pelnerio.facepro"));
        // Request code 789 is matched in onActivityResult to resume the pending action.
        startActivityForResult(intent, 789);
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        AppLog.logLifecycle("SAV finish");
    }

    /**
     * Forwards an activity result to {@code onActivityResult} using the request code stored in its data.
     */
    @Override
    protected void handleActivityResult(ActivityResult result) {
        // Results without data, or whose data lacks KEY_REQUEST_CODE, are dropped without being
        // forwarded.
        int requestCode = -1;
        if (result.getData() != null) {
            requestCode = result.getData().getIntExtra("KEY_REQUEST_CODE", -1);
        }
        if (requestCode != -1) {
            onActivityResult(requestCode, result.getResultCode(), result.getData());
        }
    }


    @Override
    protected void handleLoginReplaced(int extraStatus) {
        final AvCallSession callSession = AvCallSession.findActiveSession();
        if (callSession != null) {
            // The active session is hung up permanently first; the screen only finishes itself
            // directly when there is no active session.
            callSession.hangupPermanently();
            callSession.hangup();
        } else {
            finish();
        }
    }

    /**
     * Handles results of HQ photo capture, overlay permission, identity card capture
     * and screen capture requests; other results go to the conference controller.
     *
     * @param requestCode {@code int}
     * @param resultCode  {@code int}
     * @param data        {@link android.content.Intent}
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.logResult("SAV onActivityResult " + requestCode + ", " + resultCode + ", " + data + ", " + cameraBusy2);
        final Bundle bundle = tryToHandleCaptureHqPhoto(requestCode, resultCode, data);
        if (bundle != null) {
            if (resultCode == RESULT_OK) {
                Intent recvData = data == null ? new Intent() : data;
                recvData.putExtra("path", bundle.getString("path"));
                recvData.putExtra("itemCode", itemCode);
                conferenceController.onActivityResultHandled(110, resultCode, recvData);
            } else {
                conferenceController.clearCapturePhoto();
            }
            // The camera capture is restarted only when the camera icon is not selected and the
            // call is a connected video call that is neither sharing the screen nor has the camera
            // marked busy.
            if (!cameraIcon.isSelected()) {
                NgnSipSession session = sipSession;
                if (session != null && viewType == ViewType.ViewInCall && isVideoCall && session.isConnected() && !sipSession.isScreenSharing() && !cameraBusy2) {
                    sipSession.restartCameraCapture();
                }
            }
        } else if (requestCode == 789) {
            // Overlay permission request
            if (canDrawOverlays()) {
                bindRecordingService();
                if ("recordScreen".equals(pendingAction)) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isScreenCaptureServiceRunning()) {
                                stopArCore(ScreenAV.this);
                            } else {
                                getSipSession(ScreenAV.this).getLogger().log("SAV onActivityResult but recording service has started before");
                            }
                        }
                    }, 300);
                } else if ("collapseInterface".equals(pendingAction)) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isUserLeaveHint = true;
                            getSipSession(ScreenAV.this).setRemoteSharing(true);
                            if (isRecordingActive(ScreenAV.this)) {
                                updateLayoutState(ScreenAV.this);
                            } else {
                                showScreen(ScreenHome.class);
                            }
                        }
                    }, 300);
                }
                // The pending action is cleared once permission is granted; when permission is
                // denied it is kept.
                pendingAction = "";
            } else {
                showToast(R.string.permission_denied, 0);
            }

        } else if (requestCode == 102) {
            // A failed identity card capture still answers the requester when requestId and
            // senderId are present, so the request does not go unanswered.
            if (resultCode != RESULT_OK) {
                if (data == null) {
                    return;
                }
                Bundle bundle2 = data.getExtras();
                if (bundle2 == null) {
                    return;
                }
                String requestId = bundle2.getString("requestId");
                String senderId = bundle2.getString("senderId");
                conferenceController.sendInfoCommand(requestId, senderId, 102);
                return;
            }
            Bundle bundle2 = data.getExtras();
            int code = bundle2.getInt("code");
            String requestId = bundle2.getString("requestId");
            String senderId = bundle2.getString("senderId");
            // A code of 0 means the card was read and is sent for verification; any other code is
            // answered like a failure.
            if (code == 0) {
                UserIdentityCardInfo identityInfo = (UserIdentityCardInfo) data.getSerializableExtra("card");
                conferenceController.sendIdentityVerify(requestId, senderId, identityInfo);
            } else {
                conferenceController.sendInfoCommand(requestId, senderId, 102);
            }
        } else if (requestCode == 103) {
            if (resultCode == RESULT_OK) {
                pendingIntent = data;
                // In service mode the projection data goes to the capture service and the home
                // screen is brought forward; otherwise sharing runs in-process behind a progress
                // dialog.
                if (sipSession.useScreenCaptureService()) {
                    Intent screenCaptureService = new Intent(activity, ScreenCaptureService.class);
                    screenCaptureService.putExtra("code", RESULT_OK);
                    screenCaptureService.putExtra("data", pendingIntent);
                    activity.startService(screenCaptureService);
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    if (mProgressDialog == null) {
                        mProgressDialog = DialogUtils.createProgressDialog(activity, R.string.processing);
                        if (!isFinishing()) {
                            mProgressDialog.show();
                        }
                    }
                    sipSession.setPendingRelease(true);
                    sipSession.adjustPreviewSizeByName("adjust-screenshare", false);
                    sendStreamRequest(true, audioController.isCameraOn(), audioController.isAudioEnabled(), cameraBusy2, false, remoteVideoOn, isCallDialing(), false);
                }
            }
        } else {
            // Results that are not handled here are tagged with the current item code before being
            // passed to the conference controller.
            if (data != null) {
                data.putExtra("itemCode", itemCode);
            }
            conferenceController.onActivityResultHandled(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean checked) {
        if (checked) {
            // A tagged option carries its route id in the tag and bypasses the fixed device
            // mapping below.
            if (view.getTag() != null) {
                applyAudioOutput(-1, (int) view.getTag());
                return;
            }
            if (view.getId() == audioOutputBinding.speakerOption.getId()) {
                selectAudioOutput(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
            } else if (view.getId() == audioOutputBinding.handsetOption.getId()) {
                selectAudioOutput(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
            } else if (view.getId() == audioOutputBinding.bluetoothOption.getId()) {
                selectAudioOutput(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
            } else if (view.getId() == audioOutputBinding.usbOption.getId()) {
                selectAudioOutput(AudioDeviceInfo.TYPE_USB_HEADSET);
            } else if (view.getId() == audioOutputBinding.wiredOption.getId()) {
                // Before Android 12 the wired option falls back to the earpiece type.
                selectAudioOutput(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S? AudioDeviceInfo.TYPE_WIRED_HEADSET: AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
            }
        } else {
            view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    @Override
    public void onClick(View view) {
        // The sheet is hidden on every click, whatever was clicked; only the five route options
        // update the stored route state.
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        int viewId = view.getId();
        if (viewId == audioOutputBinding.speakerOption.getId()) {
            audioRouteState = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
        }else if (viewId == audioOutputBinding.handsetOption.getId()) {
            audioRouteState = AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
        }else if (viewId == audioOutputBinding.bluetoothOption.getId()) {
            audioRouteState = AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
        }else if (viewId == audioOutputBinding.usbOption.getId()) {
            audioRouteState = AudioDeviceInfo.TYPE_USB_HEADSET;
        }else if(viewId == audioOutputBinding.wiredOption.getId()) {
            audioRouteState = AudioDeviceInfo.TYPE_WIRED_HEADSET;
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLog.logLifecycle("SAV >>>>>> onConfigurationChanged");
        Window window = getWindow();
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait shows the status bar, and any other orientation hides it.
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The layout adjustments below only apply to an active video call that has not terminated.
        if (viewType != ViewType.ViewInCall || !isVideoCall || callTerminated.get()) {
            return;
        }
        displayMode = newConfig.orientation;

        if (localRenderer != null) {
            localRenderer.setLandscape(displayMode == Configuration.ORIENTATION_LANDSCAPE);
        }
        if (remoteRenderer != null) {
            remoteRenderer.updateSmallViewSize();
            remoteRenderer.setLandscape(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
        if (controlStarted && pipView != null) {
            updateLandscapeLayout(newConfig.orientation);
        }

        if (isPhotoEditorShownFlag()) {
            photoEditorView.adjustForConfiguration(newConfig);
            photoEditorView.setActivityRotate(true);
        }
        if (isRemoteVideoEnabled() || isScreenShareActive) {
            localRenderer.handleConfigurationChanged(newConfig);
            localRenderer.setActivityRotate(true);
        }
        if (isScreenShareActive) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape the maximum screen-share zoom is limited to 1.5x, against 3x in
                // portrait.
                maxZoom = 1.5f;
            } else {
                maxZoom = 3f;
            }
            // Unless zoom is locked, a rotation resets the zoom to 1x so the old scale does not
            // carry over to the new layout.
            if (isScreenShareActive && !isZoomLocked) {
                minZoom = 1.0f;
                pinchScale = 1.0f;
                localRenderer.setEglScale(pinchScale);
            }
        }
        if (isRemoteGuidanceActive() && guidanceInfo.isARCoreStarted() && sipSession.isArSessionStarted()) {
            int rotation = 0;
            // Before Android 11 the rotation comes from the default display; from Android 11 on
            // the activity's display is used, and rotation stays 0 if that display is null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                rotation = getWindowManager().getDefaultDisplay().getRotation();
            } else {
                Display display = getDisplay();
                if (display != null) {
                    rotation = display.getRotation();
                }
            }
            arFragment.arSceneView.setDisplayRotation(rotation);
            setSurfaceViewSize(arFragment.arSceneView.getLayoutParams());
            photoEditorMenu.setOrienttation(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        }

    }

}

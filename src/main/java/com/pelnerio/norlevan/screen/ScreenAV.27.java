package com.pelnerio.norlevan.screen;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.ar.core.Anchor;
import com.google.ar.sceneform.FrameTime;
import com.google.ar.sceneform.Scene;
import com.pelnerio.norlevan.NorleVan;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.mcu.RemoteGuidanceInformation;
import com.pelnerio.norlevan.runtimepermission.RuntimePermissionHandler;
import com.pelnerio.norlevan.service.RecordingHandlerService;
import com.pelnerio.norlevan.service.ScreenCaptureService;
import com.pelnerio.norlevan.im.ImHistoryManager;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import app.conference.CallObservable;
import app.conference.ConferenceMediaController;
import app.notification.NotificationEngine;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.doubango.tinyWRAP.ActionConfig;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.sip.NgnInviteSession;
import org.norlevan.ngn.sip.NgnSipSession;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.StringUtil2;

@SuppressLint("InflateParams")
public class ScreenAV extends BaseScreen
            implements Observer, Scene.OnUpdateListener,
            Scene.OnPeekTouchListener,
            CompoundButton.OnCheckedChangeListener,
            View.OnClickListener {

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are forwarded to the shared handler after the framework has processed
        // them.
        RuntimePermissionHandler.handlePermissionsResult(ScreenAV.this, requestCode, null,
                permissions, grantResults);
    }
    private AvCallSession sipSession;
    DataChannelControlManager conferenceController;
    private AvCallSession.CallLogWriter logger;

    private View contentView;
    private ImageView speakerButton;
    private VideoViewRenderer localRenderer;
    private ImageView cameraIcon2;
    Anchor anchor;
    private RemoteGuidanceInformation guidanceInfo;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothHeadset bluetoothHeadset;

    private BroadcastReceiver bluetoothReceiver;
    private Toast toast;

    private ConferenceMediaController audioController = null;

    private ViewType viewType = ViewType.ViewNone; // track the current view

    private Activity activity = this;

    private AtomicBoolean callTerminated = new AtomicBoolean(false);

    private boolean isPaused = false;
    private Runnable hideControlsTask;

    private boolean isVideoCall;
    private boolean pipAllowed;
    private boolean chatVisible;

    private boolean stopped = false;
    private AtomicBoolean drawingActive = new AtomicBoolean(false);
    private boolean backgrounded;
    private boolean callConnected;
    private Timer hideTimer = null;
    private TextView titleText;
    private TextView statusText, statusText2;
    private RelativeLayout rootLayout;

    /**
     * The preference is read when the activity is constructed and read again on every resume, so
     * changes made while away take effect.
     */
    private boolean pipInScreenShare = getEngine().getPreferences().
            getBoolean("PICTURE_IN_PICTURE_IN_SCREENSHARE", false);

    float pinchThreshold = 5;
    boolean cameraBusy2 = false;
    boolean arStarted3 = false;

    Messenger remoteMessenger = null;


    private enum ViewType {
        ViewNone,
        ViewTrying,
        ViewInCall,
        ViewTermwait,
        ViewReconnecting
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;

        pipInScreenShare = getEngine().getPreferences().
                getBoolean("PICTURE_IN_PICTURE_IN_SCREENSHARE", false);

        // The block runs when the call was flagged as connected or the screen was never
        // backgrounded. Leaving picture-in-picture must switch the session out of sending-only
        // mode. The flag is cleared afterwards so the next resume does not repeat this.
        if (callConnected || !backgrounded) { //ao sair do pip, o sendingOnly deve ser akterado para false
            if (viewType == ViewType.ViewInCall) {
                restoreFullScreenUi();
            }
            sipSession.setSendingOnly(false);
            callConnected = false;
        }

        if (ignoreHandleEventLeaveHint) {
            ignoreHandleEventLeaveHint = false;
        }

        // The in-call state is broadcast to the recording service on each resume, but never after
        // the call terminated.
        if (!callTerminated.get() &&
                viewType == ViewType.ViewInCall) {
            sendStateBroadcast(RecordingHandlerService.STATE_IN_CALL);
        }

        NotificationEngine.getInstance().getPopupController().hide();

        if (viewType == ViewType.ViewInCall && isVideoCall) {
            restoreVideoState();
        }

        // A refresh deferred while the screen was not visible is applied now.
        if (conferenceController != null && conferenceController.hasPendingRefresh()) {
            conferenceController.refresh();
        }

        if (arStarted3) {
            arStarted3 = false;
        }

        // The session is read once into a local for the null check. The later calls still go
        // through the field.
        NgnSipSession session = sipSession;
        if (session != null &&
                viewType == ViewType.ViewInCall && isVideoCall) {
            // The camera is restarted only for a connected video call with the camera enabled and
            // not already busy. Otherwise each condition is logged for diagnosis.
            if (session.isConnected() && sipSession.isCameraEnabled() && !cameraBusy2) {
                sipSession.restartCamera();
            } else {
                AppLog.warn("Camera will not restart: #1 " +
                        sipSession.isConnected() + ", " +
                        sipSession.isCameraEnabled() + "," + !cameraBusy2 + "," +
                        sipSession.getCameraState());
            }
        } else {
            AppLog.warn("Camera will not restart: #2 " + (sipSession != null) + ", " + (viewType == ViewType.ViewInCall) + ", " + isVideoCall);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        getEngine().onScreenStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();

        stopped = true;
        String stopInfo =
                " isXiaomiDevice ? " + NgnApplication.isXiaomiDevice()
                        + " appInForeground ? " + NorleVan.appInForeground
                        + " isStuckPiP ? " + callConnected;
        if (!callTerminated.get()) {
            // This only acts in picture-in-picture while the call is still live. Stopping in PiP
            // either restores two-way media or relaunches this screen.
            if (isInPipMode()) {
                boolean homeScreenIsOnTop = false;
                // On Xiaomi devices, the PiP window being stopped has to be told apart from the
                // user reaching the home screen. Only the top activity of the first running task
                // is checked.
                if (NgnApplication.isXiaomiDevice()) {
                    ActivityManager am = (ActivityManager) activity.getSystemService(ACTIVITY_SERVICE);
                    // the home screen counts as on top when it heads the running task
                    for (ActivityManager.RunningTaskInfo foregroundTaskInfo : am.getRunningTasks(1)) {
                        homeScreenIsOnTop = ScreenHome.class.getName().
                                equals(foregroundTaskInfo.topActivity.getClassName());
                    }
                }
                // On Xiaomi, if something other than the home screen is on top or the app is not
                // in the foreground, the call stays here. Media is reset to two-way only when the
                // call is connected. In every other case the activity is started again with its
                // own intent.
                if ((NgnApplication.isXiaomiDevice() && (!homeScreenIsOnTop || !NorleVan.appInForeground))) {
                    if (callConnected) {
                        sipSession.setSendingOnly(false);
                    }
                } else {
                    final Intent interIntent = new Intent(this, ScreenAV.class);
                    final Bundle bundle = new Bundle();
                    bundle.putLong("session-id", sipSession.getSessionId());
                    interIntent.putExtras(bundle);
                    startActivity(getIntent());
                }
            }
        }
        AppLog.info("SAV onStop " + stopInfo);
    }

    @Override
    public void onUpdate(FrameTime frameTime) {
        // This runs every AR frame and switches the UI between tracking a plane and searching for
        // one.
        if (hasTrackedPlane()) {
            onArTrackingPlane();
        } else {
            showArSearching();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        AppLog.info("SAV onUserLeaveHint");
        // Picture-in-picture is entered when leaving only if allowed. While screen capture runs,
        // the preference must also permit PiP during screen share. Any pending hold is cancelled
        // so the call keeps running in the small window.
        if (pipAllowed) {
            if (getEngine().getPreferences().getBoolean("PICTURE_IN_PICTURE_IN_SCREENSHARE", false)
                    || !isScreenCaptureServiceRunning()) {
                sipSession.setPendingHold(false);
                enterPipMode();
            }
        }
    }


    /**
     * The status icon is cleared when the call is held. Otherwise it shows the audio or video
     * indicator for the session's media type, and other media types leave it unchanged.
     */
    void updateCallIcon(boolean dueToCallHold) {
        if (dueToCallHold) {
            statusText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else if (NgnMediaType.isAudioType(sipSession.getMediaType())) {
            statusText.setCompoundDrawablesWithIntrinsicBounds
                    (getResources().getDrawable(com.pelnerio.facepro.R.drawable.indicator_audio_call),
                            null, null, null);
            statusText.setCompoundDrawablePadding(8);
        } else if (NgnMediaType.isVideoType(sipSession.getMediaType())) {
            statusText.setCompoundDrawablesWithIntrinsicBounds
                    (getResources().getDrawable(com.pelnerio.facepro.R.drawable.indicator_video_call),
                            null, null, null);
            statusText.setCompoundDrawablePadding(8);
        }
    }

    /**
     * This handler listens to the recording service. Only MSG_STOP is acted on, and it stops
     * screen capture.
     */
    private class RecordingMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            ScreenCaptureService.logInfo("SAV handleMessage " + msg.what);
            if (msg.what == RecordingHandlerService.MSG_STOP) {
                ScreenAV.this.stopScreenCapture(2);
            }
        }

    }


    /**
     * This receives events from the IM history manager and from the call observable. IM bundles
     * carry "add", "update" or "type". Call bundles carry "STATE". UI work is posted to the main
     * thread because notifications may come from other threads.
     */
    @Override
    public void update(Observable observable, Object data) {

        logger.log("SAV update() from " + observable.getClass().getCanonicalName());

        if (observable instanceof ImHistoryManager) {
            final Bundle b = (Bundle) data;
            if (b.containsKey("add")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUnreadBadge(ScreenAV.this);
                        if (isVideoShared(ScreenAV.this)) {
                            getRemoteVideoController(ScreenAV.this).
                                    showMessage((NgnHistorySMSEvent)
                                            b.getSerializable("add"));
                        }
                        // The layout is refreshed only when the video container exists but is
                        // hidden.
                        if (getVideoContainer(ScreenAV.this) != null &&
                                getVideoContainer(ScreenAV.this).getVisibility() != View.VISIBLE) {
                            refreshLayoutState(ScreenAV.this);
                        }
                    }
                });
            } else if (b.containsKey("update")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isVideoShared(ScreenAV.this)) {
                            getRemoteVideoController(ScreenAV.this).
                                    refreshMessages();
                        }
                    }
                });
            } else if (b.containsKey("type")) {
                String imSeen = b.getString("type", "");
                if (imSeen.equals("seen")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateUnreadBadge(ScreenAV.this);
                        }
                    });
                }
            }
        } else if (observable instanceof CallObservable && data instanceof Bundle) {
            Bundle d = (Bundle) data;
            AppLog.debug("SAV update: " + StringUtil2.bundleToString(d));
            String stateKey = d.getString("STATE");
            // Phone-call state changes require a live session. A null session ends handling here.
            if (stateKey.equals("PHONE_CALL_STATE_CHANGED")) {
                if (sipSession == null) {
                    AppLog.trace("EVENT_PHONE_CALL_STATE_CHANGED but null session now!");
                    return;
                }
                boolean started = d.getBoolean("PHONE_CALL_STARTED");
                NgnInviteSession.InviteState callState = sipSession.getInviteState();
                AppLog.trace("EVENT_PHONE_CALL_STATE_CHANGED bluetooth call state = " + callState.name() + ", started = " + started);

                // During an active call, a starting phone call mutes the microphone, preview and
                // speaker, and reports the mute state to the conference. An ending phone call
                // reverses these steps.
                if (callState == NgnInviteSession.InviteState.INCALL) {
                    sipSession.muteMicrophoneSilently(started, true);

                    sipSession.stopPreview(started);
                    sipSession.muteSpeaker(started);
                    if (conferenceController != null) {
                        conferenceController.sendMuteState(started);
                    }
                    // The speaker is unmuted again only with a single audio output device, and
                    // only when the phone call ended while the speaker button was selected.
                    if (!audioController.hasMultipleAudioOutputDevice()) {
                        if (!started && speakerButton.isSelected()) {
                            audioController.muteSpeaker(false);
                        }
                    }

                    // When the phone call ends, Bluetooth headset tracking resumes. While it is
                    // active, the headset proxy, SCO link and receiver are all released so the
                    // phone call owns the audio route.
                    if (!started) {
                        registerBluetoothReceiver(); // subscribe to bluetooth headphone changes
                    } else {
                        // The proxy is closed and nulled first so that a later registration starts
                        // from a clean headset state.
                        if (bluetoothHeadset != null) {
                            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
                            bluetoothHeadset = null;
                        }
                        audioController.onBluetoothHeadphonePlugged(false);
                        if (audioController.isBluetoothScoOn()) {
                            audioController.setBluetoothSco(false);
                        }
                        if (bluetoothReceiver != null) { // unsubscribe from bluetooth headphone changes
                            unregisterReceiver(bluetoothReceiver);
                            bluetoothReceiver = null;
                        }
                    }
                } else if (callState != NgnInviteSession.InviteState.TERMINATING &&
                        callState != NgnInviteSession.InviteState.TERMINATED && started) {
                    ActionConfig actionConfig = new ActionConfig();
                    // Reply to the invite with the SIP status 486 (Busy Here) because a phone call
                    // started while this session was not yet in the call. The session is marked
                    // for permanent hangup before the configured hangup is sent.
                    actionConfig.setResponseLine((short) 486, "I am busy!");
                    sipSession.hangupPermanently();
                    sipSession.hangupWithConfig(actionConfig);
                }
            } else if (stateKey.equals("ID_VERIFICATION_FAILED")) {

                String remoteUid = d.getString("REQUEST_ID");
                String senderId = d.getString("SENDER_ID");
                int callHoldStatus = d.getInt("ERROR_CODE");
                conferenceController.sendInfoCommandWithIndex(remoteUid, senderId,
                        103, callHoldStatus);
            } else if (stateKey.equals("EVENT_SCREEN_RECORDING_CONFIG_CHANGED")) {
                // Screen capture is restarted on a recording-config change only if the capture
                // service already runs and the device is on API 33 (Tiramisu) or newer.
                if (isScreenCaptureServiceRunning() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    startScreenCapture();
                }
            } else if (stateKey.equals("SCREEN_RECORDING_STATE_CHANGED")) {
                boolean recording = d.getBoolean("RECORDING_STATE");
                ScreenCaptureService.logInfo("SAV EVENT_SCREEN_RECORDING_STATE_CHANGED >" + recording
                        + ", call terminated ? " + callTerminated.get());
                // Recording events that arrive after the call terminated are dropped, so the
                // session's release flag is not touched once the call is gone.
                if (callTerminated.get()) {
                    return;
                }
                // While recording, the session release is held pending. Stopping clears the flag
                // and recomputes the screen-share resolution.
                if (recording) {
                    sipSession.setPendingRelease(true);
                } else {
                    sipSession.setPendingRelease(false);
                    sipSession.computeScreenShareResolution(0, 0, 0, 2);
                }
            }
        } else {
                logger.log("SAV update() but no code handler");
        }
    }

    /**
     * The code value is passed as the Toast duration. The toast is not centred.
     */
    void showToast(int resId, int code) {
        showToastForCode(resId, code, false);
    }

    void showToastForCode(int resId, int code, boolean center) {
        // A new Toast is built on every call except on API 25 (N_MR1), where the existing instance
        // is reused. With a new instance, the previous text is not updated in place.
        if (toast == null || Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
            toast = Toast.makeText(activity, "", code);
        }
        toast.setText(resId);
        toast.setDuration(code);
        if (center) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }

    @Override
    public void onBackPressed() {
        // Back presses are swallowed, so the user leaves this screen only through the call
        // controls.
        return; // back button is ignored on this screen
    }

}

package com.pelnerio.norlevan.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.ar.sceneform.Scene;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.maps.AddressCallback;
import com.pelnerio.norlevan.maps.LocationInfo;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.screen.ui.CallOptionAdapter;
import com.pelnerio.norlevan.screen.ui.CallOptionItem;
import com.pelnerio.norlevan.service.RecordingHandlerService;
import app.ar.ChatUtils;
import app.binding.AudioRouteBinding;
import app.conference.ConferenceMediaController;
import app.conference.ConferenceState;
import app.notification.MeetingStatusTracker;
import app.util.AndroidUtils;
import app.util.UiHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.vecmath.Vector2f;
import org.norlevan.ngn.events.NgnInviteEventArgs;
import org.norlevan.ngn.events.NgnMessagingEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventArgs;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.services.impl.NgnSipService;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.webrtc.PeerConnection;

@SuppressLint("InflateParams")
public class ScreenAV extends BaseScreen implements Observer, Scene.OnUpdateListener, Scene.OnPeekTouchListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private TextView statusText;
    private TextView statusText2;
    /**
     * May be null, so callers must check it before use.
     */
    private AvCallSession sipSession;// optional (can be null)
    private NgnContact remoteContact;
    private Vector2f dragStartPoint;
    private ConferenceMediaController audioController;
    private BroadcastReceiver broadcastReceiver;
    private BroadcastReceiver broadcastReceiver2;
    private AudioRouteBinding audioBinding;
    private ConferenceState conferenceState;
    boolean resumePending;
    private Drawable callIcon;
    private GestureDetector gestureDetector;
    private boolean mIsVideoCall;
    private PointF touchPoint;
    private Runnable pendingRunnable;
    private long startTime;
    private AddressCallback addressCallback;
    private LocationInfo myLocation;
    private LocationInfo remoteLocation;
    DataChannelControlManager dataChannelManager;
    private boolean callStarted;
    private boolean useRemoteGuidance;
    private boolean singleViewMode;
    private View controlView;
    private boolean localIsMain;
    private View videoContainer;
    private VideoViewRenderer localView;
    private VideoViewRenderer remoteView;
    private Activity activity = this;
    /**
     * AtomicBoolean lets receivers and click handlers check and set the hangup request without
     * racing each other.
     */
    private AtomicBoolean hangupRequested = new AtomicBoolean(false);
    private boolean isActivityRotated = false;
    private boolean autoPreview = true;
    private List pendingItems = new ArrayList<>();
    /**
     * Zoom stays between minScale 1.0 and maxScale 3.0 and starts at 1.0, unzoomed.
     */
    private float minScale = 1.0F;
    private float maxScale = 3.0F;
    private float currentScale = 1.0F;
    /**
     * -1 means no item is selected; previousIndex uses the same value.
     */
    private int selectedIndex = -1;
    private int previousIndex = -1;
    // Hides the controls unless they are being used
    Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            // Controls are hidden only when they are not being touched and no menu is open, so a
            // delayed run never hides them in the middle of use.
            if (!isControlsTouched(ScreenAV.this) && !isMenuOpen(ScreenAV.this)) {
                hideControls(ScreenAV.this);
            }
        }
    };
    boolean controlsHidden = false;
    boolean keepCameraOff = false;
    private boolean finishing = false;

    private enum ViewType {
        ViewNone,
        ViewTrying,
        ViewInCall,
        ViewTermwait,
        ViewReconnecting
    }

    private void registerReceivers() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                AppLog.log("SAV RECEIVED action = " + action);
                if (action.equals(NgnInviteEventArgs.ACTION_INVITE_EVENT)) {
                    handleInviteEvent(ScreenAV.this, intent);
                } else if (action.equals("com.pelnerio.facepro.NETWORK_CHANGED")) {
                    handleNetworkChanged(ScreenAV.this, intent);
                } else if (action.equals(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT)) {
                    handleRegistrationEvent(ScreenAV.this, intent);
                } else if (action.equals(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT)) {
                    handleMessagingEvent(ScreenAV.this, intent);
                } else if (action.equals("com.pelnerio.facepro.ACTION_NEW_RECONNECT_CALL")) {
                    // The reconnecting flag is cleared before the new call is handled, so the
                    // handler sees the meeting as no longer reconnecting.
                    MeetingStatusTracker.getInstance().setReconnecting(false);
                    handleReconnectCall(ScreenAV.this, intent);
                } else if (action.equals(NgnSipService.ACTION_CONNECTION_STATE)) {
                    handleConnectionState(ScreenAV.this, intent);
                } else if (action.equals("com.pelnerio.facepro.ACTION_NEW_MISSED_CALL")) {
                    String remoteParty = intent.getStringExtra("REMOTE_PARTY");
                    NgnContact contact = ScreenAV.this.getEngine().getContactService().findContact(remoteParty);
                    // A missed call during the conference is shown as a notice over the call
                    // instead of interrupting it; both missed-call actions produce the same
                    // notice.
                    ScreenAV.this.showNotice(Html.fromHtml(ScreenAV.this.getString(R.string.notify_new_missed_call_during_conference,
                            UiHelper.formatName(contact.getDisplayName()))), 1, true);
                } else if (action.equals(NgnSipService.ACTION_CALL_MISSED)) {
                    String from = intent.getStringExtra("from");
                    NgnContact contact = ScreenAV.this.getEngine().getContactService().findContact(from);
                    ScreenAV.this.showNotice(Html.fromHtml(ScreenAV.this.getString(R.string.notify_new_missed_call_during_conference,
                            UiHelper.formatName(contact.getDisplayName()))), 1, true);
                } else if (action.equals("android.intent.action.HEADSET_PLUG")) {
                    handleHeadsetPlug(ScreenAV.this, intent);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.HEADSET_PLUG");
        filter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        filter.addAction("com.pelnerio.facepro.NETWORK_CHANGED");
        filter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
        filter.addAction(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT);
        filter.addAction(NgnSipService.ACTION_CONNECTION_STATE);
        filter.addAction("com.pelnerio.facepro.ACTION_NEW_MISSED_CALL");
        filter.addAction(NgnSipService.ACTION_CALL_MISSED);
        filter.addAction("com.pelnerio.facepro.ACTION_NEW_RECONNECT_CALL");
        // This receiver handles app-wide and system broadcasts such as headset plug; leave hints
        // and record-module events come on the local receiver below.
        AndroidUtils.registerReceiver(this, broadcastReceiver, filter);

        broadcastReceiver2 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                boolean leaveHint = intent.getBooleanExtra("com.pelnerio.facepro.ACTION_USER_LEAVE_HINT", false);
                String from = intent.getStringExtra("from");
                AppLog.log("SAV LocalBroadcast RECEIVED action = " + action
                        + " ignoreHandleEventLeaveHint ? " + ScreenAV.this.ignoreHandleEventLeaveHint
                        + " isUserLeaveHint ? " + ScreenAV.this.isUserLeaveHint + " leaveHint ? " + leaveHint
                        + " from = " + from);
                if (action.equals("com.pelnerio.facepro.ACTION_USER_LEAVE_HINT")) {
                    // Leave hints are acted on only while a call is established and no hangup is
                    // in progress, so trying, reconnecting or ending calls are never minimised or
                    // reported.
                    if (!getHangupRequested(ScreenAV.this).get() && getViewType(ScreenAV.this) == ViewType.ViewInCall) {
                        if (isPipSupported(ScreenAV.this)) {
                            // Stay out of picture-in-picture when it is blocked, or while screen
                            // sharing unless the PICTURE_IN_PICTURE_IN_SCREENSHARE preference
                            // (default false) allows it.
                            if (isPipBlocked(ScreenAV.this) || ScreenAV.this.isScreenSharing() && !ScreenAV.this.getEngine().getPreferences()
                                    .getBoolean("PICTURE_IN_PICTURE_IN_SCREENSHARE", false)) {
                                return;
                            }
                            // Capture is turned off before entering picture-in-picture, so the
                            // session stops sending camera frames while the call is minimised.
                            getSession(ScreenAV.this).setCaptureActive(false);
                            enterPictureInPicture(ScreenAV.this);
                        } else if (!ScreenAV.this.ignoreHandleEventLeaveHint) {
                            // Without picture-in-picture, a leave counts as user-initiated only if
                            // this screen flagged it itself, or if the broadcast carries the hint
                            // from a named sender other than this class.
                            if (ScreenAV.this.isUserLeaveHint || leaveHint && !TextUtils.isEmpty(from)
                                    && !getClass().getSimpleName().equals(from)) {
                                handleLeaveHint(ScreenAV.this, RecordingHandlerService.LEAVE_BY_USER);
                            }
                        } else {
                            // While leave-hint handling is being ignored, the leave is still
                            // reported, but the extra decides whether it counts as by user or by
                            // system.
                            handleLeaveHint(ScreenAV.this,
                                    leaveHint ? RecordingHandlerService.LEAVE_BY_USER : RecordingHandlerService.LEAVE_BY_SYSTEM);
                        }
                    }
                } else if (action.equals("com.pelnerio.facepro.ACTION_OPENED_RECORD_MODULE")) {
                    String moduleAction = intent.getStringExtra("action");
                    // The record-module action is forwarded to the peer only once the data channel
                    // is ready; otherwise it is dropped, but the camera check below still runs.
                    if (isDataChannelReady(ScreenAV.this)) {
                        ScreenAV.this.dataChannelManager.onRecordModuleAction(moduleAction);
                    }
                    // The camera button being unselected means the user left the camera on; only
                    // then is it brought back after a photo capture.
                    boolean isCameraIconOpened = !getCameraButton(ScreenAV.this).isSelected();
                    AvCallSession session = getSession(ScreenAV.this);
                    AppLog.log("SAV LocalBroadcast RECEIVED isCameraIconOpened = " + isCameraIconOpened
                            + " mAVSession.isConnected ? " + (session != null && session.isConnected())
                            + " mAVSession.isCameraRunning ? " + (session != null && session.isCameraRunning()));
                    // Restart the camera once a photo capture has finished during the call
                    if (isCameraIconOpened && "capture_photo_finished".equals(moduleAction) && session != null
                            && getViewType(ScreenAV.this) == ViewType.ViewInCall && isCameraEnabled(ScreenAV.this)
                            && session.isConnected() && !session.isCameraRunning()) {
                        // keepCameraOff overrides the restart, so a camera the screen deliberately
                        // holds off stays off even after the capture finishes.
                        if (!ScreenAV.this.keepCameraOff) {
                            getSession(ScreenAV.this).resumeCamera();
                        }
                    }
                }
            }
        };
        IntentFilter localFilter = new IntentFilter("com.pelnerio.facepro.ACTION_USER_LEAVE_HINT");
        localFilter.addAction("com.pelnerio.facepro.ACTION_OPENED_RECORD_MODULE");
        // Local broadcasts stay inside the app process, so only in-app senders can trigger leave
        // handling or a camera restart.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver2, localFilter);
    }

    private void updateInCallConferenceLayout() {
        logDebug("@updateIncallConferenceLayout mIsVideoCall = " + mIsVideoCall + ", USE_REMOTE_GUIDANCE=" + useRemoteGuidance);
        if (mIsVideoCall) {
            // In dual view the local renderer is set up and shown; in single view only the remote
            // renderer is rebound, using the id kept in its tag.
            if (!singleViewMode) {
                setupRenderer(localView, localIsMain);
                // Visibility is left alone in picture-in-picture so the minimised window keeps its
                // own layout.
                if (!isInPictureInPicture()) {
                    localView.setVisibility(View.VISIBLE);
                }
            } else if (remoteView.getTag() != null) {
                bindRemoteRenderer(null, remoteView.getTag().toString());
            }
            // Exactly one renderer is main: the remote one is main whenever the local one is not.
            setupRenderer(remoteView, !localIsMain);
            if (!isInPictureInPicture()) {
                videoContainer.setVisibility(View.VISIBLE);
            }
            // The connecting indicator is hidden once the in-call video layout is applied.
            controlView.findViewById(R.id.connectingCall).setVisibility(View.GONE);
        }
    }

    static boolean isFrameRotating(ScreenAV s) {
        return s.isActivityRotated;
    }

    static AudioRouteBinding getSessionHandler(ScreenAV s) {
        return s.audioBinding;
    }

    static int computeViewMode(ScreenAV s, boolean myHasFlash, boolean IWillUseFlash) {
        return s.setFlashlight(myHasFlash, IWillUseFlash);
    }

    static boolean checkViewReady(ScreenAV s) {
        return s.isUserViewer2();
    }

    static void setViewVisible(View view, boolean connected) {
        setViewEnabled(view, connected);
    }

    private void handleCallIntent(Intent intent) {
        String UI = intent.getStringExtra("connection_state");

        AppLog.log("SAV @onIceConnectionChange UI = " + UI);
        if (PeerConnection.IceConnectionState.CONNECTED.name().equals(UI)) {
            logInfo("ICE connected");
        } else if (PeerConnection.IceConnectionState.FAILED.name().equals(UI)) {
            // isMySideOk is only logged; a failed ICE connection ends the call whatever the local
            // signalling state is.
            boolean isMySideOk = sipSession.isConnected() && !sipSession.isDisconnected();
            AppLog.log("SAV @onIceConnectionChange isMySideOk = " + isMySideOk);
            // Media is released at once, but the toast and hangup run 100 ms later on the handler
            // instead of inside this intent handling.
            AvCallSession.releaseMedia();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showToast(R.string.auto_hangup_when_remote_disconnected, 0);
                    hangUpCallFromView(ScreenAV.this);
                }
            }, 100L);
        }
    }

    private void setupTryingCallOptions(View controlView) {
        GridView gv = controlView.findViewById(R.id.trying_call_options);
        gv.setVisibility(View.VISIBLE);
        // Two columns fit the at most two options built below: message, plus mute when audio is
        // enabled.
        gv.setNumColumns(2);

        List<CallOptionItem> callOptios = new ArrayList<>();

        callOptios.add(new CallOptionItem(getString(R.string.message), R.drawable.videocall_chat, CallOptionItem.Type.Message));
        // The mute option is offered only when the session's audio is not disabled.
        if (!sipSession.isAudioDisabled()) {
            CallOptionItem mute = new CallOptionItem(getString(R.string.mute), R.drawable.call_microphone_light, CallOptionItem.Type.Microphone);
            mute.setStateIcon(CallOptionItem.State.Selected, R.drawable.call_microphone_mute_light);
            callOptios.add(mute);
        }
        CallOptionAdapter callOptionAdapter = new CallOptionAdapter(activity);
        callOptionAdapter.setItems(callOptios);
        gv.setAdapter(callOptionAdapter);

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // Taps are ignored once a hangup has been requested, so no option acts on a call
                // that is ending.
                if (getHangupRequested(ScreenAV.this).get()) {
                    return;
                }

                CallOptionItem item = callOptionAdapter.getItem(position);

                if (item.type == CallOptionItem.Type.Microphone) {
                    CallOptionItem.State state = item.getState();
                    boolean isSelected = state == CallOptionItem.State.Selected;
                    // The call gets false when the item was Selected and true otherwise; the
                    // item's state is then flipped and the grid redrawn.
                    applyCameraOn(ScreenAV.this, false == isSelected);
                    item.setState(isSelected ? CallOptionItem.State.Normal : CallOptionItem.State.Selected);
                    callOptionAdapter.notifyDataSetChanged();
                } else if (item.type == CallOptionItem.Type.Message) {
                    // Chat opens with the remote user's id plus the default suffix from ChatUtils.
                    ScreenChat.openChat(ScreenAV.this, ChatUtils.withDefaultSuffix(getRemoteContact(ScreenAV.this).getUserId()));
                }
            }
        });
    }

}

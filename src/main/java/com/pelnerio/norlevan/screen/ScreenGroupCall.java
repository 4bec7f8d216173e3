package com.pelnerio.norlevan.screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.norlevan.rtsp.RtspClient;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.PhotoEditorView;
import com.pelnerio.norlevan.customview.RemoteGuidanceMenu;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.maps.LocationInfo;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.mcu.JsonMessage;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingCallback;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipantList;
import com.pelnerio.norlevan.mcu.MeetingLayoutHandler;
import com.pelnerio.norlevan.mcu.MeetingManagerCenter;
import com.pelnerio.norlevan.mcu.RemoteGuidanceInformation;
import com.pelnerio.norlevan.mcu.TransferQueue;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;
import com.pelnerio.norlevan.screen.fragment.ParticipantsBottomSheet;
import com.pelnerio.norlevan.screen.ui.MeetingInformationBottomSheet;
import com.pelnerio.norlevan.screen.ui.ParticipantAdapter;

import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.events.NgnInviteEventArgs;
import org.norlevan.ngn.model.CameraBundle;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.ParticipantStreamInfo;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.sip.NgnInviteSession;
import org.norlevan.ngn.utils.AppLog;
import org.webrtc.CameraSession;
import org.webrtc.SurfaceTextureHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import app.binding.CallTimerView;
import app.binding.MeetingInfoPanelBinding;
import app.conference.CallObservable;
import app.conference.ConferenceMediaController;
import app.databinding.shared.ArDrawManager;
import app.databinding.shared.IpCameraController;
import app.notification.NotificationEngine;
import app.util.AndroidUtils;
import app.util.UiHelper;
import debug.DebugLog;
import drawing.DrawMessage;

/**
 * The group call (meeting) screen: the meeting's call session, its participants and their videos,
 * the layout of the videos (MeetingLayoutHandler), and the in-meeting commands (through
 * DataChannelControlManager, handled by ScreenGroupCallListener and RemoteCommandHandler). The
 * helper classes of this screen read and write its state through the static members below.
 */
public class ScreenGroupCall extends BaseScreen implements Observer {

    private static final String TAG = "SGC";
    private static final int REQUEST_INVITE = 120;

    public enum MeetingState {
        Normal, ScreenShare, RemoteGuidance, PhotoEditor, Polling, ArAnnotate
    }

    public enum LayoutMode {
        GalleryView, SpeakerView
    }

    /** The participant a contact dialog acts on, and that dialog. */
    static class ContactDialogHolder {
        private NgnContact contact;
        private Dialog dialog;

        void setContact(NgnContact contact) {
            this.contact = contact;
        }

        NgnContact getContact() {
            return contact;
        }

        void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        Dialog getDialog() {
            return dialog;
        }
    }

    /** A notice strip of the screen: its root and its text. */
    static class NoticeBinding {
        final View root;
        final TextView tvNotice;

        NoticeBinding(View root, TextView tvNotice) {
            this.root = root;
            this.tvNotice = tvNotice;
        }

        View getRoot() {
            return root;
        }
    }

    /** The screen-share area: where the shared video is shown. */
    static class ScreenShareBinding {
        final ViewGroup videoContainer;

        ScreenShareBinding(ViewGroup videoContainer) {
            this.videoContainer = videoContainer;
        }
    }

    /** The avatar shown while no video is. */
    static class AvatarBinding {
        final View contactAvatar;

        AvatarBinding(View contactAvatar) {
            this.contactAvatar = contactAvatar;
        }
    }

    /** A bottom sheet's switch and close buttons. */
    static class SheetButtons {
        final View switchButton;
        final View closeButton;

        SheetButtons(View switchButton, View closeButton) {
            this.switchButton = switchButton;
            this.closeButton = closeButton;
        }
    }

    /** The meeting's guests, whose contacts the screen builds from what the meeting tells of them. */
    static class GuestContacts {
        private final Map<String, NgnContact> contacts = new HashMap<>();

        boolean hasContact(String userId) {
            return contacts.containsKey(userId);
        }

        void addContact(NgnContact contact) {
            contacts.put(contact.getUserId(), contact);
        }

        NgnContact getContact(String userId) {
            return contacts.get(userId);
        }
    }

    // ============================ state ============================

    private AvCallSession sipSession;
    private DataChannelControlManager mcuSession;
    private MCUMeeting meeting;
    private String meetingId;
    private MeetingManagerCenter meetingManager;
    private MCUMeetingParticipantList participantList;
    private MCUMeetingParticipant currentParticipant;
    private MeetingLayoutHandler layoutHandler;
    private final LayoutController layoutController = new LayoutController();
    private ParticipantsBottomSheet fragmentController;
    private MeetingInformationBottomSheet meetingInformation;
    private ScreenGroupCallListener callListener;
    private RemoteCommandHandler commandHandler;
    private ScreenGroupCallParticipantActions participantActions;
    private MeetingControlListener controlListener;
    private ConferenceMediaController mediaStatus;
    private RemoteGuidanceInformation guidanceInfo = new RemoteGuidanceInformation();
    private NgnGroupChat groupChat;
    private final Map<String, CameraBundle> cameraBundles = new HashMap<>();
    private UVCCameraHelper uvcCameraHelper;
    private RtspClient rtspStreamer;
    IpCameraController ipCameraController;
    private ArDrawManager arHelper;
    private com.google.ar.sceneform.ArSceneView arSceneView;
    private PhotoEditorView photoEditor;
    private RemoteGuidanceMenu guidanceMenu;
    private RemoteGuidanceMenu cameraPanel;
    private RemoteGuidanceMenu ipCameraPanel;
    private RemoteGuidanceMenu exposureController;
    RemoteGuidanceMenu lockExposureItem;
    private final GuestContacts guestContacts = new GuestContacts();
    final Map<String, NgnContact> cameraSettingsMap = new HashMap<>();
    private ContactDialogHolder contactHolder;
    private MeetingState meetingState = MeetingState.Normal;
    private LayoutMode layoutMode = LayoutMode.GalleryView;
    private Timer callTimer;
    private long callStartTime;
    private BroadcastReceiver inviteReceiver;
    private Intent lastIntent;
    private Exception lastException;
    LocationInfo mLocationInfo;
    private LocationInfo lastLocation;
    SurfaceTextureHelper surfaceTextureHelper;
    boolean isPaused;
    boolean audioAllowed;
    boolean flagVideoOn;
    boolean isCameraPending;

    // video views and the streams they show
    private final Map<String, VideoViewRenderer> renderers = new LinkedHashMap<>();
    private VideoViewRenderer remoteRenderer;
    private VideoViewRenderer screenShareRenderer;
    private final List<String> joinedMemberIds = new ArrayList<>();
    private final List<String> pagingIds = new ArrayList<>();
    private final List<String> streamList = new ArrayList<>();
    private final List<String> participantStreams = new ArrayList<>();
    private final Set<String> streamIdSet = new HashSet<>();
    private final Set<String> hiddenStreams = new HashSet<>();
    private final Set<String> mutedStreams = new HashSet<>();

    private String localStreamId;
    private String focusedStreamId = "";
    private String pinnedStreamId = "";
    private String controlTargetId = "";
    private String selectedStreamId = "";
    private String chatTarget;
    private String displayName;
    private int tapCount;
    private int swapIndex;
    private int viewCount = 4;
    private int zoomTarget = -1;
    private int pageSwitchState;
    private boolean pinEnabled;
    private boolean handRaised;
    private boolean chairman;
    private boolean requestingChairman;
    private boolean controlRequestPending;
    private boolean videoSwitchPending;
    private boolean annotationPaused;
    private boolean remoteControlActive;
    private boolean speakerMode;
    private boolean uploading;
    private boolean callActive;
    private boolean cameraClosed;

    // views
    private View progressView;
    private View activeIndicator;
    private TextView activeLabel;
    private View controlPanel;
    private TextView statusView;
    private ViewGroup videoGrid;
    private NoticeBinding noticeBinding;
    private NoticeBinding waitingNoticeBinding;
    private ScreenShareBinding screenShareBinding;
    private AvatarBinding binding;
    private SheetButtons arController;
    private SheetButtons arNodeController;
    private BottomSheetBehavior<View> participantSheet;
    private BottomSheetBehavior<View> infoSheet;
    private Dialog guidanceDialog;

    private final CameraSession.CameraCallback cameraCallback = new CameraSession.CameraCallback() {
        @Override
        public void dispatchOnFocusEnd(boolean focused, PointF pos) {
            AppLog.log(TAG + " focus end " + focused);
        }

        @Override
        public void dispatchOnFocusStart(PointF pos, boolean isDrag) {
            AppLog.log(TAG + " focus start " + pos);
        }
    };

    // ============================ lifecycle ============================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_group_call);
        lastIntent = getIntent();
        long sessionId = getIntent().getLongExtra("session-id", 0L);
        AvCallSession session = AvCallSession.findSessionById(sessionId);
        if (session == null) {
            AppLog.log(TAG + " onCreate but null session > " + sessionId);
            finish();
            return;
        }
        mHandler = new Handler(Looper.getMainLooper());
        localStreamId = NotificationEngine.getInstance().getUserIdentity();
        bindViews();
        attachSession(session);

        meeting = session.getAttachedObject() instanceof MCUMeeting ? (MCUMeeting) session.getAttachedObject()
                : new MCUMeeting(session.getMeetingId(), "");
        if (TextUtils.isEmpty(meeting.getId())) {
            meeting.setId(session.getMeetingId());
        }
        meetingId = meeting.getId();
        meetingManager = meeting.getMeetingManagerCenter();
        meetingManager.setOriginalChairman(meeting.getChairmanId());
        participantList = meeting.getParticipants();
        if (participantList == null) {
            participantList = new MCUMeetingParticipantList();
            meeting.setParticipantList(participantList);
        }
        currentParticipant = participantList.getParticipantByNorlevanId(localStreamId);
        if (currentParticipant == null) {
            NgnContact me = getEngine().getContactService().findContact(localStreamId);
            if (me == null) {
                me = new NgnContact(localStreamId, localStreamId);
            }
            currentParticipant = MCUMeetingParticipant.newJoinedParticipant(me);
            participantList.addParticipantTop(currentParticipant);
        }
        groupChat = getEngine().getGroupChatService().findGroupChat(meetingId);
        displayName = meeting.getTitle();
        statusView.setText(displayName);

        callListener = new ScreenGroupCallListener(this);
        commandHandler = new RemoteCommandHandler(this);
        participantActions = new ScreenGroupCallParticipantActions(this);
        controlListener = new MeetingControlListener(this) {
            @Override
            public void setLayout(int id) {
                super.setLayout(id);
                // the participant sheet's invite: the contact picker, whose picks are invited (onActivityResult)
                if (id == R.id.btnInvite) {
                    startActivityForResult(ScreenContactPicker.createIntent(ScreenGroupCall.this, true), REQUEST_INVITE);
                }
            }
        };

        mcuSession = new DataChannelControlManager(false, meetingId);
        mcuSession.init(this, sipSession, guidanceInfo);
        mcuSession.setParticipantList(participantList);
        mcuSession.setMeetingManager(meetingManager);
        mcuSession.setMeetingControlListener(callListener);
        mcuSession.setMcuListener(commandHandler);
        sipSession.registerDataChannelListener(mcuSession);

        layoutHandler = new MeetingLayoutHandler(this, layoutController, logger());
        layoutHandler.setLayoutMode(layoutMode);

        fragmentController = new ParticipantsBottomSheet(this, meeting, meetingManager, participantList,
                CallTimerView.bind(findViewById(R.id.sheetIncludeParticipant)));
        fragmentController.setListener(controlListener);
        fragmentController.setCommandReceiver(participantActions);
        fragmentController.initView(sipSession.isWaitingRoomEnabled());
        // the sheet follows the call's role changes, the meeting manager's signals and the meeting's policy and duration
        CallObservable.getInstance().addObserver(fragmentController);
        meetingManager.addObserver(fragmentController);
        meeting.addObserver(fragmentController);
        meetingInformation = new MeetingInformationBottomSheet(this, sipSession, meeting, meetingManager,
                MeetingInfoPanelBinding.bind(findViewById(R.id.sheetIncludeMeetingInfo)));
        meetingInformation.setListener(controlListener);
        meetingInformation.populate();

        registerInviteReceiver();
        CallObservable.getInstance().addObserver(this);
        refreshCallState();
        if (sipSession.getInviteState() == NgnInviteSession.InviteState.NONE) {
            sipSession.makeCall();
        }
        mcuSession.processPendingCommands();
    }

    private void bindViews() {
        progressView = findViewById(R.id.progressView);
        activeIndicator = findViewById(R.id.activeIndicator);
        activeLabel = findViewById(R.id.activeLabel);
        controlPanel = findViewById(R.id.controlPanel);
        statusView = findViewById(R.id.tvConnectState);
        videoGrid = findViewById(R.id.videoGrid);
        noticeBinding = new NoticeBinding(findViewById(R.id.noticeView), findViewById(R.id.tvNotice));
        waitingNoticeBinding = new NoticeBinding(findViewById(R.id.waitingNoticeView), findViewById(R.id.tvWaitingNotice));
        screenShareBinding = new ScreenShareBinding(findViewById(R.id.screenShareContainer));
        binding = new AvatarBinding(findViewById(R.id.contact_item_avatar));
        arController = new SheetButtons(findViewById(R.id.btnSwitchToVideoSheet), findViewById(R.id.btnCloseParticipantSheet));
        arNodeController = new SheetButtons(findViewById(R.id.btnSwitchToParticipantSheet), findViewById(R.id.btnCloseVideoSheet));
        participantSheet = BottomSheetBehavior.from(findViewById(R.id.participantSheet));
        infoSheet = BottomSheetBehavior.from(findViewById(R.id.infoSheet));
        participantSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        infoSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        findViewById(R.id.btnParticipants).setOnClickListener(v -> participantSheet.setState(BottomSheetBehavior.STATE_EXPANDED));
        findViewById(R.id.btnMeetingInfo).setOnClickListener(v -> infoSheet.setState(BottomSheetBehavior.STATE_EXPANDED));
        findViewById(R.id.btnMicrophone).setOnClickListener(v -> applyVideoStates(false, !mediaStatus.isMicrophoneOn()));
        findViewById(R.id.btnCamera).setOnClickListener(v -> applyMuteStates(false, !mediaStatus.isCameraOn()));
        findViewById(R.id.btnHangup).setOnClickListener(v -> endMeetingWithReason(this, "self", ""));
        for (int id : new int[]{R.id.btnSwitchToVideoSheet, R.id.btnCloseParticipantSheet, R.id.btnSwitchToParticipantSheet,
                R.id.btnCloseVideoSheet}) {
            findViewById(id).setOnClickListener(v -> controlListener.setLayout(v.getId()));
        }
    }

    private void attachSession(AvCallSession session) {
        sipSession = session;
        sipSession.attachSessionToFactory();
        sipSession.registerSession();
        sipSession.addObserver(this);
        mediaStatus = new ConferenceMediaController(sipSession);
    }

    private AvCallSession.CallLogWriter logger() {
        return sipSession.getLogger();
    }

    private void registerInviteReceiver() {
        inviteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NgnInviteEventArgs args = intent.getParcelableExtra(NgnInviteEventArgs.EXTRA_INVITE_ARGS);
                if (args == null || sipSession == null || args.getSessionId() != sipSession.getId()) {
                    return;
                }
                refreshCallState();
            }
        };
        AndroidUtils.registerNotExportedReceiver(this, inviteReceiver, new IntentFilter(NgnInviteEventArgs.ACTION_INVITE_EVENT));
    }

    /** Shows the call's state: connecting, in the meeting (the timer runs), or ended (the screen closes). */
    private void refreshCallState() {
        switch (sipSession.getInviteState()) {
            case NONE:
            case INCOMING:
            case INPROGRESS:
            case REMOTE_RINGING:
                progressView.setVisibility(View.VISIBLE);
                statusView.setText(getString(R.string.text_connecting));
                break;
            case INCALL:
                if (!callActive) {
                    onMeetingJoined();
                }
                break;
            default:
                if (!isFinishing()) {
                    finish();
                }
                break;
        }
    }

    private void onMeetingJoined() {
        callActive = true;
        progressView.setVisibility(View.GONE);
        currentParticipant.setStatus(MCUMeetingParticipant.PRESENCE_ATTENDING);
        // the local participant's microphone and camera are those the call starts with, not off by a chairman
        currentParticipant.setMicrophoneStateOn(mediaStatus.isMicrophoneOn() ? MCUMeetingParticipant.CONTROL_ON : MCUMeetingParticipant.CONTROL_OFF, false);
        currentParticipant.setCameraStateOn(mediaStatus.isCameraOn() ? MCUMeetingParticipant.CONTROL_ON : MCUMeetingParticipant.CONTROL_OFF, false);
        callStartTime = System.currentTimeMillis();
        callTimer = new Timer();
        callTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> statusView.setText(displayName + " " + android.text.format.DateUtils.formatElapsedTime(
                        (System.currentTimeMillis() - callStartTime) / 1000)));
            }
        }, 0, 1000);
        addRemoteRenderer(this, localStreamId, remoteRenderer);
        fragmentController.refreshParticipantCount();
        layoutHandler.addTask(MeetingLayoutHandler.TaskMode.RefreshLayout);
        CallObservable.getInstance().notifyParticipantStateChanged(currentParticipant);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable == sipSession) {
            runOnUiThread(this::refreshCallState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        if (mcuSession != null && mcuSession.hasPendingRefresh()) {
            mcuSession.refresh();
        }
    }

    @Override
    protected void onPause() {
        isPaused = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (callTimer != null) {
            callTimer.cancel();
        }
        if (layoutHandler != null) {
            layoutHandler.onMeetingTerminated();
        }
        if (mcuSession != null) {
            mcuSession.resetSession();
        }
        if (fragmentController != null) {
            CallObservable.getInstance().deleteObserver(fragmentController);
            meetingManager.deleteObserver(fragmentController);
            meeting.deleteObserver(fragmentController);
            fragmentController.release();
        }
        if (inviteReceiver != null) {
            unregisterReceiver(inviteReceiver);
        }
        CallObservable.getInstance().deleteObserver(this);
        if (sipSession != null) {
            sipSession.deleteObserver(this);
            if (sipSession.getInviteState() != NgnInviteSession.InviteState.TERMINATED) {
                sipSession.hangup();
            }
        }
        super.onDestroy();
    }

    /** The camera's answers come through the launcher with their request code in the data, as in a call. */
    @Override
    protected void handleActivityResult(androidx.activity.result.ActivityResult result) {
        if (result.getData() != null && result.getData().getIntExtra(KEY_REQUEST_CODE, -1) != -1) {
            onActivityResult(result.getData().getIntExtra(KEY_REQUEST_CODE, -1), result.getResultCode(), result.getData());
        }
    }

    /** The HQ photo goes to its requester (as ScreenAV hands it on), else the capture is cleared; the invite's picks are invited. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle photo = tryToHandleCaptureHqPhoto(requestCode, resultCode, data);
        if (photo != null && resultCode == RESULT_OK) {
            mcuSession.onActivityResultHandled(REQUEST_CAPTURE_HQ_PHOTO, resultCode, (data == null ? new Intent() : data)
                    .putExtra("path", photo.getString("path")).putExtra("itemCode", selectedStreamId));
        } else if (photo != null) {
            mcuSession.clearCapturePhoto();
        } else if (requestCode == REQUEST_INVITE && resultCode == RESULT_OK && data != null) {
            app.util.AsyncTaskHelper.executeParallel(new InviteParticipantsTask(data.getStringArrayListExtra(ScreenContactPicker.RESULT_SELECTED), null, false), new String[0]);
        }
    }

    @Override
    public void onBackPressed() {
        if (isPhotoEditorState() && photoEditor != null && photoEditor.isStarted()) {
            photoEditor.closeEditor(false, ""); // as "Close without saving": back to the meeting's video
            return;
        }
        endMeetingWithReason(this, "self", "");
    }

    // ============================ layout ============================

    /** Carries out the layout tasks of MeetingLayoutHandler on this screen's video grid. */
    private class LayoutController extends MCUMeetingCallback {
        @Override
        public void onMeetingUpdate(JsonMessage message) {
            meetingState = MeetingState.ArAnnotate;
            showLayout();
        }

        @Override
        public void onJoin() {
            showLayout();
        }

        @Override
        public void onReconnect() {
            meetingState = MeetingState.RemoteGuidance;
            showLayout();
        }

        @Override
        public void onLeave() {
            meetingState = MeetingState.Normal;
            showLayout();
        }

        @Override
        public void onDisconnect() {
            meetingState = MeetingState.ScreenShare;
            showLayout();
        }

        @Override
        public void onError(String speakingParticipant) {
            setActiveSpeaker(ScreenGroupCall.this, speakingParticipant);
        }

        @Override
        public void onParticipantsChanged(int page, List<MCUMeetingParticipant> videoList) {
            showLayout();
        }

        @Override
        public void onShareChanged(boolean joining, String streamId) {
            if (TextUtils.isEmpty(streamId)) {
                return;
            }
            if (joining) {
                if (!joinedMemberIds.contains(streamId)) joinedMemberIds.add(streamId);
            } else {
                joinedMemberIds.remove(streamId);
                hideMemberView(ScreenGroupCall.this, streamId);
            }
            showLayout();
        }

        @Override
        public void onStart() {
            meetingState = MeetingState.PhotoEditor;
            showLayout();
        }

        @Override
        public void onEnd() {
            fragmentController.refreshParticipantCount();
        }

        @Override
        public void onMuteChanged(boolean mute) {
            showLayout();
        }

        @Override
        public void onPause() {
            meetingState = MeetingState.Polling;
            showLayout();
        }

        @Override
        public void onResume() {
            showLayout();
        }

        @Override
        public void onRestoreState(Bundle state) {
            fragmentController.refreshParticipantCount();
        }
    }

    /** Puts each shown stream's renderer into the grid, the pinned or focused one first. */
    private void showLayout() {
        if (videoGrid == null) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // MeetingLayoutHandler's tasks call in from their background step; the grid is the main thread's
            runOnUiThread(this::showLayout);
            return;
        }
        videoGrid.removeAllViews();
        List<String> order = new ArrayList<>(participantStreams);
        String first = pinEnabled ? pinnedStreamId : focusedStreamId;
        if (!TextUtils.isEmpty(first) && order.remove(first)) {
            order.add(0, first);
        }
        int shown = 0;
        for (String streamId : order) {
            VideoViewRenderer renderer = renderers.get(streamId);
            if (renderer == null || hiddenStreams.contains(streamId) || shown >= viewCount) {
                continue;
            }
            if (renderer.getParent() instanceof ViewGroup) {
                ((ViewGroup) renderer.getParent()).removeView(renderer);
            }
            videoGrid.addView(renderer);
            shown++;
        }
        binding.contactAvatar.setVisibility(shown == 0 ? View.VISIBLE : View.GONE);
        screenShareBinding.videoContainer.setVisibility(meetingState == MeetingState.ScreenShare
                || meetingState == MeetingState.PhotoEditor ? View.VISIBLE : View.GONE);
    }

    // ============================ instance members the helpers call ============================

    boolean isNormalState() {
        return meetingState == MeetingState.Normal;
    }

    boolean isScreenShareState() {
        return meetingState == MeetingState.ScreenShare;
    }

    boolean isRemoteGuidanceState() {
        return meetingState == MeetingState.RemoteGuidance;
    }

    boolean isPhotoEditorState() {
        return meetingState == MeetingState.PhotoEditor;
    }

    boolean isArAnnotating() {
        return meetingState == MeetingState.ArAnnotate;
    }

    boolean isScreenDisplayed() {
        return !isPaused && !isFinishing();
    }

    boolean isPendingRotation() {
        return meetingManager.isInChairmanGroup();
    }

    boolean isSharingEnabled() {
        return currentParticipant.isAllowScreenShare() || !currentParticipant.isCameraOffByChairman();
    }

    boolean isStreamMuted(String streamId) {
        return mutedStreams.contains(streamId);
    }

    Activity getActivity() {
        return this;
    }

    DataChannelControlManager getMcuSession() {
        return mcuSession;
    }

    AvCallSession getSipSession() {
        return sipSession;
    }

    MeetingManagerCenter getMeetingManager() {
        return meetingManager;
    }

    ConferenceMediaController getMediaStatus() {
        return mediaStatus;
    }

    RemoteGuidanceInformation getGuidanceInfo() {
        return guidanceInfo;
    }

    String getLocalStreamId() {
        return localStreamId;
    }

    ParticipantsBottomSheet getFragmentController() {
        return fragmentController;
    }

    ContactDialogHolder getContactDialogHolder() {
        return contactHolder;
    }

    void setContactHolder(ContactDialogHolder holder) {
        this.contactHolder = holder;
    }

    Intent getLastIntent() {
        return lastIntent;
    }

    Exception getLastException() {
        return lastException;
    }

    LocationInfo getLocation() {
        return lastLocation;
    }

    /** The commands a chairman may give about this participant, as ParticipantMenuClickListener reads them. */
    CharSequence[] getMenuItemsForContact(NgnContact contact) {
        List<CharSequence> items = new ArrayList<>();
        String userId = contact.getUserId();
        if (userId.equals(localStreamId)) {
            return new CharSequence[0];
        }
        items.add(getString(pinEnabled && userId.equals(pinnedStreamId) ? R.string.menu_cancel_pin_participant : R.string.menu_pin_participant));
        if (!meetingManager.isInChairmanGroup()) {
            return items.toArray(new CharSequence[0]);
        }
        MCUMeetingParticipant participant = getParticipant(this, userId);
        items.add(getString(meetingManager.isSpotlightVictim(userId) ? R.string.menu_cancel_spotlight_participant : R.string.menu_spotlight_participant));
        if (!participant.isCurrentChairman()) {
            items.add(getString(R.string.menu_set_as_chairman));
            items.add(getString(participant.isCoChairman() ? R.string.menu_remove_co_chairman : R.string.menu_set_as_co_chairman));
        }
        items.add(getString(remoteControlActive && userId.equals(controlTargetId) ? R.string.menu_stop_control : R.string.menu_start_control));
        items.add(getString(meetingManager.isExpert(userId) ? R.string.menu_revoke_expert : R.string.menu_grant_expert));
        items.add(getString(participant.isAllowRecord() ? R.string.menu_disallow_recording : R.string.menu_allow_recording));
        items.add(getString(participant.isAllowScreenShare() ? R.string.menu_disallow_sharing_screen : R.string.menu_allow_sharing_screen));
        items.add(getString(R.string.move_to_waiting_room));
        items.add(getString(R.string.menu_kick));
        return items.toArray(new CharSequence[0]);
    }

    /** The meeting's lock: the policy turns (1 locked, 0 open) for everyone in the meeting, and the sheet shows it. */
    void applyMeetingPolicy() {
        int policy = meeting.getPolicy() == 1 ? 0 : 1;
        mcuSession.changePolicy(policy);
        meeting.setPolicy(policy);
    }

    /** The local camera: turns it on or off, unless the chairman keeps it off. */
    void applyMuteStates(boolean fromChairman, boolean cameraOn) {
        if (cameraOn && currentParticipant.isCameraOffByChairman() && !fromChairman) {
            showResourceToast(R.string.meeting_control_camera_on_notice, Toast.LENGTH_SHORT);
            return;
        }
        mediaStatus.setCameraOn(!cameraOn);
        currentParticipant.setCameraStateOn(cameraOn ? MCUMeetingParticipant.CONTROL_ON
                : fromChairman ? MCUMeetingParticipant.CONTROL_OFF_BY_CHAIRMAN : MCUMeetingParticipant.CONTROL_OFF, true);
        mcuSession.sendCameraControl(localStreamId, cameraOn);
        fragmentController.refreshParticipantCount();
    }

    /** The local microphone: turns it on or off, unless the chairman keeps it off. */
    void applyVideoStates(boolean fromChairman, boolean microphoneOn) {
        if (microphoneOn && currentParticipant.isMicrophoneOffByChairman() && !fromChairman) {
            requestUnmuteDialog(this, false);
            return;
        }
        mediaStatus.muteMicrophone(!microphoneOn);
        currentParticipant.setMicrophoneStateOn(microphoneOn ? MCUMeetingParticipant.CONTROL_ON
                : fromChairman ? MCUMeetingParticipant.CONTROL_OFF_BY_CHAIRMAN : MCUMeetingParticipant.CONTROL_OFF, true);
        mcuSession.sendMicrophoneControl(localStreamId, microphoneOn);
        fragmentController.refreshParticipantCount();
    }

    void notifyParticipantChange(String userId, boolean joined) {
        MCUMeetingParticipant participant = getParticipant(this, userId);
        participant.setStatus(joined ? MCUMeetingParticipant.PRESENCE_ATTENDING : MCUMeetingParticipant.PRESENCE_INVITED);
        layoutHandler.addParticipantTask(joined, userId, null);
        CallObservable.getInstance().notifyParticipantStateChanged(participant);
    }

    /** Lets the chairman extend the meeting on the meeting server, by the minutes picked. */
    void showExtendMeetingDialog(boolean chairmanAsked) {
        if (!meetingManager.isInChairmanGroup()) {
            return;
        }
        final int[] minutes = {15, 30, 60};
        CharSequence[] items = new CharSequence[minutes.length];
        for (int i = 0; i < minutes.length; i++) {
            items[i] = minutes[i] + " " + getString(R.string.text_minute);
        }
        openDialog(R.string.str_countdown_timer, items, (d, which) -> new Thread(() -> {
            JSONObject result = app.meeting.api.MeetingApi.extendMeeting(meetingId, String.valueOf(minutes[which] * 60));
            runOnUiThread(() -> {
                if (result == null) {
                    showResourceToast(R.string.mcu_meeting_error_request_failed, Toast.LENGTH_SHORT);
                } else {
                    meeting.updateDuration(meeting.getDuration() + minutes[which] * 60);
                }
            });
        }).start(), "");
    }

    /** Fetches the current location, keeps it, and runs the callback. */
    void getCurrentLocation(CallbackInterface callback, com.pelnerio.norlevan.maps.AddressCallback nativeCallback) {
        super.getCurrentLocation(new com.pelnerio.norlevan.maps.AddressCallback() {
            @Override
            public void onNoLocation() {
                callback.run();
            }

            @Override
            public void onAddressFound(double latitude, double longitude, String full, String fullAdd, String fullx) {
                lastLocation = new LocationInfo();
                lastLocation.latitude = latitude;
                lastLocation.longitude = longitude;
                lastLocation.fullAdd = fullx;
                mLocationInfo = lastLocation;
                callback.run();
            }
        }, nativeCallback);
    }

    void showToast(String text, int duration) {
        Toast.makeText(this, text, duration).show();
    }

    void showToastMessage(String text, int duration, boolean center) {
        Toast toast = Toast.makeText(this, text, duration);
        if (center) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }

    void showResourceToast(int resId, int duration) {
        showToast(getString(resId), duration);
    }

    void showResourceToastWithGravity(int resId, int duration, boolean center) {
        showToastMessage(getString(resId), duration, center);
    }

    /** Invites the given users (or a phone by SIP) to this meeting through the meeting server, off the main thread. */
    class InviteParticipantsTask extends AsyncTask<String, Void, Integer> {
        private final ArrayList<String> userIds;
        private final String usernameBySip;
        private final boolean reinvite;

        InviteParticipantsTask(ArrayList<String> userIds, String usernameBySip, boolean reinvite) {
            this.userIds = userIds;
            this.usernameBySip = usernameBySip;
            this.reinvite = reinvite;
        }

        @Override
        protected Integer doInBackground(String... params) {
            return app.meeting.api.MeetingApi.inviteParticipants(meetingId, userIds, usernameBySip, 0);
        }

        @Override
        protected void onPostExecute(Integer code) {
            if (code == null || code != 1) {
                showResourceToast(R.string.mcu_meeting_error_request_failed, Toast.LENGTH_SHORT);
                return;
            }
            for (String userId : userIds) {
                MCUMeetingParticipant participant = getParticipant(ScreenGroupCall.this, userId);
                if (!reinvite) {
                    participant.setStatus(MCUMeetingParticipant.PRESENCE_INVITED);
                }
            }
            JsonMessage notice = new JsonMessage(String.valueOf(System.currentTimeMillis()), localStreamId, "meeting");
            notice.setCommand("notify_new_members");
            notice.setModeAndTarget("broadcast", "");
            notice.putValue("value", TextUtils.join(",", userIds));
            mcuSession.sendMessage(notice);
            fragmentController.refreshParticipantCount();
        }
    }

    // ============================ static members the helpers call ============================

    public static void debugLog(String text) {
        AppLog.debug(TAG + " " + text);
    }

    static void logDebug(String text) {
        AppLog.debug(TAG + " " + text);
    }

    static Activity getActivity(ScreenGroupCall s) {
        return s;
    }

    static Activity getHostActivity(ScreenGroupCall s) {
        return s;
    }

    static Context getCallContext(ScreenGroupCall s) {
        return s;
    }

    static DataChannelControlManager getMcuSession(ScreenGroupCall s) {
        return s.mcuSession;
    }

    static DataChannelControlManager getMcuClient(ScreenGroupCall s) {
        return s.mcuSession;
    }

    static AvCallSession getSipSession(ScreenGroupCall s) {
        return s.sipSession;
    }

    static AvCallSession getCallSession(ScreenGroupCall s) {
        return s.sipSession;
    }

    static MeetingManagerCenter getMeetingManager(ScreenGroupCall s) {
        return s.meetingManager;
    }

    static MCUMeeting getMeeting(ScreenGroupCall s) {
        return s.meeting;
    }

    static String getMeetingId(ScreenGroupCall s) {
        return s.meetingId;
    }

    static NgnGroupChat getGroupChat(ScreenGroupCall s) {
        return s.groupChat;
    }

    static String getChatTarget(ScreenGroupCall s) {
        return s.chatTarget;
    }

    static MeetingLayoutHandler getLayoutHandler(ScreenGroupCall s) {
        return s.layoutHandler;
    }

    static MCUMeetingParticipantList getParticipantList(ScreenGroupCall s) {
        return s.participantList;
    }

    static ParticipantsBottomSheet getFragmentController(ScreenGroupCall s) {
        return s.fragmentController;
    }

    static ParticipantAdapter getParticipantAdapter(ScreenGroupCall s) {
        return s.fragmentController.getAdapter();
    }

    static ConferenceMediaController getMediaStatus(ScreenGroupCall s) {
        return s.mediaStatus;
    }

    static RemoteGuidanceInformation getGuidanceInfo(ScreenGroupCall s) {
        return s.guidanceInfo;
    }

    static Map<String, CameraBundle> getCameraBundles(ScreenGroupCall s) {
        return s.cameraBundles;
    }

    static UVCCameraHelper getUvcCameraHelper(ScreenGroupCall s) {
        return s.uvcCameraHelper;
    }

    static RtspClient getRtspStreamer(ScreenGroupCall s) {
        return s.rtspStreamer;
    }

    static CameraSession.CameraCallback getCameraCallback(ScreenGroupCall s) {
        return s.cameraCallback;
    }

    static ArDrawManager getArHelper(ScreenGroupCall s) {
        return s.arHelper;
    }

    static PhotoEditorView getPhotoEditor(ScreenGroupCall s) {
        return s.photoEditor;
    }

    static RemoteGuidanceMenu getGuidanceMenu(ScreenGroupCall s) {
        return s.guidanceMenu;
    }

    static RemoteGuidanceMenu getCameraPanel(ScreenGroupCall s) {
        return s.cameraPanel;
    }

    static RemoteGuidanceMenu getIpCameraPanel(ScreenGroupCall s) {
        return s.ipCameraPanel;
    }

    static boolean isCameraPanelVisible(ScreenGroupCall s) {
        return s.cameraPanel != null && s.cameraPanel.getVisibility() == View.VISIBLE;
    }

    static boolean isIpCameraPanelVisible(ScreenGroupCall s) {
        return s.ipCameraPanel != null && s.ipCameraPanel.getVisibility() == View.VISIBLE;
    }

    static RemoteGuidanceMenu getExposureController(ScreenGroupCall s) {
        return s.exposureController;
    }

    static GuestContacts getGuestContacts(ScreenGroupCall s) {
        return s.guestContacts;
    }

    static SheetButtons getArController(ScreenGroupCall s) {
        return s.arController;
    }

    static SheetButtons getArNodeController(ScreenGroupCall s) {
        return s.arNodeController;
    }

    static BottomSheetBehavior<View> getParticipantSheetBehavior(ScreenGroupCall s) {
        return s.participantSheet;
    }

    static BottomSheetBehavior<View> getInfoSheetBehavior(ScreenGroupCall s) {
        return s.infoSheet;
    }

    static Dialog getGuidanceDialog(ScreenGroupCall s) {
        if (s.guidanceDialog == null) {
            s.guidanceDialog = new Dialog(s);
        }
        return s.guidanceDialog;
    }

    static AvatarBinding getBinding(ScreenGroupCall s) {
        return s.binding;
    }

    static NoticeBinding getNoticeBinding(ScreenGroupCall s) {
        return s.noticeBinding;
    }

    static NoticeBinding getWaitingNoticeBinding(ScreenGroupCall s) {
        return s.waitingNoticeBinding;
    }

    static ScreenShareBinding getScreenShareBinding(ScreenGroupCall s) {
        return s.screenShareBinding;
    }

    static View getProgressView(ScreenGroupCall s) {
        return s.progressView;
    }

    static View getActiveIndicator(ScreenGroupCall s) {
        return s.activeIndicator;
    }

    static View getActiveLabel(ScreenGroupCall s) {
        return s.activeLabel;
    }

    static View getControlPanel(ScreenGroupCall s) {
        return s.controlPanel;
    }

    static View getCameraIcon(ScreenGroupCall s) {
        return s.findViewById(R.id.btnCamera);
    }

    static Timer getCallTimer(ScreenGroupCall s) {
        return s.callTimer;
    }

    static LocationInfo getLastLocation(ScreenGroupCall s) {
        return s.lastLocation;
    }

    static void setLastLocation(ScreenGroupCall s, LocationInfo location) {
        s.lastLocation = location;
    }

    static String getLocalStreamId(ScreenGroupCall s) {
        return s.localStreamId;
    }

    static String getStartedUserId(ScreenGroupCall s) {
        String expert = s.guidanceInfo.getmActiveExpertId();
        return expert != null ? expert : "";
    }

    static String getDisplayName(ScreenGroupCall s) {
        return s.displayName;
    }

    /** The stream a photo request labels, as setSelectedStreamId left it (ScreenAV's itemCode in a call). */
    static String getSelectedStreamId(ScreenGroupCall s) {
        return s.selectedStreamId;
    }

    static MCUMeetingParticipant getCurrentParticipant(ScreenGroupCall s) {
        return s.currentParticipant;
    }

    /** The participant with this user id; one the meeting did not list is added to it. */
    static MCUMeetingParticipant getParticipant(ScreenGroupCall s, String userId) {
        if (userId != null && userId.equals(s.localStreamId)) {
            return s.currentParticipant;
        }
        MCUMeetingParticipant participant = s.participantList.getParticipantByNorlevanId(userId);
        if (participant == null) {
            NgnContact contact = findContact(s, userId);
            participant = MCUMeetingParticipant.newInvitedMember(contact);
            s.participantList.addParticipant(participant);
        }
        return participant;
    }

    static MCUMeetingParticipant findGuestParticipant(ScreenGroupCall s, String userId, boolean online) {
        MCUMeetingParticipant participant = s.participantList.getParticipantByNorlevanId(userId);
        if (participant == null && online) {
            NgnContact guest = s.guestContacts.getContact(userId);
            participant = MCUMeetingParticipant.newJoinedParticipant(guest != null ? guest : new NgnContact(userId, userId));
            s.participantList.addParticipant(participant);
        }
        return participant;
    }

    /** The contact of a user id: the address book's, a guest's, or one made of the id. */
    static NgnContact findContact(ScreenGroupCall s, String userId) {
        NgnContact contact = s.getEngine().getContactService().findContact(userId);
        if (contact == null) {
            contact = s.guestContacts.getContact(userId);
        }
        return contact != null ? contact : new NgnContact(userId, userId);
    }

    static void addInvitedContact(ScreenGroupCall s, NgnContact contact) {
        if (s.participantList.getParticipantByNorlevanId(contact.getUserId()) == null) {
            s.participantList.addParticipant(MCUMeetingParticipant.newInvitedMember(contact));
        }
    }

    static boolean isLocalUser(ScreenGroupCall s, String userId) {
        return s.localStreamId.equals(userId);
    }

    static boolean checkParticipant(ScreenGroupCall s, String streamId) {
        return s.participantStreams.contains(streamId);
    }

    static boolean isParticipantSelected(ScreenGroupCall s, String streamId) {
        return s.streamList.contains(streamId);
    }

    static boolean isMemberShowing(ScreenGroupCall s, String userId) {
        return s.participantStreams.contains(userId) && !s.hiddenStreams.contains(userId);
    }

    static List<String> getJoinedMemberIds(ScreenGroupCall s) {
        return s.joinedMemberIds;
    }

    static List<String> getPagingIds(ScreenGroupCall s) {
        return s.pagingIds;
    }

    static List<String> getStreamList(ScreenGroupCall s) {
        return s.streamList;
    }

    static List<String> getParticipantStreams(ScreenGroupCall s) {
        return s.participantStreams;
    }

    static Set<String> getStreamIdSet(ScreenGroupCall s) {
        return s.streamIdSet;
    }

    static void updateStreamList(ScreenGroupCall s, List<String> streams) {
        if (streams != s.streamList) {
            s.streamList.clear();
            s.streamList.addAll(streams);
        }
        s.showLayout();
    }

    static void refreshPaging(ScreenGroupCall s, List<String> ids) {
        s.layoutHandler.addVideoPageTask(s.pageSwitchState, new ArrayList<>(ids));
    }

    static void setPageSwitchState(ScreenGroupCall s, int state) {
        s.pageSwitchState = state;
    }

    // renderers

    static VideoViewRenderer getRemoteRenderer(ScreenGroupCall s) {
        return s.remoteRenderer;
    }

    static VideoViewRenderer getScreenShareRenderer(ScreenGroupCall s) {
        return s.screenShareRenderer;
    }

    static VideoViewRenderer getFocusedRenderer(ScreenGroupCall s) {
        return s.renderers.get(s.focusedStreamId);
    }

    static VideoViewRenderer getStreamRenderer(ScreenGroupCall s, String streamId) {
        return s.renderers.get(streamId);
    }

    static VideoViewRenderer findRendererByStream(ScreenGroupCall s, String streamId, boolean create) {
        VideoViewRenderer renderer = s.renderers.get(streamId);
        if (renderer == null && create) {
            renderer = new VideoViewRenderer(s);
            bindVideoRenderer(s, streamId, renderer);
        }
        return renderer;
    }

    static boolean isStreamDisplayed(ScreenGroupCall s, String streamId) {
        return s.renderers.containsKey(streamId) && !s.hiddenStreams.contains(streamId);
    }

    /** Shows a stream in a renderer: a new one when the stream has none. */
    static void addRemoteRenderer(ScreenGroupCall s, String streamId, VideoViewRenderer renderer) {
        if (renderer == null) {
            renderer = new VideoViewRenderer(s);
        }
        if (streamId.equals(s.localStreamId)) {
            s.remoteRenderer = renderer;
        }
        bindVideoRenderer(s, streamId, renderer);
        s.showLayout();
    }

    static void bindVideoRenderer(ScreenGroupCall s, String streamId, VideoViewRenderer renderer) {
        s.renderers.put(streamId, renderer);
        s.hiddenStreams.remove(streamId);
        if (!s.participantStreams.contains(streamId)) {
            s.participantStreams.add(streamId);
        }
    }

    static void attachRenderer(ScreenGroupCall s, String streamId, VideoViewRenderer renderer) {
        s.renderers.put(streamId, renderer);
    }

    static void updateRendererStream(ScreenGroupCall s, String streamId, VideoViewRenderer renderer) {
        s.renderers.values().remove(renderer);
        s.renderers.put(streamId, renderer);
    }

    static void updatePagingRenderer(ScreenGroupCall s, String streamId, VideoViewRenderer renderer) {
        s.renderers.put(streamId, renderer);
        s.showLayout();
    }

    static void updateParticipantRenderer(ScreenGroupCall s, MCUMeetingParticipant participant) {
        VideoViewRenderer renderer = s.renderers.get(participant.getContact().getUserId());
        if (renderer != null) {
            renderer.setCameraIsOff(!participant.isCameraOn());
        }
    }

    static void hideMemberView(ScreenGroupCall s, String streamId) {
        s.hiddenStreams.add(streamId);
        s.showLayout();
    }

    static void applyRemoteStreamId(ScreenGroupCall s, String streamId) {
        s.hiddenStreams.remove(streamId);
        s.pinnedStreamId = streamId;
        s.showLayout();
    }

    static void bindRemoteId(ScreenGroupCall s, int slot, String streamId) {
        s.streamList.remove(streamId);
        s.streamList.add(Math.min(slot, s.streamList.size()), streamId);
    }

    static void bindPinnedMember(ScreenGroupCall s, int slot, String streamId) {
        bindRemoteId(s, slot, streamId);
    }

    static void refreshVideoLayout(ScreenGroupCall s) {
        s.showLayout();
    }

    static void updateLayoutAfterChange(ScreenGroupCall s) {
        s.layoutHandler.addTask(MeetingLayoutHandler.TaskMode.ChangeLayoutMediate);
    }

    static void onLayoutChanged(ScreenGroupCall s) {
        s.layoutHandler.addTask(MeetingLayoutHandler.TaskMode.RefreshLayout);
    }

    static void showControlPanel(ScreenGroupCall s) {
        s.controlPanel.setVisibility(View.VISIBLE);
    }

    static void updateBottomPanel(ScreenGroupCall s, boolean visible, int position) {
        s.controlPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    static void setActiveSpeaker(ScreenGroupCall s, String streamId) {
        s.focusedStreamId = streamId == null ? "" : streamId;
        if (TextUtils.isEmpty(streamId) && s.meetingState != MeetingState.Normal) {
            s.meetingState = MeetingState.Normal;
        }
        s.showLayout();
    }

    static String getFocusedStreamId(ScreenGroupCall s) {
        return s.focusedStreamId;
    }

    static String getPinnedStreamId(ScreenGroupCall s) {
        return s.pinnedStreamId;
    }

    static boolean isPinEnabled(ScreenGroupCall s) {
        return s.pinEnabled;
    }

    static void setPinned(ScreenGroupCall s, boolean pinned, String streamId) {
        s.pinEnabled = pinned;
        s.pinnedStreamId = pinned ? streamId : "";
        s.showLayout();
    }

    static void setSelectedStreamId(ScreenGroupCall s, String streamId) {
        s.selectedStreamId = streamId;
    }

    static void updateSpotlightUi(ScreenGroupCall s, boolean refresh, boolean spotlight, String streamId) {
        setPinned(s, spotlight, streamId);
        if (refresh) {
            s.fragmentController.refreshParticipantCount();
        }
    }

    static void updateUserPage(ScreenGroupCall s, String userId, boolean show) {
        if (show) {
            s.hiddenStreams.remove(userId);
        } else {
            s.hiddenStreams.add(userId);
        }
        s.showLayout();
    }

    // view counts and zoom (how many videos show at once)

    static boolean hasExtraViewSlot(ScreenGroupCall s) {
        return s.participantStreams.size() > s.viewCount;
    }

    static boolean isExactViewCount(ScreenGroupCall s) {
        return s.participantStreams.size() == s.viewCount;
    }

    static void applyFrameState(ScreenGroupCall s, int limit, boolean refresh) {
        s.viewCount = limit;
        if (refresh) {
            s.showLayout();
        }
    }

    static int getCurrentZoom(ScreenGroupCall s) {
        return s.zoomTarget;
    }

    static void setZoomTarget(ScreenGroupCall s, int target) {
        s.zoomTarget = target;
        if (target > 0) {
            s.viewCount = target;
        }
        s.showLayout();
    }

    static int getViewCount(ScreenGroupCall s) {
        return s.viewCount;
    }

    static int getSwapIndex(ScreenGroupCall s) {
        return s.swapIndex;
    }

    static int getTapCount(ScreenGroupCall s) {
        return s.tapCount;
    }

    static boolean isScreenSharing(ScreenGroupCall s) {
        return s.meetingState == MeetingState.ScreenShare;
    }

    static boolean isPictureInPictureMode(ScreenGroupCall s) {
        return s.isInPictureInPictureMode();
    }

    // participant states

    static boolean isHandRaised(ScreenGroupCall s) {
        return s.handRaised;
    }

    static void setHandRaised(ScreenGroupCall s, boolean raised) {
        s.handRaised = raised;
        s.currentParticipant.setRaiseHandState(raised);
    }

    static void setChairman(ScreenGroupCall s, boolean chairman) {
        s.chairman = chairman;
    }

    static void setRequestingChairman(ScreenGroupCall s, boolean requesting) {
        s.requestingChairman = requesting;
    }

    static boolean isHost(ScreenGroupCall s) {
        return s.meetingManager.isCurrentChairman();
    }

    static void onBecameChairman(ScreenGroupCall s) {
        s.fragmentController.resetChairmanViews();
        s.fragmentController.refreshParticipantCount();
        s.showResourceToast(R.string.notify_x_set_you_as_chairman, Toast.LENGTH_LONG);
    }

    static void refreshCoHostState(ScreenGroupCall s) {
        s.fragmentController.resetChairmanViews();
    }

    static void applyChairmanState(ScreenGroupCall s, MCUMeetingParticipant participant) {
        participant.setCurrentChairman(s.meetingManager.isCurrentChairman(participant.getContact().getUserId()));
        participant.setCoChairman(s.meetingManager.isCoChairman(participant.getContact().getUserId()));
        s.fragmentController.refreshParticipantCount();
    }

    static void applyCameraState(ScreenGroupCall s, int state) {
        s.cameraClosed = state != MCUMeetingParticipant.CONTROL_ON;
        s.mediaStatus.setCameraOn(s.cameraClosed);
        s.currentParticipant.setCameraStateOn(state, true);
    }

    static void applyMicrophoneState(ScreenGroupCall s, int state) {
        s.mediaStatus.muteMicrophone(state != MCUMeetingParticipant.CONTROL_ON);
        s.currentParticipant.setMicrophoneStateOn(state, true);
    }

    static void applyMuteStates(ScreenGroupCall s, boolean fromChairman, boolean cameraOn) {
        s.applyMuteStates(fromChairman, cameraOn);
    }

    static void applyVideoStates(ScreenGroupCall s, boolean fromChairman, boolean microphoneOn) {
        s.applyVideoStates(fromChairman, microphoneOn);
    }

    /** Puts a participant on hold (or back): its video stops showing and its sound stops. */
    static void applyHoldState(ScreenGroupCall s, String userId, boolean hold) {
        if (hold) {
            s.mutedStreams.add(userId);
            hideMemberView(s, userId);
        } else {
            s.mutedStreams.remove(userId);
            applyRemoteStreamId(s, userId);
        }
    }

    static boolean isCameraClosed(ScreenGroupCall s) {
        return s.cameraClosed;
    }

    static boolean isCameraOpen(ScreenGroupCall s) {
        return s.mediaStatus.isCameraOn();
    }

    static boolean isVideoCall(ScreenGroupCall s) {
        return NgnMediaType.isVideoType(s.sipSession.getMediaType());
    }

    static boolean isVideoMuted(ScreenGroupCall s) {
        return !s.mediaStatus.isCameraOn();
    }

    static boolean getSpeakerMode(ScreenGroupCall s) {
        return s.speakerMode;
    }

    static boolean isMcuCallActive(ScreenGroupCall s) {
        return s.callActive;
    }

    static boolean canOpenCamera(ScreenGroupCall s, ParticipantStreamInfo stream) {
        return stream.hasVideo() && !s.currentParticipant.isCameraOffByChairman();
    }

    static boolean canUnmuteParticipant(ScreenGroupCall s, ParticipantStreamInfo stream) {
        return s.meetingManager.isInChairmanGroup() || stream.participantId.equals(s.localStreamId);
    }

    static boolean canToggleCamera(ScreenGroupCall s) {
        return !s.currentParticipant.isCameraOffByChairman();
    }

    static boolean isSharingEnabled(ScreenGroupCall s) {
        return s.isSharingEnabled();
    }

    static boolean isStreamMuted(ScreenGroupCall s, String streamId) {
        return s.isStreamMuted(streamId);
    }

    static boolean isPendingRotation(ScreenGroupCall s) {
        return s.isPendingRotation();
    }

    static boolean isFocusModeEnabled(ScreenGroupCall s) {
        return s.mcuSession.isFocusModeOn();
    }

    /** The chairman's lower-hands row: every raised hand goes down. */
    static void lowerHands(ScreenGroupCall s) {
        s.mcuSession.lowerHand();
    }

    static void switchCamera(ScreenGroupCall s) {
        if (!s.sipSession.switchCamera()) {
            s.showResourceToastWithGravity(R.string.not_allow_switch_camera, Toast.LENGTH_SHORT, true);
        }
    }

    static void requestCameraDialog(ScreenGroupCall s, boolean fromChairman) {
        s.openDialog(R.string.confirm, s.getString(R.string.meeting_control_camera_on_notice), R.string.string_yes_dialog,
                (d, w) -> s.applyMuteStates(true, true), R.string.string_no_dialog, null);
    }

    static void requestUnmuteDialog(ScreenGroupCall s, boolean fromChairman) {
        s.openDialog(R.string.string_microphone, s.getString(R.string.menu_unmute_all_microphones), R.string.string_yes_dialog,
                (d, w) -> {
                    s.streamIdSet.clear();
                    if (fromChairman) s.applyVideoStates(true, true);
                }, R.string.string_no_dialog, (d, w) -> s.streamIdSet.clear());
    }

    /** A participant's camera or microphone changed, or a chairman changed ours. */
    static void handleMediaEvent(ScreenGroupCall s, String sender, String receiver, String type, int value,
                                 String extra, String data, boolean notify) {
        String target = TextUtils.isEmpty(receiver) || "all".equals(receiver) ? s.localStreamId : receiver;
        if (target.equals(s.localStreamId) && !s.localStreamId.equals(sender)) {
            if ("camera".equals(type)) {
                s.applyMuteStates(true, value == 1);
            } else if ("microphone".equals(type)) {
                s.applyVideoStates(true, value == 1);
            } else if ("mute_speaker".equals(type)) {
                s.mediaStatus.muteSpeaker(value == 1);
            }
            return;
        }
        MCUMeetingParticipant participant = getParticipant(s, target);
        if ("camera".equals(type)) {
            participant.setCameraStateOn(value, notify);
            updateParticipantRenderer(s, participant);
        } else if ("microphone".equals(type)) {
            participant.setMicrophoneStateOn(value, notify);
        }
        s.fragmentController.refreshParticipantCount();
    }

    static void refreshParticipantList(ScreenGroupCall s) {
        s.fragmentController.refreshParticipantCount();
    }

    static String getStateJson(ScreenGroupCall s) {
        JSONObject state = new JSONObject();
        try {
            state.put("layout", s.layoutMode == LayoutMode.SpeakerView ? "speaker" : "gallery");
            state.put("pinned", s.pinEnabled ? s.pinnedStreamId : "");
            state.put("focused", s.focusedStreamId);
            state.put("views", s.viewCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return state.toString();
    }

    /** Draws a received drawing step on the freeze being edited, or on the shared video. */
    static void dispatchMcuEvent(ScreenGroupCall s, JsonMessage message) {
        Bundle data = new Bundle();
        data.putString("freezeid", message.getFreezeId());
        data.putString("color", message.getColor());
        data.putString("width", message.getWidth());
        data.putString("type", message.getType());
        data.putString("sender", message.getSender());
        data.putString("value", message.getValue());
        data.putString("position", message.getPosition());
        data.putString("resolution", message.getResolution());
        String action = message.getAction();
        int drawType = drawTypeOf(action);
        if ("draw>text".equals(action)) {
            data.putString("value", org.norlevan.ngn.utils.StringUtil.urlDecode(message.getValue()));
        } else if (("draw>ellipse".equals(action) || "draw>rectangle".equals(action)) && !TextUtils.isEmpty(message.getSize())) {
            String[] pos = message.getPosition().split(",");
            String[] size = message.getSize().split(",");
            float x = Float.parseFloat(pos[0]);
            float y = Float.parseFloat(pos[1]);
            data.putString("value", message.getPosition() + ">" + (x + Float.parseFloat(size[0])) + "," + (y + Float.parseFloat(size[1])));
        }
        if (s.photoEditor != null && s.guidanceInfo.isPhotoEditorStarted()) {
            s.photoEditor.handleReceivedMessage(s.photoEditor.getDrawIndex(), drawType, data, message.getId());
        } else if (s.screenShareRenderer != null) {
            s.screenShareRenderer.handleReceivedMessage(s.screenShareRenderer.getDrawIndex(), drawType, data, message.getId());
        }
    }

    /** The drawing type codes of PhotoEditorView and VideoViewRenderer for a drawing action. */
    private static int drawTypeOf(String action) {
        switch (action) {
            case "draw>line": return 1;
            case "draw>text": return 9;
            case "clear": return 12;
            case "undo": return 13;
            case "redo": return 14;
            case "draw>arrow": return 18;
            case "draw>ellipse": return 19;
            case "draw>rectangle": return 20;
            case "tick": return 21;
            case "cross": return 22;
            case "erase": return 23;
            default: return -1;
        }
    }

    // remote guidance and remote camera control

    static boolean checkRemoteGuidanceActive(ScreenGroupCall s) {
        return s.guidanceInfo.isStartRemoteGuidance();
    }

    static boolean isRemoteGuidanceActive(ScreenGroupCall s) {
        return s.guidanceInfo.isStartRemoteGuidance();
    }

    static boolean isRemoteGuidanceMode(ScreenGroupCall s) {
        return s.isRemoteGuidanceState();
    }

    static boolean isExpertSide(ScreenGroupCall s) {
        return s.guidanceInfo.isUserActiveExpert(s.localStreamId);
    }

    static boolean isRemoteRendering(ScreenGroupCall s) {
        return s.screenShareRenderer != null && checkRemoteGuidanceActive(s) && !s.guidanceInfo.isUserVictim(s.localStreamId);
    }

    static boolean isRemoteRenderingReady(ScreenGroupCall s) {
        return isRemoteRendering(s) && s.guidanceMenu != null;
    }

    static void refreshRemoteGuidance(ScreenGroupCall s) {
        s.layoutHandler.addStateTask(MeetingLayoutHandler.TaskMode.ChangeLayoutImmediate,
                checkRemoteGuidanceActive(s) ? MeetingState.RemoteGuidance : MeetingState.Normal);
    }

    static void invokeLocationCheck(ScreenGroupCall s) {
        s.getCurrentLocation(() -> refreshRemoteGuidance(s), null);
    }

    static String getControlTargetId(ScreenGroupCall s) {
        return s.controlTargetId;
    }

    static boolean isControlRequestPending(ScreenGroupCall s) {
        return s.controlRequestPending;
    }

    static void setControlRequestPending(ScreenGroupCall s, boolean pending) {
        s.controlRequestPending = pending;
    }

    static boolean isRemoteControlActive(ScreenGroupCall s) {
        return s.remoteControlActive;
    }

    /** Starts controlling a participant's camera: remote guidance with that participant. */
    static void startRemoteControl(ScreenGroupCall s, String userId, boolean notify) {
        s.controlTargetId = userId;
        s.remoteControlActive = true;
        s.guidanceInfo.startRemoteGuidance(s.localStreamId, userId, userId);
        if (notify) {
            s.mcuSession.sendGuidanceStatus(userId, userId, true, false);
        }
        refreshRemoteGuidance(s);
    }

    static void endActiveControl(ScreenGroupCall s) {
        if (s.remoteControlActive) {
            s.mcuSession.sendGuidanceStatus(s.controlTargetId, s.controlTargetId, false, false);
        }
        stopControl(s);
    }

    static void stopControl(ScreenGroupCall s) {
        s.remoteControlActive = false;
        s.controlTargetId = "";
        s.guidanceInfo.stopRemoteGuidance();
        refreshRemoteGuidance(s);
    }

    static void handleContact(ScreenGroupCall s, NgnContact contact) {
        startRemoteControl(s, contact.getUserId(), true);
    }

    static void setExpert(ScreenGroupCall s, NgnContact contact, boolean expert) {
        s.mcuSession.sendMessage(buildExpertGrant(s, contact.getUserId(), expert));
        s.meetingManager.addExpert(contact.getUserId());
        if (!expert) {
            s.meetingManager.removeExpert(contact.getUserId());
        }
    }

    private static JsonMessage buildExpertGrant(ScreenGroupCall s, String userId, boolean expert) {
        JsonMessage message = new JsonMessage(String.valueOf(System.currentTimeMillis()), s.localStreamId, "remoteguidance");
        message.setCommand("grant_expert");
        message.setModeAndTarget("broadcast", "");
        message.putValue("expert", userId);
        message.putValue("value", expert ? "1" : "0");
        return message;
    }

    static void showContact(ScreenGroupCall s, NgnContact contact) {
        Intent intent = new Intent(s, ScreenDetailContact.class);
        intent.putExtra("contact-id", contact.getUserId());
        s.startActivity(intent);
    }

    static void setVideoSwitchPending(ScreenGroupCall s, boolean pending) {
        s.videoSwitchPending = pending;
    }

    static void setAnnotationPaused(ScreenGroupCall s, boolean paused) {
        s.annotationPaused = paused;
    }

    static int setManualFocus(ScreenGroupCall s, boolean remote, boolean lock) {
        return s.sipSession.setManualFocus(lock) ? 0 : -1;
    }

    static int zoom(ScreenGroupCall s, boolean remote, int mode, int value) {
        return s.sipSession.zoom(value);
    }

    static int controlPanTilt(ScreenGroupCall s, int action, String pan, String tilt, boolean remote) {
        if (s.ipCameraController == null || !s.ipCameraController.supportsPtz()) {
            return -1;
        }
        s.ipCameraController.dispatchPtControl(action, pan, tilt);
        return 0;
    }

    static int toggleFlash(ScreenGroupCall s, boolean remote, boolean on) {
        return s.sipSession.toggleFlash(on);
    }

    static void onUploadFailed(ScreenGroupCall s, String type, String url, String size) {
        s.uploading = false;
        s.showResourceToast(R.string.str_upload_failed_and_retry, Toast.LENGTH_SHORT);
    }

    static boolean isUploading(ScreenGroupCall s) {
        return s.uploading;
    }

    static void retryUpload(ScreenGroupCall s, TransferQueue.TransferTask task) {
        s.uploading = true;
        s.mcuSession.retryTransfer(task);
    }

    /** Uploads the shown video frame for a work order and tells the requester where it was taken. */
    void uploadFrame(String orderNumber, String requester, String target, LocationInfo location) {
        uploading = true;
        View frame = videoGrid;
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(1, frame.getWidth()),
                Math.max(1, frame.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
        frame.draw(new android.graphics.Canvas(bitmap));
        java.io.File file = new java.io.File(getCacheDir(), "frame_" + orderNumber + "_" + System.currentTimeMillis() + ".jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        } catch (java.io.IOException e) {
            lastException = e;
            uploading = false;
            return;
        }
        mcuSession.sendFile("share_frame", file.getAbsolutePath());
        if (location != null) {
            mcuSession.sendLocationTo(location.latitude + "," + location.longitude, TextUtils.isEmpty(target) ? requester : target);
        }
    }

    static void showRemoteFrame(ScreenGroupCall s, String freezeId, String localPath, String url, String sender,
                                String resolution, PhotoEditorView.TypeDisplay display) {
        openPhotoEditor(s, freezeId, localPath, url, sender, resolution, display);
    }

    /** Opens the photo editor on a frame another participant froze, to draw on it together. */
    static void openPhotoEditor(ScreenGroupCall s, String freezeId, String localPath, String url, String sender,
                                String resolution, PhotoEditorView.TypeDisplay display) {
        if (s.photoEditor == null) {
            s.photoEditor = new PhotoEditorView(s, s.findViewById(R.id.lnMainControl), new app.colors.ColorPickerDialog(s),
                    new com.pelnerio.norlevan.photoeditor.AddTextPopup(s));
            s.photoEditor.setmLoger(s.logger());
            s.photoEditor.setmPhotoEditorEventListener(new PhotoEditorListener(s));
            s.screenShareBinding.videoContainer.addView(s.photoEditor, 0); // under its menu
        }
        Bundle bundle = new Bundle();
        bundle.putString("size", TextUtils.isEmpty(resolution) ? "0,0" : resolution);
        bundle.putString("sender", sender);
        bundle.putString("type", String.valueOf(display.getType()));
        bundle.putString("freezeid", freezeId);
        bundle.putBoolean("liveboard", true);
        bundle.putString("remote_path", url);
        s.photoEditor.handleMessage(15, bundle);
        s.photoEditor.handleMessage(0, bundle);
        s.layoutHandler.addStateTask(MeetingLayoutHandler.TaskMode.ChangeLayoutImmediate, MeetingState.PhotoEditor);
    }

    /** Sends her drawing on a frozen frame to the meeting; her close of the editor returns to the meeting's video layout. */
    private static class PhotoEditorListener implements PhotoEditorView.PhotoEditorEventListener {
        private final ScreenGroupCall s;

        PhotoEditorListener(ScreenGroupCall s) {
            this.s = s;
        }

        @Override
        public void onDrawEvent(String eventType, int controlCode, Bundle data, PhotoEditorView.TypeDisplay typeDisplay) {
            String freezeid = data.getString("freezeid");
            if (controlCode == 2) {
                s.mcuSession.sendFreezeDraw(eventType, freezeid, new DrawMessage(data.getString("action"), data.getString("type"),
                        data.getString("value"), data.getString("width"), data.getString("color"), data.getString("position"), data.getString("size")));
            } else if (controlCode == 13 || controlCode == 14) {
                s.mcuSession.sendStartCommand(eventType, freezeid, controlCode == 13 ? "undo" : "redo");
            } else if (controlCode == 12) {
                s.mcuSession.sendFreezeCommand(eventType, freezeid, "clear", data.getString("clear_type"));
            }
        }

        @Override
        public void onClosed(boolean saved, String path) {
            refreshRemoteGuidance(s);
        }

        @Override
        public void onInteraction() {
        }

        @Override
        public void onStarted() {
        }

        @Override
        public void onShowDrawTool() {
        }

        @Override
        public void onLoadFinished(boolean done, Bundle meta, Exception e) {
        }
    }

    /** Places another participant's AR arrow, text or link where the touch hits the AR scene. */
    static void handleToolTouch(ScreenGroupCall s, MotionEvent event, PhotoEditorMainMenu.ToolType tool, String sender,
                                String text, int color) {
        if (s.arHelper == null || s.arSceneView == null || s.arSceneView.getArFrame() == null) {
            return;
        }
        List<com.google.ar.core.HitResult> hits = s.arSceneView.getArFrame().hitTest(event);
        if (hits.isEmpty()) {
            return;
        }
        com.google.ar.core.HitResult hit = hits.get(0);
        if (tool == PhotoEditorMainMenu.ToolType.SolidArrow) {
            s.arHelper.addArrow(hit, sender, color);
        } else if (tool == PhotoEditorMainMenu.ToolType.InsertText) {
            s.arHelper.addTextLayout(hit.createAnchor(), sender, text, color);
        } else if (tool == PhotoEditorMainMenu.ToolType.Link) {
            s.arHelper.createLinkNode(hit.createAnchor(), sender, Uri.parse(text));
        }
    }

    static void playVoiceFile(ScreenGroupCall s, String path, String name) {
        MediaPlayer player = MediaPlayer.create(s, Uri.parse(path));
        if (player != null) {
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }

    static void showReceivedFile(ScreenGroupCall s, String path, String name, String type) {
        s.showToastMessage(s.getString(R.string.downloaded_file_x, name), Toast.LENGTH_SHORT, true);
    }

    // ending

    static void killMeeting(ScreenGroupCall s) {
        s.mcuSession.endCall();
    }

    /** Leaves the meeting: the reason goes with the intent, the call ends, the screen closes. */
    static void endMeetingWithReason(ScreenGroupCall s, String by, String reason) {
        s.lastIntent.putExtra(ScreenAV.MEETING_END_REASON, by);
        s.layoutHandler.onMeetingTerminated();
        if (s.sipSession != null && s.sipSession.getInviteState() != NgnInviteSession.InviteState.TERMINATED) {
            s.sipSession.hangup();
        }
        s.finish();
    }
}

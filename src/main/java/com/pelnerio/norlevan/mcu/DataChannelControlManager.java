package com.pelnerio.norlevan.mcu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelnerio.norlevan.customview.PhotoEditorView;
import com.pelnerio.norlevan.im.ImAttachmentHelper;
import com.pelnerio.norlevan.maps.LocationInfo;
import com.pelnerio.norlevan.model.UserIdentityCardInfo;
import com.pelnerio.norlevan.screen.BaseScreen;

import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.events.NgnEventArgs;
import org.norlevan.ngn.events.NgnMessagingEventArgs;
import org.norlevan.ngn.events.NgnMessagingEventTypes;
import org.norlevan.ngn.model.MeetingRoom;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.ParticipantStreamInfo;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.NameFormatter;
import org.webrtc.CameraSession;
import org.webrtc.PeerConnectionFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.notification.NotificationEngine;
import app.util.AndroidUtils;
import drawing.DrawMessage;
import app.engine.SessionManager;

/**
 * Carries the in-call commands (JsonMessage) between the peers of a call or a meeting: the sending
 * side builds each command with MeetingCommandFactory, the receiving side hands it to the screen's
 * listeners. Commands go over the call's data channel when the media engine has it open; otherwise
 * (the media engine is native and this host has none) they go as SIP MESSAGE bodies of type
 * CONTENT_TYPE to each peer the command is meant for. Both ways end in onChannelMessage.
 * Commands that arrive before the screen is ready wait until processPendingCommands.
 */
public class DataChannelControlManager implements AvCallSession.DataChannelListener {

    public static final String CONTENT_TYPE = "application/json";

    private final boolean direct;
    private final String target;
    private final MeetingCommandFactory factory;
    private final String localUserId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinkedList<JsonMessage> pendingCommands = new LinkedList<>();
    private final StreamInfoManager streams = new StreamInfoManager();
    private final TransferQueue transferQueue = new TransferQueue();

    private Activity activity;
    private AvCallSession session;
    private RemoteGuidanceInformation guidanceInfo;
    private ImAttachmentHelper attachmentHelper;
    private MCUMeetingParticipantList participants;
    private BroadcastReceiver messageReceiver;

    private CameraControlListener mcuListener;
    private MeetingControlListener meetingListener;
    private MeetingUiListener meetingUiListener;
    private CameraSettingListener cameraSettingListener;
    private P2pListener p2pListener;
    private ScreenShareListener screenShareListener;

    private boolean ready;
    private boolean pendingRefresh;
    private JsonMessage pendingRequest;
    private JsonMessage pendingHdRequest;
    private String photoRequester;
    private boolean capturePhotoPending;
    private boolean capturing;
    private boolean flashlightOn;
    private boolean focusModeOn;
    private int zoomLevel = 100;
    private String savedDirectory;
    private MeetingManagerCenter meetingManager;
    private boolean exclusiveMode;
    private int waitingRoomMode;

    public DataChannelControlManager(boolean direct, String target) {
        this.direct = direct;
        this.target = target;
        this.factory = new MeetingCommandFactory(direct, target);
        this.localUserId = NotificationEngine.getInstance().getUserIdentity();
    }

    // ============================ set-up ============================

    public void init(Activity activity, AvCallSession session, RemoteGuidanceInformation guidanceInfo) {
        this.activity = activity;
        this.session = session;
        this.guidanceInfo = guidanceInfo;
        factory.setGuidanceInfo(guidanceInfo);
        if (session != null) {
            streams.setLogger(session.getLogger());
        }
        transferQueue.setUploadListener(new TransferQueue.UploadListener() {
            @Override
            public void onProgress(String type, File file, int progress) {
            }

            @Override
            public void onError(TransferQueue.TransferTask task) {
                if (mcuListener != null) mcuListener.onUploadFailed(task);
            }

            @Override
            public void onSuccess(TransferQueue.TransferTask task) {
                // in a meeting the HQ photo goes back to whoever asked for it (a call's screen sends its own)
                if (!direct && "capture_photo".equals(task.getType())) {
                    send(factory.sendPhoto(photoRequester, task.getRemotePath(), task.getTag(), System.currentTimeMillis() / 1000, null));
                }
                if (mcuListener != null) mcuListener.onUploadDone(task);
            }
        });
        transferQueue.setDownloadListener(new TransferQueue.DownloadListener() {
            @Override
            public void onProgress(String url, int progress) {
            }

            @Override
            public void onError(JsonMessage message, String url) {
                AppLog.log("DCM download failed " + url);
            }

            @Override
            public void onSuccess(JsonMessage message, File file) {
                if (mcuListener != null) {
                    mcuListener.showFile(new TransferQueue.FileResult(file, message.getFileName()));
                    mcuListener.onTransferCompleted(new TransferQueue.TransferTask(message, message.getCommand(),
                            file.getAbsolutePath(), message.getFileName(), message.getFileType(), message.getFileSize()));
                }
            }
        });
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onSipMessage(intent);
            }
        };
        AndroidUtils.registerNotExportedReceiver(activity.getApplicationContext(), messageReceiver,
                new IntentFilter(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT));
    }

    public void setAttachmentHelper(ImAttachmentHelper attachmentHelper) {
        this.attachmentHelper = attachmentHelper;
    }

    /** The meeting's participants: the peers a broadcast goes to when no data channel is open. */
    public void setParticipantList(MCUMeetingParticipantList participants) {
        this.participants = participants;
    }

    /** The meeting's state that the chairman's all-cameras and all-microphones controls change. */
    public void setMeetingManager(MeetingManagerCenter meetingManager) {
        this.meetingManager = meetingManager;
    }

    public void setMcuListener(CameraControlListener listener) {
        this.mcuListener = listener;
    }

    public void setMeetingControlListener(MeetingControlListener listener) {
        this.meetingListener = listener;
    }

    public void setMeetingUiListener(MeetingUiListener listener) {
        this.meetingUiListener = listener;
    }

    public void setCameraSettingListener(CameraSettingListener listener) {
        this.cameraSettingListener = listener;
    }

    public void setP2pListener(P2pListener listener) {
        this.p2pListener = listener;
    }

    public void setScreenShareListener(ScreenShareListener listener) {
        this.screenShareListener = listener;
    }

    /** Ends the manager's part in the call: no more commands are taken in, the transfers stop. */
    public void resetSession() {
        ready = false;
        synchronized (pendingCommands) {
            pendingCommands.clear();
        }
        transferQueue.cancelAll();
        if (messageReceiver != null && activity != null) {
            try {
                activity.getApplicationContext().unregisterReceiver(messageReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            messageReceiver = null;
        }
        if (session != null) {
            session.registerDataChannelListener(null);
        }
    }

    // ============================ state ============================

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public boolean isFlashlightOn() {
        return flashlightOn;
    }

    public void setFlashlightOn(boolean flashlightOn) {
        this.flashlightOn = flashlightOn;
    }

    public boolean isFocusModeOn() {
        return focusModeOn;
    }

    public boolean isFocusLocked() {
        return focusModeOn;
    }

    public void setFocusModeOn(boolean focusModeOn) {
        this.focusModeOn = focusModeOn;
    }

    /** Forgets the remote camera states the expert side keeps (flash, focus mode, zoom). */
    public void resetStates() {
        flashlightOn = false;
        focusModeOn = false;
        zoomLevel = 100;
    }

    public boolean isCapturePhotoPending() {
        return capturePhotoPending;
    }

    public boolean isCapturing() {
        return capturing;
    }

    public void clearCapturePhoto() {
        capturePhotoPending = false;
        capturing = false;
        pendingHdRequest = null;
    }

    public void clearSavedDirectory() {
        savedDirectory = null;
    }

    public void clearPendingRequest() {
        pendingRequest = null;
        processPendingCommands();
    }

    public boolean hasPendingRefresh() {
        return pendingRefresh;
    }

    /** Hands on the commands that waited while the screen was away. */
    public void refresh() {
        pendingRefresh = false;
        processPendingCommands();
    }

    public ParticipantStreamInfo getStream(String streamId) {
        return streams.findStream(null, streamId);
    }

    public ParticipantStreamInfo getStreamInfo(String streamId) {
        return streams.findStream(null, streamId);
    }

    public ParticipantStreamInfo getParticipantById(String participantId) {
        return streams.findStream(null, participantId);
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** A JSON object of the given name, value pairs. */
    public static JSONObject buildParams(String... pairs) {
        JSONObject json = new JSONObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            try {
                json.put(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    // ============================ transport ============================

    private boolean isDataChannelOpen() {
        return session != null && PeerConnectionFactory.getPCFactory() != null && session.isDataChannelOpened();
    }

    private JsonMessage send(JsonMessage message) {
        String text = message.toJsonString();
        if (isDataChannelOpen()) {
            session.sendDataChannelText(text);
        } else {
            for (String userId : recipientsOf(message)) {
                SessionManager.getInstance().getSipService().createMessagingSession(NameFormatter.toUri(userId)).send(text, CONTENT_TYPE);
            }
        }
        AppLog.verbose("DCM SEND > " + text);
        return message;
    }

    private List<String> recipientsOf(JsonMessage message) {
        List<String> ids = new ArrayList<>();
        String mode = message.getMode();
        String to = message.getTarget();
        if (direct) {
            ids.add(TextUtils.isEmpty(to) || "direct".equals(mode) ? target : to);
            return ids;
        }
        boolean everyone = "broadcast".equals(mode) || TextUtils.isEmpty(to) || "all".equals(to);
        if (everyone) {
            if (participants != null) {
                for (MCUMeetingParticipant participant : participants.getData()) {
                    NgnContact contact = participant.getContact();
                    if (contact != null && !TextUtils.isEmpty(contact.getUserId()) && !contact.getUserId().equals(localUserId)) {
                        ids.add(contact.getUserId());
                    }
                }
            }
        } else {
            for (String id : to.split(",")) {
                if (!TextUtils.isEmpty(id.trim()) && !id.trim().equals(localUserId)) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }

    private void onSipMessage(Intent intent) {
        NgnMessagingEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
        if (args == null || args.getEventType() != NgnMessagingEventTypes.INCOMING
                || !CONTENT_TYPE.equals(intent.getStringExtra(NgnMessagingEventArgs.EXTRA_CONTENT_TYPE))
                || args.getPayload() == null) {
            return;
        }
        // only a party of this call or meeting (the call's peer, the meeting's focus or a participant) gives
        // commands, and only under the id its SIP address has
        String from = NameFormatter.normalizeUserName(NameFormatter.getUserName(intent.getStringExtra(NgnMessagingEventArgs.EXTRA_REMOTE_PARTY)));
        String text = new String(args.getPayload());
        if (!from.equalsIgnoreCase(NameFormatter.normalizeUserName(new JsonMessage(text).getSender())) || !isParty(from)) {
            return;
        }
        onChannelMessage(text);
    }

    private boolean isParty(String userId) {
        if (direct) {
            return userId.equalsIgnoreCase(NameFormatter.normalizeUserName(target));
        }
        return session != null && userId.equalsIgnoreCase(NameFormatter.normalizeUserName(session.getRemoteParty()))
                || participants != null && participants.getParticipantByNorlevanId(userId) != null;
    }

    @Override
    public void onChannelOpened(String msg) {
        AppLog.log("DCM channel opened " + msg);
    }

    @Override
    public void onChannelClosed(String msg) {
        AppLog.log("DCM channel closed " + msg);
    }

    @Override
    public void onChannelError(String msg) {
        AppLog.log("DCM channel error " + msg);
    }

    @Override
    public void onChannelMessage(String msg) {
        final JsonMessage message = new JsonMessage(msg);
        if (!message.isValid() || localUserId.equals(message.getSender()) || !isForMe(message)) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (pendingCommands) {
                    if (!ready || pendingRequest != null) {
                        pendingCommands.add(message);
                        return;
                    }
                }
                dispatch(message);
            }
        });
    }

    private boolean isForMe(JsonMessage message) {
        String to = message.getTarget();
        if (TextUtils.isEmpty(to) || "all".equals(to) || "broadcast".equals(message.getMode())) {
            return !"all".equals(to) || !message.getException().contains(localUserId);
        }
        for (String id : to.split(",")) {
            if (id.trim().equals(localUserId)) {
                return true;
            }
        }
        return false;
    }

    /** Marks the screen ready for commands and hands on the ones that waited, in order. */
    public void processPendingCommands() {
        while (true) {
            JsonMessage next;
            synchronized (pendingCommands) {
                ready = true;
                if (pendingRequest != null || pendingCommands.isEmpty()) {
                    return;
                }
                next = pendingCommands.poll();
            }
            dispatch(next);
        }
    }

    // ============================ receiving ============================

    private void dispatch(JsonMessage m) {
        String category = m.getCategory();
        AppLog.verbose("DCM RECV > " + m.toJsonString());
        if ("remoteguidance".equals(category)) {
            onGuidanceCommand(m);
        } else if ("screenshare".equals(category)) {
            if (mcuListener != null) mcuListener.onDrawCommand(m);
            if (screenShareListener != null) {
                screenShareListener.onScreenShareCommand(m.getSender(), "start".equals(m.getAction()), parseColor(m.getColor()));
            }
        } else if ("p2p".equals(category) || (direct && category.startsWith("meeting"))) {
            onPeerCommand(m);
        } else {
            onMeetingCommand(m);
        }
    }

    private void onGuidanceCommand(JsonMessage m) {
        String command = m.getCommand();
        String value = m.getValue();
        CameraControlListener l = mcuListener;
        if (l == null) {
            return;
        }
        switch (command) {
            case "zoom":
                int mode = "in".equals(m.getAdjust()) ? 1 : "out".equals(m.getAdjust()) ? -1 : 0;
                l.setZoom(mode, toInt(value, zoomLevel));
                break;
            case "zoom_update":
                zoomLevel = toInt(value, zoomLevel);
                if (cameraSettingListener != null) cameraSettingListener.setZoomValue(zoomLevel);
                if (meetingUiListener != null) meetingUiListener.showZoom(true, zoomLevel);
                break;
            case "focus":
                l.setFocusArea(toInts(value), toInts(m.getResolution()));
                break;
            case "focus_mode":
                l.setFocusMode("1".equals(value));
                break;
            case "focus_mode_update":
                focusModeOn = "1".equals(value);
                if (cameraSettingListener != null) cameraSettingListener.setFocusValue(focusModeOn);
                if (meetingUiListener != null) meetingUiListener.showFocusMode(true);
                break;
            case "flashlight":
                l.setFlashlight("1".equals(value));
                break;
            case "flashlight_update":
                flashlightOn = "1".equals(value);
                if (cameraSettingListener != null) cameraSettingListener.setFlashlightValue(flashlightOn);
                if (meetingUiListener != null) meetingUiListener.showFlashlight(true);
                break;
            case "exposure":
                l.setExposure(value, "auto".equals(value));
                break;
            case "exposure_update":
                if (cameraSettingListener != null) cameraSettingListener.setExposureValue(toInt(value, 0), "auto".equals(value));
                if (meetingUiListener != null) meetingUiListener.showExposure(true, value);
                break;
            case "antibanding":
                l.setAntibanding(value);
                if (cameraSettingListener != null) cameraSettingListener.setAntibandingMode(value);
                break;
            case "laser":
                l.setLaserState("1".equals(value));
                break;
            case "laser_update":
                if (cameraSettingListener != null) cameraSettingListener.setLaserValue("1".equals(value));
                if (meetingUiListener != null) meetingUiListener.showLaser(true, "1".equals(value));
                break;
            case "pan_tilt_camera":
                l.setPanTilt("start".equals(m.getAction()) ? 1 : "stop".equals(m.getAction()) ? -1 : 0, value, m.getSpeed());
                break;
            case "go_to_camera_position":
                l.goToCameraPosition(toInt(value, 0));
                break;
            case "set_camera_position":
                l.setCameraPosition(toInt(value, 0), m.getName());
                break;
            case "switch_camera":
                l.onSwitchCamera();
                break;
            case "capture_photo":
                pendingHdRequest = m;
                capturePhotoPending = true;
                l.sendCaptureCommand(m);
                break;
            case "cancel_capture_photo":
            case "countdown_capture_photo":
            case "capture_photo_ready":
            case "capture_photo_finished":
                l.sendCaptureCommand(m);
                break;
            case "request_location":
                l.onRemoteCommand(m);
                break;
            case "send_photo":
            case "send_file":
                transferQueue.enqueueMessage(m);
                break;
            case "freeze":
                if ("start".equals(m.getAction())) {
                    // the frame is the sender's, to be fetched from its url; nothing of it is here yet
                    l.onFreezeSend(m.getFreezeId(), "", m.getFileUrl(), m.getSender(), m.getResolution(),
                            PhotoEditorView.TypeDisplay.Freeze);
                } else if ("stop".equals(m.getAction())) {
                    l.clearFreeze(m.getFreezeId());
                } else {
                    l.onDrawCommand(m);
                }
                break;
            case "ar_annotate":
                l.onArAnnotationCommand(m);
                break;
            case "ar_core":
                if ("report_state".equals(m.getAction())) {
                    l.onArCoreState(m);
                } else {
                    l.onArCoreCommand(m);
                }
                break;
            case "remote_guidance":
            case "update_remote_guidance":
                boolean update = "update_remote_guidance".equals(command);
                if (update) {
                    guidanceInfo.updateRemoteGuidance(m.getVictim(), m.getStreamId());
                } else if ("1".equals(value)) {
                    guidanceInfo.startRemoteGuidance(m.getSender(), m.getVictim(), m.getStreamId());
                }
                // an end is marked once the screen has torn down the guidance, which it still sees running
                l.setGuidanceState(update || "1".equals(value), update);
                if (!update && !"1".equals(value)) {
                    guidanceInfo.stopRemoteGuidance();
                }
                break;
            case "sync_remote_guidance":
                l.setGuidanceState(true, true);
                break;
            case "grant_expert":
                if (meetingListener != null) {
                    meetingListener.onGrantExpert(m.getId(), m.getExpert(), "1".equals(value));
                }
                break;
            default:
                l.onReceivedMessage(m.getSender(), m.toJsonString());
                break;
        }
    }

    private void onPeerCommand(JsonMessage m) {
        String command = m.getCommand();
        String type = m.getType();
        if ("microphone".equals(type)) {
            if (p2pListener != null) p2pListener.onMicrophoneState(m.getSender(), m.getState());
        } else if ("camera".equals(type)) {
            if (p2pListener != null) p2pListener.onCameraState(m.getSender(), m.getState());
        } else if ("hold_conference".equals(command)) {
            if (p2pListener != null) p2pListener.onHoldConference(m.getValue(), "1".equals(m.getValue()));
        } else if ("verify_identity".equals(command)) {
            if (p2pListener == null) return;
            if ("cancel".equals(m.getAction())) {
                p2pListener.onCancelVerify(m.getTarget(), m.getSender());
            } else if (!m.hasKey("code") && !m.hasKey("identity")) {
                p2pListener.onVerifyIdentity(m.getId(), m.getSender());
            }
        } else if ("query_camera_capability".equals(command)) {
            if (p2pListener != null) p2pListener.onQueryCapability(m.getSender(), m.getId());
        } else if ("report_camera_capability".equals(command)) {
            if (mcuListener != null) mcuListener.reportCapability(m.getStreamId(), m);
        } else if ("raise_hand".equals(command)) {
            if (meetingUiListener != null) meetingUiListener.showRaiseHand("1".equals(m.getValue()), m.getSender());
        } else if ("unmute_microphone".equals(command)) {
            if (meetingUiListener != null) meetingUiListener.showUnmuteMicrophone(true, m.getSender());
        } else if ("screen_share".equals(command)) {
            if (screenShareListener != null) screenShareListener.onScreenShareState("1".equals(m.getValue()));
        } else if ("recording".equals(type) || "screensharing".equals(type)) {
            if (meetingUiListener != null) {
                meetingUiListener.showPermissionChange("screensharing".equals(type) && "1".equals(m.getState()), m.getSender(),
                        "recording".equals(type) && "1".equals(m.getState()), m.getVictim());
            }
        } else if (mcuListener != null) {
            mcuListener.onReceivedMessage(m.getSender(), m.toJsonString());
        }
    }

    private void onMeetingCommand(JsonMessage m) {
        MeetingControlListener l = meetingListener;
        if (l == null) {
            return;
        }
        String command = m.getCommand();
        String type = m.getType();
        String value = m.getValue();
        if (!TextUtils.isEmpty(type) && TextUtils.isEmpty(command)) {
            if ("waiting_room".equals(type)) {
                l.setWaitingRoom(m.getTarget(), m.getState());
            } else if ("kick".equals(type) || "ban".equals(type) || "kick_stream".equals(type)) {
                l.endMeeting();
            } else {
                l.onReceivedMediaEvent(m.getSender(), m.getTarget(), type, toInt(m.getState(), 0), m.getVictim(), m.getAdminIds(), true);
                send(factoryAck(m));
            }
            return;
        }
        switch (command) {
            case "ack":
                l.onAck(type, m.getSender(), m.getState());
                break;
            case "raise_hand":
                l.onRaiseHand(m.getSender(), value, m.getVictim());
                break;
            case "open_camera":
                l.openCamera();
                break;
            case "unmute_microphone":
                l.onUnmuteMicrophoneRequest();
                break;
            case "spotlight":
                l.setSpotlight("start".equals(m.getAction()), m.getSender(), value);
                break;
            case "sync_spotlight":
                l.setSpotlight("start".equals(m.getAction()), m.getSender(), m.getVictim());
                break;
            case "sync":
                MeetingRoom room = new MeetingRoom();
                room.parse(m.toJsonString(), localUserId);
                for (Object member : room.participants) {
                    MeetingRoom.Participant p = (MeetingRoom.Participant) member;
                    l.setUserState(p.target, p.userGroup, p.active, p.userProperties, null);
                }
                break;
            case "change_role":
                l.changeRoleWithExtras(m.getSender(), m.getTarget(), m.getRole(), m.getChairmanExtras());
                break;
            case "change_policy":
                l.setPolicyLevel(toInt(m.getPolicy(), -1));
                break;
            case "permission_chat":
                l.setGroupChatLocked("1".equals(value));
                break;
            case "permission_chat_waiting_room":
                l.setPermissionWaiting(toInt(value, 0));
                break;
            case "waiting_room_mode":
                l.setWaitingRoomMode(value);
                break;
            case "countdown":
                long until = toLong(value);
                l.startCountdown(m.getSender(), m.getVictim(), until > 0, until);
                break;
            case "notify_new_members":
                l.notifyNewMembers(value);
                break;
            case "sync_chairman":
                l.onSyncChairman(m.getSender(), m.getChairmanExtras());
                break;
            case "hold_conference":
                l.setHoldConference(m.getSender(), "1".equals(value));
                break;
            case "query_camera_capability":
                l.queryCameraCapability(m.getSender(), m.getId());
                break;
            case "report_camera_capability":
                if (mcuListener != null) mcuListener.reportCapability(m.getSender(), m);
                break;
            case "verify_identity":
                if ("cancel".equals(m.getAction())) {
                    l.cancelVerifyIdentity(m.getId(), m.getSender());
                } else if (!m.hasKey("code") && !m.hasKey("identity")) {
                    l.verifyIdentityResult(m.getId(), m.getSender());
                }
                break;
            case "grant_expert":
                l.onGrantExpert(m.getId(), m.getExpert(), "1".equals(value));
                break;
            case "sync_request":
                l.onSyncRequest(m.getSender());
                break;
            case "go_to_camera_position":
            case "set_camera_position":
            case "pan_tilt_camera":
            case "exposure":
            case "antibanding":
                onGuidanceCommand(m);
                break;
            default:
                if ("meetingpolling".equals(m.getCategory()) && "stop".equals(m.getAction())) {
                    l.stopPolling();
                } else if (mcuListener != null) {
                    mcuListener.onReceivedMessage(m.getSender(), m.toJsonString());
                }
                break;
        }
    }

    /** The answer to a participant control (camera, microphone, ...): what was done, to whom. */
    private JsonMessage factoryAck(JsonMessage request) {
        JsonMessage ack = new JsonMessage(request.getId(), localUserId, "meetingcontrol");
        ack.setCommand("ack");
        ack.setModeAndTarget("private", request.getSender());
        ack.putValue("type", request.getType());
        ack.putValue("state", request.getState());
        return ack;
    }

    private static int toInt(String value, int otherwise) {
        try {
            return (int) Float.parseFloat(value);
        } catch (Exception e) {
            return otherwise;
        }
    }

    private static long toLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return 0;
        }
    }

    private static int[] toInts(String value) {
        String[] parts = TextUtils.isEmpty(value) ? new String[0] : value.split(",");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = toInt(parts[i].trim(), 0);
        }
        return result;
    }

    private static int parseColor(String color) {
        try {
            return (int) Long.parseLong(color.replace("#", ""), 16);
        } catch (Exception e) {
            return 0;
        }
    }

    // ============================ 1:1 call commands ============================

    public void sendCameraCapability(String to, Bundle capabilities) {
        send(factory.reportCameraCapability(null, to, capabilities));
    }

    public void sendCameraCapabilityTo(String to, String requestId, Bundle capabilities) {
        send(factory.reportCameraCapability(requestId, to, capabilities));
    }

    public void refreshCameraControls() {
        send(factory.queryCameraCapability(target, null));
    }

    public void sendCameraState(String streamId, boolean on) {
        send(factory.cameraCommand(TextUtils.isEmpty(streamId) ? localUserId : streamId, on));
    }

    public void sendMicrophoneState(String streamId, boolean on) {
        send(factory.microphoneCommand(TextUtils.isEmpty(streamId) ? localUserId : streamId, on));
    }

    public void sendMuteState(boolean muted) {
        send(factory.holdConference(muted));
    }

    public void sendFlashlightState(boolean on) {
        flashlightOn = on;
        send(factory.flashlightUpdateFlag(on));
    }

    public void sendManualFocusState(boolean on) {
        focusModeOn = on;
        send(factory.focusModeUpdate(null, on));
    }

    public void sendFocusUpdate(boolean on) {
        send(factory.focusModeUpdate(null, on));
    }

    public void sendMeetingModeUpdate(boolean on) {
        send(factory.flashlightUpdateFlag(on));
    }

    public void sendMeetingStatus(boolean on) {
        focusModeOn = on;
        send(factory.focusModeCommand(on));
    }

    public void sendRecordingCommand(boolean on) {
        flashlightOn = on;
        send(factory.flashlightCommand(on));
    }

    public void sendZoomLevel(int level) {
        send(factory.zoomUpdate(null, String.valueOf(level)));
    }

    public void notifyZoomChanged(int level) {
        zoomLevel = level;
        send(factory.zoomUpdate(null, String.valueOf(level)));
    }

    public void sendZoom(int level) {
        zoomLevel = level;
        send(factory.zoom(level));
    }

    public void sendZoomWithDirection(int level, int direction) {
        zoomLevel = level;
        send(factory.zoomAdjust(direction > 0 ? "in" : direction < 0 ? "out" : String.valueOf(level)));
    }

    public void sendExposure(String streamId, String value) {
        send(factory.exposureCommand(streamId, value));
    }

    public void sendExpertUpdate(String streamId, String value) {
        send(factory.exposureUpdate(streamId, value));
    }

    public void sendAntibanding(String streamId, String value) {
        send(factory.antibanding(streamId, value));
    }

    public void sendStreamUpdate(String streamId, int action, String direction, String speed) {
        send(factory.panTiltCamera(streamId, action, direction, speed));
    }

    public void sendStreamCommand(String streamId, int index, String name) {
        send(factory.setCameraPosition(streamId, index, name));
    }

    public void sendStreamLevel(String streamId, int position) {
        send(factory.goToCameraPosition(streamId, position));
    }

    public void sendFocusArea(int left, int top, int right, int bottom, int height, int width) {
        send(factory.focusCommand(left + "," + top + "," + right + "," + bottom, height + "," + width));
    }

    /** Asks the remote camera to focus on a 200 px box around the point of a w x h view; 0 when asked. */
    public int requestFocus(PointF point, int width, int height, CameraSession.CameraCallback callback, boolean drag) {
        int left = Math.max(0, Math.min(width - 200, Math.round(point.x) - 100));
        int top = Math.max(0, Math.min(height - 200, Math.round(point.y) - 100));
        if (callback != null) {
            callback.dispatchOnFocusStart(point, drag);
        }
        sendFocusArea(left, top, left + 200, top + 200, height, width);
        return 0;
    }

    public int requestTouchFocus(PointF point, int width, int height, CameraSession.CameraCallback callback) {
        return requestFocus(point, width, height, callback, false);
    }

    public void sendRemoteFocus(int left, int top, int right, int bottom, int height, int width) {
        sendFocusArea(left, top, right, bottom, height, width);
    }

    public void sendLaserToggle(boolean on) {
        send(factory.laserCommand(on));
    }

    public void sendFullStatus() {
        send(factory.switchCamera());
    }

    public void sendCapturePhotoRequest(boolean highQuality) {
        capturePhotoPending = true;
        send(factory.capturePhoto(highQuality));
    }

    public void sendCommand(String command) {
        send(factory.remoteGuidanceCommand(command, null, target));
    }

    public void sendCommand(String command, String value) {
        send(factory.remoteGuidanceCommand(command, value, target));
    }

    public void sendCommandWithCode(String state) {
        send(factory.reportArCoreState(state));
    }

    public void sendArState(String state) {
        send(factory.reportArCoreState(state));
    }

    public void sendToggleRecording(boolean on) {
        send(factory.arCoreToggle(on));
    }

    public void sendMeetingSetting(boolean on) {
        send(factory.arAnnotateToggle(on));
    }

    public void sendGuidanceStatus(String streamId, String victim, boolean master, boolean update) {
        send(factory.remoteGuidanceState(victim, streamId, master, update));
    }

    public void sendControlCommand(String streamId, String victim, boolean master, boolean update) {
        send(factory.remoteGuidanceState(victim, streamId, master, update));
    }

    public void sendRemoteGuidanceSync(String to, String experts, boolean focusMode, boolean flashlight, int zoom,
                                       String mode, JSONObject data) {
        JSONObject session = buildParams("focus_mode", focusMode ? "1" : "0", "flashlight", flashlight ? "1" : "0",
                "zoom", String.valueOf(zoom), "mode", mode);
        send(factory.syncRemoteGuidance(to, session, experts, mode, data));
    }

    public void sendRoomStatus(String freezeId) {
        send(factory.freezeStop(freezeId));
    }

    public void sendFrame(String type, String path, String resolution) {
        String freezeId = System.currentTimeMillis() + "_" + localUserId;
        transferQueue.enqueueFileWithTag(type, path, "", null, freezeId);
        send(factory.freezeStart(freezeId, path, resolution));
    }

    public void sendFile(String type, String path) {
        transferQueue.enqueueFile(type, path);
    }

    public void sendMediaFile(String path, String name, String extension) {
        transferQueue.enqueueFileWithTag(extension, path, "", null, name);
    }

    public void retryTransfer(TransferQueue.TransferTask task) {
        transferQueue.enqueueTask(task);
    }

    public void addReceivedFile(String fileName, String description, long time, String chatTarget) {
        AppLog.log("DCM received file " + fileName + " (" + description + ") at " + time + " for " + chatTarget);
    }

    public void handleUploadMeetingLog(String log) {
        JsonMessage message = factory.remoteGuidanceCommand("upload_log", log, target);
        send(message);
    }

    public void onRecordModuleAction(String action) {
        send(factory.remoteGuidanceCommand("record_module", action, target));
    }

    public void sendLocation(String latitude, String longitude) {
        send(factory.locationUpdate(latitude + "," + longitude));
    }

    public void sendOwnLocation(String latitude, String longitude) {
        sendLocation(latitude, longitude);
    }

    public void sendLocationTo(String latlng, String userId) {
        JsonMessage message = factory.locationUpdate(latlng);
        message.setModeAndTarget("private", userId);
        send(message);
    }

    public void sendLocationFailed(String userId) {
        JsonMessage message = factory.remoteGuidanceCommand("location_failed", null, userId);
        message.setModeAndTarget("private", userId);
        send(message);
    }

    public void sendPrivateMessage(String latlng, String userId) {
        sendLocationTo(latlng, userId);
    }

    public void sendPrivateNotice(String userId) {
        sendLocationFailed(userId);
    }

    public void requestLocationOnce() {
        send(factory.requestLocation());
    }

    public void onLocationDenied() {
        sendLocationFailed(target);
    }

    public void sendLocationUpdate(String fileUrl, String itemCode, long time, LocationInfo location) {
        send(factory.sendPhoto(target, fileUrl, itemCode, time, location));
    }

    public void sendConfirmation(JsonMessage request) {
        JsonMessage reply = factory.remoteGuidanceCommand("capture_photo_ready", null, request.getSender());
        capturing = true;
        photoRequester = request.getSender();
        send(reply);
    }

    public void acceptHdRequest(JsonMessage request) {
        pendingHdRequest = null;
        sendConfirmation(request);
    }

    public void declineHdRequest() {
        JsonMessage request = pendingHdRequest;
        pendingHdRequest = null;
        capturePhotoPending = false;
        send(factory.remoteGuidanceCommand("cancel_capture_photo", null, request != null ? request.getSender() : target));
    }

    public void declineRequest() {
        declineHdRequest();
    }

    public void acceptRequest(TransferQueue.TransferTask task) {
        transferQueue.enqueueTask(task);
    }

    public void onActivityResultHandled(int requestCode, int resultCode, Intent data) {
        if (requestCode == BaseScreen.REQUEST_CAPTURE_HQ_PHOTO) {
            capturing = false;
            capturePhotoPending = false;
            // the photo's path and the request's item code, as the call screen hands them on
            if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("path") != null) {
                transferQueue.enqueueFileWithTag("capture_photo", data.getStringExtra("path"), "", null, data.getStringExtra("itemCode"));
            } else {
                send(factory.remoteGuidanceCommand("capture_photo_finished", null, target));
            }
        }
    }

    public void sendInfoCommand(String requestId, String to, int result) {
        send(factory.verifyIdentity(requestId, to, result, 0));
    }

    public void sendInfoCommandWithIndex(String requestId, String to, int result, int errorCode) {
        send(factory.verifyIdentity(requestId, to, result, errorCode));
    }

    public void sendIdentityVerify(String requestId, String to, UserIdentityCardInfo info) {
        send(factory.verifyIdentityEncrypted(requestId, to, info));
    }

    // drawing

    public void sendSimpleDataCommand(DrawMessage draw) {
        send(factory.drawtoolShape(localUserId, draw));
    }

    public void sendCommandSimple(String action, String shape) {
        send(factory.drawtoolAction(localUserId, action, shape));
    }

    public void sendTargetedCommandSimple(String shape, String action, String peerId) {
        send(factory.drawtoolCommand(localUserId, peerId, action, shape));
    }

    public void sendCommandX(String userId, String peerId, DrawMessage draw) {
        send(factory.drawtoolDraw(userId, peerId, draw));
    }

    public JsonMessage sendAndReturnCommand(String peerId, DrawMessage draw) {
        return send(factory.drawtoolDraw(localUserId, peerId, draw));
    }

    public JsonMessage sendDraw(String id, DrawMessage draw) {
        return send(factory.arAnnotateDraw(id, draw));
    }

    public void sendDrawToUser(String userId, String id, DrawMessage draw) {
        JsonMessage message = factory.arAnnotateDraw(id, draw);
        message.setModeAndTarget("private", userId);
        send(message);
    }

    public void sendArDraw(DrawMessage draw) {
        send(factory.arCoreDraw(null, draw));
    }

    public void sendAnnotation(DrawMessage draw) {
        send(factory.arAnnotateDraw(null, draw));
    }

    public JsonMessage sendFreezeDraw(String id, String freezeId, DrawMessage draw) {
        return send(factory.freezeDraw(id, freezeId, draw));
    }

    public void sendStartCommand(String id, String freezeId, String action) {
        send(factory.freezeCommand(id, freezeId, action, null));
    }

    public void sendCommandWithId(String id, String action) {
        send(factory.arAnnotate(action, null));
    }

    public void sendFreezeCommand(String id, String freezeId, String action, String type) {
        send(factory.freezeCommand(id, freezeId, action, type));
    }

    public void sendWaitingCommand(String id, String action, String type) {
        send(factory.arAnnotate(action, type));
    }

    // ============================ meeting commands ============================

    /** The chairman's all-cameras control: every other participant's camera off (closed) or on again. */
    public void setMicMuted(boolean closed, boolean all) {
        send(factory.disableAllCameras(closed, null));
        if (meetingManager != null) meetingManager.onAllCamerasClosed(closed);
    }

    /** The chairman's all-microphones control: every other participant's microphone muted or unmuted. */
    public void setSpeakerOn(boolean muted, boolean all) {
        send(factory.microphoneAllCommand(muted, null));
        if (meetingManager != null) meetingManager.onAllMicrophonesMuted(muted);
    }

    public void setExclusiveMode(boolean exclusive) {
        exclusiveMode = exclusive;
    }

    public void raiseHand(String targetIds) {
        send(factory.raiseHand(targetIds, true, localUserId));
    }

    public void raiseHandWithStream(String targetIds, String streamId) {
        send(factory.raiseHand(targetIds, true, streamId));
    }

    /** The chairman's lower-all: every raised hand goes down, in this side's list too. */
    public void lowerHand() {
        sendLowerHand(null, "all");
        if (meetingListener != null) meetingListener.onRaiseHand(localUserId, "0", "all");
    }

    public void sendLowerHand(String targetIds, String userId) {
        send(factory.raiseHand(targetIds, false, userId));
    }

    public void setWaitingRoomMode(int mode) {
        waitingRoomMode = mode;
        send(factory.waitingRoomMode(String.valueOf(mode)));
    }

    /** Reclaim: the original chairman (this side) takes the chair back, as setChairman gives it. */
    public void switchLayout(String stateJson) {
        setChairman(localUserId, stateJson);
    }

    /** A role change that everyone hears, as from the focus, and so does this side. */
    private void changeRoleEverywhere(String userId, String role) {
        JsonMessage change = factory.changeRole(userId, role);
        change.setModeAndTarget("broadcast", userId);
        send(change);
        if (meetingListener != null) meetingListener.changeRoleWithExtras(localUserId, userId, role, null);
    }

    public void changePolicy(int policy) {
        send(factory.changePolicy(policy));
    }

    public void sendExtraCommand(String to, String stateJson) {
        JsonMessage message = factory.saveRoomExtra(stateJson);
        message.setModeAndTarget("private", to);
        send(message);
    }

    public void sendMessage(JsonMessage message) {
        send(message);
    }

    public void requestMicrophone(String userId) {
        send(factory.unmuteMicrophone(userId));
    }

    public void requestCamera(String userId) {
        send(factory.openCamera(userId));
    }

    public void sendMicrophoneControl(String userId, boolean on) {
        send(factory.microphoneCommand(userId, on));
    }

    public void sendCameraControl(String userId, boolean on) {
        send(factory.cameraCommand(userId, on));
    }

    public void sendKickRequest(String userId, boolean ban) {
        send(factory.banParticipant(userId, ban));
    }

    public void sendParticipantCommand(String userId, String type) {
        send(factory.kickParticipant(userId, type));
    }

    public void sendDisconnect(String streamId, String participantId) {
        send(factory.kickStream(streamId, participantId));
    }

    public void setAllowSpeaker(String userId, boolean allow) {
        send(factory.muteSpeaker(userId, !allow));
    }

    public void setSpeakerMuted(String userId, boolean muted) {
        send(factory.muteSpeaker(userId, muted));
    }

    public void setSpotlight(boolean on, String userId) {
        send(factory.spotlight(on, userId, null));
    }

    public void sendPermissionUpdate(boolean on, String victim, String to) {
        send(factory.spotlight(on, victim, to));
    }

    /** The chair goes to this participant, and the chairman it replaces turns normal. */
    public void setChairman(String userId, String stateJson) {
        for (MCUMeetingParticipant participant : participants.getData()) {
            String id = participant.getContact().getUserId();
            if (participant.isCurrentChairman() && !id.equals(userId)) changeRoleEverywhere(id, "normal");
        }
        changeRoleEverywhere(userId, "chairman");
    }

    public void setCoChairman(String userId, String stateJson) {
        changeRoleEverywhere(userId, "co_chairman");
    }

    public void removeCoChairman(String userId) {
        changeRoleEverywhere(userId, "normal");
    }

    public void updateChairmen(boolean sync, boolean broadcast, String chairmanIds) {
        send(factory.syncChairman(broadcast ? null : chairmanIds, buildParams("chairman", chairmanIds)));
    }

    public void moveToWaitingRoom(String userId, String state) {
        send(factory.waitingRoomCommand(userId, state));
    }

    public void holdParticipant(String userId, String state) {
        send(factory.waitingRoomCommand(userId, state));
    }

    public void setRecordingAllowed(String userId, boolean allowed) {
        send(factory.recordingCommand(userId, allowed, null));
    }

    public void setRecordingOptionChairmen(boolean allowed, String chairmanIds) {
        send(factory.recordingCommand("any", allowed, chairmanIds));
    }

    public void setRecordingOptionAll(boolean allowed) {
        send(factory.recordingCommand("all", allowed, null));
    }

    public void setRecordingOptionSingle() {
        send(factory.recordingCommand("any", false, null));
    }

    public void setScreenShareAllowed(String userId, boolean allowed) {
        send(factory.screenSharingCommand(userId, allowed, null));
    }

    public void setScreenshareOptionChairmen(boolean allowed, String chairmanIds) {
        send(factory.screenSharingCommand("any", allowed, chairmanIds));
    }

    public void setScreenshareOptionAll(boolean allowed) {
        send(factory.screenSharingCommand("all", allowed, null));
    }

    public void setScreenshareOptionSingle() {
        send(factory.screenSharingCommand("any", false, null));
    }

    public void sendPermissionRequest(String userId, boolean on) {
        send(factory.raiseHand(null, on, userId));
    }

    public void sendPermissionRequestTimed(String userId, boolean on) {
        sendPermissionRequest(userId, on);
    }

    public void requestStreamStatus(String participantId, String streamId) {
        JsonMessage message = factory.queryCameraCapability(participantId, streamId);
        send(message);
    }

    public void sendCameraInfo(String exposureMode, int exposure) {
        send(factory.exposureUpdate(null, "auto".equals(exposureMode) ? "auto" : String.valueOf(exposure)));
    }

    public void inviteContacts(List<NgnContact> contacts, boolean ipGateway, boolean bdco) {
        send(factory.invitePolycom(contacts, ipGateway, bdco));
    }

    /** Leaves the meeting: the others learn of it from the call's end. */
    public void endCall() {
        if (session != null) {
            session.hangup();
        }
    }

    // ============================ listeners ============================

    /** What a camera's side does with the commands of the side that controls it. */
    public interface CameraControlListener {
        void clearFreeze(String freezeId);

        int goToCameraPosition(int position);

        void onDrawCommand(JsonMessage message);

        void onFreezeFinished(String freezeId);

        void onFreezeSend(String freezeId, String localPath, String remotePath, String sender, String resolution,
                          PhotoEditorView.TypeDisplay typeDisplay);

        void onRemoteCommand(JsonMessage message);

        void onSwitchCamera();

        void onUploadFailed(TransferQueue.TransferTask task);

        void reportCapability(String streamId, JsonMessage message);

        void sendCaptureCommand(JsonMessage message);

        int setAntibanding(String value);

        int setCameraPosition(int position, String name);

        int setExposure(String value, boolean auto);

        int setFlashlight(boolean on);

        int setFocusArea(int[] area, int[] size);

        int setFocusMode(boolean on);

        void setGuidanceState(boolean started, boolean update);

        int setPanTilt(int action, String direction, String speed);

        int setZoom(int mode, int value);

        void showFile(TransferQueue.FileResult result);

        void onArAnnotationCommand(JsonMessage message);

        void onArCoreCommand(JsonMessage message);

        void onArCoreState(JsonMessage message);

        default void onUploadDone(TransferQueue.TransferTask task) {
        }

        default void onTransferCompleted(TransferQueue.TransferTask task) {
        }

        default int setGalleryMode(boolean enable) {
            return -1;
        }

        default int setLaserState(boolean on) {
            return -1;
        }

        default void onSyncMessage(String sender, String message) {
        }

        default void onReceivedMessage(String sender, String message) {
        }
    }

    /** What a meeting's screen does with the meeting's commands and events. */
    public interface MeetingControlListener {
        void cancelVerifyIdentity(String requestId, String sender);

        void changeRole(String streamId, String role, String from);

        void changeRoleWithExtras(String requestId, String participantId, String role, JSONObject extras);

        void clearCodecs();

        void endMeeting();

        void notifyNewMembers(String memberIds);

        void notifyVideoStream(String streamId, String streamType);

        void onReceivedCode(int code);

        void onReceivedMediaEvent(String sender, String receiver, String type, int value, String extra, String data, boolean flag);

        void onReceivedNotice(String sender, String value);

        void openCamera();

        void queryCameraCapability(String sender, String requestId);

        void onUnmuteMicrophoneRequest();

        void setCameraExposure(int minutes, int state);

        void setCameraPreset(String settings, String dataset);

        void setCameraZoom(int layoutMode, String zoom, String pinnedStreamId, int frozen);

        void setChairman(String participantId);

        void setCodec(String bitrate, String sessionId, String userId);

        void setDuration(String duration);

        void onSyncWaitingAttendee(String ids);

        void setGroupChatLocked(boolean locked);

        void setHoldConference(String receiver, boolean speakerMode);

        void onSyncChairman(String sender, JSONObject extras);

        void onSyncExperts(String participantIds);

        void onReceiverLimitation(String receiverLimit);

        void setMeetingState(String sender, String receiver);

        void onGrantExpert(String requestId, String id, boolean expert);

        void setPermissionWaiting(int mode);

        void setUserState(String userId, String userRole, boolean online, String deviceName, String statusInfo);

        void setPolicyLevel(int policy);

        void onBandwidthDetection(boolean decrease);

        void onSyncChairmans(String chairmanId, String leaderId, String expertIds);

        void setSpotlight(boolean on, String name, String targetName);

        void onRaiseHand(String sender, String state, String targetId);

        void setTimeRange(long timestamp, long duration);

        void onSyncRequest(String receiver);

        void onAck(String type, String sender, String state);

        void setWaitingRoom(String requestId, String mode);

        void setWaitingRoomMode(String mode);

        void startCountdown(String sender, String receiver, boolean started, long countdown);

        void stopCountdown();

        void stopPolling();

        void updateActiveStreamSize(String size);

        void updateParticipant(ParticipantStreamInfo streamInfo);

        void verifyIdentityResult(String requestId, String sender);
    }

    /** The controlling side's view of the remote camera's states. */
    public interface MeetingUiListener {
        void showRaiseHand(boolean show, String userId);

        void showFocusMode(boolean show);

        void showPermissionChange(boolean screenShareAllowed, String senderId, boolean unmuteAllowed, String victimId);

        void showLaser(boolean show, boolean remoteSupportsAr);

        void showFlashlight(boolean show);

        void showZoom(boolean show, int level);

        void showExposure(boolean show, String exposure);

        void showUnmuteMicrophone(boolean show, String senderId);
    }

    /** The remote camera's settings, as its side reports them. */
    public interface CameraSettingListener {
        void setExposureValue(int exposure, boolean autoExposureLock);

        void setAntibandingMode(String antibanding);

        void setZoomValue(int level);

        void setLaserValue(boolean supported);

        void setFocusValue(boolean locked);

        void setFlashlightValue(boolean on);
    }

    /** The peer's requests and states in a 1:1 call. */
    public interface P2pListener {
        void onVerifyIdentity(String requestId, String senderId);

        void onQueryCapability(String senderId, String requestId);

        void onCancelVerify(String userId, String senderId);

        void onMicrophoneState(String senderId, String state);

        void onHoldConference(String holdMessage, boolean hold);

        void onCameraState(String senderId, String state);
    }

    /** The peer's screen share and its drawing on it. */
    public interface ScreenShareListener {
        void onScreenShareState(boolean active);

        void onScreenShareCommand(String senderId, boolean attachMode, int color);
    }
}

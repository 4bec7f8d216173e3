/*
 * Models one audio/video call or meeting as a SIP invite session whose media runs through the
 * process-wide PeerConnectionFactory from getPCFactory. Static creators put sessions in a shared
 * registry keyed by id, and this class locks it for every lookup, insert and removal; reference
 * counts let screens hold a session until they release it. makeCall passes the same header names
 * that createIncoming reads on the receiving side. setState attaches the session to the factory,
 * sets up media on entering a call and releases it on termination, while most other methods
 * forward camera, audio and view requests to the factory. CallLogWriter appends timestamped status
 * lines per call.
 */
package org.norlevan.ngn.sip;

import android.content.Context;
import android.graphics.PointF;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.TextureView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.doubango.tinyWRAP.ActionConfig;
import org.doubango.tinyWRAP.CallSession;
import org.doubango.tinyWRAP.InviteSession;
import org.doubango.tinyWRAP.MediaSessionMgr;
import org.doubango.tinyWRAP.SipMessage;
import org.doubango.tinyWRAP.SipSession;
import org.doubango.tinyWRAP.twrap_media_type_t;
import org.json.JSONObject;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.events.NgnInviteEventArgs;
import org.norlevan.ngn.events.NgnInviteEventTypes;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.media.camera.CameraUtils;
import org.norlevan.ngn.model.CameraBundle;
import org.norlevan.ngn.model.MeetingRoom;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.ParticipantPermissions;
import org.norlevan.ngn.services.impl.NgnSipService;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.CollectionUtils;
import org.norlevan.ngn.utils.FileUtils;
import org.norlevan.ngn.utils.HistoryNotifier;
import org.norlevan.ngn.utils.NameFormatter;
import org.norlevan.ngn.utils.Predicate;
import org.norlevan.ngn.utils.NgnStringUtils;
import app.renvirix.RenviRixReporter;
import org.webrtc.CallSessionFileRotatingLogSink;
import org.webrtc.CameraCapturer;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraSession;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

/**
 * Audio/Video call session
 */
public class AvCallSession extends NgnInviteSession {
    /**
     * Shared by every session in the process and keyed by getId(); each static lookup, insert and
     * removal below synchronizes on this object, and registerSession and release take the same
     * lock around reference counting.
     */
    private static final HistoryNotifier sessionRegistry = new HistoryNotifier(true);
    public String userProperties;
    public Object userData;

    private TextureView textureView;
    private boolean pendingRelease;
    private boolean pendingHold;
    private boolean flashOn;
    private boolean torchOn;
    private boolean autoFocus;
    private boolean flashAvailable;
    private boolean videoHeld;
    private boolean externalCamera;
    private boolean sharingScreen;
    private boolean microphoneMuted;
    private boolean speakerOn;
    private boolean wasInCall;
    private boolean manualFocus;
    private String callCode;

    private String subscribeId;

    /**
     * Starts at 100 from the constructor; zoom compares a request against it and returns 0 without
     * touching the camera when they are equal, and saveZoomLevel overwrites it without zooming.
     */
    private int zoomLevel;  // default is 100

    /**
     * Built in the constructor with the call's media type; the creators set its status to Outgoing
     * or Incoming, and getStartTime, setStartTime and the status setters read and write it.
     */
    private final NgnHistoryEvent historyEvent;

    private boolean mediaStopped;
    private boolean audioStreamStopped;
    private boolean streamingAllowed;
    /**
     * Passed along with every IP camera and screen-share frame; reset to 1 by resetFrameSeq and
     * raised by incrementFrameSeq, while getNextFrameSeq only reports the following value.
     */
    private int frameSeq;   // always starts with 1
    /**
     * Set by createIncoming only when the X-CallVersion value is exactly "3".
     */
    public boolean callVersion3;
    private String clientVersion;
    /**
     * requestRecall sets this and reconnectRequested together, while requestReconnect sets only
     * reconnectRequested, so a recall implies a reconnect but not the reverse.
     */
    private boolean recallRequested;
    private boolean reconnectRequested;

    private boolean cameraPaused;
    private boolean connecting;
    private boolean sendingOnly;
    /**
     * Created by createStatusLogger or given through setLogger; acceptCall, the hangup methods,
     * setState, delayConnectedSignal and setReusePeerConnection write to it without a null check.
     */
    private CallLogWriter logger;

    private String conferenceId;
    private String callId;
    private String meetingId;
    private String displayName;

    /**
     * Opened by createCallLogFile for a non-reconnecting call and disposed by releaseCallLog; the
     * field keeps referring to the sink after disposal.
     */
    private CallSessionFileRotatingLogSink callLogSink;

    private boolean remoteSharing; // remote call session has sharing content

    /**
     * Holds the peer's User-Agent string, separate from the remote party URI kept by the
     * superclass; isSfmcuSession and both isVersionAbove checks parse it.
     */
    private String remoteParty;
    /**
     * Filled by setPeerMedia from the peer's JSON; getSendResolution tests it for VP9, and an
     * empty string means the peer named no codec.
     */
    private String videoCodec;
    /**
     * Width and height from the peer's max_resolution key, or null until one arrives;
     * getSendResolution limits non-meeting calls to it and getPeerResolution reports {0, 0} while
     * it is null.
     */
    private int[] maxResolution;

    /**
     * Set to true by delayConnectedSignal and back to false by notifyConnected, so it marks a call
     * whose connected signal is still being held back.
     */
    private boolean localHoldRequested;

    private String remoteLabel;

    /**
     * Screen-share size last requested through setScreenShareResolution; setAdaptOutput falls back
     * to it when asked for a zero size.
     */
    private int screenShareWidth;
    private int screenShareHeight;
    /**
     * Size and rate last given to setAdaptOutput; setScreenShareResolution falls back to the size
     * when asked for zero, and updateAdaptSize reuses the rate, which the constructor sets to 15.
     */
    private int adaptWidth;
    private int adaptHeight;
    private int adaptFrameRate;

    /**
     * Semicolon-joined key=value pairs built by addExtraHeader and split again by makeCall; null
     * until the first addition.
     */
    private String extraHeaders;

    /**
     * The native dialog object; getSession hands it to the superclass, and every accept and
     * per-session hangup goes through it.
     */
    private CallSession mCallSession;
    private boolean reconnecting;

    private String sessionTag = "";

    /**
     * Once true, a TERMINATING or TERMINATED state leaves the audio mode alone and TERMINATED
     * skips releasing factory resources and reporting; markSelfHangup and resetSessions set it,
     * and nothing in this class clears it.
     */
    private boolean selfHangup;
    private boolean remoteVideoOn;
    private boolean localHold;
    private boolean remoteHold;
    private boolean holdAudio;
    private boolean screenShareOn;

    private Object attachedObject;

    /** Set when an incoming offer cannot be taken; the service then rejects it with 478. */
    public boolean incompatible;
    private boolean resumable;
    private boolean pipeMode;
    private String peerReport;
    /**
     * Zero means not suspended; isSuspended treats any other value as suspended.
     */
    private int suspendState;
    private boolean pendingDisplay;
    private boolean viewed;
    private boolean chatPending;
    private boolean enterPipPending;
    /**
     * The chairmen string as handed to setChairmen; empty until then.
     */
    private String chairmen = "";
    private boolean chairmanRole;
    private boolean waitingRoomEnabled;
    private int idleTimeout;
    private boolean sendingPaused;
    private boolean localVideoMuted;
    /**
     * Video count the preview size was last chosen for; adjustPreviewSizeByLevel updates it.
     */
    private int previewLevel = 2;

    /**
     * Calls super.setState rather than the override, so construction writes no log line, attaches
     * nothing to the factory and changes no audio mode, which matters because the logger is still
     * null here. The reference count starts at 1, and any state other than INCOMING marks the call
     * outgoing.
     */
    protected AvCallSession(NgnSipStack sipStack, CallSession session, NgnMediaType mediaType, InviteState state) {
        super(sipStack);
        clientVersion = "";
        videoCodec = "";
        selfHangup = false;
        callVersion3 = false;

        audioStreamStopped = false;
        streamingAllowed = true;
        mediaStopped = false;

        remoteVideoOn = false;
        localHold = false;
        remoteHold = false;
        holdAudio = false;
        screenShareOn = false;

        sessionTag = "";
        autoFocus = false;
        flashAvailable = false;
        videoHeld = false;
        externalCamera = false;
        sharingScreen = false;

        displayName = "";
        reconnecting = false;

        microphoneMuted = false;
        speakerOn = true;
        wasInCall = false;
        manualFocus = false;

        torchOn = false;
        zoomLevel = 100;
        adaptFrameRate = 15;
        frameSeq = 1;
        localHoldRequested = false;

        // With no native session given, as on the outgoing path, one is obtained from
        // CallSession.q with the stack.
        this.mCallSession = session != null ? session : CallSession.q(sipStack, null);
        this.mMediaType = mediaType;
        this.mRefCount = 1;
        this.mOutgoing = (state != InviteState.INCOMING);
        this.init();
        this.mCallSession.w(true);
        this.historyEvent = new NgnHistoryEvent(mediaType, null);
        super.setState(state);
    }

    /**
     * Returns the first registered session reporting isActive, in the registry's iteration order;
     * the anonymous Predicate adapts the untyped apply to a typed check.
     */
    public static AvCallSession findActiveSession() {
        Predicate predicate = new Predicate() {
            public boolean matches(AvCallSession avCallSession) {
                return avCallSession.isActive();
            }

            @Override
            public boolean apply(Object o) {
                return matches((AvCallSession) o);
            }
        };
        synchronized (sessionRegistry) {
            return (AvCallSession) CollectionUtils.findFirst(sessionRegistry.getValues(), predicate);
        }
    }

    /**
     * Builds a fresh list, under the registry lock, of sessions still in INCOMING that are not
     * connected, so callers may walk the result without holding the lock.
     */
    public static List<AvCallSession> listPendingIncoming() {
        synchronized (sessionRegistry) {
            List<AvCallSession> ret = new ArrayList<AvCallSession>();
            for (AvCallSession callSession : (Collection<AvCallSession>) sessionRegistry.getValues()) {
                if (callSession.getState() == InviteState.INCOMING
                        && !callSession.isConnected()) {
                    ret.add(callSession);
                }
            }
            return ret;
        }
    }

    /**
     * Returns null when no session is registered under the id.
     */
    public static AvCallSession findSessionById(long id) {
        synchronized (sessionRegistry) {
            if (sessionRegistry.containsKey(id)) {
                return (AvCallSession) sessionRegistry.get(id);
            }
            return null;
        }
    }

    public static HistoryNotifier getSessionRegistry() {
        return sessionRegistry;
    }

    /**
     * Does nothing while no factory exists.
     */
    public static void recheckNetwork() {
        PeerConnectionFactory pcf = PeerConnectionFactory.getPCFactory();
        if (pcf != null) {
            pcf.checkAndRegatheringFailNetwork();
        }
    }

    /**
     * Starts in NONE with the target URI and an Outgoing history status, and is registered before
     * it is returned. No status logger is created here, so the caller must install one before
     * setState or a hangup runs.
     */
    public static AvCallSession createOutgoing(NgnSipStack sipService, String to, NgnMediaType mediaType) {
        synchronized (sessionRegistry) {
            AvCallSession session = new AvCallSession(sipService, null, mediaType, InviteState.NONE);
            session.setRemotePartyUri(to);
            session.getHistoryEvent().setStatus(NgnHistoryEvent.StatusType.Outgoing);
            sessionRegistry.put(session.getId(), session);
            AppLog.debug("AVSESSION add outgoing: " + session.getId() + ", " + session.getRemotePartyUri());
            dumpSessionRegistry(sessionRegistry);
            return session;
        }
    }

    /**
     * Builds one "[id, uri], " entry per registered session for a debug line, printing "empty!"
     * for an empty registry; every caller already holds the registry lock.
     */
    private static void dumpSessionRegistry(HistoryNotifier registry) {
        String collection = "";
        for (Map.Entry item : (Set<Map.Entry>) registry.getEntries()) {
            collection += "[" + item.getKey() + ", " + ((AvCallSession) item.getValue()).getRemotePartyUri() + "], ";
        }
        collection = TextUtils.isEmpty(collection) ? "empty!" : collection;
        AppLog.debug("AVSESSION collection: " + collection);
    }

    /**
     * Skipped when reconnecting, so a reconnect opens no new sink. The name uses the meeting id,
     * or the short form of the remote URI for a plain call: meeting id 8812 gives calllog_<time
     * tag>_8812.txt in today's folder.
     */
    private void createCallLogFile(boolean isIncoming, boolean reconn) {
        if (reconn) {
            return;
        }
        File logFolder = FileUtils.getTodayDir();
        String callId = TextUtils.isEmpty(getMeetingId()) ? NameFormatter.toShortName(mRemotePartyUri) : getMeetingId();
        String logFileName = "calllog_" + AppLog.getTimeTag() + "_" + callId + ".txt";
        callLogSink = new CallSessionFileRotatingLogSink(logFolder.getAbsolutePath(),
                logFileName, 104857600, Logging.Severity.LS_VERBOSE);
        AppLog.debug(">>> CREATED a lib-log file > " + logFileName);
    }

    /**
     * Drops one reference and removes the session from the registry, both under the lock; the
     * removal happens whatever count remains, so references taken through registerSession do not
     * keep it registered. An unregistered session is left untouched apart from the debug dump.
     */
    public static void releaseSession(AvCallSession session) {
        synchronized (sessionRegistry) {
            AppLog.debug("AVSESSION @releaseSession with " + session.getRemotePartyUri() + ", id=" + session.getId() + ", latest collection = " + sessionRegistry.getKeys().toString());
            if (sessionRegistry.containsKey(session.getId())) {
                long id = session.getId();
                session.decRef();
                AppLog.debug("AVSESSION @releaseSession removed > " + id + ", " + ((AvCallSession) sessionRegistry.remove(id)).getRemotePartyUri());
            }
            dumpSessionRegistry(sessionRegistry);
        }
    }

    /**
     * Maps the native media type to NgnMediaType, keeping AudioVideo when none of the three values
     * matches, then reads the header names that makeCall passes. The session is registered only at
     * the end, so an exception while reading headers leaves it out of the registry.
     */
    public static AvCallSession createIncoming(NgnSipStack sipService, CallSession callSession, twrap_media_type_t mediaType,
                                               SipMessage message) {
        AppLog.info("SESSION receiving new call session from " + (message != null ? message.g("f") : "null-msg"));
        NgnMediaType nMediaType = NgnMediaType.AudioVideo;
        if (mediaType == twrap_media_type_t.twrap_media_audio) {
            nMediaType = NgnMediaType.Audio;
        } else if (mediaType == twrap_media_type_t.twrap_media_video) {
            nMediaType = NgnMediaType.Video;
        } else if (mediaType == twrap_media_type_t.twrap_media_audiovideo) {
            nMediaType = NgnMediaType.AudioVideo;
        }
        AvCallSession session = new AvCallSession(sipService, callSession, nMediaType, InviteState.INCOMING);
        session.getHistoryEvent().setStatus(NgnHistoryEvent.StatusType.Incoming);
        // The value for "f" is reduced by NameFormatter.extractRemoteParty and becomes both the
        // session's remote URI and the history entry's remote party.
        String remoteParty = message.g("f");
        remoteParty = NameFormatter.extractRemoteParty(remoteParty);
        session.setRemotePartyUri(remoteParty);

        session.historyEvent.setRemoteParty(remoteParty);
        // recallRequested is still false on the new session here, because the recall checks come
        // after, so the log file and status logger are both created as for a fresh call.
        session.createCallLogFile(true, session.isRecallRequested());
        session.createStatusLogger(null, session.isRecallRequested());
        // Either a reason of "reconnect" in any letter case or a non-empty Recall value marks the
        // call as a recall, which also sets reconnectRequested.
        if ("reconnect".equalsIgnoreCase(message.g("reason"))) {
            session.requestRecall();
        }
        if (!TextUtils.isEmpty(message.g("Recall"))) {
            session.requestRecall();
        }

        // call code
        String callCode = message.g("X-CallCode");
        // The code is stored on the history event only; the session's own callCode field is
        // untouched, so getCallCode on an incoming session still generates its own value.
        if (!TextUtils.isEmpty(callCode)) {
            session.historyEvent.setCallCode(callCode);
        }

        // client version
        String clientVersion = message.g("ClientVersion");
        if (!TextUtils.isEmpty(clientVersion)) {
            session.clientVersion = clientVersion;
        }

        String ct = message.g("X-CallTime");
        // Read as epoch milliseconds, matching the currentTimeMillis value makeCall passes; a
        // non-numeric value throws NumberFormatException out of this method before the session is
        // registered.
        if (!TextUtils.isEmpty(ct)) {
            long callTimeMillis = Long.parseLong(ct);
            Date callTimeDate = new Date(callTimeMillis);
            String callTime = AppLog.timeFormat.format(callTimeDate);
            String callDate = AppLog.dateFormat.format(callTimeDate);
            session.getLogger().log("Receiving call, time = " + callTime + "_" + callDate);
        }

        String callVersion = message.g("X-CallVersion");
        // Any value other than exactly "3" leaves callVersion3 false.
        if (!TextUtils.isEmpty(callVersion) && "3".equals(callVersion)) {
            session.callVersion3 = true;
        }
        // Takes the conference and call ids from the message, as onAccepted does for outgoing
        // calls.
        session.setSipMessageInfo(message);
        synchronized (sessionRegistry) {
            sessionRegistry.put(session.getId(), session);
            AppLog.debug("AVSESSION add incoming: " + session.getId() + ", " + session.getRemotePartyUri());
            dumpSessionRegistry(sessionRegistry);
            return session;
        }
    }

    /**
     * Returns the first active session whose id differs from callId, in registry order, or null
     * when there is none.
     */
    public static AvCallSession findOtherActive(long callId) {
        synchronized (sessionRegistry) {
            for (AvCallSession session : (Collection<AvCallSession>) sessionRegistry.getValues()) {
                if (session.getId() != callId
                        && (session.isActive())) {
                    return session;
                }
            }
            return null;
        }
    }

    /**
     * Only the two ending states act: the audio mode returns to MODE_NORMAL unless the session is
     * marked broken or was hung up by this side, in which case the mode is left as it is.
     */
    private void updateAudioMode(InviteState state) {
        switch (state) {
            case TERMINATED:
            case TERMINATING:
                if (!mBroken) {
                    if (!selfHangup) {
                        AudioManager audioManager = (AudioManager) NgnApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                    }
                }
                break;
        }
    }

    /**
     * 获取对端的接收设备的最高分辨率设置
     */
    public int[] getPeerResolution() {
        // Returns the stored array itself, not a copy, so a caller writing into it changes what
        // getSendResolution uses; the {0, 0} fallback is a new array on each call.
        return maxResolution == null ? new int[] { 0, 0 } : maxResolution;
    }

    /**
     * True only for an sfmcu User-Agent whose version after the first slash is above 4.4.18:
     * "sfmcu/4.4.19" and "sfmcu/5.0" pass, "sfmcu/4.4.18" fails. A version that does not parse, or
     * "4.4" with no third part, throws inside the try and yields false.
     */
    public boolean isVersionAbove4418() {
        if (!isSfmcuSession()) {
            return false;
        }
        String temp = remoteParty.substring(remoteParty.indexOf("/") + 1);
        String[] s2 = temp.split("\\.");
        try {
            if (Integer.parseInt(s2[0]) > 4 || (Integer.parseInt(s2[0]) == 4 && Integer.parseInt(s2[1]) > 4)) {
                return true;
            } else if (Integer.parseInt(s2[0]) == 4 && Integer.parseInt(s2[1]) == 4) {
                if (Integer.parseInt(s2[2]) > 18) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {

        }
        return false;
    }

    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }

    /**
     * Writes to the status log first, so a logger must be installed before accepting.
     */
    public boolean acceptCall() {
        logger.log("AVSESSION acceptCall id = " + getId());
        AppLog.info("AVSESSION acceptCall id = " + getId());
        return this.mCallSession.k();
    }

    /**
     * Returns -1 when no factory exists, as getCurrentExposure, getCurrentZoom, getMaxZoom and
     * getMinZoom also do.
     */
    public int getNonZoomValue() {
        PeerConnectionFactory pcFactory = PeerConnectionFactory.getPCFactory();
        if (pcFactory != null) {
            return pcFactory.getNonZoomValue();
        }
        return -1;
    }

    /**
     * Same parse as isVersionAbove4418 but with the third part compared by >= 57: "sfmcu/4.4.57"
     * passes, "sfmcu/4.4.56" fails, and "sfmcu/4.5.0" passes on the second part alone.
     */
    public boolean isVersionAbove44057() {
        if (!isSfmcuSession()) {
            return false;
        }
        String temp = remoteParty.substring(remoteParty.indexOf("/") + 1);
        String[] s2 = temp.split("\\.");
        try {
            if (Integer.parseInt(s2[0]) > 4 || (Integer.parseInt(s2[0]) == 4 && Integer.parseInt(s2[1]) > 4)) {
                return true;
            } else if (Integer.parseInt(s2[0]) == 4 && Integer.parseInt(s2[1]) == 4) {
                if (Integer.parseInt(s2[2]) >= 57) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {

        }
        return false;
    }

    public void setLatestVideoCount(int count) {
        PeerConnectionFactory.getPCFactory().setLatestVideoCount(count);
    }

    /**
     * 添加外呼发送的扩展SIP头，格式为key1=value1;key2=value2
     */
    public void addExtraHeader(String extraHeaders) {
        if (TextUtils.isEmpty(this.extraHeaders)) {
            this.extraHeaders = extraHeaders;
        } else {
            this.extraHeaders = this.extraHeaders + ";" + extraHeaders;
        }
    }

    public boolean isSharingScreen() {
        return sharingScreen;
    }

    public void setLogger(CallLogWriter writer) {
        this.logger = writer;
    }

    /**
     * Passes true as the factory's fourth argument; adjustPreviewSizeOnly and
     * adjustPreviewSizeByName reach other overloads of the same factory method.
     */
    public void adjustPreviewSize(int w, int h, int fps, boolean landscape) {
        PeerConnectionFactory pcFactory = PeerConnectionFactory.getPCFactory();
        pcFactory.adjustCameraPreviewSize(w, h, fps, true, landscape);
    }

    public boolean isRemoteSharing() {
        return remoteSharing;
    }

    /**
     * A non-empty meeting id turns the session into a meeting for makeCall, setState(INCALL),
     * getSendResolution and setHistoryStatus, all of which test hasMeetingId.
     */
    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
        if (!TextUtils.isEmpty(meetingId)) {
        }
    }

    public void adjustPreviewSizeOnly(int fps, boolean screenSharing) {
        PeerConnectionFactory pcFactory = PeerConnectionFactory.getPCFactory();
        pcFactory.adjustCameraPreviewSize(fps, screenSharing);
    }

    public String getSessionTag() {
        return this.sessionTag;
    }

    public boolean isAudioStreamStopped() {
        return audioStreamStopped;
    }

    /**
     * A null name is ignored and the previous value stays; a name NgnStringUtils does not consider
     * normalized is stored in normalized form.
     */
    public void setDisplayName(String displayName) {
        if (displayName == null) {
            return;
        }
        this.displayName = !NgnStringUtils.isNormalized(displayName) ? NgnStringUtils.normalize(displayName) : displayName;
    }

    public void adjustPreviewSizeByName(String cameraSize, boolean useCustomFps) {
        PeerConnectionFactory pcFactory = PeerConnectionFactory.getPCFactory();
        pcFactory.adjustCameraPreviewSize(cameraSize, useCustomFps);
    }

    public EglBase getEglBase() {
        return PeerConnectionFactory.getPCFactory().getRootEglBase();
    }

    public boolean isZoomSupported() {
        boolean result = PeerConnectionFactory.getPCFactory().isZoomSupport();
        Log.e("dc_camera", "AVS @isZoomSupport return " + result);
        return result;
    }

    public void setRemoteLabel(String label) {
        remoteLabel = label;
    }

    public int adjustExposure(int change, int absoluteExposureValue) {
        int result = PeerConnectionFactory.getPCFactory().adjustExposure(change, absoluteExposureValue);
        Log.e("dc_camera", "AVS @adjustExposure > " + change + ", adjustMode = " + absoluteExposureValue + ", return " + result);
        return result;
    }

    public CameraCapturer getScreenCapturer() {
        return PeerConnectionFactory.getPCFactory().getScreenSharingCapturer();
    }

    /**
     * Builds an ActionConfig whose pairs depend on whether a meeting id is set, adds the pairs
     * from addExtraHeader, and hands it with the remote URI to one of five native methods chosen
     * by media type, meeting and reconnect state.
     */
    public boolean makeCall() {
        AppLog.info("AV_SESSION makeCall: rparty=" + getRemotePartyUri() + ", meetingId = " + getMeetingId()
                + ", media-type=" + getMediaType().name() + ", extra-headers=" + extraHeaders +
                ", mSubscribeId = " + subscribeId + ", call code = " + getCallCode());

        // The To URI and the history's remote party are both set from the same remote URI before
        // the config is built.
        super.setToUri(getRemotePartyUri());
        this.historyEvent.setRemoteParty(getRemotePartyUri());
        ActionConfig cfg = new ActionConfig();

        // A meeting is recognized by a non-empty meeting id alone; the remote URI plays no part in
        // this choice.
        boolean isMeeting = !TextUtils.isEmpty(getMeetingId());
        if (isMeeting) {
            // Meeting pairs: Subject with the meeting id, Version with the channel id,
            // UserProperties, and Recall with the subscribe id when one was set through
            // setSubscribeId.
            cfg.a("Subject", this.getMeetingId()); // 会议主题:会议服务ID
            cfg.a("Version", NgnProject.channelId); // 版本号:NgnProject.channelId
            cfg.a("UserProperties", userProperties);
            if (!TextUtils.isEmpty(subscribeId)) {
                cfg.a("Recall", subscribeId);
            }
        } else {
            // Plain-call pairs use the names createIncoming reads: X-CallCode from getCallCode,
            // generated on first use, X-CallVersion, X-CallTime as current epoch milliseconds, and
            // ClientVersion built as "android_" + app code + "_" + app version.
            cfg.a("X-CallCode", this.getCallCode());
            cfg.a("X-CallVersion", NgnProject.channelId);
            cfg.a("X-CallTime", String.valueOf(System.currentTimeMillis()));
            cfg.a("ClientVersion", "android_" + NgnProject.appCode + "_" + NgnApplication.appVersion);
        }
        if (!TextUtils.isEmpty(extraHeaders)) {
            // Each ';'-separated piece is split on '=' and only its first two parts are used:
            // "X-A=1;X-B" passes X-A with 1 and drops X-B, while "K=a=b" passes K with a.
            String[] headers = extraHeaders.split(";");
            for (String h : headers) {
                String[] elements = h.split("=");
                if (elements.length >= 2) {
                    cfg.a(elements[0], elements[1]);
                }
            }
        }
        // Peer-connection reuse is asked for only on non-meeting reconnects;
        // setReusePeerConnection logs through the status logger, so that logger must exist by now.
        if (reconnecting && !isMeeting) {
            setReusePeerConnection(true);
        }
        // No new log sink on reconnect, matching createCallLogFile's early return.
        createCallLogFile(false, reconnecting);
        MediaSessionMgr.A(NgnMediaType.isAudioType(getMediaType()), true);
        NgnMediaType _m = super.getMediaType();
        boolean ret = false;
        // AudioVideo meetings use t; AudioVideo plain calls use v when reconnecting and s
        // otherwise; any other media type, meeting or not, uses u when reconnecting and r
        // otherwise.
        if (_m == NgnMediaType.AudioVideo) {
            if (isMeeting) {
                ret = this.mCallSession.t(this.getRemotePartyUri(), cfg);
            } else {
                if (reconnecting) {
                    ret = this.mCallSession.v(this.getRemotePartyUri(), cfg);
                } else {
                    ret = this.mCallSession.s(this.getRemotePartyUri(), cfg);
                }
            }
        } else {
            if (reconnecting) {
                ret = this.mCallSession.u(this.getRemotePartyUri(), cfg);
            } else {
                ret = this.mCallSession.r(this.getRemotePartyUri(), cfg);
            }
        }
        // cfg.b runs after the native call whatever its result.
        cfg.b();
        AppLog.info("AV_SESSION makeCall done, type = " + _m.name() + ", meeting ? " + isMeeting + ", reconnecting ? " + reconnecting + ", result = " + ret);
        return ret;
    }

    public void setExternalCamera(boolean externalCamera) {
        this.externalCamera = externalCamera;
    }

    public boolean canSwitchCamera() {
        return PeerConnectionFactory.getPCFactory().allowSwitchCamera();
    }

    public void setPendingHold(boolean pendingHold) {
        this.pendingHold = pendingHold;
    }

    /**
     * Unlike most forwarders here, this throws IllegalStateException when no factory exists
     * instead of skipping.
     */
    public void setOnCameraEventListener(PeerConnectionFactory.OnCameraEventListener listener) {
        PeerConnectionFactory factory = PeerConnectionFactory.getPCFactory();
        if (factory == null) {
            throw new IllegalStateException("PCF is null now!");
        }
        factory.setOnCameraEventListener(listener);
    }

    /**
     * 将当前会话对象绑定到PeerConnectionFactory
     */
    public void attachSessionToFactory() {
        // Skips when no factory exists; setState calls this on INCOMING, INPROGRESS and INCALL.
        PeerConnectionFactory pcFactory = PeerConnectionFactory.getPCFactory();
        if (pcFactory != null) {
            pcFactory.attachSession(this);
        }
    }

    public void requestRecall() {
        this.recallRequested = true;
        this.reconnectRequested = true;
    }

    public void setFlashAvailable(boolean flashAvailable) {
        this.flashAvailable = flashAvailable;
    }

    public void bindLocalToView(String email, VideoRenderer.Callbacks localRenderer) {
        PeerConnectionFactory pcFactory = PeerConnectionFactory.getPCFactory();
        pcFactory.bindLocal2View(email, localRenderer);
    }

    public long getStartTime() {
        return historyEvent.getStartTime();
    }

    /**
     * setState tests this only at the ending transitions, so it must be set before the session
     * reaches TERMINATING or TERMINATED to have effect.
     */
    public void markSelfHangup() {
        selfHangup = true;
    }

    public void registerPeerConnectionCallback(PeerConnectionFactory.PeerConnectionCallback peerConnectionCallback) {
        PeerConnectionFactory pcFactory = PeerConnectionFactory.getPCFactory();
        if (pcFactory != null) {
            pcFactory.setPeerConnectionCallback(peerConnectionCallback);
        }
    }

    public void bindLocalView(VideoRenderer.Callbacks renderer) {
        PeerConnectionFactory.getPCFactory().bindLocalView(renderer);
    }

    /**
     * Same as hangupWithConfig(null).
     */
    public boolean hangup() {
        return hangupWithConfig(null);
    }

    public void requestReconnect() {
        this.reconnectRequested = true;
    }

    /**
     * 设置远端设备的接收媒体。
     *
     * @param json 例如 {"max_resolution": "720p", "video_codec": "h264"}
     */
    public void setPeerMedia(String json) {
        // Missing keys give an empty codec and leave maxResolution unchanged. A resolution of "4k"
        // in any letter case is looked up under the "8k" key of CameraUtils.getVideoSizeForKey,
        // other values under their lower-cased text. Malformed JSON is caught and printed, and
        // fields assigned before the failure keep their new values.
        try {
            JSONObject _root = new JSONObject(json);
            this.videoCodec = !_root.has("video_codec") ? "" : _root.getString("video_codec").trim().toLowerCase();
            String temp = !_root.has("max_resolution") ? "" : _root.getString("max_resolution").trim().toLowerCase();
            if (!TextUtils.isEmpty(temp)) {
                temp = "4k".equalsIgnoreCase(temp) ? "8k" : temp;
                this.maxResolution = CameraUtils.getVideoSizeForKey(temp);
            }
            AppLog.verbose("AVSESSION setPeerMedia done: " + videoCodec + ", " + maxResolution[0] + ", " + maxResolution[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void bindLocalViewToDisplay(boolean hasSurfaceView, SurfaceViewRenderer display) {
        PeerConnectionFactory.getPCFactory().bindLocalViewToDisplay(hasSurfaceView, display);
    }

    public boolean hangupWithConfig(ActionConfig cfg) {
        // Four native paths: a connected call uses m with a config or l without, an unconnected
        // one uses p with a config or o without. The status logger must exist.
        logger.log("AVSESSION hangup connected ? " + isConnected() + ", config ok ? " + (cfg != null) + ", id = " + getId());
        AppLog.info("AVSESSION hangup connected ? " + isConnected() + ", config ok ? " + (cfg != null) + ", id = " + getId());
        if (isConnected()) {
            return cfg != null ? mCallSession.m(cfg) : mCallSession.l();
        } else {
            return cfg != null ? mCallSession.p(cfg) : mCallSession.o();
        }
    }

    public void setSipMessageInfo(SipMessage message) {

        // A null message changes nothing. A missing call id becomes "", while the conference id
        // keeps whatever the lookup returned.
        if (message != null) {
            this.conferenceId = message.g("X-Conference");
            this.callId = message.g("call-id");
            if (NgnStringUtils.isEmpty(this.callId)) {
                this.callId = "";
            }
        }
    }

    public void setPreferCodec(String codec) {
        PeerConnectionFactory.getPCFactory().setPreferCodec(codec);
    }

    public void bindRemoteToView(String email, VideoRenderer.Callbacks remoteRenderer) {
        PeerConnectionFactory pcFactory = PeerConnectionFactory.getPCFactory();
        pcFactory.bindRemoteView(email, remoteRenderer);
    }

    public boolean hangupHoldMedia() {
        // Goes through native n whatever the connection state; the connected flag is only logged.
        logger.log("AVSESSION hangupHoldMedia connected ? " + isConnected() + ", id = " + getId());
        AppLog.info("AVSESSION hangupHoldMedia connected ? " + isConnected() + ", id = " + getId());
        return mCallSession.n();
    }

    public void muteMicrophone(boolean mute) {
        muteMicrophoneSilently(mute, false);
    }

    public void setLocalHoldRequested(boolean localHoldRequested) {
        this.localHoldRequested = localHoldRequested;
    }

    public void bindRemoteView(VideoRenderer.Callbacks cb) {
        PeerConnectionFactory.getPCFactory().bindRemoteView(cb);
    }

    public boolean hangupPermanently() {
        // Calls the static InviteSession.j instead of a method on this session's native object;
        // the connection state is only logged.
        logger.log("AVSESSION hangupPermanently connected ? " + isConnected() + ", id = " + getId());
        AppLog.info("AVSESSION hangupPermanently connected ? " + isConnected() + ", id = " + getId());
        return InviteSession.j();
    }

    public void muteMicrophoneSilently(boolean mute, boolean mackUp) {
        // mackUp true means a temporary change that is not recorded, and it is refused while the
        // user has muted, so it cannot undo a user mute. Example: after muteMicrophone(true), a
        // silent unmute returns early; with the user unmuted, a silent mute reaches the factory
        // while microphoneMuted stays false.
        if (!mackUp) {
            microphoneMuted = mute;
        } else {
            // 只是在通话中临时生效，不记录最新状态
            if (microphoneMuted) {
                AppLog.debug("MEDIA_AUDIO muteMicrophone mute stopped here! mute=" + mute + ", silent= " + mackUp);
                return;
            }
        }
        AppLog.debug("MEDIA_AUDIO muteMicrophone mute= " + mute + ", silent= " + mackUp);
        PeerConnectionFactory.getPCFactory().setMicrophoneMute(mute);
    }

    public void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
    }

    public void bindRemoteViewToDisplay(boolean hasSurfaceView, String userId, SurfaceViewRenderer display) {
        PeerConnectionFactory.getPCFactory().bindRemoteViewToDisplay(hasSurfaceView, userId, display);
    }

    public boolean queryFlash() {
        boolean result = PeerConnectionFactory.getPCFactory().hasFlash();
        Log.e("dc_camera", "AVS @hasFlash, return " + result);
        return result;
    }

    public void notifyActiveAudioState(String userEmail, boolean state) {
        PeerConnectionFactory.getPCFactory().notifyActiveAudioState(userEmail, state);
    }

    public void setPendingRelease(boolean pendingRelease) {
        // Clearing the pending release also turns the flashOn flag off; setting it leaves flashOn
        // as it was.
        this.pendingRelease = pendingRelease;
        if (!pendingRelease) {
            flashOn = false;
        }
    }

    public void bindScreenSharingView(String id, VideoRenderer.Callbacks screenShareRenderer) {
        PeerConnectionFactory.getPCFactory().bindScreenSharingView(id, screenShareRenderer);
    }

    public void incrementFrameSeq() {
        this.frameSeq++;
    }

    public void notifyNoActiveAudio() {
        PeerConnectionFactory.getPCFactory().notifyNoActiveAudio();
    }

    /** The User-Agent of the 200 OK ("sfmcu/4.4.19" for the meeting server). */
    public void setRemoteUserAgent(String remoteParty) {
        this.remoteParty = remoteParty;
    }

    /**
     * Replaces any earlier logger; the file name is fixed at creation from the current time and
     * either reqId or the remote URI, so the remote URI must be set first when reqId is empty.
     */
    public void createStatusLogger(String reqId, boolean isReconnect) {
        logger = new CallLogWriter(reqId, isReconnect);
    }

    public void notifyZoomUpdate(int zoomValue) {
        // Observers receive a Bundle with action "update_zoom" and the zoom value, rather than the
        // session object that setState passes.
        Bundle b = new Bundle();
        b.putString("action", "update_zoom");
        b.putInt("zoom", zoomValue);
        setChangedAndNotifyObservers(b);
    }

    public void setSessionTag(String sessionTag) {
        this.sessionTag = sessionTag;
    }

    public void closeCamera(int traceType) {
        PeerConnectionFactory.getPCFactory().closeCamera(traceType);
    }

    public boolean isAdjustExposureSupported() {
        boolean result = PeerConnectionFactory.getPCFactory().isAdjustExposureSupport();
        Log.e("dc_camera", "AVS @isAdjustExposureSupport return " + result);
        return result;
    }

    public void notifyConnected() {
        // Clears the held-back flag set by delayConnectedSignal, then broadcasts CONNECTED for
        // this session with an empty reason and code 0.
        setLocalHoldRequested(false);
        NgnInviteEventArgs args = new NgnInviteEventArgs(getId(),
                NgnInviteEventTypes.CONNECTED,
                getMediaType(),
                "");
        NgnSipService.broadcastInviteEvent(args, (short) 0);
    }

    public void setFlashOn(boolean flashOn) {
        this.flashOn = flashOn;
    }

    public boolean isScreenShareOn() {
        return this.screenShareOn;
    }

    public void notifyWaitingRoom() {
        // Broadcasts WAITING_ROOM for this session with an empty reason and code 0;
        // notifyRoomUpdate does the same with ROOM_UPDATE.
        NgnInviteEventArgs args = new NgnInviteEventArgs(getId(),
                NgnInviteEventTypes.WAITING_ROOM,
                getMediaType(),
                "");

        NgnSipService.broadcastInviteEvent(args, (short) 0);
    }

    public int[] computeScreenShareResolution(int widthF, int heightF, int fps, int adaptType) {
        // Portrait case of setScreenShareResolution.
        return setScreenShareResolution(widthF, heightF, fps, adaptType, false);
    }

    public void delayConnectedSignal(long id, short missedCall, String reason) {

        // Marks the connected signal as held back and broadcasts PREPARING_FOR_CONNECTED; the
        // event carries the id argument rather than getId(), and missedCall goes out as the
        // broadcast code.
        logger.log("@delayConnectedSignal " + id);
        setLocalHoldRequested(true);
        NgnInviteEventArgs args = new NgnInviteEventArgs(id,
                NgnInviteEventTypes.PREPARING_FOR_CONNECTED,
                getMediaType(),
                reason);

        NgnSipService.broadcastInviteEvent(args, missedCall);
    }

    public boolean isRemoteHold() {
        return remoteHold;
    }

    public void notifyRoomUpdate() {
        NgnInviteEventArgs args = new NgnInviteEventArgs(getId(),
                NgnInviteEventTypes.ROOM_UPDATE,
                getMediaType(),
                "");

        NgnSipService.broadcastInviteEvent(args, (short) 0);
    }

    public int[] setScreenShareResolution(int widthF, int heightF, int fps, int adaptType, boolean landscape) {
        int cameraWidth, cameraHeight;
        // Stores the requested size first, even when zero. A non-zero size is rounded up through
        // CameraEnumerationAndroid, with width and height swapped for portrait: 720x1280 portrait
        // is looked up as 1280x720. A zero size falls back to the adapt size, else
        // getDefaultResolution, with fps taken from CameraUtils and adaptType forced to 1. The
        // returned pair is what the factory was asked for.
        int width = widthF;
        int height = heightF;
        this.screenShareWidth = width;
        this.screenShareHeight = height;
        int[] size = null;

        if (width != 0 && height != 0) {
            if (!landscape) { // 竖屏，否则横屏
                size = CameraEnumerationAndroid.findClosestBiggerOrEqualSizeForSreenSharing(height, width);
            } else {
                size = CameraEnumerationAndroid.findClosestBiggerOrEqualSizeForSreenSharing(width, height);
            }
            cameraWidth = size[0];
            cameraHeight = size[1];
            AppLog.verbose("PCF setScreenShareResolution " + width + ", " + height + ", " + adaptType + ", " + cameraWidth + ", " + cameraHeight);
        } else {
            if (adaptWidth != 0 && adaptHeight != 0) {
                width = adaptWidth;
                height = adaptHeight;
            } else {
                size = getDefaultResolution();
                width = size[0];
                height = size[1];
            }
            fps = CameraUtils.getCameraFps();
            adaptType = 1;
            cameraWidth = width;
            cameraHeight = height;
        }
        PeerConnectionFactory pcFactory = PeerConnectionFactory.getPCFactory();
        if (pcFactory != null) {
            pcFactory.adaptOutputFormat(cameraWidth, cameraHeight, fps, adaptType);
        }
        return new int[] { cameraWidth, cameraHeight };
    }

    public boolean setManualFocus(boolean manualFocus) {
        // Returns true without touching the camera when the state is unchanged; otherwise the
        // field is updated whatever the factory returns, so after a false result a repeat of the
        // same request returns true without retrying.
        if (manualFocus == this.manualFocus) {
            Log.e("dc_camera", "AVS @flash but same with old state = " + manualFocus);
            return true;
        }
        boolean result = PeerConnectionFactory.getPCFactory().enableManualFocus(manualFocus);
        this.manualFocus = manualFocus;
        Log.e("dc_camera", "AVS @enableManualFocus > " + manualFocus + ", return " + result);
        return result;
    }

    public boolean isStreamingAllowed() {
        return streamingAllowed;
    }

    public void setSendingPaused(boolean paused) {
        // The flag is kept locally for isSharingPaused; setCaptureActive calls this with the
        // inverse of its argument.
        sendingPaused = paused;
        PeerConnectionFactory.getPCFactory().pauseSendingVideo(paused);
    }

    public void setSpeakerOn(boolean on) {
        // Records the choice in speakerOn, but isSpeakerOn reads the factory, not this field.
        this.speakerOn = on;
        AppLog.debug("MEDIA_AUDIO SPEAKER setSpeakerphoneOn = " + on);
        PeerConnectionFactory.getPCFactory().setLoudSpeaker(on);
    }

    public void setRemoteSharing(boolean remoteSharing) {
        this.remoteSharing = remoteSharing;
    }

    public boolean isRemoteVideoOn() {
        return remoteVideoOn;
    }

    public void setSubscribeId(String subscribeId) {
        this.subscribeId = subscribeId;
    }

    public void setSendingOnly(boolean sendingOnly) {
        this.sendingOnly = sendingOnly;
    }

    public boolean isArCoreSession() {
        return PeerConnectionFactory.getPCFactory().isArCoreSession();
    }

    public void feedExternalCameraFrame(byte[] data, int width, int height, int rotation) {
        // Frames are dropped unless the call is INCALL; the same gate guards the texture, IP
        // camera and screen-share feeds below.
        if (getState() != InviteState.INCALL) {
            return;
        }
        PeerConnectionFactory.getPCFactory().putExternalCameraFrame(data, width, height, rotation);
    }

    public void setTextureView(TextureView textureView) {
        this.textureView = textureView;
        PeerConnectionFactory pcFactory = PeerConnectionFactory.getPCFactory();
        if (pcFactory != null) {
            pcFactory.setTextureView(textureView);
        }
    }

    public int toggleFlash(boolean flashState) {
        // Returns -1 when the device has no flash and 0 when the torch is already in the requested
        // state; otherwise the factory's result, with torchOn updated even when that result
        // reports failure. The separate flashOn flag is not changed here.
        if (!queryFlash()) {
            return -1;
        }
        if (flashState == torchOn) {
            Log.e("dc_camera", "AVS @flash but same with old state = " + flashState);
            return 0;
        }
        int result = PeerConnectionFactory.getPCFactory().flash(flashState);
        this.torchOn = flashState;
        Log.e("dc_camera", "AVS @flash > " + flashState + ", return " + result);
        return result;
    }

    public boolean isAutoExposureLockSupported() {
        // false without a factory, while isAutoExposureLocked answers true in that case.
        PeerConnectionFactory pcFactory = PeerConnectionFactory.getPCFactory();
        if (pcFactory != null) {
            return pcFactory.isAutoExposureLockSupported();
        }
        return false;
    }

    public void feedExternalTextureFrame(int width, int height, int rotation, float[] transformMatrix, int seq, long timeStamp, int offset, SurfaceTextureHelper surfaceTextureHelper) {
        if (getState() != InviteState.INCALL) {
            return;
        }
        PeerConnectionFactory.getPCFactory()
                .putExternalTextureFrame(width, height, rotation, transformMatrix, seq, timeStamp, offset, surfaceTextureHelper);
    }

    public void setTextureViewOnly(TextureView textureView) {
        this.textureView = textureView;
    }

    public int focusAtPoint(PointF target, int w, int h, CameraSession.CameraCallback listener) {
        // Tap-to-focus with autoFocus false; focusAtPointInternal lets callers ask for the auto
        // variant.
        return focusAtPointInternal(target, w, h, listener, false);
    }

    public boolean isAutoFocus() {
        return autoFocus;
    }

    public void feedIpCameraFrame(int width, int height, int rotation, float[] transformMatrix, int seq, long timeStamp) {
        if (getState() != InviteState.INCALL) {
            return;
        }
        // The session's frameSeq goes along with the caller's seq; neither is advanced here, and
        // the screen-share feeds pass it the same way.
        PeerConnectionFactory.getPCFactory().putIpCameraFrame(width, height, rotation, transformMatrix, seq, timeStamp, frameSeq);
    }

    public void setTranslateOffset(float x, float y) {
        PeerConnectionFactory pcFactory = PeerConnectionFactory.getPCFactory();
        pcFactory.setTranslate(x, y);
    }

    public int focusAtPointInternal(PointF target, int w, int h, CameraSession.CameraCallback listener, boolean autoFocus) {
        int result = PeerConnectionFactory.getPCFactory().focus(target, w, h, listener, autoFocus);
        Log.e("dc_camera", "AVS @focus > point.x = " + target.x + " point.y = " + target.y + ", return " + result);
        return result;
    }

    public boolean isCameraClosedByError() {
        return PeerConnectionFactory.getPCFactory().isCameraClosedByError();
    }

    public void feedScreenShareFrame(int width, int height, int rotation, int seq, int offset, float[] transformMatrix, int pixelFormat, long timeStamp) {
        if (getState() != InviteState.INCALL) {
            return;
        }
        PeerConnectionFactory.getPCFactory()
                .putScreenShareFrame(width, height, rotation, seq, offset, transformMatrix, pixelFormat, timeStamp, frameSeq);
    }

    public void setSharingScreen(boolean sharingScreen) {
        this.sharingScreen = sharingScreen;
    }

    public boolean isAutoExposureLocked() {
        PeerConnectionFactory pcFactory = PeerConnectionFactory.getPCFactory();
        if (pcFactory != null) {
            return pcFactory.getAutoExposureLockValue();
        }
        return true;
    }

    public boolean isUsingFrontCamera() {
        return PeerConnectionFactory.getPCFactory().isUsingFrontCamera();
    }

    public void feedScreenShareBytes(byte[] bytes, int width, int height, int rotation) {
        if (getState() != InviteState.INCALL) {
            return;
        }
        PeerConnectionFactory.getPCFactory().putScreenShareFrame(bytes, width, height, rotation, frameSeq);
    }

    public void setExternalCameraMode(boolean using, boolean isFrontFacing, boolean isLocalShowAsMirror) {
        PeerConnectionFactory.getPCFactory().setUsingExternalCamera(using, isFrontFacing, isLocalShowAsMirror);
    }

    public float getCurrentBitrate() {
        return PeerConnectionFactory.getPCFactory().getBitrate();
    }

    public boolean isCameraMirrored() {
        return PeerConnectionFactory.getPCFactory().isCameraLocalShowAsMirror();
    }

    public void registerDataChannelListener(DataChannelListener dataChannelListener) {
        PeerConnectionFactory factory = PeerConnectionFactory.getPCFactory();
        if (factory != null) {
            factory.registerDataChannelEvents(dataChannelListener);
        }
    }

    public void setAudioStreamStopped(boolean audioStreamStopped) {
        this.audioStreamStopped = audioStreamStopped;
    }

    public String getCallCode() {
        // Generated lazily from the clock on first use and then fixed: if first asked when the
        // clock reads 123456789 ms, every later call returns "123456789".
        if (callCode == null) {
            callCode = String.valueOf(System.currentTimeMillis());
        }
        return callCode;
    }

    public boolean isCameraActive() {
        return PeerConnectionFactory.getPCFactory().isCameraRunning();
    }

    public void registerUserStreamListener(UserStreamListener userStreamListener) {
        PeerConnectionFactory.getPCFactory().registerUserStreamEvent(userStreamListener);
    }

    public String getExtraHeaders() {
        return extraHeaders;
    }

    public boolean isVideoHeld() {
        return videoHeld;
    }

    public void muteSpeaker(boolean stopAudioStream) {
        AppLog.debug("MEDIA_AUDIO SPEAKER stopAudioStreamFromSpeaker stop ? " + stopAudioStream);
        PeerConnectionFactory.getPCFactory().setSpeakerMute(stopAudioStream);
    }

    public CameraBundle getCameraBundle() {
        PeerConnectionFactory pcFactory = PeerConnectionFactory.getPCFactory();
        if (pcFactory != null) {
            return pcFactory.getCameraBundle();
        }
        return null;
    }

    public boolean isLocalHoldRequested() {
        return localHoldRequested;
    }

    public void fetchStreamInfo() {
        PeerConnectionFactory pcFactory = PeerConnectionFactory.getPCFactory();
        if (pcFactory != null) {
            pcFactory.getStreamInfo();
        }
    }

    public void stopPreview(boolean stop) {
        PeerConnectionFactory.getPCFactory().stopCameraPreview(stop);
    }

    public Size getCaptureSize() {
        return PeerConnectionFactory.getPCFactory().getCameraCapture();
    }

    public boolean isDataChannelOpened() {
        return PeerConnectionFactory.getPCFactory().isDataChannelOpened();
    }

    public ParticipantPermissions requestMediaUpdate(boolean cameraState, boolean micState, boolean speakerState, boolean isRecording,
                                                     boolean isChairman, boolean isScreenSharing, boolean isCoHost, boolean isModerator,
                                                     boolean isPinned) {
        PeerConnectionFactory pcFactory = PeerConnectionFactory.getPCFactory();
        if (pcFactory != null) {
            return pcFactory.requestStreamUpdate("", cameraState, micState, speakerState, isRecording, isChairman, isScreenSharing, isCoHost,
                    isModerator, isPinned);
        }
        return null;
    }

    public void releaseCallLog() {
        // Copies the field to a local before the null test; the field is not cleared, so the sink
        // stays referenced after disposal.
        CallSessionFileRotatingLogSink callLogSink = this.callLogSink;
        if (callLogSink != null) {
            callLogSink.dispose();
        }
    }

    public int getFrameRate() {
        return PeerConnectionFactory.getPCFactory().getCapturerFrameRate();
    }

    public boolean isDeviceNoCamera() {
        return PeerConnectionFactory.getPCFactory().isDeviceNoCamera();
    }

    public void resetFrameSeq() {
        frameSeq = 1;
    }

    public void switchArMode(CameraVideoCapturer.CameraSwitchHandler handler) {
        PeerConnectionFactory.getPCFactory().switchARMode(handler);
    }

    public Object getAttachedObject() {
        return attachedObject;
    }

    public boolean isFocusSupported() {
        boolean result = PeerConnectionFactory.getPCFactory().isFocusSupport();
        Log.e("dc_camera", "AVS @isFocusSupport return " + result);
        return result;
    }

    public void restartCameraCapture() {
        PeerConnectionFactory.getPCFactory().restartCamera();
    }

    public void switchCameraTo(CameraVideoCapturer.CameraSwitchHandler handler, boolean isFront) {
        PeerConnectionFactory.getPCFactory().switchCamera(handler, isFront);
    }

    @Override
    protected SipSession getSession() {
        return this.mCallSession;
    }

    public int getNextFrameSeq() {
        // Reports frameSeq + 1 without changing frameSeq: at 1 it returns 2 until
        // incrementFrameSeq runs.
        return frameSeq + 1;
    }

    public boolean isCameraPaused() {
        return cameraPaused;
    }

    public void setReusePeerConnection(boolean reuse) {
        // Logs through the status logger before forwarding, so makeCall's reconnect path depends
        // on a logger; the forward is skipped when no factory exists.
        logger.log("AVSESSION reusePeerConnectionResource > " + reuse);
        AppLog.info("AVSESSION reusePeerConnectionResource > " + reuse);
        PeerConnectionFactory pcFactory = PeerConnectionFactory.getPCFactory();
        if (pcFactory != null) {
            pcFactory.reusePeerConnectionResource(reuse);
        }
    }

    public int getCurrentExposure() {
        PeerConnectionFactory pcFactory = PeerConnectionFactory.getPCFactory();
        if (pcFactory != null) {
            return pcFactory.getCurrentExposureValue();
        }
        return -1;
    }

    public boolean isHoldAudio() {
        return holdAudio;
    }

    public void sendDataChannelText(String message) {
        PeerConnectionFactory.getPCFactory().sendDataChannelMessage(message);
    }

    public void unlockFocus() {
        PeerConnectionFactory.getPCFactory().unLockFocus();
    }

    public int getCurrentZoom() {
        PeerConnectionFactory pcFactory = PeerConnectionFactory.getPCFactory();
        if (pcFactory != null) {
            return pcFactory.getCurrentZoomValue();
        }
        return -1;
    }

    public boolean isLocalHold() {
        return localHold;
    }

    public void setScreenShareOn(boolean screenShareOn) {
        this.screenShareOn = screenShareOn;
    }

    public void unsubscribe() {
        PeerConnectionFactory pcFactory = PeerConnectionFactory.getPCFactory();
        if (pcFactory != null) {
            pcFactory.unSubcribe();
        }
    }

    public int[] getExposureRange() {
        PeerConnectionFactory pcFactory = PeerConnectionFactory.getPCFactory();
        if (pcFactory != null) {
            return pcFactory.getExposureRange();
        }
        return null;
    }

    public boolean isMediaStopped() {
        return mediaStopped;
    }

    public void setRemoteHold(boolean remoteHold) {
        this.remoteHold = remoteHold;
    }

    public void updateHistoryStatus(NgnHistoryEvent.StatusType status) {
        // Sets the status and saves the history entry in every case, unlike setHistoryStatus,
        // which skips meetings and does not save.
        historyEvent.setStatus(status);
        saveHistoryEvent();
    }

    public String getExtraInfo() {
        return PeerConnectionFactory.getPCFactory().getExtraInfo();
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void setStreamingAllowed(boolean streamingAllowed) {
        this.streamingAllowed = streamingAllowed;
    }

    public void updateAdaptSize(int width, int height) {
        // Re-adapts only when the size changed, keeping the last frame rate: after
        // setAdaptOutput(640, 360, 15), updateAdaptSize(640, 360) does nothing and
        // updateAdaptSize(1280, 720) adapts at 15 fps.
        if (adaptWidth != width || adaptHeight != height) {
            setAdaptOutput(width, height, adaptFrameRate);
        }
    }

    public int[] getSendResolution() {
        // Starts from CameraUtils' size for a meeting or a call. Meetings stop after the VP9
        // check; a call returns the peer's maximum when its width is smaller, so 1920x1080 against
        // a peer maximum of 1280x720 yields the peer array itself. Only widths are compared.
        int[] size = CameraUtils.getVideoResolution(!hasMeetingId());
        String codec = this.videoCodec;
        // VP9 wider than 1920 is capped to 1280x720
        if (codec != null && codec.compareToIgnoreCase("vp9") == 0 && size[0] > 1920) {
            size[0] = 1280;
            size[1] = 720;
        }
        if (hasMeetingId()) {
            return size;
        }
        int[] peerMax = this.maxResolution;
        return peerMax != null && size[0] > peerMax[0] ? peerMax : size;
    }

    public boolean hasMeetingId() {
        return !TextUtils.isEmpty(meetingId);
    }

    public void setRemoteVideoOn(boolean remoteVideoOn) {
        this.remoteVideoOn = remoteVideoOn;
    }

    public void setStartTime(long startTime) {
        historyEvent.setStartTime(startTime);
    }

    public boolean isExternalCamera() {
        return externalCamera;
    }

    public int zoom(int zoomLevel) {
        // An unchanged level returns 0 at once. Otherwise the level is stored even when the
        // factory fails, and the factory result is folded to 0 for a positive value and -1 for
        // zero or less.
        if (zoomLevel == this.zoomLevel) {
            Log.e("dc_camera", "AVS @zoom but same with old state = " + zoomLevel);
            return 0;
        }
        int result = PeerConnectionFactory.getPCFactory().zoom(zoomLevel);
        this.zoomLevel = zoomLevel;
        Log.e("dc_camera", "AVS @zoom > " + zoomLevel + ", return " + result);
        return result <= 0 ? -1 : 0;
    }

    public int[][] getFullCameraAndFrameSizes() {
        return PeerConnectionFactory.getPCFactory().getFullCameraAndFrameSizes();
    }

    public boolean isFlashAvailable() {
        return flashAvailable;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public CameraCapturer getIpCameraCapturer() {
        return PeerConnectionFactory.getPCFactory().getIpCameraCapturer();
    }

    public boolean isSendingOnly() {
        return sendingOnly;
    }

    public void setBitrate(float bitrate) {
        PeerConnectionFactory.getPCFactory().setBitrate(bitrate);
    }

    public CallLogWriter getLogger() {
        return logger;
    }

    public boolean isStatusLocked() {
        // Returns false in every case, so setHistoryStatus is gated only by the meeting check.
        return false;
    }

    public void setHistoryStatus(NgnHistoryEvent.StatusType status) {
        // Meetings keep their status through this path, and nothing is saved; updateHistoryStatus
        // sets and saves in every case.
        if (!isStatusLocked() && !hasMeetingId()) {
            historyEvent.setStatus(status);
        }
    }

    public int[] getDefaultResolution() {
        // Reads column 5 of the first two rows of the factory's size table as width and height;
        // {0, 0} when the table is null.
        int[][] sizes = getFullCameraAndFrameSizes();
        if (sizes == null) {
            return new int[] { 0, 0 };
        }
        return new int[] { sizes[0][5], sizes[1][5] };
    }

    @Override
    protected NgnHistoryEvent getHistoryEvent() {
        return historyEvent;
    }

    @Override
    public void setState(InviteState state) {
        // Repeated states are ignored, so nothing below runs twice for the same state. The order
        // is fixed: base state first, then audio mode, the log line, the per-state work and
        // finally observer notification with the session itself.
        if (mState == state) {
            // nothing to do
            return;
        }
        super.setState(state);
        this.updateAudioMode(state);
        logger.log("@setState = " + state.name());
        switch (state) {
            case NONE:
                // nothing to to
                break;
            case INCOMING:
                this.attachSessionToFactory();
                break;
            case INPROGRESS:
                this.attachSessionToFactory();
                break;
            case INCALL:
                // Recorded so TERMINATED reports only sessions that reached INCALL.
                this.wasInCall = true;
                this.attachSessionToFactory();
                PeerConnectionFactory pcFactory = PeerConnectionFactory.getPCFactory();
                // Meetings skip per-call media setup here; for a call the factory gets a surface
                // view only for a video media type on a device with a camera.
                if (!hasMeetingId()) {
                    boolean hasSurfaceView = NgnMediaType.isVideoType(this.mMediaType) && !isDeviceNoCamera();
                    pcFactory.initResource(getId(), hasSurfaceView, true);
                }
                break;
            case TERMINATING:
                break;
            case TERMINATED:
                if (this.mMediaSession != null) {
                    this.mMediaSession = null;
                }
                // Factory resources for this id are released only when the session is neither
                // broken nor marked as self hangup, and the report runs only if the session once
                // reached INCALL.
                if (!selfHangup && !mBroken) {
                    PeerConnectionFactory.getPCFactory().releaseResource(getId(),
                            "AV Session state > " + state.name());
                    if (this.wasInCall) {
                        RenviRixReporter.getInstance().saveAndReport();
                    }
                } else {
                    logger.log("Ignore self hangup session: " + state.name() + ", selfHangup = " + selfHangup
                            + ", isBroken = " + mBroken);
                }
                break;
        }
        super.setChangedAndNotifyObservers(this);
    }

    public boolean isRecallRequested() {
        return recallRequested;
    }

    public void setVideoHeld(boolean videoHeld) {
        this.videoHeld = videoHeld;
    }

    public int getMaxZoom() {
        PeerConnectionFactory pcFactory = PeerConnectionFactory.getPCFactory();
        if (pcFactory != null) {
            return pcFactory.getMaxZoomValue();
        }
        return -1;
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    public void setAttachedObject(Object attachedObject) {
        this.attachedObject = attachedObject;
    }

    public String getMeetingId() {
        // Never null: an unset id reads as an empty string.
        return meetingId == null ? "" : meetingId;
    }

    public boolean isPendingRelease() {
        return this.pendingRelease;
    }

    public void setControllingExternal(boolean controllingExternal) {
        PeerConnectionFactory.getPCFactory().setControllingExternalCamera(controllingExternal);
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isSfmcuSession() {
        // True for a User-Agent starting with "sfmcu/", such as "sfmcu/4.4.19"; false when none
        // was set.
        return !TextUtils.isEmpty(remoteParty) && remoteParty.startsWith("sfmcu/");
    }

    public void setAdaptOutput(int width, int height, int fps) {
        // The requested size is stored even when zero, so updateAdaptSize compares against it. A
        // zero width or height falls back to the screen-share size, else getDefaultResolution; the
        // factory is then asked with adapt type 3.
        adaptWidth = width;
        adaptHeight = height;
        int[] size = null;
        if (width == 0 || height == 0) {
            if (screenShareWidth != 0 && screenShareHeight != 0) {
                width = this.screenShareWidth;
                height = this.screenShareHeight;
            } else {
                size = getDefaultResolution();
                width = size[0];
                height = size[1];
            }
        }
        adaptFrameRate = fps;
        PeerConnectionFactory pcFactory = PeerConnectionFactory.getPCFactory();
        if (pcFactory != null) {
            pcFactory.adaptOutputFormat(width, height, fps, 3);
        }
    }

    public MeetingRoom getMeetingSync() {
        return PeerConnectionFactory.getPCFactory().getMeetingSyncData();
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    public void setCameraPaused(boolean cameraPaused) {
        this.cameraPaused = cameraPaused;
    }

    public String getRemoteLabel() {
        return remoteLabel;
    }

    public boolean isSelfHangup() {
        return selfHangup;
    }

    public void setHoldAudio(boolean holdAudio) {
        this.holdAudio = holdAudio;
    }

    public int getMinZoom() {
        PeerConnectionFactory pcFactory = PeerConnectionFactory.getPCFactory();
        if (pcFactory != null) {
            return pcFactory.getMinZoomValue();
        }
        return -1;
    }

    public boolean isReconnectRequested() {
        return reconnectRequested;
    }

    public void setLocalHold(boolean localHold) {
        this.localHold = localHold;
    }

    public String getVideoCodec() {
        return videoCodec;
    }

    public boolean isSpeakerOn() {
        // Reads the factory's state rather than the speakerOn field that setSpeakerOn records.
        boolean result = PeerConnectionFactory.getPCFactory().getLoudSpeaker();
        AppLog.debug("MEDIA_AUDIO SPEAKER isSpeakerphoneOn = " + result);
        return result;
    }

    public void setMediaStopped(boolean mediaStopped) {
        this.mediaStopped = mediaStopped;
    }

    // ---- The names the service and the call screens use for the calls above.

    public static AvCallSession getSession(long id) {
        // Alias of findSessionById; the static aliases that follow likewise add nothing of their
        // own.
        return findSessionById(id);
    }

    public static AvCallSession getActiveSession() {
        return findActiveSession();
    }

    public static AvCallSession getCurrent() {
        return findActiveSession();
    }

    public static HistoryNotifier getSessions() {
        return getSessionRegistry();
    }

    /**
     * Frees the media of the active call at once, before its SIP dialog ends.
     */
    public static void releaseMedia() {
        // Picks the session through findActiveSession, so only the first active one is released;
        // nothing happens when there is none or no factory. The session stays registered and its
        // state is unchanged.
        AvCallSession session = findActiveSession();
        PeerConnectionFactory pcFactory = PeerConnectionFactory.getPCFactory();
        if (session != null && pcFactory != null) {
            pcFactory.releaseResource(session.getId(), "release media");
        }
    }

    /**
     * After the SIP stack registered again, the sessions of the old registration are ended by the
     * app itself, so the events of their dialogs no longer reach the call screens.
     */
    public static void resetSessions() {
        // Marking selfHangup means a later TERMINATING or TERMINATED on these sessions leaves the
        // audio mode alone and skips releasing factory resources; the sessions stay registered.
        synchronized (sessionRegistry) {
            for (AvCallSession session : (Collection<AvCallSession>) sessionRegistry.getValues()) {
                session.markSelfHangup();
            }
        }
    }

    public boolean hangUp() {
        return hangup();
    }

    public long getSessionId() {
        return getId();
    }

    /** Released once its last reference is gone (releaseSession); its native session is deleted. */
    public boolean isReleased() {
        // registerSession raises the count and release or releaseSession lower it; the constructor
        // starts it at 1.
        return mRefCount <= 0;
    }

    /** The 200 OK of an outgoing call: its headers (conference, call id) apply to the session. */
    public void onAccepted(SipMessage message) {
        setSipMessageInfo(message);
    }

    /** A call ended by a network failure may be resumed; a pipe session may not. */
    public void setResumable(boolean resumable) {
        this.resumable = resumable;
    }

    /** The media report the peer sent (tsip_m_report_peer). */
    public void setPeerReport(String report) {
        this.peerReport = report;
    }

    /**
     * A pipe session carries a data stream instead of a call; no session of this app is one.
     */
    public boolean isPipeMode() {
        return pipeMode;
    }

    public boolean isPipeReady() {
        return pipeMode && isConnected();
    }

    public void onPipeConnected(long sessionId, short code, String phrase) {
        // The id, code and phrase are ignored; CONNECTED is broadcast for this session's own id.
        notifyConnected();
    }

    public void stopPipe() {
        // stopPipe ends the dialog through hangup, while closePipe only takes the session out of
        // the registry.
        hangup();
    }

    public void closePipe() {
        releaseSession(this);
    }

    // ---- The names the call and meeting screens use.

    /** The screen showing the call holds a reference to it until release(). */
    public void registerSession() {
        synchronized (sessionRegistry) {
            // Counted under the registry lock so it cannot interleave with releaseSession.
            mRefCount++;
        }
    }

    public void release() {
        synchronized (sessionRegistry) {
            // Lowers the count under the lock without removing the session from the registry; only
            // releaseSession removes it.
            decRef();
        }
    }

    public boolean hangUpCall() {
        return hangup();
    }

    public void updateStatus(NgnHistoryEvent.StatusType status) {
        updateHistoryStatus(status);
    }

    public boolean isOutgoingCall() {
        return isOutgoing();
    }

    public boolean isSessionActive() {
        return isActive();
    }

    public boolean isTerminating() {
        // True for either ending state.
        return mState == InviteState.TERMINATING || mState == InviteState.TERMINATED;
    }

    public boolean isReconnectSession() {
        return reconnecting;
    }

    public String getRemoteId() {
        return getRemoteParty();
    }

    public String getRemoteAddress() {
        return getRemotePartyUri();
    }

    public String getRoomName() {
        return getMeetingId();
    }

    /** A meeting (MCU) rather than a call between two people. */
    public boolean isGroupCall() {
        // A meeting id or an sfmcu User-Agent makes the session a group call; isP2P is its
        // negation.
        return hasMeetingId() || isSfmcuSession();
    }

    public boolean isP2P() {
        return !isGroupCall();
    }

    /**
     * True for a call tied to a push-to-talk chat room; this app starts none
     * (ScreenAV.startConference(PTTConference) does nothing), so false.
     */
    public boolean isRecordingDisabled() {
        return false;
    }

    public boolean hasVideo() {
        return NgnMediaType.isVideoType(getMediaType());
    }

    public boolean isVideoConnected() {
        // Connected with a video media type; says nothing about whether frames flow.
        return isConnected() && hasVideo();
    }

    public boolean isVideoActive() {
        return isVideoConnected();
    }

    public boolean isAudioDisabled() {
        return isAudioStreamStopped();
    }

    public boolean isOnHold() {
        // A hold on either side counts.
        return isLocalHold() || isRemoteHold();
    }

    public boolean isRemoteVisible() {
        return isRemoteVideoOn();
    }

    public String getCodecName() {
        return getVideoCodec();
    }

    /** Media is ready once the call is in progress and the factory exists. */
    public boolean isMediaReady() {
        // Needs both INCALL and an existing factory.
        return getState() == InviteState.INCALL && PeerConnectionFactory.getPCFactory() != null;
    }

    // The screen's own state for the call: shown later, suspended, chat waiting to open.

    /** 0: not suspended. */
    public void setSuspendState(int state) {
        this.suspendState = state;
    }

    public boolean isSuspended() {
        return suspendState != 0;
    }

    public boolean isPendingDisplay() {
        return pendingDisplay;
    }

    public void setPendingDisplay(boolean pendingDisplay) {
        this.pendingDisplay = pendingDisplay;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    public boolean isViewed() {
        return viewed;
    }

    public void setChatPending(boolean chatPending) {
        this.chatPending = chatPending;
    }

    public void setEnterPipPending(boolean enterPipPending) {
        this.enterPipPending = enterPipPending;
    }

    public boolean isEnterPipPending() {
        return enterPipPending;
    }

    /** The chat to open once the call screen is left: the attached object while a chat is pending. */
    public Object getPendingChatData() {
        // Chat data shares attachedObject with setAttachedObject: setPendingChatData(null) clears
        // both the object and the pending flag, while setAttachedObject alone leaves the flag as
        // it was.
        return chatPending ? getAttachedObject() : null;
    }

    public void setPendingChatData(Object data) {
        setAttachedObject(data);
        chatPending = data != null;
    }

    // Meeting roles and room.

    public MeetingRoom getCurrentRoomInfo() {
        return getMeetingSync();
    }

    public void setChairmen(String chairmen) {
        this.chairmen = chairmen;
    }

    public String getChairmen() {
        return chairmen;
    }

    public void onChairmanGranted() {
        chairmanRole = true;
    }

    public boolean isChairmanRole() {
        // Nothing in this class sets chairmanRole back to false, so a grant through
        // onChairmanGranted sticks; otherwise the factory's meeting data decides, and
        // getMeetingSync needs a factory.
        MeetingRoom room = getMeetingSync();
        return chairmanRole || (room != null && room.selfIsChairman);
    }

    /** Only the chairman may allow or stop speakers. */
    public boolean canManageSpeakers() {
        return isChairmanRole();
    }

    public void setLocked(boolean locked) {
        // Locking a meeting is stored as enabling the waiting room.
        setWaitingRoomEnabled(locked);
    }

    public boolean isWaitingRoomEnabled() {
        return waitingRoomEnabled;
    }

    public void setWaitingRoomEnabled(boolean enabled) {
        this.waitingRoomEnabled = enabled;
    }

    /** The seconds the screen asked the call to stay up while idle (identity check). */
    public void setIdleTimeout(int seconds) {
        this.idleTimeout = seconds;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    // Camera, through the factory.

    public boolean isCameraRunning() {
        return isCameraActive();
    }

    public boolean isPreviewing() {
        return isCameraActive();
    }

    public boolean isPreviewStarted() {
        return isCameraActive();
    }

    public boolean isSendingVideoData() {
        // A running camera that setCameraPaused has not paused.
        return isCameraActive() && !isCameraPaused();
    }

    public boolean isCameraEnabled() {
        return !isCameraPaused();
    }

    public String getCameraState() {
        // Yields a line such as "running=true, paused=false, closedByError=false".
        return "running=" + isCameraActive() + ", paused=" + isCameraPaused() + ", closedByError=" + isCameraClosedByError();
    }

    public boolean isCameraUnavailable() {
        return isDeviceNoCamera();
    }

    public boolean isCameraDisabled() {
        return isDeviceNoCamera();
    }

    public boolean hasVideoCapturer() {
        return PeerConnectionFactory.getPCFactory().isExistsCameraCapturer();
    }

    public void restartCamera() {
        restartCameraCapture();
    }

    public void resumeCamera() {
        restartCameraCapture();
    }

    public void stopCameraPreview(boolean stop) {
        stopPreview(stop);
    }

    /** Capture off: the camera's frames are no longer sent (picture-in-picture). */
    public void setCaptureActive(boolean active) {
        // active false pauses sending, the same as setSendingPaused(true).
        setSendingPaused(!active);
    }

    public boolean isSharingPaused() {
        return sendingPaused;
    }

    public void setLocalVideoMuted(boolean muted) {
        this.localVideoMuted = muted;
    }

    public boolean isLocalVideoHidden() {
        return localVideoMuted;
    }

    public boolean isCameraFrontFacing() {
        return isUsingFrontCamera();
    }

    public boolean isFrontCamera() {
        return isUsingFrontCamera();
    }

    public boolean isMirrored() {
        return isCameraMirrored();
    }

    public boolean isMirrorEnabled() {
        return isCameraMirrored();
    }

    public boolean isVerticalFlip() {
        return isCameraMirrored();
    }

    public boolean isCameraSwitchAllowed() {
        return canSwitchCamera();
    }

    public boolean isSwitchCameraAllowed() {
        return canSwitchCamera();
    }

    /** Switches to the other camera when allowed; false when not. */
    public boolean switchCamera() {
        // Flips to the facing opposite the current one and passes a null switch handler.
        if (!canSwitchCamera()) {
            return false;
        }
        switchCameraTo(null, !isUsingFrontCamera());
        return true;
    }

    public void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler, boolean isFront) {
        switchCameraTo(handler, isFront);
    }

    public int touchFocus(PointF target, int w, int h, CameraSession.CameraCallback listener) {
        return focusAtPoint(target, w, h, listener);
    }

    public boolean isFocusAreaSupported() {
        return isFocusSupported();
    }

    public boolean hasFlash() {
        return queryFlash();
    }

    public boolean isFlashlightSupported() {
        return queryFlash();
    }

    public boolean isExposureSupported() {
        return isAdjustExposureSupported();
    }

    public boolean isAutoExposureSupported() {
        return isAutoExposureLockSupported();
    }

    public boolean isManualExposure() {
        return isAutoExposureLocked();
    }

    public int setExposure(int value, int type) {
        return adjustExposure(value, type);
    }

    public int applyZoom(int zoomLevel) {
        return zoom(zoomLevel);
    }

    public int setPreviewZoom(int zoomLevel) {
        return zoom(zoomLevel);
    }

    /** Keeps the level without zooming (the screen zoomed through another path). */
    public void saveZoomLevel(int zoomLevel) {
        // After this, zoom with the same level returns 0 without touching the camera.
        this.zoomLevel = zoomLevel;
    }

    public int getVideoZoom() {
        return zoomLevel;
    }

    public CameraCapturer getIpCapturer() {
        return getIpCameraCapturer();
    }

    public boolean isExternalCameraInUse() {
        return isExternalCamera();
    }

    public int[] getExternalCameraSize() {
        Size size = getCaptureSize();
        // A null capture size gives {0, 0}.
        return size == null ? new int[] { 0, 0 } : new int[] { size.getWidth(), size.getHeight() };
    }

    public int[] getOutputResolution() {
        return getSendResolution();
    }

    public int[] getVideoResolution() {
        return getSendResolution();
    }

    public int[] getVideoSize() {
        return getSendResolution();
    }

    public void setVideoConfig(int width, int height, int fps, boolean landscape) {
        adjustPreviewSize(width, height, fps, landscape);
    }

    /** The number of videos the preview size was last chosen for (2 in a call between two). */
    public int getPreviewLevel() {
        return previewLevel;
    }

    public void adjustPreviewSizeByLevel(int videoCount, boolean unbind) {
        // Records the count before forwarding, so getPreviewLevel reports the last request
        // whatever the factory does with it.
        previewLevel = videoCount;
        PeerConnectionFactory.getPCFactory().adjustCameraPreviewSize(videoCount, unbind);
    }

    public void updateVideoResolution(int videoCount, boolean unbind) {
        adjustPreviewSizeByLevel(videoCount, unbind);
    }

    /** Back to the default capture attributes for the count. */
    public void resetPreviewSize(int videoCount) {
        // Passes unbind as true.
        adjustPreviewSizeByLevel(videoCount, true);
    }

    /** Screen sharing from Android 10 on needs the foreground capture service. */
    public boolean useScreenCaptureService() {
        // VERSION_CODES.Q is API level 29.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q;
    }

    public boolean isScreenSharing() {
        return isSharingScreen();
    }

    public boolean isScreenShared() {
        return isSharingScreen();
    }

    public boolean isScreenCaptureActive() {
        return isSharingScreen();
    }

    // An AR (ARCore) call: touches go to the scene.

    public boolean isArSession() {
        return isArCoreSession();
    }

    public boolean isArCoreMode() {
        return isArCoreSession();
    }

    public boolean isArSessionActive() {
        return isArCoreSession();
    }

    public boolean isArSessionStarted() {
        return isArCoreSession();
    }

    public boolean isArSessionReady() {
        return isArCoreSession();
    }

    public boolean ignoreTouch() {
        // Touches are ignored exactly when the factory reports an AR session; the other isAr names
        // give the same answer.
        return isArCoreSession();
    }

    /**
     * Handed to the factory through registerUserStreamListener.
     */
    public interface UserStreamListener {
        void onUserEvent(String userId, int event);

        void onUserLeft(boolean success, String email, String name, String id);

        void onUserJoined(boolean success, String email, String name, String id, String extra);
    }

    /**
     * Handed to the factory through registerDataChannelListener, which skips the registration when
     * no factory exists.
     */
    public interface DataChannelListener {
        void onChannelOpened(String msg);

        void onChannelClosed(String msg);

        void onChannelMessage(String msg);

        void onChannelError(String msg);
    }

    /**
     * Inner class tied to its session: the constructor reads the session's remote URI. Its private
     * constructor means only AvCallSession creates one, through createStatusLogger, and each log
     * line is appended to a file named once at creation.
     */
    public class CallLogWriter {

        SimpleDateFormat dateFormat;
        private String fileName;
        private boolean closed = false;

        public File getLogFile() {
            // Builds a File from today's folder and the fixed name on each call; nothing is
            // created on disk.
            File baseFolder = FileUtils.getTodayDir();
            File logFile = new File(baseFolder, fileName);
            return logFile;
        }

        public String getFileName() {
            return fileName;
        }

        public void close() {
            closed = true;
        }

        public void log(String message) {
            // Messages after close are dropped silently, and nothing in this class reopens the
            // writer.
            if (closed) {
                return;
            }
            // Each line is "HHmmss.SSS: message" plus a newline, appended under today's log path.
            String format = dateFormat.format(System.currentTimeMillis());
            String statusInfo = format + ": " + message + "\n";
            FileUtils.appendLog(FileUtils.getTodayLogPath(), fileName, statusInfo);
        }

        public void d(String message) {
            // Alias of log.
            log(message);
        }

        private CallLogWriter(String reqId, boolean isReconnect) {
            // The same time pattern names the file and stamps each line.
            dateFormat = new SimpleDateFormat("HHmmss.SSS");
            String format = dateFormat.format(System.currentTimeMillis());

            // File name is time, then reqId or the short remote name, then "_reconnect" when
            // reconnecting: with no reqId, short name 1001 at 14:30:05.120 on a reconnect gives
            // "143005.120_1001_reconnect.txt".
            if (TextUtils.isEmpty(reqId)) {
                fileName = format + "_" + NameFormatter.toShortName(AvCallSession.this.mRemotePartyUri) + (!isReconnect ? "" : "_reconnect") + ".txt";
            } else {
                fileName = format + "_" + reqId + (!isReconnect ? "" : "_reconnect") + ".txt";
            }
        }
    }
}

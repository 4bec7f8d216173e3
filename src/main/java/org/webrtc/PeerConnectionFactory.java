/*
 * Builds a native media factory around a peer-call handle and manages, for one attached call
 * session, the local capture sources, the local and remote video renderers, the audio sinks and a
 * data channel that carries meeting signaling. requestStreamUpdate records the wanted stream set
 * in myStreams and sends it to the native side as JSON. Answers arrive in OnSuccessUpdateSignaling
 * or OnDenyUpdateSignaling, which drain a queue so only one request is in flight at a time. Native
 * callbacks such as createVideoTrack, onAddRemoteVideo and onRemoveRemoteVideo build or tear down
 * sources and renderers keyed by stream id, and the bind methods attach views to those renderers
 * through ProxyRenderer. releaseResource sets the released flag that most public methods check
 * first.
 */
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Size;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.doubango.tinyWRAP.MediaSessionMgr;
import org.doubango.tinyWRAP.tmedia_codec_id_t;
import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.media.camera.CameraUtils;
import org.norlevan.ngn.model.CameraBundle;
import org.norlevan.ngn.model.ClientConnectionBundle;
import org.norlevan.ngn.model.MeetingRoom;
import org.norlevan.ngn.model.ParticipantPermissions;
import org.norlevan.ngn.model.ParticipantStreamInfo;
import org.norlevan.ngn.model.UserStreamInfo;
import org.norlevan.ngn.services.impl.NgnSipService;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.sip.NgnSipSession;
import org.norlevan.ngn.utils.AppLog;

import app.engine.SessionManager;

public class PeerConnectionFactory {
    /**
     * Thread name for the main camera source. createVideoSource checks for this exact name to
     * attach the extra sub and AR texture helpers. Every other source appends its stream id to it,
     * so those names never match.
     */
    private static final String VIDEO_CAPTURER_THREAD_NAME = "VideoCapturerThread";
    /**
     * Capturer for the main outgoing camera stream. createVideoTrack creates it when none exists
     * or the camera is not running, and stopCapturingFirst disposes it and sets it to null. Most
     * camera-control methods below return a neutral value while it is null.
     */
    private CameraCapturer mCameraCapturer;
    /**
     * Capturer of the USB camera when it is sent as its own stream. createVideoTrack sets it and
     * removeVideoTrack clears it, and openCamera starts and stops it together with the main
     * camera.
     */
    private CameraCapturer externalCameraCapturer;
    private CameraEnumerator mCameraEnumerator;
    /**
     * Each typed source below is also stored in mVideoSources under its stream id.
     * removeVideoTrack and releaseResource free the native source through that map, and then set
     * the matching field to null by comparing object identity.
     */
    VideoSource mainVideoSource;
    VideoSource externalCameraVideoSource;
    VideoSource ipCameraVideoSource;
    private CameraCapturer ipCameraCapturer;
    VideoSource screenSharingSource;
    private CameraCapturer screenSharingCapturer;
    VideoTrack mainVideoTrack;
    VideoSource secondVideoSource;
    VideoRenderer secondLocalVideoRenderer;
    VideoRenderer secondRemoteVideoRenderer;
    /**
     * Native handle of the screen-share audio source, passed in by createScreencastAudioSource.
     * The value -1 means there is no source, and putScreenShareAudioDataBuffer rejects data while
     * it holds that value.
     */
    long audio_source = -1L;
    /**
     * Factory set by the most recent peer-call constructor. ProxyRenderer.renderFrame reads its
     * logged-in user id, so frames may only reach a ProxyRenderer after such a factory exists.
     */
    private static PeerConnectionFactory activeInstance;

    /**
     * Only derives the stream ids from the logged-in user. nativeFactory stays 0 and the renderer
     * and audio-sink maps stay null, so the methods that use them need the peer-call constructor
     * instead.
     */
    @Deprecated
    public PeerConnectionFactory() {
        // Each outgoing stream id is the user id plus a fixed suffix. For user id u42 the ids are
        // u42, u42_external_camera, u42_ip_camera and u42_screen_sharing, and createVideoTrack
        // matches incoming ids against these to choose the kind of source.
        INTERNAL_CAMERA_STREAM_ID = loggedInUserId = SessionManager
                .getInstance().getUserId();
        EXTERNAL_USB_CAMERA_STREAM_ID = loggedInUserId + "_external_camera";
        IP_CAMERA_STREAM_ID = loggedInUserId + "_ip_camera";
        SCREENSHARE_STREAM_ID = loggedInUserId + "_screen_sharing";
    }

    /**
     * The update requests carry a request key. The answer handlers compare the key they receive
     * with the stored request ids to tell which request was answered.
     */
    private static native boolean nativeRequestUpdateStreams(long peerCallPtr, String key, String json);
    private static native boolean nativeRequestUpdateStreamsInMCU(long peerCallPtr, String key, String method, String json);
    private static native boolean nativeRequestMediaReport(long peerCallPtr, String value);
    private static native boolean nativeSendDataChannelMessage(long peerCallPtr, String message);
    private static native long nativeReleaseVideoSource(long nativeSource);
    private static native long nativeGetSessionID(long peerCallPtr);

    /**
     * Native peer-call handle given to the constructor; every call-level native method takes it.
     * onDataChannelOpen flushes queued messages only when it is non-zero.
     */
    private long peerCallPtr;

    public static final boolean ENABLE_AUDIO_TRACK_SINK_OBSERVER = true;
    public static final boolean STOP_CAMERA_WHEN_STOP_SENDING_VIDEO = true;

    /**
     * Receives the outcome of stream update requests. Success and final denial pass the
     * ParticipantPermissions of the request, and on success this may be null when the answered key
     * was not a tracked request.
     */
    public interface PeerConnectionCallback {
        void onRequestUpdateStreamSuccess(ParticipantPermissions oldValues);
        void onRequestUpdateStreamDenied(ParticipantPermissions oldValues);
        void onSendingVideoStatus(String userId, boolean IsSending);
        void onFailUpdatingSignal();
    }
    /**
     * Sits between a native VideoRenderer and a UI target that can be swapped, so a view can be
     * attached, replaced or detached while the native renderer and its track keep running. Each
     * frame is either handed to the target or returned with renderFrameDone. Both entry points are
     * synchronized, so setTarget cannot change the target while a frame is being passed on.
     */
    public static class ProxyRenderer implements VideoRenderer.Callbacks {
        private VideoRenderer.Callbacks target;
        private long nativeRendererAddress;
        /**
         * Frame count used only to throttle logging. It starts at -1 so the first frame logged is
         * frame 0, and setTarget resets it to 0.
         */
        private int counter = -1;
        private String mStreamId;
        private AvCallSession.CallLogWriter mLogger;

        public ProxyRenderer(String streamId) {
            super();
            mStreamId = streamId;
            AppLog.render("ProxyRenderer constructor > " + mStreamId);
        }

        public synchronized void setLogger(AvCallSession.CallLogWriter logger) {
            mLogger = logger;
        }

        /**
         * Counts the frame, logs one frame in every N, then forwards the frame tagged with this
         * proxy's stream id, or releases it when no target is bound.
         */
        @Override
        public synchronized void renderFrame(VideoRenderer.I420Frame frame) {

            counter++;

            // The local stream is logged less often than remote ones
            int random = mStreamId.equals(activeInstance.loggedInUserId) ? 100 : 80;
            // With the local divisor of 100, frames 0, 100, 200 and so on are logged; remote
            // streams log frames 0, 80, 160 and so on.
            if (counter % random == 0) {
                String description = "PCF----"
                        + " ProxyRenderer[" + mStreamId + ", "
                        + nativeRendererAddress + "] @renderFrame at "
                        + counter + ", " + frame.width + "_" + frame.height
                        + ", target available ? " + (target != null);
                if (mLogger != null)
                    mLogger.log(description);
                AppLog.render(description);
            }
            // Without a target the frame still has to be handed back to the native side with
            // renderFrameDone, otherwise its buffer is never returned.
            if (target == null) {
                VideoRenderer.renderFrameDone(frame);
            } else {
                // The stream id is set on the frame before it is handed on, so a target bound to
                // several proxies receives the source id with each frame.
                frame.setStreamId(mStreamId);
                target.renderFrame(frame);
            }
        }

        /**
         * Swaps the UI target. Passing null detaches the view, after which frames are released
         * without rendering. The log line names a SurfaceViewRenderer target by its target id.
         */
        public synchronized void setTarget(VideoRenderer.Callbacks target) {
            this.target = target;
            this.counter = 0;

            String description = "ProxyRenderer[" + mStreamId + ", "
                    + nativeRendererAddress
                    + "] @setTarget to "
                    + (target == null ? "NULL" : (target instanceof SurfaceViewRenderer ? "SVR_"
                    + ((SurfaceViewRenderer) target).getTargetId()
                    : target.toString()));

            if (mLogger != null)
                mLogger.log(description);
            AppLog.render(description);
        }

        /**
         * Recorded only for log lines; the proxy never calls into this address.
         */
        public void setNativeRendererAddress(long nativeRendererAddress) {
            this.nativeRendererAddress = nativeRendererAddress;
        }
    }

    public interface OnAudioRecordCallback {
        void onAudioRecord(byte[] bytes, int size);
    }

    public interface OnCameraEventListener {
        void onClosed(int errorCode);

        void onOpened(int cameraID, int captureFps);

        void onOpening(int errorCode, int width);
    }

    /**
     * Returns the factory set by the most recent peer-call constructor, or null if none was built.
     */
    public static PeerConnectionFactory getPCFactory(){
        return activeInstance;
    }

    private PeerConnectionCallback peerConnectionCallback;

    /**
     * Binds the call session that supplies logging, resolutions and state checks. A session with a
     * meeting id turns on meeting (MCU) mode, and in that mode a session that is already sharing
     * its screen resets the preferred camera to id 0, not front facing. Outside meetings no
     * password exchange takes place on the data channel, so isAuthenticated is set at once.
     */
    public void attachSession(AvCallSession pSession) {
        isMCU = pSession.hasMeetingId();
        attachedSession = pSession;
        if (isMCU && attachedSession.isSharingScreen()) {
            latestCameraId = 0;
            latestCameraFrontFacing = !true;
        }
        attachedSessionId = attachedSession.getId();

        logging("PeerConnectionFactory attachSession ok with mcu ? "
                + isMCU + ", sid=" + attachedSessionId + ", mid="+attachedSession.getMeetingId());
        if (!isMCU) {
            isAuthenticated = true;
        }
    }

    /**
     * True once the factory is released, or when the session is terminating or terminated.
     * sendDataChannelMessage and onRemoteVideoTrackEvent stop when it is true. With no attached
     * session only the released flag counts.
     */
    private boolean isInvalidConferenceState() {
        boolean invalid = released
                || (attachedSession != null && (attachedSession
                .getConnectionState() == NgnSipSession.ConnectionState.TERMINATING || attachedSession
                .getConnectionState() == NgnSipSession.ConnectionState.TERMINATED));
        if (invalid) {
            logging("===> isInvalidConferenceState TRUE because: "
                    + released
                    + ", attachedSession = "
                    + (attachedSession == null ? "null" : (attachedSession
                    .getState().name() + ", " + attachedSession.getConnectionState()
                    .name())));
        }
        return invalid;
    }

    /**
     * Use lock object.
     */
    public void registerUserStreamEvent(AvCallSession.UserStreamListener event) {
        // The listener is written under this object's lock, and the notify helpers copy it to a
        // local variable under the same lock before calling it. A concurrent change to null
        // therefore cannot clear it between the check and the call.
        synchronized (this) {
            userStreamEventListener = event;
        }
    }

    private AvCallSession.UserStreamListener userStreamEventListener;

    private static native long nativeCreateLocalMediaStream(long nativeFactory, String label);
    private static native long nativeCreateObserver(PeerConnection.Observer observer);
    private static native long nativeCreatePeerConnection(long nativeFactory, PeerConnection.RTCConfiguration rtcConfig, MediaConstraints constraints, long nativeObserver);
    private static native boolean nativeStartAecDump(long nativeFactory, int file_descriptor, int filesize_limit_bytes);
    private static native void nativeStopAecDump(long nativeFactory);
    private static native void nativeThreadsCallbacks(long nativeFactory);
    private static native long nativeCreateAudioSource(long nativeFactory, MediaConstraints constraints);
    private static native long nativeCreateVideoSource(
            long nativeFactory, SurfaceTextureHelper surfaceTextureHelper, boolean is_screencast);
    private static native long nativeCreateVideoTrack(
            long nativeFactory, String id, long nativeVideoSource);
    private static native long nativeCreateAudioTrack(long nativeFactory, String id, long nativeSource);
    private static native long nativeCreateSFPeerConnectionFactory(long peerCallPtr);
    private static native void nativeFreeFactory(long nativeFactory);
    private static native void nativeSetVideoHwAccelerationSFOptions(long nativeFactory, Object renderEGLContext, Object textureEGLContext);
    public static native long nativeSetNTPOffset();
    private static native void nativeStartRecordCall(long nativeCallRecorder);
    private static native void nativeStopRecordCall(long nativeCallRecorder);
    private static native boolean nativePushAudioData(long nativeAudioDataEvent, byte[] data, int size, int sampleRateValue, int channelConfigValue, int audioFormat);
    private static native boolean nativeNotifyActiveAudioState(long peerCallPtr, String state, boolean isSpeaking);
    private static native void nativeAuthorizingSucessfully(long peerCallPtr);
    private static native boolean nativeGetLoudSpeaker(long peerCallPtr);
    private static native void nativeSetLoudSpeaker(long peerCallPtr, boolean loudSpeaker);
    private static native void nativeSetMicrophoneMute(long peerCallPtr, boolean mute);
    private static native void nativeSetSpeakerMute(long peerCallPtr, boolean mute);
    private static native void nativeStartRecordingMicrophone(long peerCallPtr);
    private static native void nativeStopRecordingMicrophone(long peerCallPtr);
    private static native void checkAndRegatheringFailNetwork(long peerCallPtr);
    private static native String nativeFieldTrialsFindFullName(String name);
    public static native void nativeInitializeAndroidGlobals(Context context, boolean videoHwAcceleration);

    /**
     * Every created video source, keyed by stream id. Access is synchronized on the map itself,
     * and removeVideoTrack and releaseResource free each native source through it.
     */
    private Map<String, VideoSource> mVideoSources = new TreeMap<>();
    private long nativeFactory;
    private EglBase rootEglBase;
    /**
     * The renderer and sink maps are keyed by stream id and created as LinkedHashMaps in the
     * peer-call constructor. Insertion order is therefore kept, and bindRemoteView(cb) binds the
     * earliest added remote stream.
     */
    private Map<String, VideoRenderer> mRemoteVideoRenderers;
    private Map<String, VideoRenderer> mLocalVideoRenderers;
    private Map<String, AudioTrackSink> mRemoteAudioTrackSink;
    /**
     * Native remote track handles by stream id. onAddRemoteVideo fills this map and
     * onRemoveRemoteVideo empties it, and bindRemoteViewToDisplay needs an entry before it can
     * attach a second view.
     */
    Map<String, Long> remoteVideoTrackAddresses = new TreeMap<>();

    private AvCallSession attachedSession;
    private long attachedSessionId;

    /**
     * A view that was requested before any matching remote renderer existed. onAddRemoteVideo
     * attaches it to each new stream whose id has no underscore, and it stays set until
     * releaseResource clears it.
     */
    private VideoRenderer.Callbacks mRemoteRendererBinding;

    private boolean isMCU;

    private String loggedInUserId;

    private final String SCREENSHARE_STREAM_ID;
    private final String IP_CAMERA_STREAM_ID;
    private final String EXTERNAL_USB_CAMERA_STREAM_ID;
    private final String INTERNAL_CAMERA_STREAM_ID;

    /**
     * Passes the mute state and speaking flag straight to the native call; it is ignored after
     * release.
     */
    public void notifyActiveAudioState(String muteState, boolean isSpeaking) {
        if(released){
            return;
        }
        nativeNotifyActiveAudioState(peerCallPtr, muteState, isSpeaking);
    }
    /**
     * Sends the state "all" with speaking false through the same native call; it is ignored after
     * release.
     */
    public void notifyNoActiveAudio(){
        if(released) return;
        nativeNotifyActiveAudioState(peerCallPtr, "all", false);
    }
    private AudioRecorderSinker audioRecorderSinker;

    private AudioTrackSink localAudioTrackSink;

    public boolean isDataChannelOpened() {
        return mDataChannelOpened.get();
    }

    /**
     * Messages received while no listener is registered wait in the incoming list, which is
     * created when the channel opens, until registerDataChannelEvents replays them. Messages sent
     * before the channel opens wait in the outgoing list until onDataChannelOpen flushes them in
     * order.
     */
    private AvCallSession.DataChannelListener mDataChannelListener;
    private List<String> mIncomingMessageStorage;
    private List<String> mDelayOutgoingMessageStorage;
    /**
     * Read and written from callbacks and callers on different threads, hence atomic.
     * onDataChannelError and onDataChannelClose set it back to false, so later sends are queued
     * again.
     */
    private AtomicBoolean mDataChannelOpened = new AtomicBoolean(false);

    /**
     * False in meetings until the reply to the password message arrives with code 1. While it is
     * false, onDataChannelOpen sends the password message and onDataChannelMessage looks for its
     * reply.
     */
    private boolean isAuthenticated = false;
    /**
     * Id of the last password message, a millisecond timestamp string. The reply has to echo it in
     * its id field to count.
     */
    private String waitingMessageId = "";

    /**
     * Builds the verify_password command, with the session display name in the password field.
     * Storing the id in waitingMessageId is a side effect, so each call replaces the id that the
     * reply is matched against. Returns null if the JSON cannot be built.
     */
    private String constructVerifyPasswordJson() {
        final String PASSWORD = "password";
        final String COMMAND = "command";
        final String COMMAND_VALUE = "verify_password";
        final String CATEGORY = "category";
        final String CATEGORY_VALUE = "intercommunication";
        final String MODE = "mode";
        final String MODE_VALUE = "direct";
        final String SENDER = "sender";

        JSONObject json = new JSONObject();
        try {
            json.put("id", waitingMessageId = String.valueOf(System.currentTimeMillis()));
            json.put(SENDER, loggedInUserId);
            json.put(MODE, MODE_VALUE);
            json.put(CATEGORY, CATEGORY_VALUE);
            json.put(COMMAND, COMMAND_VALUE);
            json.put(PASSWORD, attachedSession.getDisplayName());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json.toString();
    }

    /**
     * Handles a positive answer for a request key. Three kinds of key are checked in this order:
     * the all-video-off step of an H264 switch, the codec-change step that follows it, and
     * ordinary stream requests in mapRequestStream. After an ordinary or codec-change answer, the
     * next queued request is sent if there is one.
     */
    public void OnSuccessUpdateSignaling(String key) {
        logging("PCF @OnSuccessUpdateSignaling > " + key + ", released ? "
                + released + ", isWaitingUpdateCodec ? " + isWaitingUpdateCodec);

        if(released){
            return;
        }
        // The first step of the H264 switch succeeded. A permissions snapshot is rebuilt from the
        // current streams, so the next request carries the same camera, audio, USB, IP and
        // screen-share states. The streams are then sent again with the new codec under that
        // snapshot's key.
        if(requestOffAllVideo != null && key.equals(requestOffAllVideo.getId())){
            if(peerConnectionCallback != null && isExternalCameraAsNewStream) {
                peerConnectionCallback.onRequestUpdateStreamSuccess(requestOffAllVideo);
            }
            requestOffAllVideo = null;
            // The id is a millisecond timestamp. It becomes the request key of the codec change,
            // so the branch below can recognise that answer.
            requestChangeVideoCodec = new ParticipantPermissions(String.valueOf(System.currentTimeMillis()));
            synchronized (myStreams){
                for(UserStreamInfo stream: myStreams.values()){
                    if(stream.isSourceDefault() && stream.isSend()){
                        requestChangeVideoCodec.setCameraOn(stream.videoOn);
                        requestChangeVideoCodec.setAudioOn(stream.audioOn);
                    }else if (stream.isScreencast()){
                        requestChangeVideoCodec.setSharingScreen(true);
                    }else if(stream.isSourceThree()){
                        requestChangeVideoCodec.setHasExternalCameraUsb(true);
                        requestChangeVideoCodec.setExternalCameraUsbOn(stream.videoOn);
                        requestChangeVideoCodec.setExternalCameraUsbHasAudio(stream.audioOn);
                    }else if(stream.isSourceCustom()){
                        requestChangeVideoCodec.setHasExternalCameraIp(true);
                        requestChangeVideoCodec.setExternalCameraIpOn(stream.videoOn);
                        requestChangeVideoCodec.setExternalCameraIpHasAudio(stream.audioOn);
                    }
                }
            }
            // updateCurrentStream writes preferCodec into every stream before sending, so this
            // call is where the new codec reaches the native side.
            updateCurrentStream(requestChangeVideoCodec.getId());
            return;
        }
        // The second step is done. Ending the codec wait lets requestStreamUpdate send requests
        // again instead of queuing them.
        if(requestChangeVideoCodec != null && key.equals(requestChangeVideoCodec.getId())){
            if(peerConnectionCallback != null && isExternalCameraAsNewStream) {
                peerConnectionCallback.onRequestUpdateStreamSuccess(requestChangeVideoCodec);
            }
            isWaitingUpdateCodec = false;
            requestChangeVideoCodec = null;
        }
        // Removing the entry marks the request as answered; its retry count goes with it.
        ParticipantPermissions participantPermissions = mapRequestStream
                .remove(key);

        // The queue also resumes after a codec change, whose key is not in mapRequestStream,
        // because setPreferCodec set resumePendingUpdateStreamAfterUpdateCodec.
        boolean continuePendingUpdating = (participantPermissions != null || resumePendingUpdateStreamAfterUpdateCodec);
        // If success, check if exists pending request, and construct update
        // request mMessage

        if(continuePendingUpdating){
            isWaitingStreamUpdate = false;
            resumePendingUpdateStreamAfterUpdateCodec = false;
            // Only one queued request is sent and the rest wait for its answer. For example, with
            // two queued requests the first goes out now and the second after the next success or
            // denial.
            if (pendingReuqestMessage.size() > 0) {
                ParticipantPermissions pending = pendingReuqestMessage.remove(0);
                requestStreamUpdate(pending.getId(),
                        pending.isCameraOn(),
                        pending.isAudioOn(),
                        pending.hasExternalCameraUsb(),
                        pending.isExternalCameraUsbOn(),
                        pending.isExternalCameraUsbHasAudio(),
                        pending.hasExternalCameraIp(),
                        pending.isExternalCameraIpOn(),
                        pending.isExternalCameraIpHasAudio(),
                        pending.isSharingScreen());
            }
        }

        logging("PCF @OnSuccessUpdateSignaling " + key
                + ", found your request ? " + (participantPermissions != null));
        // Called on every success that gets this far, with null when the key was not a tracked
        // request.
        if(peerConnectionCallback != null) {
            peerConnectionCallback.onRequestUpdateStreamSuccess(participantPermissions);
        }
    }

    /**
     * Handles a denial. A denied all-video-off step sends the current streams again, a denied
     * codec step ends the codec wait, and an ordinary request is retried after 700 ms. After seven
     * retries the callback reports final denial.
     */
    public void OnDenyUpdateSignaling(String key, PeerConnection.DenySignalingType denyReason, String message) {
        logging("PCF @OnDenyUpdateSignaling > " + key + ", " + message
                + ", denyReason=" + (denyReason == null ? "none" : denyReason.name())
                + ", released ? " + released
                + ", isWaitingUpdateCodec ? " + isWaitingUpdateCodec);

        if(released){
            return;
        }

        // The off-all request was refused, so the current streams are sent again under a fresh
        // key, and the codec switch goes no further.
        if(requestOffAllVideo != null && key.equals(requestOffAllVideo.getId())){
            requestOffAllVideo = null;
            updateCurrentStream();
            return;
        }
        if(requestChangeVideoCodec != null && key.equals(requestChangeVideoCodec.getId())){
            isWaitingUpdateCodec = false;
            requestChangeVideoCodec = null;
        }

        // During a codec switch the denial only resumes the queue and stops here, so no retry is
        // scheduled.
        if(resumePendingUpdateStreamAfterUpdateCodec){
            resumePendingUpdateStreamAfterUpdateCodec = false;
            isWaitingStreamUpdate = false;
            if (pendingReuqestMessage.size() > 0) {
                ParticipantPermissions participantPermissions = pendingReuqestMessage.remove(0);
                requestStreamUpdate(participantPermissions.getId(),
                        participantPermissions.isCameraOn(),
                        participantPermissions.isAudioOn(),
                        participantPermissions.hasExternalCameraUsb(),
                        participantPermissions.isExternalCameraUsbOn(),
                        participantPermissions.isExternalCameraUsbHasAudio(),
                        participantPermissions.hasExternalCameraIp(),
                        participantPermissions.isExternalCameraIpOn(),
                        participantPermissions.isExternalCameraIpHasAudio(),
                        participantPermissions.isSharingScreen());
            }
            return;
        }

        final String msid = key;
        final ParticipantPermissions participantPermissions = mapRequestStream
                .get(key);
        // An unknown key has nothing to retry, and isWaitingStreamUpdate keeps its value.
        if (participantPermissions == null) {
            logging("PCF @OnDenyUpdateSignaling > " + key
                    + " but not found stream info at local side!");
            return;
        }
        // Cleared before the queue is drained. If a queued request is sent next, it sets the flag
        // again, and the delayed retry below is then queued behind it.
        isWaitingStreamUpdate = false;

        // Check if exists pending request, and construct update
        // request mMessage
        if (pendingReuqestMessage.size() > 0) {
            ParticipantPermissions permissions = pendingReuqestMessage.remove(0);
            requestStreamUpdate(permissions.getId(),
                    permissions.isCameraOn(),
                    permissions.isAudioOn(),
                    permissions.hasExternalCameraUsb(),
                    permissions.isExternalCameraUsbOn(),
                    permissions.isExternalCameraUsbHasAudio(),
                    permissions.hasExternalCameraIp(),
                    permissions.isExternalCameraIpOn(),
                    permissions.isExternalCameraIpHasAudio(),
                    permissions.isSharingScreen());
        }

        // The count survives retries because requestStreamUpdate copies it from the existing map
        // entry with the same key. Denials 1 through 7 schedule a retry and the 8th reports final
        // denial, so eight denials in a row produce seven resends.
        participantPermissions.retryCount++;

        if(participantPermissions.retryCount > 7) {
            if(peerConnectionCallback != null){
                peerConnectionCallback.onRequestUpdateStreamDenied(participantPermissions);
            }
            logging("PCF @OnDenyUpdateSignaling stopped because so many tries already! msid = " + msid);
            return;
        }

        // The retry reuses the denied key, so its answer is matched to the same map entry and the
        // count keeps growing.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                requestStreamUpdate(msid,
                        participantPermissions.isCameraOn(),
                        participantPermissions.isAudioOn(),
                        participantPermissions.hasExternalCameraUsb(),
                        participantPermissions.isExternalCameraUsbOn(),
                        participantPermissions.isExternalCameraUsbHasAudio(),
                        participantPermissions.hasExternalCameraIp(),
                        participantPermissions.isExternalCameraIpOn(),
                        participantPermissions.isExternalCameraIpHasAudio(),
                        participantPermissions.isSharingScreen());
            }
        }, 700);
    }

    /**
     * Only logs the type and key of the failure.
     */
    public void OnFailUpdateSignaling(String type, String requestKey) {
        logging("PCF @OnFailUpdateSignaling > " + type + ", " + requestKey);
    }

    /**
     * Forwards the sending state for the given key to the callback, unless the factory is
     * released.
     */
    public void OnSendingVideoStatus(String requestKey, boolean isSending) {
        logging("PCF @OnSendingVideoStatus > " + requestKey + " > "
                + isSending + ", released ? " + released);

        if(peerConnectionCallback != null && !released) {
            peerConnectionCallback.onSendingVideoStatus(requestKey, isSending);
        }
    }

    /**
     * Parses the report and broadcasts it with the bundle as an extra, unless its code is -1 or 2.
     * It always returns true, also after release.
     */
    public boolean OnMediaReportResult(String mediaReportResult) {
        if(released){
            return true;
        }
        final ClientConnectionBundle bundle = new ClientConnectionBundle(
                mediaReportResult);

        if (bundle.getCode() != -1 && bundle.getCode() != 2) {
            Intent intent = new Intent(
                    NgnSipService.KEY_MEDIA_REPORT_INFORMATION);
            intent.putExtra("bundle", bundle);
            NgnApplication.getContext().sendBroadcast(intent);
        }
        return true;
    }

    /**
     * Starts or stops the main camera, and also the USB camera while it runs as its own stream.
     * When the camera is enabled, meetings with ADJUST_CAMERA_BY_PARTICIPANT_COUNT set take the
     * target send size from the participant count; otherwise the session send resolution is used.
     * Capture size, peer resolution, target size and fps all go to the capturer.
     */
    public void openCamera(boolean enabled) {

        logging("PCF @openCamera > " + enabled);
        if (enabled) {
            int fps = CameraUtils.getCameraFps();
            int[] size = null;
            // In a meeting with the flag set, this branch reads meetingSyncData, so the sync
            // message must already have been parsed.
            if (isMCU
                    && SessionManager
                            .getInstance()
                            .getConfiguration()
                            .getBoolean(
                                    "ADJUST_CAMERA_BY_PARTICIPANT_COUNT",
                                    false)) {
                // The synced count is used only once. It is copied into latestVideoCount and the
                // counts are reset to 0, so later calls size from latestVideoCount. Example:
                // activeCount 10 gives chooseSizeByCount(10), after which activeCount is 0 and
                // latestVideoCount is 10.
                int newCount = meetingSyncData.activeCount;
                if (isMCU && meetingSyncData.cameraOn && newCount > 0) {
                    size = chooseSizeByCount(newCount);
                    meetingSyncData.activeCount = 0;
                    meetingSyncData.videoStreamCount = 0;
                    latestVideoCount = newCount;
                } else if (isMCU && latestVideoCount > 0) {
                    size = chooseSizeByCount(latestVideoCount);
                }
            }

            if (size == null) {
                size = attachedSession.getSendResolution();
            }
            AppLog.camera("@openCamera with camera: w = " + size[0]
                    + ", h = " + size[1] + ", fps = " + fps
                    + ", latestVideoCount = " + latestVideoCount);
            // The capture resolution is looked up with !isMCU, so meetings and one-to-one calls
            // can get different capture sizes, independent of the send size chosen above.
            int[] captureSize = CameraUtils.getVideoResolution(!isMCU);
            mCameraCapturer.openCameraAndStartCapture(captureSize[0],
                    captureSize[1], attachedSession.getPeerResolution()[0],
                    attachedSession.getPeerResolution()[1], size[0], size[1],
                    fps);
            if (externalCameraCapturer != null) {
                externalCameraCapturer.openCameraAndStartCapture(captureSize[0],
                        captureSize[1], attachedSession.getPeerResolution()[0],
                        attachedSession.getPeerResolution()[1], size[0],
                        size[1], fps);
            }

            if(size[0] == CameraUtils.VideoGraphicSize.QCIF.width) {
                MediaSessionMgr.c(false);
            }

        } else {
            // Both capturers are stopped with the same code and stay allocated.
            // stopCapturingFirst, by contrast, also disposes the main capturer.
            mCameraCapturer.stopCapture(43);
            if (externalCameraCapturer != null) {
                externalCameraCapturer.stopCapture(43);
            }
        }
    }

    /**
     * When true in a one-to-one call, releaseResource does nothing, and initResource skips its
     * setup once if local renderers already exist, so the next call reuses the media objects
     * already built.
     */
    private boolean keepResource = false;

    public void reusePeerConnectionResource(boolean value) {
        logging("PCF reusePeerConnectionResource > " + value);

        keepResource = value;
    }

    /**
     * Settings for initialize. Builder defaults are empty field trials, tracer and hardware
     * acceleration on, and the default native loader. initialize reads only the context, the
     * loader and the acceleration flag.
     */
    public static class InitializationOptions {
        final Context applicationContext;
        final String fieldTrials;
        final boolean enableInternalTracer;
        final boolean enableVideoHwAcceleration;
        final NativeLibraryLoader nativeLibraryLoader;

        public static InitializationOptions.Builder builder(Context applicationContext) {
            return new InitializationOptions.Builder(applicationContext);
        }

        private InitializationOptions(Context applicationContext, String fieldTrials, boolean enableInternalTracer, boolean enableVideoHwAcceleration, NativeLibraryLoader nativeLibraryLoader) {
            this.applicationContext = applicationContext;
            this.fieldTrials = fieldTrials;
            this.enableInternalTracer = enableInternalTracer;
            this.enableVideoHwAcceleration = enableVideoHwAcceleration;
            this.nativeLibraryLoader = nativeLibraryLoader;
        }

        public static class Builder {
            private final Context applicationContext;
            private String fieldTrials = "";
            private boolean enableInternalTracer = true;
            private boolean enableVideoHwAcceleration = true;
            private NativeLibraryLoader nativeLibraryLoader = new NativeLibrary.DefaultLoader();

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public InitializationOptions.Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public InitializationOptions.Builder setEnableInternalTracer(boolean enableInternalTracer) {
                this.enableInternalTracer = enableInternalTracer;
                return this;
            }

            public InitializationOptions.Builder setEnableVideoHwAcceleration(boolean enableVideoHwAcceleration) {
                this.enableVideoHwAcceleration = enableVideoHwAcceleration;
                return this;
            }

            public InitializationOptions.Builder setNativeLibraryLoader(NativeLibraryLoader nativeLibraryLoader) {
                this.nativeLibraryLoader = nativeLibraryLoader;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(this.applicationContext, this.fieldTrials, this.enableInternalTracer, this.enableVideoHwAcceleration, this.nativeLibraryLoader);
            }
        }
    }

    /**
     * The context is set first, then the native library is loaded, and only then are the native
     * globals set up, because that last call is itself native.
     */
    public static void initialize(InitializationOptions options) {
        ContextUtils.initialize(options.applicationContext);
        NativeLibrary.initialize(options.nativeLibraryLoader);
        nativeInitializeAndroidGlobals(options.applicationContext, options.enableVideoHwAcceleration);
    }

    /**
     * The guard used by these camera controls holds when the main capturer runs from a device
     * camera: either no external camera is in use, or the external camera runs as a separate
     * stream. While an external camera feeds the main capturer, these controls do nothing or
     * return a neutral value.
     */
    public void closeCameraFeatures() {
        if (mCameraCapturer != null && (!isUsingExternalCamera || isExternalCameraAsNewStream)) {
            mCameraCapturer.closeCameraFeatures();
        }
    }

    public boolean isFocusSupport() {
        if (mCameraCapturer != null && (!isUsingExternalCamera || isExternalCameraAsNewStream)) {
            return mCameraCapturer.cameraBundle.supportFocus;
        }
        return false;
    }

    public void restartCamera(){
        if (mCameraCapturer != null) {
            mCameraCapturer.restartCamera();
        } else {
            logging("PCF restartCamera return");
        }
    }

    public CameraBundle getCameraBundle() {
        return mCameraCapturer != null ? mCameraCapturer.cameraBundle : null;
    }

    public boolean isCameraClosedByError(){
        return mCameraCapturer != null && mCameraCapturer.isCameraClosedByError();
    }

    public boolean isZoomSupport() {
        if (mCameraCapturer != null && (!isUsingExternalCamera || isExternalCameraAsNewStream)) {
            CameraBundle cameraBundle = mCameraCapturer.cameraBundle;
            return cameraBundle != null && cameraBundle.supportZoom;
        }
        // Without a usable device camera, zoom is reported only when an IP camera replaces the
        // main stream.
        return isUsingExternalCamera && isUsingIPCamera;
    }

    public boolean isUsingFrontCamera() {
        if (mCameraCapturer != null && (!isUsingExternalCamera || isExternalCameraAsNewStream)) {
            CameraBundle cameraBundle = mCameraCapturer.cameraBundle;
            return cameraBundle != null && cameraBundle.facingFront;
        }
        return false;
    }

    public boolean getAutoExposureLockValue() {
        return mCameraCapturer != null ? mCameraCapturer.cameraBundle.autoExposureLockValue : false;
    }

    public boolean isAutoExposureLockSupported() {
        return mCameraCapturer != null ? mCameraCapturer.cameraBundle.supportExposureAuto : false;
    }


    public boolean isAdjustExposureSupport() {
        if (mCameraCapturer != null && (!isUsingExternalCamera || isExternalCameraAsNewStream)) {
            return mCameraCapturer.cameraBundle.supportExposure;
        }
        return false;
    }

    /**
     * Returns {0, 0} without a capturer; otherwise the minimum and maximum exposure from the
     * current camera bundle.
     */
    public int[] getExposureRange() {
        if (mCameraCapturer == null) {
            return new int[]{0, 0};
        }

        return new int[]{mCameraCapturer.cameraBundle.exposureMin,
                mCameraCapturer.cameraBundle.exposureMax};
    }

    /**
     * Returns -1 when there is no device camera to control; otherwise the capturer's result.
     */
    public int adjustExposure(int value, int toUse) {
        return mCameraCapturer != null && (!isUsingExternalCamera || isExternalCameraAsNewStream) ? mCameraCapturer.adjustExposure(value, toUse) : -1;
    }

    public int getCurrentExposureValue() {
        return mCameraCapturer != null ? mCameraCapturer.getCurrentExposureValue() : 0;
    }

    public int flash(boolean enabled) {
        if (mCameraCapturer != null && (!isUsingExternalCamera || isExternalCameraAsNewStream)) {
            return mCameraCapturer.flash(enabled);
        }
        return -1;
    }

    public void unLockFocus() {
        if (mCameraCapturer != null && (!isUsingExternalCamera || isExternalCameraAsNewStream)) {
            mCameraCapturer.unLockFocus();
        }
    }

    public int focus(PointF pointF, int width, int height, CameraSession.CameraCallback cb, boolean autoUnLockFocus) {
        if (mCameraCapturer != null && (!isUsingExternalCamera || isExternalCameraAsNewStream)) {
            return mCameraCapturer.focus(pointF, width, height, cb, autoUnLockFocus);
        }
        return -1;
    }

    public int zoom(int zoomValue) {
        if (mCameraCapturer != null && (!isUsingExternalCamera || isExternalCameraAsNewStream)) {
            return mCameraCapturer.zoom(zoomValue);
        }
        return -1;
    }

    public boolean enableManualFocus(boolean enabled) {
        if (mCameraCapturer != null && (!isUsingExternalCamera || isExternalCameraAsNewStream)) {
            return mCameraCapturer.enableManualFocus(enabled);
        }
        return false;
    }

    public int getNonZoomValue() {
        return mCameraCapturer != null ? mCameraCapturer.cameraBundle.nonZoomValue : 0;
    }

    public int getMinZoomValue() {
        return mCameraCapturer != null ? mCameraCapturer.cameraBundle.zoomMin : 0;
    }

    public int getMaxZoomValue() {
        return mCameraCapturer != null ? mCameraCapturer.cameraBundle.zoomMax : 0;
    }

    /**
     * Without a capturer this reports 100, while the zoom limit getters above report 0.
     */
    public int getCurrentZoomValue() {
        return mCameraCapturer != null ? mCameraCapturer.getCurrentZoomValue() : 100;
    }

    public boolean hasFlash() {
        if (mCameraCapturer != null && (!isUsingExternalCamera || isExternalCameraAsNewStream)) {
            return mCameraCapturer.cameraBundle.supportFlash;
        }
        return false;
    }

    public boolean isCameraLocalShowAsMirror() {
        if (mCameraCapturer != null && (!isUsingExternalCamera || isExternalCameraAsNewStream)) {
            return mCameraCapturer.isCameraLocalShowAsMirror();
        }
        return false;
    }

    public boolean isExistsCameraCapturer() {
        return mCameraCapturer != null;
    }

    /**
     * Counts devices through the legacy Camera API, independent of the Camera2 enumerator that
     * createVideoCapturer uses.
     */
    public boolean isDeviceNoCamera() {
        return Camera.getNumberOfCameras() < 1;
    }

    private CameraCapturer createCameraCapturer(Context context, CameraEnumerator cameraEnumerator, String camera) {
        return (CameraCapturer) cameraEnumerator.createCapturer(context, camera, 0, null);
    }

    /**
     * Builds a capturer from the secondary enumerator with the stream id plus "2ndCamera" as
     * device name, for example "u42_ip_camera2ndCamera". Frames reach these capturers through the
     * put methods or, for the sub-stream, through the main capturer's extra observer.
     */
    private CameraCapturer createSecondVideoCapturer(String prefix){
        logging("PCF @createSecondVideoCapturer " + prefix);
        Context context = NgnApplication.getContext();
        CameraEnumerator cameraEnumerator = new Camera2ndEnumerator();
        return (CameraCapturer) cameraEnumerator.createCapturer(context, prefix + "2ndCamera", 0, null);
    }

    /**
     * Decides capture-to-texture from hardware encoder support for the configured codec, then
     * picks a device by latestCameraId. When no device exists or none matches, the enumerator's
     * fake camera is used.
     */
    private CameraCapturer createVideoCapturer() {
        int mediaInfo = SessionManager.getInstance().getConfiguration().getInt("MEDIA_CODECS.V1", SessionManager.getDefaultMediaCodecs());
        boolean useCaptureToTexture = false;
        // (flag | mediaInfo) == mediaInfo is true when every bit of the codec flag is set in the
        // configured mask. H265 is tested first, then H264, and any other mask uses VP9 support.
        // Example: a mask with only the H264 bit set fails the H265 test and passes the H264 one.
        if((tmedia_codec_id_t.tmedia_codec_id_h265_bp.swigValue() | mediaInfo) == mediaInfo){
            useCaptureToTexture = MediaCodecVideoEncoder.isH265HwSupported();
        }else if((tmedia_codec_id_t.tmedia_codec_id_h264_bp.swigValue() | mediaInfo) == mediaInfo){
            useCaptureToTexture = MediaCodecVideoEncoder.isH264HwSupported();
        }else{
            useCaptureToTexture = MediaCodecVideoEncoder.isVp9HwSupported();
        }

        logging("PCF @createVideoCapturer captureToTexture = " + useCaptureToTexture);

        Context context = NgnApplication.getContext();

        int cameraId = latestCameraId;
        CameraCapturer cameraCapturer = null;

        mCameraEnumerator = new Camera2Enumerator(context);

        final String[] deviceNames = mCameraEnumerator.getDeviceNames();
        // No devices at all: a fake camera takes the device's place, so the rest of the pipeline
        // still gets a capturer.
        if (deviceNames.length == 0) {
            cameraCapturer = (CameraCapturer) mCameraEnumerator
                    .createCapturer(context, "_fakecamera_", -1,
                            null);
        } else {
            if (deviceNames.length == 1) {
                cameraCapturer = createCameraCapturer(context,
                        mCameraEnumerator, deviceNames[0]);
            } else {
                AppLog.camera("CAMERA_ID get: " + cameraId);
                // Ids 0 and 2 prefer the back camera and id 1 prefers the front camera, each
                // falling back to the other facing. Any other id leaves the capturer null, so the
                // fake camera below is used.
                if (cameraId == 0) {
                    cameraCapturer = findBackFacingCameraCapturer(context, mCameraEnumerator, deviceNames);
                    if (cameraCapturer == null) {
                        cameraCapturer = findFrontFacingCameraCapturer(
                                context, mCameraEnumerator, deviceNames);
                    }
                } else if (cameraId == 1) {
                    cameraCapturer = findFrontFacingCameraCapturer(context,
                            mCameraEnumerator, deviceNames);
                    if (cameraCapturer == null) {
                        cameraCapturer = findBackFacingCameraCapturer(context, mCameraEnumerator, deviceNames);
                    }
                } else if (cameraId == 2) {
                    cameraCapturer = findBackFacingCameraCapturer(context,
                            mCameraEnumerator, deviceNames);
                    if (cameraCapturer == null) {
                        cameraCapturer = findFrontFacingCameraCapturer(context, mCameraEnumerator, deviceNames);
                    }
                }
            }
        }
        if (cameraCapturer == null) {
            cameraCapturer = (CameraCapturer) mCameraEnumerator
                    .createCapturer(context, "_fakecamera_", -1,
                            null);
        }
        return cameraCapturer;
    }

    /**
     * Returns a capturer for the first device that does not report front facing, passing its array
     * index as the camera id, or null.
     */
    private CameraCapturer findBackFacingCameraCapturer(Context ctx,
                                                        CameraEnumerator enumerator,
                                                        String[] devices) {
        for (int i = 0; i < devices.length; i++) {
            String camera = devices[i];
            if (!enumerator.isFrontFacing(camera)) {
                return (CameraCapturer) enumerator.createCapturer(
                        ctx, camera, i, null);
            }
        }
        return null;
    }

    /**
     * Returns a capturer for the first front-facing device, passing its index as the camera id. On
     * one device model it then looks for a fixed device name. Returns null when neither matches.
     */
    private CameraCapturer findFrontFacingCameraCapturer(Context ctx,
                                                         CameraEnumerator enumerator,
                                                         String[] devices) {

        for (int i = 0; i < devices.length; i++) {
            String camera = devices[i];
            if (enumerator.isFrontFacing(camera)) {
                return (CameraCapturer) enumerator.createCapturer(
                        ctx, camera, i, null);
            }
        }

        // This device exposes its front camera only as a video device node
        if (Build.DEVICE != null && Build.DEVICE.equalsIgnoreCase("embt4")) {
            for (int i = 0; i < devices.length; i++) {
                String name = devices[i];
                if ("/dev/video3".equalsIgnoreCase(name)) {
                    return (CameraCapturer) enumerator.createCapturer(
                            ctx, name, i, null);
                }
            }
        }

        return null;
    }

    /**
     * Current outgoing and subscribing stream declarations, keyed by session id; the value set is
     * what gets serialized for the native side. Access is synchronized on the map, and
     * updateStreams replaces the contents while keeping the same map object.
     */
    private Map<String, UserStreamInfo> myStreams = new TreeMap<>();

    private void updateCurrentStream() {
        updateCurrentStream("");
    }

    /**
     * Looks the id up as a map key under the map lock; null when it is not declared.
     */
    private UserStreamInfo findStreamById(String streamId){
        synchronized (myStreams) {
            return myStreams.get(streamId);
        }
    }


    /**
     * Sends the current streams again. Each stream gets the preferred codec, or "any" when none is
     * set, and the main sending stream gets the bitrate multiplier. With no preferred codec the
     * loop stops at the main sending stream, so streams after it in key order keep their codec. An
     * empty key becomes the current time in milliseconds.
     */
    private void updateCurrentStream(String key) {
        synchronized (myStreams) {
            for (UserStreamInfo newItem : myStreams.values()) {
                newItem.videoCodec = TextUtils.isEmpty(preferCodec) ? "any"
                        : preferCodec;
                if (newItem.isSourceDefault() && newItem.isSend()) {
                    newItem.bitrateMultiplier = bitrate;

                    if (TextUtils.isEmpty(preferCodec)) {
                        break;
                    }
                }
            }

            String theCamera = UserStreamInfo.toEncoderJsonEnabled(
                    myStreams.values(), isMCU);
            if (TextUtils.isEmpty(key)) {
                key = String.valueOf(System.currentTimeMillis());
            }
            boolean result;
            String requestType = "update";
            result = isMCU ?
                nativeRequestUpdateStreamsInMCU(peerCallPtr, key, requestType, theCamera)
                : nativeRequestUpdateStreams(peerCallPtr, key, theCamera);

            logging("PCF @updateCurrentStream: requestKey = " + requestType
                    + ", result=" + result + ", mid=" + key + ", json=" + theCamera);

        }
    }

    private boolean isWaitingStreamUpdate;
    /**
     * Replaces myStreams with the requested set. Streams missing from the new set go to
     * removedStreams, which removeVideoTrack reads to learn what kind of stream it was.
     * removedStreams is cleared first, so only the removals of the latest update are remembered.
     */
    private void updateStreams(Map<String, UserStreamInfo> map) {
        synchronized (myStreams){
            logging("PCF @updateStreams current...");
            removedStreams.clear();
            for(UserStreamInfo old: myStreams.values()){
                logging("PCF stream: " + old.toString());
                UserStreamInfo inNew = map.get(old.getSessionId());
                if(inNew == null){
                    logging("PCF stream is removed: " + old.toString());
                    removedStreams.put(old.getSessionId(), old);
                }
            }
            for(UserStreamInfo newItem: map.values()){
                logging("PCF stream: " + newItem.toString());
            }
            myStreams.clear();
            myStreams.putAll(map);

            logging("PCF @updateStreams finished updating...");

            UserStreamInfo mainVideoStream = null;

            // If several default sending streams exist, the last one in key order becomes the main
            // stream.
            for(UserStreamInfo stream : myStreams.values()){
                if(stream.isSourceDefault() && stream.isSend()){
                    mainVideoStream = stream;
                }
            }

            // Receiving sub-streams of the main stream follow its video state
            if(mainVideoStream != null){
                for(UserStreamInfo stream : myStreams.values()){
                    logging("PCF stream1: " + stream.toString());
                    if(stream.isSourceDefault() && stream.isReceive() && mainVideoStream.getStreamId().equals(stream.getRelatedStreamId())){
                        stream.videoOn = mainVideoStream.videoOn;
                        // Audio is forced off on the sub-stream, so only the main stream declares
                        // the microphone.
                        stream.audioOn = false;
                    }
                }
            }

            for(UserStreamInfo newItem: myStreams.values()){
                logging("PCF stream2: " + newItem.toString());
            }
        }
    }

    /**
     * Streams dropped by the most recent updateStreams, keyed by session id. releaseResource
     * empties it.
     */
    private Map<String, UserStreamInfo> removedStreams = new TreeMap<>();


    /**
     * Reports a volume only when it moved at least deltaVolume (5) from the last reported value,
     * or dropped to 0. Example: last 40, new 44 is ignored; 45 or 35 is reported; 0 is reported
     * unless the last was already 0. Callers store the new volume only on true, so small steps add
     * up against the last reported value.
     */
    private boolean notifyAudioTrackVolumeChange(String streamId, int oldVolume, int newVolume){
        AvCallSession.UserStreamListener l;
        synchronized (this){
            l = userStreamEventListener;
        }
        if(l != null
                && oldVolume != newVolume
                && (newVolume >= (oldVolume + deltaVolume)
                || newVolume <= (oldVolume - deltaVolume)
                || (newVolume) == 0)){
            if(l == null){
                logging("PCF @userStreamEventListener is null");
            }
            l.onUserEvent(streamId, newVolume);
            return true;
        }
        return false;
    }

    public boolean isCameraRunning() {
        return mCameraCapturer != null && mCameraCapturer.isCameraRunning();
    }

    public void stopCameraPreview(boolean stoppedForPreview) {
        if (mCameraCapturer != null) {
            mCameraCapturer.stopCameraPreview(stoppedForPreview);
        } else {
            logging("PCF stopCameraPreview return > " + stoppedForPreview);
        }
    }

    /**
     * Returns 1 when the message went to the native channel and 0 otherwise. While the channel is
     * not open the message is queued and 0 is returned, even though it is sent later on open.
     * After release or session termination it is dropped.
     */
    public int sendDataChannelMessage(String data) {
        if(isInvalidConferenceState()){
            logging("DCSEND STOPPED because PCF is inactive! => " + peerCallPtr + ", msg = " + data);
            return 0;
        }
        logging("DCSEND: " + data + ", ok ? " + (peerCallPtr != 0) + ", opened ? " + mDataChannelOpened.get());
        AppLog.verbose("PCF DC_SEND > " + data);
        if (!mDataChannelOpened.get()) {
            if (mDelayOutgoingMessageStorage == null) {
                mDelayOutgoingMessageStorage = new LinkedList<>();
            }
            mDelayOutgoingMessageStorage.add(data);
            return 0;
        } else {
            return nativeSendDataChannelMessage(peerCallPtr, data) ? 1 : 0;
        }
    }

    /**
     * In meetings the password message goes out first, ahead of any queued message. The incoming
     * buffer is created here, so buffering without a listener and the replay in
     * registerDataChannelEvents both depend on the channel having opened. Queued outgoing messages
     * are flushed in order only when the peer-call handle is non-zero, and the queue is then
     * dropped.
     */
    public void onDataChannelOpen(String desc) {
        logging("DC_OPEN > " + desc);
        if (!isAuthenticated) {
            String sendingJson = constructVerifyPasswordJson();
            nativeSendDataChannelMessage(peerCallPtr, sendingJson);
            logging("SEND >> verify_password, id = " + waitingMessageId);
        }
        if (mDataChannelListener != null) {
            mDataChannelListener.onChannelOpened(desc);
        }
        mDataChannelOpened.set(true);
        mIncomingMessageStorage = new LinkedList<>();

        if (mDelayOutgoingMessageStorage != null && peerCallPtr != 0) {
            for (String msg : mDelayOutgoingMessageStorage) {
                logging("DC_OPEN send from DELAY storage: msg=" + msg);
                nativeSendDataChannelMessage(peerCallPtr, msg);
            }
            mDelayOutgoingMessageStorage = null;
        }
    }

    /**
     * Handles a message in three stages: the password reply or waiting-room control, then in
     * meetings the first sync message, then delivery to the listener or the buffer. Messages that
     * finish authorisation, release the user through waiting_room_mode, or are the first sync
     * return early and are not delivered. Everything else, including text that fails to parse, is
     * delivered.
     */
    public boolean onDataChannelMessage(String message) {
        logging("DCRECV: " + message);

        AppLog.verbose("PCF DC_RECV > " + message);

        if(!isAuthenticated){
            try {
                JSONObject json = new JSONObject(message);
                String result_id = json.has("id") ? json.getString("id")
                        : null;
                // Only a reply that echoes the password message id counts. Any other message, or a
                // reply with a code other than 1, falls through to the later stages while the user
                // is still unauthenticated.
                if (result_id != null && result_id.equals(waitingMessageId)) {
                    int code = json.has("code") ? json.getInt("code") : -1;
                    if (code == 1) {
                        isAuthenticated = true;

                        // waiting_room_mode "1" marks the audio stream as stopped, which is how
                        // this code records being held in the waiting room.
                        if (json.has("waiting_room_mode")) {
                            attachedSession
                                    .setAudioStreamStopped("1".equals(json
                                            .getString("waiting_room_mode")));
                        }

                        // Not held in the waiting room: subscribe straight away.
                        if (!attachedSession.isAudioStreamStopped()) {
                            isSentSubcribe = true;
                            nativeAuthorizingSucessfully(peerCallPtr);
                            return true;
                        }

                        if (json.has("permission_chat_waiting_room")) {
                            attachedSession
                                    .setStreamingAllowed("1"
                                            .equals(json
                                                    .getString("permission_chat_waiting_room")));
                        }

                        // A chairman, a co-chairman, or a reply with join_now "0" skips the
                        // waiting room even when it is on.
                        if ((json.has("hello") && (json
                                .getString("hello").equals("chairman") ||json
                                .getString("hello").equals("co-chairman")))
                                || (json.has("join_now") && "0".equals(json
                                .getString("join_now")))) {
                            isSentSubcribe = true;
                            nativeAuthorizingSucessfully(peerCallPtr);
                            return true;
                        }

                        // Otherwise the user waits. The room manager tag is stored, isWaiting is
                        // set and the session is told about the waiting room.
                        // nativeAuthorizingSucessfully runs later, when a release message arrives.
                        String sessionTag = json.optString("room_manager", "");
                        attachedSession.setSessionTag(sessionTag);
                        isWaiting = true;
                        attachedSession.notifyWaitingRoom();
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(!isSentSubcribe && attachedSession.isAudioStreamStopped()) {
            try {
                JSONObject json = new JSONObject(message);
                // A waiting_room message aimed at this user with state "0" releases them. Unlike
                // the waiting_room_mode case, this message is still delivered to the listener
                // afterwards.
                if(json.has("type") && json.getString("type").equals("waiting_room")
                        && json.has("target") && json.getString("target").equals(SessionManager.getInstance().getUserId())
                        && json.has("state") && json.getString("state").equals("0")){
                    isSentSubcribe = true;
                    isWaiting = false;
                    nativeAuthorizingSucessfully(peerCallPtr);
                }else if("meetingcontrol".equals(json.optString("category", ""))
                        && "waiting_room_mode".equals(json.optString("command", ""))
                        && !"1".equals(json.optString("value", ""))){
                    // The meeting turned the waiting room off: release the user and stop without
                    // delivering the message.
                    isSentSubcribe = true;
                    isWaiting = false;
                    attachedSession.setAudioStreamStopped(false);
                    nativeAuthorizingSucessfully(peerCallPtr);
                    return true;
                }else if ("intercommunication".equals(json.optString("category", ""))
                        && "notify_room_state".equals(json.optString("command", ""))
                        && json.has("room_manager")){
                    // Room-state and chat-permission updates refresh the waiting-room view, and
                    // the message is still delivered.
                    String sessionTag = json.optString("room_manager", "");
                    attachedSession.setSessionTag(sessionTag);
                    attachedSession.notifyRoomUpdate();
                }else if("meetingcontrol".equals(json.optString("category", ""))
                        && "permission_chat_waiting_room".equals(json.optString("command", ""))){
                    attachedSession.setStreamingAllowed("1".equals(json.getString("value")));
                    attachedSession.notifyRoomUpdate();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // One-to-one calls have no sync message, so their first message only marks synchronisation
        // as done and is delivered normally.
        if(!isSynchronized){
            if (isMCU) {
                // The first sync message decides the initial camera and microphone state
                if (message.contains("\"command\":\"sync\"")) {
                    // The match is on the exact substring "command":"sync" without spaces, so
                    // spacing in the message matters.
                    meetingSyncData = new MeetingRoom();
                    meetingSyncData.parse(message, loggedInUserId);

                    preferCodec = meetingSyncData.preferCodecs;

                    attachedSession.isAutoFocus();
                    attachedSession.isFlashAvailable();

                    // The starting choices come from the session: videoOn from isVideoHeld and
                    // audioOn from isExternalCamera. Each is then combined with the meeting's
                    // camera and microphone state below.
                    boolean videoOn = attachedSession.isVideoHeld();
                    boolean audioOn = attachedSession.isExternalCamera();
                    if(isDeviceNoCamera()){
                        meetingSyncData.cameraOn = false;
                    }
                    boolean cameraOn = meetingSyncData.cameraOn;
                    boolean micOn = meetingSyncData.microphoneOn;
                    // For the chairman only the camera is reconciled, and audioOn keeps the
                    // session value. Example for a non-chairman: meeting mic on, session
                    // hold-audio true and isScreenShareOn false give micOn false and so audioOn
                    // false.
                    if (meetingSyncData.selfIsChairman) {
                        if (cameraOn && attachedSession.isMediaStopped()) {
                            cameraOn = attachedSession.isRemoteVideoOn();
                        }
                        videoOn = cameraOn && videoOn;
                    } else {
                        if (cameraOn && attachedSession.isLocalHold()) {
                            cameraOn = attachedSession.isRemoteHold();
                        }
                        videoOn = cameraOn && videoOn;
                        if (micOn && attachedSession.isHoldAudio()) {
                            micOn = attachedSession.isScreenShareOn();
                        }
                        audioOn = micOn && audioOn;
                    }

                    isSynchronized = true;

                    // The session hears about the connection before initResource sends the first
                    // stream request.
                    attachedSession.notifyConnected();

                    initResource(
                            attachedSession.getId(),
                            videoOn,
                            audioOn);

                    return true;
                }
            } else {
                isSynchronized = true;
            }
        }

        // Without a listener the message is buffered for registerDataChannelEvents, which relies
        // on the buffer that onDataChannelOpen created.
        if (mDataChannelListener != null) {
            mDataChannelListener.onChannelMessage(message);
        } else {
            synchronized (mIncomingMessageStorage) {
                mIncomingMessageStorage.add(message);
            }
        }
        return true;
    }

    /**
     * After an error the channel counts as closed, so later sends are queued until it opens again.
     */
    public void onDataChannelError(String desc) {
        logging("DC_ERROR > " + desc);
        if (mDataChannelListener != null) {
            mDataChannelListener.onChannelError(desc);
        }
        mDataChannelOpened.set(false);
    }

    /**
     * Buffered incoming messages are discarded; the list itself stays for a later reopen.
     */
    public void onDataChannelClose(String desc) {
        logging("DC_CLOSE: " + desc);
        if (mDataChannelListener != null) {
            mDataChannelListener.onChannelClosed(desc);
        }
        mDataChannelOpened.set(false);
        if (mIncomingMessageStorage != null) {
            synchronized (mIncomingMessageStorage) {
                mIncomingMessageStorage.clear();
            }
        }
    }

    private boolean isWaiting;

    /**
     * Creates a volume-tracking sink for the remote stream and reports the stream to the listener.
     * Returns the sink's native address for the native side to use.
     */
    public long onAddRemoteAudio(String uId, String uName, String fieldTrials) {
        logging("PCF @onAddRemoteAudio > " + uId + "/" + uName);
        AppLog.verbose("PCF @onAddRemoteAudio > " + uId + "/" + uName);
        AudioTrackSink audioTrackSink = new AudioTrackSink(uId) {
            @Override
            public void OnAudioRealTimeVolume(int volume) {
                if (notifyAudioTrackVolumeChange(streamId, this.volume, volume)) {
                    this.volume = volume;
                }
            }
        };
        mRemoteAudioTrackSink.put(uId, audioTrackSink);
        onRemoteAudioTrackEvent(true, uName, uId, "none");
        return audioTrackSink.nativeAudioSinker_;
    }

    /**
     * The track address arrives as a decimal string and is parsed into a long; a non-numeric value
     * throws NumberFormatException. The new renderer starts without a target, so frames are
     * released until a view is bound. A view already waiting in mRemoteRendererBinding is attached
     * at once for ids without an underscore.
     */
    public boolean onAddRemoteVideo(String trackAddress, String uId, String uName, String info) {
        long nativeVideoTrack = Long.valueOf(trackAddress);
        logging("PCF @onAddRemoteVideo > " + uId + "/" + uName);
        AppLog.verbose("PCF @onAddRemoteVideo > " + uId + "/" + uName + ", nativeVideoTrack = " + nativeVideoTrack);
        nativeRequestMediaReport(peerCallPtr, uId);
        remoteVideoTrackAddresses.put(uId, nativeVideoTrack);
        ProxyRenderer proxy = new ProxyRenderer(uId);
        VideoRenderer renderer = new VideoRenderer(proxy);
        proxy.setNativeRendererAddress(renderer.nativeVideoRenderer);
        mRemoteVideoRenderers.put(uId, renderer);
        if (mRemoteRendererBinding != null && !uId.contains("_")) {
            ((ProxyRenderer) renderer.getCallbacks()).setTarget(mRemoteRendererBinding);
            ((ProxyRenderer) renderer.getCallbacks()).setLogger(
                    attachedSession.getLogger());
        }
        logging("PCF @onAddRemoteVideo done, mRemoteVideoRenderers size = " + mRemoteVideoRenderers.size() + ", "
                + mRemoteVideoRenderers.keySet().toString());
        return true;
    }

    /**
     * Broadcasts the new ICE state name under "connection_state", unless the factory is released.
     */
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        logging("PCF @onIceConnectionChange > " + newState.name() + ", released ? " + released);
        if(released){
            return;
        }
        final String SIP_SERVICE_ACTION = NgnSipService.ACTION_NOTIFY_ICE_CONNECTION_STATE;
        Intent intent = new Intent(SIP_SERVICE_ACTION);
        Bundle bundle = new Bundle();
        bundle.putString("connection_state", newState.name());
        intent.putExtras(bundle);

        NgnApplication.getContext().sendBroadcast(intent);
    }

    /**
     * Rejects data after release or before createScreencastAudioSource has supplied a handle.
     */
    public boolean putScreenShareAudioDataBuffer(byte[] data, int dataSize, int sampleRateValue, int channelConfigValue, int audioFormat) {
        if(released || audio_source == -1){
            return false;
        }
        return nativePushAudioData(audio_source, data, dataSize, sampleRateValue, channelConfigValue, audioFormat);
    }

    /**
     * Stores the native handle that putScreenShareAudioDataBuffer feeds; a later call replaces it.
     */
    public void createScreencastAudioSource(String trackId, String streamId,
                                            long audio_source) {
        AppLog.verbose("PCF @createScreencastAudioSource > " + trackId + "/" + streamId + ", audio_source = " + audio_source);
        this.audio_source = audio_source;
    }

    /**
     * Only logs. The handle is dropped in removeVideoTrack when this user's screencast is removed.
     */
    public void removeScreencastAudioSource(String trackId, String streamId) {
        AppLog.verbose("PCF @removeScreencastAudioSource > " + trackId + "/" + streamId);
    }

    /**
     * Builds the local source and native track for a stream id and returns the native track
     * handle, or 0. The kind of source comes from the stream declared in myStreams: screencast,
     * main camera, USB camera, IP camera, or a receiving sub-stream of the main camera. Undeclared
     * streams are created here, and sending streams are reported to the listener at the end.
     */
    public long createVideoTrack(String uId, String uVideoType, String relative_stream_id, boolean isScreenCast) {
        logging("PCF @createVideoTrack streamId=" + uId
                + ", trackId=" + uVideoType + ", relative_stream_id=" + relative_stream_id
                + ", screencast ? " + isScreenCast);

        UserStreamInfo currentFound = findStreamById(uId);
        logging("PCF @createVideoTrack found stream ? " + (currentFound == null ? "none" : currentFound.toString()) + ", meeting ? " + isMCU);

        // One-to-one calls have no request step, so an unknown id becomes a sending main stream
        // with video and audio on.
        if(!isMCU && currentFound == null){
            currentFound = UserStreamInfo.createDefault(true);
            currentFound.videoOn = true;
            currentFound.audioOn = true;
        }else if(currentFound == null){
            boolean hasRelative = relative_stream_id != null && !relative_stream_id.isEmpty();
            UserStreamInfo parent = null;
            if(hasRelative){
                parent = findStreamById(relative_stream_id);
            }

            if(EXTERNAL_USB_CAMERA_STREAM_ID.equals(uId)){
                currentFound = UserStreamInfo.createCameraVideo(!hasRelative);
            }else if(IP_CAMERA_STREAM_ID.equals(uId)){
                currentFound = UserStreamInfo.createExternalVideo(!hasRelative);
            }else if (SCREENSHARE_STREAM_ID.equals(uId)){
                currentFound = UserStreamInfo.createScreencastWithAudio(!hasRelative);
            }else{
                currentFound = UserStreamInfo.createDefault(!hasRelative);
            }

            currentFound.setStreamId(uId);

            if(hasRelative){
                currentFound.setRelatedStreamId(relative_stream_id);
            }

            currentFound.videoOn = parent != null ? parent.videoOn : false;
            currentFound.audioOn = !hasRelative;
            currentFound.setCapturer(createSecondVideoCapturer(uId));
        }

        long trackPtr;
        String adaptOutputWidthHeight = null, size[];

        // Screen sharing uses the capturer stored on the stream and a thread name that is not the
        // main one, so no extra texture helpers are attached. A size saved earlier under source_2
        // is applied now with fps 0; a saved "1280_720_15" gives 1280x720.
        if(isScreenCast){
            if(!currentFound.isScreencast()){
                logging("Opps! What happened??? Why lib's flag and your stream info do not match for screencast stream?");
            }
            // This local variable shadows the mCameraCapturer field, so the main capturer is left
            // alone in this branch.
            CameraCapturer mCameraCapturer = (CameraCapturer) currentFound.capturer;
            screenSharingSource = createVideoSource(mCameraCapturer, VIDEO_CAPTURER_THREAD_NAME
                    + uId, true);
            screenSharingCapturer = mCameraCapturer;
            synchronized (mVideoSources) {
                mVideoSources.put(uId, screenSharingSource);
            }
            trackPtr = nativeCreateVideoTrack(nativeFactory, uVideoType,
                    screenSharingSource.nativeSource);

            adaptOutputWidthHeight = adaptOutputSizes.get("source_2");
            logging("PCF adaptOutputFormat videoSource screensharing: " + screenSharingSource + ", " + adaptOutputWidthHeight);
            if (!TextUtils.isEmpty(adaptOutputWidthHeight)) {
                size = adaptOutputWidthHeight.split("_");
                adaptOutputFormat(screenSharingSource, Integer.parseInt(size[0]), Integer.parseInt(size[1]), 0);
            }
        } else {
            if(currentFound.isScreencast()){
                logging("Opps! What happened??? Why lib's flag and your stream info do not match for non-screencast stream?");
            }
            // BEGIN extract main stream
            if(currentFound.isSourceDefault() && currentFound.isSend() && (mCameraCapturer == null || !mCameraCapturer.isCameraRunning())) {

                // A new main capturer is built only for the main sending stream, and only when
                // there is no capturer or it is not running. A main sending stream whose camera
                // already runs ends up in the last else below and returns 0.
                capturingStopped = false;
                mCameraCapturer = createVideoCapturer();
                // The capturer treats its input as an external camera only when that camera
                // replaces the main stream.
                mCameraCapturer
                    .setUsingExternalCamera(isUsingExternalCamera
                            && !isExternalCameraAsNewStream);
                // When the camera opens, its real output size and rate are applied to the main
                // source. The sub-stream size follows from the aspect ratio with a fixed width of
                // 320: 4:3 gives 320x240, 16:9 gives 320x180, and any other ratio is treated as
                // 16:9. Example: an output of 1280x720 gives 320x180.
                mCameraCapturer.addOnCameraEventListener(new OnCameraEventListener() {
                    @Override
                    public void onOpened(int cameraID, int captureFps) {
                        int captureToTextureW = mCameraCapturer
                            .getOutputFrameWidth();
                        int captureToTextureH = mCameraCapturer
                            .getOutputFrameHeight();
                        int capturerAdaptW = 320;
                        int capturerAdaptH = 0;

                        if (CameraEnumerationAndroid
                                .isRatio4And3(captureToTextureW, captureToTextureH)) {
                            capturerAdaptW = 320;
                            capturerAdaptH = 240;
                        } else if (CameraEnumerationAndroid
                                .isRatio16And9(captureToTextureW, captureToTextureH)) {
                            capturerAdaptW = 320;
                            capturerAdaptH = 180;
                        }else {
                            AppLog.camera("PCF addOnCameraEventListener@onOpened, why does the size have expected ratio 16:9 or 4:3 ??? It is " +
                                    captureToTextureW + "," + captureToTextureH);
                            capturerAdaptW = 320;
                            capturerAdaptH = 180;
                        }

                        adaptOutputFormat(mainVideoSource,
                            captureToTextureW, captureToTextureH,
                            mCameraCapturer
                                .getCapturerFrameRate());
                        mCameraCapturer.setExtraCapturerSizes(captureToTextureW, captureToTextureH,
                                capturerAdaptW, capturerAdaptH);

                        // A pause recorded before the camera opened is applied again here, so a
                        // camera that opens later starts paused.
                        if(mMainCameraCpaturerPaused) {
                            mCameraCapturer.pauseSendingVideo(
                                    true);
                        }
                    }

                    @Override
                    public void onClosed(int errorCode) {
                    }

                    @Override
                    public void onOpening(int errorCode, int width) {
                    }
                });

                // The source is created after the listener is attached. Because it uses the exact
                // main thread name, it gets the sub and AR texture helpers.
                mainVideoSource = createVideoSource(mCameraCapturer,
                        VIDEO_CAPTURER_THREAD_NAME, false);

                synchronized (mVideoSources){
                    mVideoSources.put(uId, mainVideoSource);
                }
                currentFound.setCapturer(mCameraCapturer);

                // In meetings the camera opens here; in one-to-one calls initResource opens it.
                if(isMCU){
                    openCamera(true);
                }
                trackPtr = nativeCreateVideoTrack(nativeFactory, uVideoType,
                        mainVideoSource.nativeSource);
                VideoTrack videoTrack_ = new VideoTrack(trackPtr);

                // The local renderer starts without a view until bindLocalView or bindLocal2View
                // sets one.
                ProxyRenderer proxy = new ProxyRenderer(uId);
                VideoRenderer render = new VideoRenderer(proxy);
                long nativeVideoRenderer = render.nativeVideoRenderer;
                proxy.setNativeRendererAddress(nativeVideoRenderer);
                videoTrack_.addRenderer(render);
                mLocalVideoRenderers.put(uId, render);
                // Applied now with whatever size the capturer reports before opening, and again in
                // onOpened with the real size. A zero width or height makes this call do nothing.
                adaptOutputFormat(mainVideoSource,
                        mCameraCapturer.getOutputFrameWidth(),
                        mCameraCapturer.getOutputFrameHeight(),
                        mCameraCapturer.getCapturerFrameRate());

                mainVideoTrack = videoTrack_;
                // A listener given to setOnCameraEventListener before this capturer existed is
                // attached now.
                if (onOnCameraEventListener != null) {
                        mCameraCapturer
                                .addOnCameraEventListener(onOnCameraEventListener);
                }
            }else {
                // BEGIN extract usb camera
                if (currentFound.isSourceThree()) {

                        // The USB camera stream uses the capturer that requestStreamUpdate stored
                        // on the stream, gets its own source and local renderer, and applies any
                        // size saved under source_3.
                        CameraCapturer camera2ndCapturer = (CameraCapturer) currentFound.capturer;

                        externalCameraVideoSource = createVideoSource(camera2ndCapturer,
                                VIDEO_CAPTURER_THREAD_NAME + uId, false);
                        externalCameraCapturer = camera2ndCapturer;
                        synchronized (mVideoSources) {
                            mVideoSources.put(uId, externalCameraVideoSource);
                        }

                        trackPtr = nativeCreateVideoTrack(nativeFactory, uVideoType,
                                externalCameraVideoSource.nativeSource);
                        VideoTrack videoTrack_ = new VideoTrack(trackPtr);


                        ProxyRenderer proxy = new ProxyRenderer(uId);
                        VideoRenderer renderer = new VideoRenderer(proxy);
                        long nativeVideoRenderer = renderer.nativeVideoRenderer;
                        proxy.setNativeRendererAddress(nativeVideoRenderer);
                        videoTrack_.addRenderer(renderer);
                        mLocalVideoRenderers.put(uId, renderer);

                        adaptOutputWidthHeight = adaptOutputSizes.get("source_3");
                        logging("PCF adaptOutputFormat videoSource usb camera: " + externalCameraVideoSource + ", " + adaptOutputWidthHeight);
                        if (!TextUtils.isEmpty(adaptOutputWidthHeight)) {
                            size = adaptOutputWidthHeight.split("_");
                            adaptOutputFormat(externalCameraVideoSource,
                                    Integer.parseInt(size[0]),
                                    Integer.parseInt(size[1]), 0);
                        }
                } else {

                    // BEGIN extract ip camera
                    if (currentFound.isSourceCustom()) {
                            // The IP camera stream follows the same steps as the USB camera, with
                            // the size saved under source_4. The stored capturer then receives
                            // frames from putIpCameraFrame.
                            CameraCapturer ipCamCapturer = (CameraCapturer) currentFound.capturer;
                            ipCameraVideoSource = createVideoSource(ipCamCapturer,
                                    VIDEO_CAPTURER_THREAD_NAME + uId, false);
                            ipCameraCapturer = ipCamCapturer;

                            synchronized (mVideoSources) {
                                mVideoSources.put(uId, ipCameraVideoSource);
                            }

                            trackPtr = nativeCreateVideoTrack(nativeFactory,
                                    uVideoType, ipCameraVideoSource.nativeSource);
                            VideoTrack videoTrack_ = new VideoTrack(trackPtr);


                            ProxyRenderer proxy = new ProxyRenderer(uId);
                            VideoRenderer renderer = new VideoRenderer(proxy);
                            long nativeVideoRenderer = renderer.nativeVideoRenderer;
                            proxy.setNativeRendererAddress(nativeVideoRenderer);
                            videoTrack_.addRenderer(renderer);
                            mLocalVideoRenderers.put(uId, renderer);

                            adaptOutputWidthHeight = adaptOutputSizes.get("source_4");
                            logging("PCF adaptOutputFormat videoSource ip camera : " + ipCameraVideoSource + ", " + adaptOutputWidthHeight);
                            if (!TextUtils.isEmpty(adaptOutputWidthHeight)) {
                                size = adaptOutputWidthHeight.split("_");
                                adaptOutputFormat(ipCameraVideoSource,
                                        Integer.parseInt(size[0]),
                                        Integer.parseInt(size[1]), 0);
                            }
                    } else {
                        // A receiving sub-stream of the main camera gets its own source, sized as
                        // a copy 320 wide with the main stream's aspect ratio. Its capturer is
                        // registered as an extra observer on the main capturer, which happens only
                        // when the main capturer exists at this point.
                        if(currentFound.isSourceDefault() && currentFound.isReceive()) {
                            VideoSource secondVideoSource = createVideoSource(currentFound.capturer, VIDEO_CAPTURER_THREAD_NAME + uId, false);
                            this.secondVideoSource = secondVideoSource;
                            synchronized (mVideoSources) {
                                mVideoSources.put(uId, secondVideoSource);
                            }

                            trackPtr = nativeCreateVideoTrack(nativeFactory,
                                    uVideoType, secondVideoSource.nativeSource);

                            logging("PCF adaptOutputFormat videoSource sub: " + secondVideoSource + ", mCameraCapturer is null ? " + (mCameraCapturer == null));

                            int widthMain = mCameraCapturer != null ? mCameraCapturer.getOutputFrameWidth() : 0;
                            int heightMain = mCameraCapturer != null ? mCameraCapturer.getOutputFrameHeight() : 0;
                            int widthMainOutput = 320;
                            int heightMainOutput = 0;

                            // If the main capturer is missing or has not reported a size yet, the
                            // configured meeting resolution is used for the ratio test. Example:
                            // 640x480 gives 320x240.
                            if(widthMain == 0 || heightMain == 0) {
                                int[] sizeMainOrigin = CameraUtils.getVideoResolution(false);
                                widthMain = sizeMainOrigin[0];
                                heightMain = sizeMainOrigin[1];
                            }

                            if (CameraEnumerationAndroid
                                    .isRatio4And3(widthMain, heightMain)) {
                                widthMainOutput = 320;
                                heightMainOutput = 240;
                            } else if (CameraEnumerationAndroid
                                    .isRatio16And9(widthMain, heightMain)) {
                                widthMainOutput = 320;
                                heightMainOutput = 180;
                            }else {
                                AppLog.camera("PCF wow, why doesn't the size have expected ratio 16:9 or 4:3 ??? It is " +
                                        widthMain + "," + heightMain);
                                // Any other ratio keeps the width of 320 and uses a height of 180.
                                heightMainOutput = 180;
                            }

                            // The frame rate follows the main capturer, or 30 when there is none.
                            adaptOutputFormat(secondVideoSource, 320, heightMainOutput, mCameraCapturer != null ? mCameraCapturer.getCapturerFrameRate() : 30);

                            CameraCapturer ipCamCapturer = (CameraCapturer) currentFound.capturer;

                            if(mCameraCapturer != null && ipCamCapturer != null){
                                mCameraCapturer.addExtraCapturerObserver(ipCamCapturer.getCapturerObserver(), widthMain, heightMain, widthMainOutput, heightMainOutput);
                            }
                        }else{
                            // Any other combination gets no source and returns a null track
                            // handle.
                            logging("PCF createVideoTrack with a strange case!!!");
                            trackPtr = 0;
                        }
                    }
                }
            }
        }
        logging("PCF createVideoTrack finished! Main stream ? " + currentFound.isSend());

        // Only sending streams are reported, with the logged-in user as leader and screencast or
        // audiovideo as the track type.
        if(currentFound.isSend()){
            onRemoteVideoTrackEvent(true, isScreenCast ? "screencast" : "audiovideo", uId, loggedInUserId, ParticipantStreamInfo.normalSize);
        }
        return trackPtr;
    }

    /**
     * Logs each frame of another thread's current stack under the PCF tag. Nothing is logged for a
     * null thread or an empty stack.
     */
    private static void printStackTrace(Thread thread, String step) {
        if (thread != null) {
            StackTraceElement[] traces = thread.getStackTrace();
            if (traces.length > 0) {
                Logging.d("PCF", step + " stacks trace:");
                for (StackTraceElement trace : traces) {
                    Logging.d("PCF", trace.toString());
                }
            }
        }
    }

    public static void printStackTraces() {
    }

    /**
     * Attaches cb to the stream's remote renderer. If that renderer does not exist yet, a view for
     * an id without an underscore is kept for onAddRemoteVideo. Ids with one, such as
     * u42_screen_sharing, are not kept.
     */
    public void bindRemoteView(String streamId, VideoRenderer.Callbacks cb) {
        VideoRenderer renderer = mRemoteVideoRenderers.get(streamId);
        AppLog.render("-- PCF bindRemoteView: display-render? "
                + (cb != null) + ", sid = " + streamId
                + ", view renderer = " + (renderer != null));
        if (renderer == null) {
            if (!streamId.contains("_"))
                mRemoteRendererBinding = cb;
            return;
        }
        ((ProxyRenderer) renderer.getCallbacks()).setTarget(cb);
        ((ProxyRenderer) renderer.getCallbacks()).setLogger(
                attachedSession.getLogger());
    }

    public void bindScreenSharingView(String streamId, VideoRenderer.Callbacks cb) {
        AppLog.render("-- PCF bindScreenSharingView: sid = "
                + streamId);
        bindRemoteView(streamId, cb);
    }

    /**
     * The main local renderer is stored under the logged-in user id, which is the main stream's
     * id.
     */
    public void bindLocalView(VideoRenderer.Callbacks cb) {
        VideoRenderer renderer = mLocalVideoRenderers.get(loggedInUserId);
        AppLog.render("-- PCF bindLocalView: display-render? "
                + (cb != null) + ", video-renderer ? "
                + (renderer != null));
        if (renderer == null) {
            return;
        }
        ((ProxyRenderer) renderer.getCallbacks()).setTarget(cb);
        ((ProxyRenderer) renderer.getCallbacks()).setLogger(
                attachedSession.getLogger());
    }

    public void bindLocal2View(String streamId, VideoRenderer.Callbacks cb) {
        VideoRenderer renderer = mLocalVideoRenderers.get(streamId);
        AppLog.render("-- PCF bindLocal2View: display-render? "
                + (cb != null) + ", video-renderer ? "
                + (renderer != null));
        if (renderer == null) {
            return;
        }
        ((ProxyRenderer) renderer.getCallbacks()).setTarget(cb);
        ((ProxyRenderer) renderer.getCallbacks()).setLogger(
                attachedSession.getLogger());
    }

    /**
     * Binds the first remote renderer in insertion order. When there is none yet, the view waits
     * in mRemoteRendererBinding.
     */
    public void bindRemoteView(VideoRenderer.Callbacks cb) {
        AppLog.render("-- PCF bindRemoteView: display-render? "
                + (cb != null) + " released ? " + released);

        if (released) {
            return;
        }
        // Only the first remote renderer is bound
        for (VideoRenderer renderer : mRemoteVideoRenderers.values()) {
            ((ProxyRenderer) renderer.getCallbacks()).setTarget(cb);
            ((ProxyRenderer) renderer.getCallbacks()).setLogger(
                    attachedSession.getLogger());
            break;
        }
        if (mRemoteVideoRenderers.isEmpty()) {
            mRemoteRendererBinding = cb;
        }
    }

    /**
     * onAddRemoteVideo must already have run for the same id, because the renderer is read without
     * a null check. For a screencast track the leader is the part of the id before the first
     * underscore, so u42_screen_sharing gives u42; other tracks use the id itself.
     */
    public long createRemoteVideoRenderer(String streamId, String trackId) {
        VideoRenderer renderer = mRemoteVideoRenderers.get(streamId);
        long address = renderer.nativeVideoRenderer;
        logging("PCF @createRemoteVideoRenderer "
                + streamId + "/" + trackId + ", will return > " + address);
        onRemoteVideoTrackEvent(true, trackId, streamId,
                "screencast".equals(trackId) ? streamId.split("_")[0] : streamId,
                "");
        return address;
    }

    /**
     * Adds a further renderer on the main track for a second view. Each bind creates a new
     * renderer and only the latest is kept in secondLocalVideoRenderer, so unbinding detaches only
     * that one. Binding does nothing before the main track exists.
     */
    public void bindLocalViewToDisplay(boolean bind, SurfaceViewRenderer cb) {
        AppLog.render("-- PCF bindLocalViewToDisplay: display-render? "
                + (cb != null) + ", bind = " + bind
                + ", mainVIdeoTrack?" + (mainVideoTrack != null));
        if(bind){
            if(mainVideoTrack == null){
                return;
            }
            ProxyRenderer proxy = new ProxyRenderer(loggedInUserId);
            VideoRenderer renderer = new VideoRenderer(proxy);
            secondLocalVideoRenderer = renderer;
            proxy.setNativeRendererAddress(renderer.nativeVideoRenderer);
            mainVideoTrack.addRenderer(renderer);
            ((ProxyRenderer) renderer.getCallbacks()).setTarget(cb);
            ((ProxyRenderer) renderer.getCallbacks()).setLogger(
                    attachedSession.getLogger());
        } else if(secondLocalVideoRenderer != null){
            ((ProxyRenderer) secondLocalVideoRenderer.getCallbacks()).setTarget(null);
        }

    }

    /**
     * Works like bindLocalViewToDisplay for a remote stream, wrapping the stored native track
     * handle in a new VideoTrack to add the extra renderer. Ids without a stored handle are
     * ignored.
     */
    public void bindRemoteViewToDisplay(boolean bind, String uId, SurfaceViewRenderer renderer) {

        AppLog.render("-- PCF bindRemoteViewToDisplay: display-render? "
                + (renderer != null) + ", sid = " + uId
                + ", bind = " + bind);
        if(bind){
            if (!remoteVideoTrackAddresses.containsKey(uId)) {
                logging("Remote video track is not created, just ignore");
                return;
            }
            ProxyRenderer proxy = new ProxyRenderer(uId);
            VideoRenderer mRendererTmp = new VideoRenderer(proxy);
            secondRemoteVideoRenderer = mRendererTmp;
            proxy.setNativeRendererAddress(mRendererTmp.nativeVideoRenderer);
            long remoteVTrackAddr = remoteVideoTrackAddresses.get(uId);
            VideoTrack remoteVideoTrack = new VideoTrack(remoteVTrackAddr);
            remoteVideoTrack.addRenderer(mRendererTmp);
            ((ProxyRenderer) mRendererTmp.getCallbacks()).setTarget(renderer);
            ((ProxyRenderer) mRendererTmp.getCallbacks()).setLogger(
                    attachedSession.getLogger());
        }else if(secondRemoteVideoRenderer != null){
            ((ProxyRenderer) secondRemoteVideoRenderer.getCallbacks()).setTarget(null);
        }
    }

    /**
     * Disposes the stream's sink and returns whether one existed.
     */
    public boolean onRemoveRemoteAudio(String streamId, String displayName) {
        logging("PCF @onRemoveRemoteAudio > " + streamId + "/" + displayName);
        AppLog.verbose("PCF @onRemoveRemoteAudio > " + streamId + "/" + displayName);
        boolean result = false;
        AudioTrackSink removedSink = mRemoteAudioTrackSink.remove(streamId);
        if (removedSink != null) {
            logging("PCF @onRemoveRemoteAudio " + removedSink.nativeAudioSinker_);

            removedSink.dispose();
            result = true;
        }
        return result;
    }

    /**
     * The track handle is forgotten even after release, which keeps bindRemoteViewToDisplay from
     * wrapping a removed track. The listener and the renderer are handled only before release,
     * because releaseResource already disposes every renderer.
     */
    public boolean onRemoveRemoteVideo(String uId, String displayName) {
        logging("PCF @onRemoveRemoteVideo > " + uId + "/" + displayName + " released ? " + released);

        AppLog.verbose("PCF @onRemoveRemoteVideo > " + uId
                + "/" + displayName);
        remoteVideoTrackAddresses.remove(uId);

        if (released) {
            return true;
        }

        onRemoteVideoTrackEvent(false, displayName, uId,
                "screencast".equals(displayName) ? uId.split("_")[0] : uId,
                "");
        boolean result = false;
        VideoRenderer removedRenderer = mRemoteVideoRenderers.remove(uId);
        if (removedRenderer != null) {
            ((ProxyRenderer) removedRenderer.getCallbacks()).setTarget(null);
            removedRenderer.dispose();
            result = true;
        }

        logging("PCF @onRemoveRemoteVideo > " + uId + ", result=" + result
                +", now map size = " + mRemoteVideoRenderers.size() + ", " + mRemoteVideoRenderers.keySet().toString());
        return result;
    }

    /**
     * Tears down a local stream. It drops the typed capturer reference, reports the removal,
     * detaches the local renderer and frees the native source. Sources are matched to their typed
     * fields by identity, so each field is cleared only for its own source.
     */
    public void removeVideoTrack(String userId, String mUserName,
                                 boolean isScreenCast, String cause) {
        AppLog.verbose("PCF @removeVideoTrack " + userId + ", " + mUserName + ", " + isScreenCast + ", " + cause);

        // An undeclared id counts as the main sending stream in one-to-one calls and not in
        // meetings.
        boolean isSending = !isMCU;
        UserStreamInfo currentFound = findStreamById(userId);
        if(currentFound != null){
            AppLog.verbose("PCF @removeVideoTrack stream = " + currentFound.toString());
            isSending = currentFound.isSourceDefault() && currentFound.isSend();

            if(currentFound.isSourceThree()){
                externalCameraCapturer = null;
            }else if(currentFound.isSourceCustom()){
                ipCameraCapturer = null;
            }else if(currentFound.isScreencast()){
                screenSharingCapturer = null;
            }
        }
        // Removing this user's screencast also drops the screen-share audio handle, so later audio
        // buffers are rejected.
        if (isScreenCast && userId.startsWith(loggedInUserId)) {
            audio_source = -1;
        }

        // Only the cause "destroyed" on the main sending stream stops and disposes the camera;
        // other causes leave it running.
        if("destroyed".equals(cause)){
            if(isSending){
                stopCapturingFirst();
            }
        }

        // removedStreams, filled by the latest updateStreams, tells whether the removed stream was
        // a sending one; receiving streams from that set are not reported. Ids that are not in
        // that set are reported too.
        UserStreamInfo oldStream = removedStreams.get(userId);

        if(oldStream == null || oldStream.isSend()) {
            onRemoteVideoTrackEvent(false, isScreenCast ? "screencast" : "audiovideo", userId, loggedInUserId, ParticipantStreamInfo.normalSize);
        }

        // The local renderer is taken out of the map and detached from its view.
        VideoRenderer mRenderer = mLocalVideoRenderers.remove(userId);
        if (mRenderer != null) {
            ((ProxyRenderer) mRenderer.getCallbacks()).setTarget(null);
        }
        synchronized (mVideoSources){
            if (mVideoSources.containsKey(userId)) {
                VideoSource videoSource = mVideoSources.get(userId);
                mVideoSources.remove(userId);
                if (videoSource == mainVideoSource) {
                    mainVideoSource = null;
                }

                if (videoSource == screenSharingSource) {
                    screenSharingSource = null;
                }

                if(videoSource == externalCameraVideoSource){
                    externalCameraVideoSource = null;
                }
                if(videoSource == ipCameraVideoSource){
                    ipCameraVideoSource = null;
                }

                if(videoSource == secondVideoSource){
                    secondVideoSource = null;
                }

                nativeReleaseVideoSource(videoSource.nativeSource);
            }
        }
    }

    private boolean isSentSubcribe = false;
    private boolean isSynchronized = false;
    private boolean isControllingExternalCamera = false;

    /**
     * Routes pushed byte frames to the USB capturer when it is a separate stream, and otherwise
     * into the main capturer once the main source exists. After the main camera stops, frames are
     * dropped unless the USB camera is a separate stream.
     */
    public void putExternalCameraFrame(byte[] data, int width, int height, int strides) {
        if (released || (capturingStopped && !isExternalCameraAsNewStream)) return;
        if(isExternalCameraAsNewStream) {
            if (externalCameraCapturer != null) {
                externalCameraCapturer.putExternalCameraFrame(data, width, height, strides, 0);
            }
        }else if(mainVideoSource != null) {
            mCameraCapturer.putExternalCameraFrame(data, width, height, strides, 0);
        }
    }

    /**
     * Texture frames from the IP camera go to its capturer. They are dropped after release, or
     * after the main camera stopped while the external camera is not a separate stream.
     */
    public void putIpCameraFrame(int textureId, int width, int height, float[] transformMatrix, int rotation, long timeStampNs, int textureType){
        if (released || (capturingStopped && !isExternalCameraAsNewStream)) return;
        if(ipCameraCapturer != null) {
            ipCameraCapturer.putTextureFrame(textureId, width, height, transformMatrix, rotation, timeStampNs, textureType);
        }
    }

    public void putExternalTextureFrame(int textureId, int width, int height, float[] transformMatrix, int rotation, long timeStampNs, int textureType, SurfaceTextureHelper helper) {
        if (released || (capturingStopped && !isExternalCameraAsNewStream)) return;
        if (isExternalCameraAsNewStream) {
            if (externalCameraCapturer != null) {
                externalCameraCapturer.putExternalTextureFrame(textureId, width, height, transformMatrix, rotation, timeStampNs, textureType, helper);
            }
        } else if (mainVideoSource != null) {
            mCameraCapturer.putExternalTextureFrame(textureId, width, height, transformMatrix, rotation, timeStampNs, textureType, helper);
        }
    }

    /**
     * Unlike the other put methods, this one has no release or null check, so it may only be
     * called while the main capturer exists.
     */
    public void putTextureFrame(int textureId, int width, int height, float[] transformMatrix, int rotation, long timeStampNs) {
        mCameraCapturer.putTextureFrame(textureId, width, height, transformMatrix, rotation, timeStampNs, 0);
    }

    /**
     * Screen frames are also dropped whenever capturingStopped is set, by stopCapturingFirst or by
     * a pause without a capturer, because that flag is shared with the main camera.
     */
    public void putScreenShareFrame(int textureId, int width, int height, int fboID, int rotation, float[] transformMatrix, int captureType, long timeStampNs, int format) {
        if (released || capturingStopped) return;
        if (screenSharingCapturer != null) {
            screenSharingCapturer.putExternalTextureFrame(textureId, width, height, fboID, rotation, transformMatrix, captureType, timeStampNs, format);
        }
    }

    public void putScreenShareFrame(byte[] data, int width, int height, int strides, int rotate_degree) {
        if (released || capturingStopped) return;
        if (screenSharingCapturer != null) {
            screenSharingCapturer.putExternalCameraFrame(data, width, height, strides, rotate_degree);
        }
    }

    /**
     * The listener is kept for createVideoTrack. It is attached now only when a capturer exists
     * and capturing was not stopped.
     */
    public void setOnCameraEventListener(OnCameraEventListener listener) {
        onOnCameraEventListener = listener;
        if (mCameraCapturer != null && listener != null && !capturingStopped) {
            mCameraCapturer.addOnCameraEventListener(listener);
        }
    }

    public VideoRenderer getRemoteVideoRenderer(String streamId) {
        return mRemoteVideoRenderers.get(streamId);
    }

    public CameraCapturer getScreenSharingCapturer() {
        return screenSharingCapturer;
    }

    public CameraCapturer getIpCameraCapturer() {
        return ipCameraCapturer;
    }

    public void setTextureView(TextureView textureView) {
        if(mCameraCapturer == null){
            return;
        }
        mCameraCapturer.setTextureView(textureView);
    }

    public void setTranslate(float x, float y){
        if ((mCameraCapturer != null
                && (!isUsingExternalCamera || isExternalCameraAsNewStream))) {
            mCameraCapturer.setTranslate(x, y);
        }
    }

    public String getExtraInfo(){
        return "isUsingExternalCamera = " + isUsingExternalCamera + ", isUsingIPCamera = " + isUsingIPCamera
                + "\n isControllingExternalCamera = " + isControllingExternalCamera + ", isExternalCameraAsNewStream = " + isExternalCameraAsNewStream;
    }

    /**
     * State of the two-step codec switch. isWaitingUpdateCodec holds new requests in the queue,
     * the two permission fields hold the keys of the two steps, and
     * resumePendingUpdateStreamAfterUpdateCodec makes the next answer drain the queue.
     */
    private boolean isWaitingUpdateCodec;
    private ParticipantPermissions requestChangeVideoCodec;
    private ParticipantPermissions requestOffAllVideo;
    private boolean resumePendingUpdateStreamAfterUpdateCodec;

    /**
     * Stops and disposes the main camera and marks a request as in flight, so new stream requests
     * are queued, then sends the streams again. Any codec other than H264 is sent at once through
     * updateCurrentStream.
     */
    public void setPreferCodec(String codec){
        stopCapturingFirst();
        isWaitingStreamUpdate = true;
        resumePendingUpdateStreamAfterUpdateCodec = true;
        preferCodec = codec;

        // Switching to H264 first turns all video off, then re-enables it with the new codec
        if("H264".equals(codec)){
            isWaitingUpdateCodec = true;
            offVideoAllCurrentStream();
        }else{
            updateCurrentStream();
        }
    }

    /**
     * Sends the current streams through toEncoderJson, not the Enabled variant used elsewhere,
     * under a timestamp key. The key is stored in requestOffAllVideo so both answer handlers can
     * recognise it.
     */
    private void offVideoAllCurrentStream(){
        synchronized (myStreams) {

            String theCamera = UserStreamInfo.toEncoderJson(
                    myStreams.values(), isMCU);

            String key = String.valueOf(System.currentTimeMillis());

            requestOffAllVideo = new ParticipantPermissions(key, false,false, true, false, true, true, false, true, false);

            boolean result;
            String requestType = "update";
            result = isMCU ?
                    nativeRequestUpdateStreamsInMCU(peerCallPtr, key, requestType, theCamera)
                    : nativeRequestUpdateStreams(peerCallPtr, key, theCamera);

            logging("PCF @updateCurrentStream: requestKey = " + requestType
                    + ", result=" + result + ", mid=" + key + ", json=" + theCamera);

        }
    }

    /**
     * Covers only the main camera and microphone, with no external cameras and no screen share.
     * The empty key makes the full form use a timestamp.
     */
    public ParticipantPermissions requestStreamUpdate(boolean cameraOn, boolean audioOn){
        return requestStreamUpdate("", cameraOn, audioOn, false, false, false, false, false, false, false);
    }

    private String preferCodec = "";
    private float bitrate = 1;

    /**
     * The multiplier goes to the main sending stream through an immediate resend of the current
     * streams.
     */
    public void setBitrate(float multiplier){
        bitrate = multiplier;
        updateCurrentStream();
    }

    public float getBitrate() {
        return bitrate;
    }

    /**
     * mapRequestStream holds requests that were sent and not yet answered, keyed by request id. An
     * entry stays after a denial so its retry count carries over, and is removed on success. The
     * pending list is first in, first out.
     */
    private Map<String, ParticipantPermissions> mapRequestStream = new HashMap<>();
    private List<ParticipantPermissions> pendingReuqestMessage = new ArrayList<>();
    /***
     *
     * @param key
     * @param cameraOn
     * @param audioOn
     * @param hasExternalCameraUsb
     * @param externalCameraUsbOn
     * @param externalCameraUsbHasAudio
     * @param isSharingScreen
     */
    public ParticipantPermissions requestStreamUpdate(String key, boolean cameraOn,
                                                      boolean audioOn,
                                                      boolean hasExternalCameraUsb,
                                                      boolean externalCameraUsbOn,
                                                      boolean externalCameraUsbHasAudio,
                                                      boolean hasExternalCameraIp,
                                                      boolean externalCameraIpOn,
                                                      boolean externalCameraIpHasAudio,
                                                      boolean isSharingScreen) {

        // Builds the complete wanted set of outgoing streams and sends it as one request. While
        // another request waits, or during a codec switch, the request is queued and null is
        // returned. Otherwise the permissions of the sent request are returned, or null after
        // release or if building fails.
        logging("PCF requestStreamUpdate " + key + ", " + cameraOn + ", " + audioOn
                + ",>> externalCam ? " + hasExternalCameraUsb + ", " + externalCameraUsbOn  + ", " + externalCameraUsbHasAudio
                + ",>> ip- "        + hasExternalCameraIp + ", " + externalCameraIpOn + ", " + externalCameraIpHasAudio
                + ", screenshare- " + isSharingScreen
                + ", release ? " + released);
        if(released){
            return null;
        }

        // An empty key becomes the current time in milliseconds, which also serves as the request
        // id.
        if(TextUtils.isEmpty(key)) {
            key = String.valueOf(System.currentTimeMillis());
        }

        String requestId = key;

        ParticipantPermissions newRequestMessage = new ParticipantPermissions(
                key, hasExternalCameraUsb, cameraOn, audioOn, externalCameraUsbOn,
                externalCameraUsbHasAudio, hasExternalCameraIp, externalCameraIpOn, externalCameraIpHasAudio, isSharingScreen);

        // Preventing send many request updating at once
        // Check if in process for updating streams
        if (isWaitingStreamUpdate || isWaitingUpdateCodec) {
            logging("PCF requestStreamUpdate pending" + requestId
                    + ", release ? " + released);
            // Store message and waiting for next update
            pendingReuqestMessage.add(newRequestMessage);
        } else {
            // Send request updating stream
            isWaitingStreamUpdate = true;

            // The related receiving sub-stream is added only in meetings, outside two build
            // variants, with the camera on, and when the configured meeting resolution is at least
            // VGA width.
            boolean need2ndStream = isMCU && !NgnProject.isSgBuild && cameraOn && !NgnProject.isCsiBuild() && CameraUtils
                    .getVideoResolution(false)[0] >= CameraUtils.VideoGraphicSize.VGA.width;

            try {
                Map<String, UserStreamInfo> newStates = new TreeMap<>();

                // The main stream is always declared, even with camera and microphone off.
                UserStreamInfo active = UserStreamInfo.createDefault(true);
                active.setStreamId(INTERNAL_CAMERA_STREAM_ID);

                active.bitrateMultiplier = bitrate;
                if(!TextUtils.isEmpty(preferCodec)) {
                    active.videoCodec = preferCodec;
                }
                active.videoOn = cameraOn;
                // requestedAudioTrack starts true, and it is only combined with OR here or set to
                // true again, so the main stream is always declared with audio. Silencing is done
                // through setMicrophoneMute.
                active.audioOn = audioOn || requestedAudioTrack;
                requestedAudioTrack = audioOn || requestedAudioTrack;
                newStates.put(active.getSessionId(), active);

                // A USB camera stream is declared only when it exists and has video or audio on;
                // its audio is always declared off. The capturer already stored on an existing
                // stream is reused, otherwise a new one is created.
                if(hasExternalCameraUsb && (externalCameraUsbOn || externalCameraUsbHasAudio)) {
                    key = EXTERNAL_USB_CAMERA_STREAM_ID;
                    UserStreamInfo inactive = UserStreamInfo.createCameraVideo(true);
                    inactive.setStreamId(key);
                    if(!TextUtils.isEmpty(preferCodec)) {
                        inactive.videoCodec = preferCodec;
                    }

                    inactive.videoOn = externalCameraUsbOn;
                    inactive.audioOn = false;
                    UserStreamInfo old = findStreamById(inactive
                            .getSessionId());
                    inactive.setCapturer(old != null ? old.capturer : createSecondVideoCapturer(key));

                    newStates.put(inactive.getSessionId(), inactive);

                } // end adding external usb camera state

                if(hasExternalCameraIp && (externalCameraIpOn || externalCameraIpHasAudio)) {
                    key = IP_CAMERA_STREAM_ID;
                    UserStreamInfo inactive = UserStreamInfo.createExternalVideo(true);
                    inactive.setStreamId(key);
                    if(!TextUtils.isEmpty(preferCodec)) {
                        inactive.videoCodec = preferCodec;
                    }
                    inactive.videoOn = externalCameraIpOn;
                    inactive.audioOn = false;
                    UserStreamInfo old = findStreamById(inactive
                            .getSessionId());
                    inactive.setCapturer(old != null ? old.capturer : createSecondVideoCapturer(key));

                    newStates.put(inactive.getSessionId(), inactive);

                } // end adding ip camera state

                // add stream for subscribing
                if(need2ndStream){
                    // The sub-stream id is the user id plus "_1", with the main stream as its
                    // related stream, so updateStreams copies the main video state to it.
                    key = loggedInUserId + "_1";
                    UserStreamInfo subscribing = UserStreamInfo.createDefault(false);
                    subscribing.setStreamId(key);
                    subscribing.setRelatedStreamId(loggedInUserId);
                    if(!TextUtils.isEmpty(preferCodec)) {
                        subscribing.videoCodec = preferCodec;
                    }
                    subscribing.videoOn = cameraOn;
                    UserStreamInfo old = findStreamById(subscribing
                            .getSessionId());
                    subscribing.setCapturer(old != null ? old.capturer : createSecondVideoCapturer(key));
                    newStates.put(subscribing.getSessionId(), subscribing);
                }

                key = SCREENSHARE_STREAM_ID;

                // Each request that includes screen sharing creates a new capturer for it. A
                // request without it disposes the current screen-share capturer.
                if(isSharingScreen) {
                    UserStreamInfo screencast = UserStreamInfo.createScreencastWithAudio(true);
                    screencast.setStreamId(key);
                    screencast.videoOn = true;
                    screencast.audioOn = true;
                    screencast.setCapturer(createSecondVideoCapturer(key));
                    newStates.put(screencast.getSessionId(), screencast);
                }else{
                    if(screenSharingCapturer != null) {
                        screenSharingCapturer.dispose();
                        screenSharingCapturer = null;
                    }
                }

                // The key variable is reused here as the MCU request type, while requestId keeps the
                // original request id; the type is start or stop screenshare only when the
                // screencast stream is being added or removed.
                key = "update";
                // These lookups must run before updateStreams below, because they compare the
                // request with the previous stream set.
                if(isSharingScreen && findStreamById(SCREENSHARE_STREAM_ID) == null){
                    key = "start_screenshare";
                }else if(!isSharingScreen && findStreamById(SCREENSHARE_STREAM_ID) != null){
                    key = "stop_screenshare";
                }

                String theCamera = UserStreamInfo.toEncoderJsonEnabled(
                        newStates.values(), isMCU);
                logging("PCF @requestStreamUpdate: requestKey = " + key
                        + ", mid=" + requestId + ", json=" + theCamera);
                // The retry count is copied from an earlier entry with the same key, which is how
                // OnDenyUpdateSignaling's limit works across retries.
                ParticipantPermissions participantPermissions = mapRequestStream.get(requestId);
                if (participantPermissions != null) {
                    newRequestMessage.retryCount = participantPermissions.retryCount;
                }
                // Stored before sending, so an answer that arrives quickly still finds its entry.
                mapRequestStream.put(requestId, newRequestMessage);

                // myStreams is updated before the native request, so createVideoTrack, which looks
                // streams up there, sees the requested entries.
                updateStreams(newStates);

                boolean result = false;

                if (isMCU) {
                    // In meetings a request without audio also mutes the microphone locally,
                    // because the main stream is still declared with audio.
                    if (!audioOn) {
                        setMicrophoneMute(true);
                    }
                    result = nativeRequestUpdateStreamsInMCU(peerCallPtr, requestId, key, theCamera);
                } else {
                    result = nativeRequestUpdateStreams(peerCallPtr, requestId, theCamera);
                }

                logging("PCF @requestStreamUpdate: requestKey = " + key
                        + ", result=" + result + ", mid=" + requestId);
                return newRequestMessage;
            } catch (Exception e) {
                logging("PCF @requestStreamUpdate FAILED to construct json to update streams!");
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    private boolean requestedAudioTrack = true;

    /**
     * Minimum change in volume, in the sinks' units, that counts as worth reporting.
     */
    private int deltaVolume = 5;

    /**
     * Size saved by the chairman-control form of adjustCameraPreviewSize. While both values are
     * non-zero, count-based adjustments use this size instead.
     */
    private int widthSizeChairmanControl = 0;
    private int heightSizeChairmanControl = 0;
    /**
     * Sizes asked for through adaptOutputFormat before their source existed, keyed "source_N" with
     * the value "width_height_fps". createVideoTrack applies the width and height when it builds
     * that source.
     */
    private Map<String, String> adaptOutputSizes = new TreeMap<>();
    public static final String TRIAL_ENABLED = "Enabled";

    @Deprecated
    public static native void initializeFieldTrials(String fieldTrialsInitString);

    /**
     * Returns an empty string while the native library is not loaded.
     */
    public static String fieldTrialsFindFullName(String name) {
        return NativeLibrary.isLoaded() ? nativeFieldTrialsFindFullName(name) : "";
    }

    /**
     * Creates the native factory for the peer call and throws if it returns 0. On success this
     * instance becomes the one returned by getPCFactory, and one EGL context serves both rendering
     * and texture capture. The session is then looked up by native session id, or taken as the
     * active session when that id is not positive, and attached if found.
     */
    public PeerConnectionFactory(long peerCallPtr) {
        this.peerCallPtr = peerCallPtr;
        this.nativeFactory = nativeCreateSFPeerConnectionFactory(peerCallPtr);
        if (this.nativeFactory == 0L) {
            throw new RuntimeException("Failed to initialize PeerConnectionFactory!");
        } else {
            activeInstance = this;

            rootEglBase = EglBase.create();
            nativeSetVideoHwAccelerationSFOptions(this.nativeFactory, this.rootEglBase.getEglBaseContext(), this.rootEglBase.getEglBaseContext());

            mRemoteVideoRenderers = new LinkedHashMap<>();
            mLocalVideoRenderers = new LinkedHashMap<>();
            loggedInUserId = SessionManager.getInstance().getUserId();
            mRemoteAudioTrackSink = new LinkedHashMap<>();

            INTERNAL_CAMERA_STREAM_ID = loggedInUserId;
            EXTERNAL_USB_CAMERA_STREAM_ID = loggedInUserId + "_external_camera";
            IP_CAMERA_STREAM_ID = loggedInUserId + "_ip_camera";
            SCREENSHARE_STREAM_ID = loggedInUserId + "_screen_sharing";

            long sessionId = nativeGetSessionID(peerCallPtr);

            AvCallSession ngnSession = sessionId > 0?
                    AvCallSession.findSessionById(sessionId)
                    : AvCallSession.findActiveSession();
            logging("PeerConnectionFactory constructor, tryToBindSession ok ? " +
                    (ngnSession != null ? ngnSession.getId() : "") + ", peerCall=" + peerCallPtr);
            if (ngnSession != null) {
                attachSession(ngnSession);
            }
        }
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(nativeCreateLocalMediaStream(this.nativeFactory, label));
    }

    /**
     * Wraps the ICE servers in a default RTCConfiguration.
     */
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
                                               MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        return this.createPeerConnection(rtcConfig, constraints, observer);
    }

    /**
     * Returns null when either the native observer or the native connection cannot be created.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
                                               MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        long nativeObserver = nativeCreateObserver(observer);
        if (nativeObserver == 0L) {
            return null;
        } else {
            long nativePeerConnection = nativeCreatePeerConnection(this.nativeFactory, rtcConfig, constraints, nativeObserver);
            return nativePeerConnection == 0L ? null : new PeerConnection(nativePeerConnection, nativeObserver);
        }
    }

    public boolean startAecDump(int file_descriptor, int filesize_limit_bytes) {
        return nativeStartAecDump(this.nativeFactory, file_descriptor, filesize_limit_bytes);
    }

    /**
     * Creates a sinker for the file path, sets the callback for audio buffers, then starts
     * recording natively.
     */
    public void startRecordCall(String filePath, OnAudioRecordCallback onAudioRecordCallback) {
        audioRecorderSinker = new AudioRecorderSinker(filePath);
        audioRecorderSinker.setAudioBufferCallback(onAudioRecordCallback);
        nativeStartRecordCall(audioRecorderSinker.nativeAudioRecorderSinker_);
    }

    /**
     * Native recording stops before the callback is cleared and the sinker disposed; nothing
     * happens without a running recording.
     */
    public void stopRecordCall() {
        if (audioRecorderSinker != null) {
            nativeStopRecordCall(audioRecorderSinker.nativeAudioRecorderSinker_);
            audioRecorderSinker.setAudioBufferCallback(null);
            audioRecorderSinker.dispose();
            audioRecorderSinker = null;
        }
    }

    public void threadsCallbacks() {
        nativeThreadsCallbacks(this.nativeFactory);
    }

    public void stopAecDump() {
        nativeStopAecDump(this.nativeFactory);
    }

    /**
     * Releases session resources first when the attached session is still live, then frees the
     * native factory. releaseResource itself returns early in one-to-one calls with keepResource
     * set, or for another session id.
     */
    public void dispose() {
        logging("PCF @dispose()");
        if(attachedSession != null && !attachedSession.isReleased()) {
            releaseResource(attachedSessionId, "PCF dispose");
        }
        nativeFreeFactory(this.nativeFactory);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(nativeCreateAudioSource(nativeFactory,
                constraints));
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(
                nativeCreateAudioTrack(this.nativeFactory, id, source.nativeSource));
    }

    private boolean capturingStopped;

    /**
     * Stops and disposes the main capturer and sets capturingStopped. That flag makes frame
     * injection stop and keeps setOnCameraEventListener from attaching. Nothing happens without a
     * capturer, and createVideoTrack clears the flag when it builds a new one.
     */
    public void stopCapturingFirst() {
        if (mCameraCapturer != null) {
            mCameraCapturer.stopCapture(43);
            mCameraCapturer.dispose();
            mCameraCapturer = null;
            capturingStopped = true;
        }
    }

    /**
     * Creates a texture helper thread on the shared EGL context and a native source fed through an
     * observer, then initialises the capturer with both. Frames the capturer delivers to the
     * observer go into that native source.
     */
    public VideoSource createVideoSource(VideoCapturer capturer, String name, boolean isScreenCasting) {
        logging("PCF @createVideoSource " + name);
        EglBase.Context eglContext = this.rootEglBase == null ? null : this.rootEglBase.getEglBaseContext();

        SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create(name, eglContext);
        // Only the main camera gets the two extra helpers, and they share the main helper's
        // handler and so its thread.
        if(VIDEO_CAPTURER_THREAD_NAME.equals(name)){
            surfaceTextureHelper.setSubSurfaceTextureHelper(SurfaceTextureHelper.create1(name + "_1", eglContext, surfaceTextureHelper.getHandler()));
            surfaceTextureHelper.setArSurfaceTextureHelper(SurfaceTextureHelper.create1(name + "_2", eglContext, surfaceTextureHelper.getHandler()));
        }

        long nativeAndroidVideoTrackSource = nativeCreateVideoSource(this.nativeFactory, surfaceTextureHelper, isScreenCasting);
        AndroidVideoTrackSourceObserver capturerObserver = new AndroidVideoTrackSourceObserver(nativeAndroidVideoTrackSource);
        capturer.initialize(surfaceTextureHelper, ContextUtils.getApplicationContext(), capturerObserver);
        return new VideoSource(nativeAndroidVideoTrackSource);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(nativeCreateVideoTrack(this.nativeFactory, id, source.nativeSource));
    }

    private static void onSignalingThreadReady() {
    }

    private static void onWorkerThreadReady() {
    }

    private static void onNetworkThreadReady() {
    }

    /**
     * Writes to the session logger once a session is attached, otherwise to the app log.
     */
    private void logging(String msg) {
        if(attachedSession != null)
            attachedSession.getLogger().log(msg);
        else AppLog.info(msg);
    }

    /**
     * Reports false after release instead of asking the native call.
     */
    public boolean getLoudSpeaker() {
        return released ? false : nativeGetLoudSpeaker(peerCallPtr);
    }
    public void setMicrophoneMute(boolean mute) {
        if(released) return;
        nativeSetMicrophoneMute(peerCallPtr, mute);
    }

    public void setLoudSpeaker(boolean requestValue){
        if(released) return;
        nativeSetLoudSpeaker(peerCallPtr, requestValue);
    }
    public void setSpeakerMute(boolean mute){

        if(released) return;
        nativeSetSpeakerMute(peerCallPtr, mute);
    }

    public void startStopRecordingMicrophone(boolean isStartRecording){
        if(released) return;
        if(isStartRecording) {
            nativeStartRecordingMicrophone(peerCallPtr);
        }else{
            nativeStopRecordingMicrophone(peerCallPtr);
        }
    }

    public void checkAndRegatheringFailNetwork() {
        if(released) return;
        logging("PCF checkAndRegatheringFailNetwork");
        checkAndRegatheringFailNetwork(peerCallPtr);
    }

    /**
     * Null without a capturer; otherwise the camera's output size.
     */
    public Size getCameraCapture(){
        if(mCameraCapturer == null)
            return null;
        return new Size(
                mCameraCapturer.getCameraOutputWidth(),
                mCameraCapturer.getCameraOutputHeight());
    }

    public int getCapturerFrameRate(){
        if(mCameraCapturer == null)
            return 0;
        return mCameraCapturer.getCapturerFrameRate();
    }

    public int[][] getFullCameraAndFrameSizes(){
        int[][] result = null;
        if(mCameraCapturer == null)
            return result;

        return mCameraCapturer.getFullCameraAndFrameSizes();
    }

    /**
     * Does nothing for a zero width or height, after release, or without a source.
     */
    private void adaptOutputFormat(VideoSource videoSource, int width, int height, int fps){
        AppLog.camera("PCF adaptOutputFormat > " + width +", " + height +", ready ? " + videoSource + ", released ? " + released);
        if(width == 0 || height == 0){
            return;
        }
        if(!released && videoSource != null) {
            videoSource.adaptOutputFormat(width, height, fps);
        }
    }

    /***
     * @param source 2- screen sharing, 3- usb camera, 4- ip camera, otherwise the main camera.
     *               When the source is not created yet, the size is kept and applied later.
     */
    public void adaptOutputFormat(int width, int height, int fps, int source){

        // Sources 3 and 4 map to their own sources only while the external camera is a separate
        // stream; otherwise the main source is used. Example: adaptOutputFormat(640, 360, 15, 2)
        // before screen sharing starts stores "640_360_15" under "source_2".
        VideoSource videoSource = mainVideoSource;
        if(source == 2){
            videoSource = screenSharingSource;
        }else if(source == 3 && isExternalCameraAsNewStream){
            videoSource = externalCameraVideoSource;
        }else if(source == 4 && isExternalCameraAsNewStream){
            videoSource = ipCameraVideoSource;
        }

        AppLog.camera("PCF adaptOutputFormat 0 > " + width +", " + height +", " + fps +", source="+source + ", videoSource=" + videoSource);
        if(videoSource == null){
            adaptOutputSizes.put("source_" + source, width + "_" + height + "_" +fps);
        }else {
            adaptOutputFormat(videoSource, width, height, fps);
        }
    }

    /**
     * Last requested pause state of the main camera. onOpened reapplies it, and
     * adjustCameraPreviewSize refuses to change the format while it is set.
     */
    private boolean mMainCameraCpaturerPaused = false;
    /**
     * The flag is stored before the checks, so a pause asked for while nothing can be paused still
     * applies later. On resume in meetings with ADJUST_CAMERA_BY_PARTICIPANT_COUNT and a known
     * count, the target size is set from the count first. Without a capturer, capturingStopped is
     * set, which also stops frame injection.
     */
    public void pauseSendingVideo(boolean pause){
        mMainCameraCpaturerPaused = pause;
        if(released || capturingStopped){
            logging("PCF @pauseSendingVideo = "
                    + pause + ", but already released  ? "
                    + released + ", or  capturingStopped? " + capturingStopped);
            return;
        }
        if (mCameraCapturer != null) {
            boolean adjustCamera = SessionManager.getInstance().getConfiguration().getBoolean(
                    "ADJUST_CAMERA_BY_PARTICIPANT_COUNT",
                    false);
            boolean needAdjustSize = adjustCamera && !pause
                    && isMCU && latestVideoCount > 0;

            logging("PCF @pauseSendingVideo adjustCamera = " + adjustCamera + ", pause ? " + pause
                    + ", mcu ? " + isMCU + ", latestVideoCount = " + latestVideoCount);
            if(needAdjustSize) {
                int[] size = chooseSizeByCount(latestVideoCount);
                mCameraCapturer.setTargetSize(size[0], size[1]);
            }
            mCameraCapturer.pauseSendingVideo(pause);
        }else{
            capturingStopped = true;
            logging("PCF pauseSendingVideo return now! pause = " + pause);
        }
    }

    private int latestVideoCount = 0;
    private boolean released = false;

    /**
     * Maps a participant count to steps below the session send resolution: under 5 keeps it, 5–8
     * gives one step down, 9–15 two, 16–24 three, 25–35 four, 36–48 five, and 49 or more returns
     * CIF. Results narrower than CIF are raised to CIF. Example: count 12 gives stage -2, the size
     * two steps below the send width.
     */
    public int[] chooseSizeByCount(int count){
        int[] size = attachedSession.getSendResolution();

        int stage = 0;

        if(count < 5){
            stage = 0;
        }else if (count < 9){
            stage = -1;
        }else if (count < 16){
            stage = -2;
        }else if (count < 25){
            stage = -3;
        }else if (count < 36){
            stage = -4;
        }else if (count < 49){
            stage = -5;
        }else{//do not support >=49
            return new int[]{
                    CameraUtils.VideoGraphicSize.CIF.width, CameraUtils.VideoGraphicSize.CIF.height
            };
        }

        if(stage != 0){
            size = CameraUtils.getAdjacentVideoSize(size[0], stage);

            // When there is no adjacent size, CIF is returned.
            if(size == null){
                AppLog.camera("adjustCameraPreviewSize stop here because out-of-range");
                return stage > 0 ? null : new int[]{
                        CameraUtils.VideoGraphicSize.CIF.width, CameraUtils.VideoGraphicSize.CIF.height
                };
            }
            // Steps below CIF width are raised to CIF.
            if(size[0] < CameraUtils.VideoGraphicSize.CIF.width){
                AppLog.camera("adjustCameraPreviewSize stop here because nextSize = " + size[0]);

                size = new int[]{
                        CameraUtils.VideoGraphicSize.CIF.width, CameraUtils.VideoGraphicSize.CIF.height
                };
            }
        }

        return size;
    }

    /**
     * A size saved by chairman control overrides the count, and latestVideoCount is then left
     * unchanged.
     */
    public void adjustCameraPreviewSize(int videoCount, boolean unBind) {
        if (widthSizeChairmanControl != 0
                && heightSizeChairmanControl != 0) {
            AppLog.camera("adjustCameraPreviewSize IGNORE > widthSizeChairmanControl = "
                    + widthSizeChairmanControl
                    + ", heightSizeChairmanControl = "
                    + heightSizeChairmanControl);
            adjustCameraPreviewSize(widthSizeChairmanControl,
                    heightSizeChairmanControl, unBind);
            return;
        }


        latestVideoCount = videoCount;
        int[] size = chooseSizeByCount(latestVideoCount);

        AppLog.camera("adjustCameraPreviewSize > count = "
                + videoCount + ", defaultAttributes = "
                + unBind + ", width = " + size[0] + ", height = "
                + size[1]);
        adjustCameraPreviewSize(size[0], size[1], unBind);
    }

    /**
     * Uses camera id 0 and does not save the size as chairman control.
     */
    public void adjustCameraPreviewSize(int width, int height,
                                        boolean defaultAttributes) {
        adjustCameraPreviewSize(width, height, 0, defaultAttributes, false);
    }

    /**
     * Turns a named action into a size; unknown actions and a missing capturer do nothing.
     */
    public void adjustCameraPreviewSize(String action,
                                        boolean defaultAttributes) {
        AppLog.camera("adjustCameraPreviewSize > action = " + action
                + ", defaultAttributes = " + defaultAttributes);
        if (mCameraCapturer == null) {
            return;
        }
        int width = 0, height = 0;
        // "increase-remote-guidance" asks for HD, unless the camera already runs at a higher
        // resolution.
        if ("increase-remote-guidance".equals(action)) {
            width = CameraUtils.VideoGraphicSize.HD.width;
            height = CameraUtils.VideoGraphicSize.HD.height;
            if (mCameraCapturer
                    .isSmallerThanCurrent(width, height)) {
                AppLog.camera("adjustCameraPreviewSize ignored because camera opened with higher resolution!");
                return;
            }
        } else if ("adjust-screenshare".equals(action)) {
            int videoWidth = mCameraCapturer
                    .getCameraOutputWidth();
            int videoHeight = mCameraCapturer
                    .getCameraOutputHeight();
            if (CameraEnumerationAndroid.isRatio4And3(
                    videoWidth, videoHeight)) {
                width = 320;
                height = 240;
            } else if (CameraEnumerationAndroid.isRatio16And9(
                    videoWidth, videoHeight)) {
                width = 320;
                height = 160;
            } else {
                width = 0;
                height = 0;
            }
        } else {
            return;
        }

        adjustCameraPreviewSize(width, height, defaultAttributes);
    }

    /**
     * With saved set, the size becomes the chairman-control size that overrides later count-based
     * calls.
     */
    public void adjustCameraPreviewSize(int width, int height, int cameraId,
                                        boolean defaultAttributes, boolean saved) {
        if (saved) {
            widthSizeChairmanControl = width;
            heightSizeChairmanControl = height;
        }
        // While an external camera is being controlled, the USB capturer takes the change if it
        // exists, otherwise the IP capturer.
        if(isControllingExternalCamera) {
            if (externalCameraCapturer != null) {
                externalCameraCapturer.adjustCameraPreviewSize(width, height,
                        cameraId, defaultAttributes);
            } else if (ipCameraCapturer != null) {
                ipCameraCapturer.adjustCameraPreviewSize(width, height,
                        cameraId, defaultAttributes);
            }
        }else {
            if (mCameraCapturer == null) {
                return;
            }

            if (mMainCameraCpaturerPaused) {
                AppLog.camera("adjustCameraPreviewSize stop here because user already stoped before ");
                return;
            }

            mCameraCapturer.changeCaptureFormat(width, height, cameraId);
        }
    }

    /**
     * Only a device camera on the main stream can be closed here; otherwise the call is logged and
     * ignored.
     */
    public void closeCamera(int cameraId) {
        if (mCameraCapturer != null && (!isUsingExternalCamera || isExternalCameraAsNewStream)) {
            mCameraCapturer.closeCamera(cameraId);
        }else{
            logging("PCF closeCamera return > " + isUsingExternalCamera);
        }
    }

    /**
     * Without a capturer the handler gets error 99 at once. The UI handler is remembered only when
     * non-null, and the capturer reports through mCameraSwitchHandler, which initResource
     * installs.
     */
    public void switchARMode(CameraVideoCapturer.CameraSwitchHandler handler) {
        if(mCameraCapturer == null){
            if (handler != null) {
                handler.onCameraSwitchError(99, "mCameraCapturer is not initialized!");
            }
            return;
        }
        if (handler != null) {
            mUICameraSwitchHandler = handler;
        }
        mCameraCapturer.switchARMode(mCameraSwitchHandler);
    }

    /**
     * Same flow as switchARMode; the internal handler records the new camera id and facing before
     * the UI handler hears of it.
     */
    public void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler, boolean frontFacing) {
        if(mCameraCapturer == null){
            if (handler != null) {
                handler.onCameraSwitchError(99, "mCameraCapturer is not initialized!");
            }
            return;
        }
        if (handler != null) {
            mUICameraSwitchHandler = handler;
        }
        mCameraCapturer.switchCamera(mCameraSwitchHandler, frontFacing);
    }

    public void setControllingExternalCamera(boolean controlling){
        isControllingExternalCamera = controlling;
    }

    private boolean isUsingExternalCamera;
    private boolean isUsingIPCamera;
    private boolean isExternalCameraAsNewStream;

    /**
     * The capturer treats its input as an external camera only when that camera is in use and not
     * a separate stream; the flags also gate the camera controls above.
     */
    public void setUsingExternalCamera(boolean using, boolean asNewStream, boolean usingIpCamera) {
        AppLog.camera("PCF setUsingExternalCamera > using = " + using
                + ", openAsNewStream = " + asNewStream + ", ipCam = " + usingIpCamera);
        isUsingExternalCamera = using;
        isExternalCameraAsNewStream = asNewStream;
        isUsingIPCamera = usingIpCamera;
        if(mCameraCapturer != null) {
            mCameraCapturer.setUsingExternalCamera(using && !asNewStream);
        }else{
            AppLog.camera("PCF setUsingExternalCamera but mCameraCapturer is null!");
        }
    }

    CameraVideoCapturer.CameraSwitchHandler mUICameraSwitchHandler;

    CameraVideoCapturer.CameraSwitchHandler mCameraSwitchHandler;

    /**
     * Starts at the maximum camera count, and front facing is assumed only when that count is 1.
     * createVideoCapturer maps ids 0, 1 and 2 to a facing.
     */
    int latestCameraId = CameraUtils.getMaxCameraCount();
    boolean latestCameraFrontFacing = latestCameraId == 1;

    /**
     * False without a capturer or while an external camera replaces the main stream; otherwise
     * true when more than one camera id is listed.
     */
    public boolean allowSwitchCamera() {
        AppLog.debug("PCF @allowSwitchCamera > " + isUsingExternalCamera + ", isExternalCameraAsNewStream ? " + isExternalCameraAsNewStream);
        if(mCameraCapturer == null || (isUsingExternalCamera && !isExternalCameraAsNewStream))
            return false;
        String[] devices;
        if (mCameraEnumerator != null) {
            devices = mCameraEnumerator.getDeviceNames();
        } else {
            devices = CameraUtils.getCameraIds();
        }
        return devices != null && devices.length > 1;
    }

    /**
     * Returns null after release, when the shared context has been released.
     */
    public EglBase getRootEglBase(){
        return released? null : rootEglBase;
    }

    /**
     * Creates the local sink with the same volume throttling as the remote sinks and returns its
     * native address. releaseResource disposes it.
     */
    public long createLocalAudioTrackSink(String trackId) {
        logging("PCF @createLocalAudioTrackSink request audio sinker "
                + trackId + ", enabled track-sink-observer = " + ENABLE_AUDIO_TRACK_SINK_OBSERVER);

        localAudioTrackSink = new AudioTrackSink(trackId){
            @Override
            public void OnAudioRealTimeVolume(int volume) {
                if(notifyAudioTrackVolumeChange(streamId, this.volume, volume)){
                    this.volume = volume;
                }
            }
        };
        logging("PCF @createLocalAudioTrackSink request audio sinker return " + localAudioTrackSink.nativeAudioSinker_);
        return localAudioTrackSink.nativeAudioSinker_;
    }

    /**
     * In meetings a broken line releases the session's resources. All three callbacks are then
     * cleared in every case, so no further events reach the UI.
     */
    public void onBrokenLine() {
        if(isMCU) {
            releaseResource(attachedSessionId, "Broken line");
        }

        setPeerConnectionCallback(null);
        registerUserStreamEvent(null);
        registerDataChannelEvents(null);
    }

    public void setLatestVideoCount(int latestVideoCount) {
        this.latestVideoCount = latestVideoCount;
    }

    /**
     * Prepares media once the call is connected, for the attached session only. The third argument
     * acts as the microphone flag: it drives muting and the audio request. It also installs the
     * camera switch handler that switchCamera and switchARMode rely on.
     */
    public void initResource(long sessionId, boolean cameraOn, boolean externalCamOn){
        logging("PCF @initResource remote size = " + mRemoteVideoRenderers.size()
                + ", keepResource = " + keepResource + ", fromSessionId = " + sessionId
                + ", current attach session ID = " + attachedSessionId + ", isMcu ? " + isMCU
                + ", openCamera = " + cameraOn + ", openMicrophone = "+ externalCamOn);

        if(sessionId != attachedSessionId){
            return;
        }

        // In a one-to-one call with keepResource set and local renderers present, the existing
        // media is reused; the flag is used up and setup is skipped.
        if(keepResource && !isMCU && !mLocalVideoRenderers.isEmpty()){
            keepResource = false;
            return;
        }
        // Sessions whose media type is not video get no camera setup and no switch handler.
        if(!NgnMediaType.isVideoType(attachedSession.getMediaType())){
            logging("PCF @initResource ongoing session NOT type AV!");
            return;
        }

        // Meetings mute the microphone when it is not requested, and send a stream request only
        // when camera or microphone is on.
        if(attachedSession.hasMeetingId()){
            if(!externalCamOn) {
                setMicrophoneMute(true);
            }
            if(cameraOn || externalCamOn)
                requestStreamUpdate(cameraOn, externalCamOn);
        }

        // One-to-one calls open the camera here; meetings open it in createVideoTrack.
        if (!isMCU && cameraOn) {
            openCamera(true);
        }

        // Records the camera id and facing after each switch, so a later createVideoCapturer
        // reopens the same camera, then forwards to the UI handler.
        mCameraSwitchHandler =
                new CameraVideoCapturer.CameraSwitchHandler() {
                    @Override
                    public void onCameraSwitchDone(boolean frontFacing,
                                                   int currentCameraId) {
                        AppLog.camera("CAMERA_ID set {" + latestCameraId + "," + currentCameraId
                                + "," + getCameraBundle().id
                                + "; " + latestCameraFrontFacing + "," + frontFacing
                                + "," + getCameraBundle().facingFront + "}");
                        latestCameraId = currentCameraId;
                        latestCameraFrontFacing = frontFacing;
                        if (mUICameraSwitchHandler != null) {
                            mUICameraSwitchHandler.onCameraSwitchDone(frontFacing,
                                    currentCameraId);
                        }
                    }

                    @Override
                    public void onCameraSwitchError(int switchStatus, String errorDescription) {
                        if (mUICameraSwitchHandler != null) {
                            mUICameraSwitchHandler.onCameraSwitchError(switchStatus, errorDescription);
                        }
                    }
                };
    }

    public boolean isArCoreSession(){
        if(mCameraCapturer == null)
            return false;
        return mCameraCapturer.isArCoreSession();
    }

    public static final String VIDEO_FRAME_EMIT_TRIAL = "VideoFrameEmit";

    /**
     * Accepts levels 0 to 4 and ignores anything else. 0 turns logging off, 1 is verbose, 2 info
     * and 4 error; 3 keeps the platform log at the LS_WARNING default.
     */
    public static void setLogLevels(int level){
        if(level < 0 || level > 4){
            return;
        }
        MediaSessionMgr.SfDebugLevel sublibLevel = null;
        Logging.Severity severity = Logging.Severity.LS_WARNING;
        if(level == 0){
            sublibLevel = MediaSessionMgr.SfDebugLevel.SF_NONE;
            severity = Logging.Severity.LS_NONE;
        }else if(level == 1){
            sublibLevel = MediaSessionMgr.SfDebugLevel.SF_VERBOSE;
            severity = Logging.Severity.LS_VERBOSE;
        }else if(level == 2){
            sublibLevel = MediaSessionMgr.SfDebugLevel.SF_INFO;
            severity = Logging.Severity.LS_INFO;
        }else if(level == 3){
            sublibLevel = MediaSessionMgr.SfDebugLevel.SF_WARNING;
        }else if (level == 4){
            sublibLevel = MediaSessionMgr.SfDebugLevel.SF_ERROR;
            severity = Logging.Severity.LS_ERROR;
        }
        MediaSessionMgr.u(sublibLevel);
        Logging.enableLogToDebugOutput(severity);
    }

    ///////////////BEGIN DATA CHANNEL SUPPORT

    public void registerDataChannelEvents(AvCallSession.DataChannelListener dataChannelListener) {
        // Registering while the channel is open tells the listener it opened and replays buffered
        // messages in arrival order, then empties the buffer. Registering null only clears the
        // listener.
        logging("DC_REGISTER_CALLBACK registerDataChannelEvents ok ? " + (dataChannelListener != null));

        mDataChannelListener = dataChannelListener;
        if (isDataChannelOpened() && dataChannelListener != null) {
            mDataChannelListener.onChannelOpened("DC was opened!");
            synchronized (mIncomingMessageStorage) {
                if (!mIncomingMessageStorage.isEmpty()) {
                    for (String nextMsg : mIncomingMessageStorage) {
                        mDataChannelListener.onChannelMessage(nextMsg);
                    }
                    mIncomingMessageStorage.clear();
                }
            }
        }
    }

    /**
     * close all resources
     */
    public void releaseResource(long fromSessionId, String reason) {
        // Frees everything tied to the attached session, once. It does nothing in one-to-one calls
        // with keepResource set, for a different session id, or when already released.
        AppLog.lifecycle("PCF releaseResource 0" + ", session id = " + fromSessionId + ", reason = " + reason);

        logging("PCF @releaseResource keepResource = "
                + keepResource + ", released ? " + released + ", fromSessionId = "
                + fromSessionId + ", current attach session ID = " + attachedSessionId
                + ", isMcu ? " + isMCU);

        if(keepResource && !isMCU){
            return;
        }

        if(fromSessionId != attachedSessionId){
            return;
        }

        if(released){
            return;
        }

        // Set before teardown, so callbacks arriving during it take their early exits for the
        // released state.
        released = true;

        AppLog.lifecycle("releaseResource 1");

        if (mCameraEnumerator != null) {
            mCameraEnumerator.release();
            mCameraEnumerator = null;
        }

        if(requestChangeVideoCodec != null){
            requestChangeVideoCodec = null;
        }

        if(requestOffAllVideo != null){
            requestOffAllVideo = null;
        }

        if (pendingReuqestMessage != null) {
            pendingReuqestMessage.clear();
        }

        if (mapRequestStream != null) {
            mapRequestStream.clear();
        }

        if(myStreams != null) {
            myStreams.clear();
        }

        if(removedStreams != null) {
            removedStreams.clear();
        }

        if (localAudioTrackSink != null) {
            localAudioTrackSink.dispose();
            localAudioTrackSink = null;
        }

        for (AudioTrackSink track : mRemoteAudioTrackSink.values()) {
            track.dispose();
        }
        mRemoteAudioTrackSink.clear();

        if(mUICameraSwitchHandler != null){
            mUICameraSwitchHandler = null;
        }

        // A camera already stopped through stopCapturingFirst was disposed there, so it is skipped
        // here.
        if(mCameraCapturer != null && !capturingStopped) {
            mCameraCapturer.stopCapture(43);
            if (externalCameraCapturer != null) {
                externalCameraCapturer.stopCapture(43);
            }

            mCameraCapturer.dispose();
            capturingStopped = true;
        }

        if(mRemoteRendererBinding != null){
            mRemoteRendererBinding = null;
        }

        // Views are detached before each renderer is disposed, so no frame is handed to a view
        // after its renderer is gone.
        synchronized (mLocalVideoRenderers) {
            for (VideoRenderer next : mLocalVideoRenderers.values()) {
                ((ProxyRenderer) next.getCallbacks()).setTarget(null);
                next.dispose();
            }
        }

        mLocalVideoRenderers.clear();

        for (VideoRenderer next : mRemoteVideoRenderers.values()) {
            ((ProxyRenderer) next.getCallbacks()).setTarget(null);
            next.dispose();
        }
        mRemoteVideoRenderers.clear();


        // The shared EGL context is released here, and after this getRootEglBase returns null.
        rootEglBase.release();

        synchronized (mVideoSources) {
            for (VideoSource source : mVideoSources.values()) {
                if (source != null)
                    nativeReleaseVideoSource(source.nativeSource);
            }
            mVideoSources.clear();
        }

        if (mainVideoSource != null) {
            mainVideoSource = null;
        }

        if (screenSharingSource != null) {
            screenSharingSource = null;
        }

        if(externalCameraVideoSource != null){
            externalCameraVideoSource = null;
        }
        if(ipCameraVideoSource != null){
            ipCameraVideoSource = null;
        }
        if (secondVideoSource != null) {
            secondVideoSource = null;
        }
    }

    /**
     * Reports through onUserLeft with the add flag. Unlike the video event, it is sent even after
     * release.
     */
    private void onRemoteAudioTrackEvent(boolean add, String participantName, String sessionId, String info){
        AppLog.info(">>>>> onRemoteAudioTrackEvent: " + add + ", "
                + sessionId + ", " + participantName + ", " + info
                + ", callback ok ? " + (userStreamEventListener != null));
        AvCallSession.UserStreamListener l;
        synchronized (this) {
            l = userStreamEventListener;
        }
        if(l != null)
            l.onUserLeft(add, participantName, sessionId, info);
    }

    /**
     * Dropped once the factory is released or the session is terminating or terminated; otherwise
     * sent through onUserJoined.
     */
    private void onRemoteVideoTrackEvent(boolean add, String trackType, String sessionId, String leaderSessionId, String info){
        AppLog.info(">>>>> onRemoteVideoTrackEvent: " + add + ", "
                + sessionId + ", " + trackType + ", " + leaderSessionId
                + ", callback ok ? " + (userStreamEventListener != null)
        + ", invalid ? " + isInvalidConferenceState());

        if(isInvalidConferenceState()){
            return;
        }
        AvCallSession.UserStreamListener l;
        synchronized (this) {
            l = userStreamEventListener;
        }
        if(l != null)
            l.onUserJoined(add, trackType, sessionId, leaderSessionId, info);
    }

    //////end data channel support

    private MeetingRoom meetingSyncData;

    public MeetingRoom getMeetingSyncData() {
        return meetingSyncData;
    }

    private OnCameraEventListener onOnCameraEventListener;

    /**
     * Replacing the callback with null, as onBrokenLine does, silences every update outcome.
     */
    public void setPeerConnectionCallback(PeerConnectionCallback onPeerConnectionCallback){
        this.peerConnectionCallback = onPeerConnectionCallback;
    }

    /**
     * Asks the native side for a media report on every remote renderer and every declared local
     * stream; ignored after release.
     */
    public void getStreamInfo(){
        if(released){
            return;
        }

        for(String next : mRemoteVideoRenderers.keySet()) {
            nativeRequestMediaReport(peerCallPtr, next);
        }

        synchronized (myStreams) {
            for(UserStreamInfo stream: myStreams.values()){
                nativeRequestMediaReport(peerCallPtr, stream.getStreamId());
                logging("PCF @getStreamInfo: " + stream.toString());
            }
        }
    }

    /**
     * Returns to the meeting state before sync: camera and microphone off, main camera disposed,
     * the default camera choice restored, and sync and pause state cleared, so the next sync
     * message runs initResource again.
     */
    public void unSubcribe() {
        requestedAudioTrack = true;
        mapRequestStream.clear();
        // mapRequestStream is cleared first, so answers to older keys no longer match. The off
        // request is queued if another request is still in flight.
        requestStreamUpdate(false, false);
        stopCapturingFirst();
        latestCameraId = CameraUtils.getMaxCameraCount();
        latestCameraFrontFacing = latestCameraId == 1;
        isSentSubcribe = false;
        isSynchronized = false;
        meetingSyncData = null;
        mMainCameraCpaturerPaused = false;
        // Undoes any local mute from earlier requests without audio, so the next sync starts from
        // an unmuted microphone.
        setMicrophoneMute(false);
    }
}

/*
 * Receives meeting-control events from the data channel and applies them to the group-call screen
 * it was built with. Each handler reads and changes the screen's participants, streams, roles,
 * spotlight, hand-raise and camera state through ScreenGroupCall's static accessors. Handlers that
 * change participant data then call refreshParticipantCount. Stream and size events either queue a
 * layout task on the layout handler or call processPendingCommands directly, so the session's
 * command queue keeps moving. Work that touches views is posted to the UI thread as small task
 * objects that keep a reference to this listener.
 */
package com.pelnerio.norlevan.screen;

import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.mcu.ConferenceConfiguration;
import com.pelnerio.norlevan.mcu.DataChannelControlManager;
import com.pelnerio.norlevan.mcu.JsonMessage;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipantList;
import com.pelnerio.norlevan.mcu.MeetingLayoutHandler;

import app.conference.CallObservable;
import debug.DebugLog;
import app.notification.NotificationEngine;
import app.settings.UserAccount;
import app.util.UiHelper;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.media.camera.CameraUtils;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.ParticipantStreamInfo;
import org.norlevan.ngn.utils.AppLog;

/**
 * One instance is bound to one ScreenGroupCall for its whole life. The only state it keeps besides
 * that screen is the waiting-notice runnable, its animation and the last applied receiver limit.
 */
class ScreenGroupCallListener implements DataChannelControlManager.MeetingControlListener {

    /**
     * Target of every handler. All lookups go through ScreenGroupCall's static accessors with this
     * instance as the argument, so a listener never reaches any other screen.
     */
    final ScreenGroupCall screen;
    /**
     * Created once in the constructor. The same instance is posted each time the waiting notice is
     * shown.
     */
    Runnable hideNoticeRunnable;
    /**
     * Loaded lazily on the first waiting notice and reused after that, so the animation resource
     * is read only once per listener.
     */
    Animation waitingAnimation;
    private int lastReceiverLimit;

    /**
     * Starts lastReceiverLimit at -1, the same value onReceiverLimitation treats as "no limit
     * change" and skips.
     */
    ScreenGroupCallListener(ScreenGroupCall screen) {
        this.screen = screen;
        this.hideNoticeRunnable = new HideRootTask(this);
        this.lastReceiverLimit = -1;
    }

    /**
     * Static entry point so code holding only the listener can show the waiting notice; it
     * delegates straight to the private method.
     */
    static void showWaitingNotice(ScreenGroupCallListener listener) {
        listener.showWaitingAttendeeNotice();
    }

    // shows the number of waiting attendees, hidden again after 5 seconds
    private void showWaitingAttendeeNotice() {
        // The activity is only asked for when the animation is first needed. Later calls reuse the
        // loaded object.
        if (waitingAnimation == null) {
            waitingAnimation = AnimationUtils.loadAnimation(ScreenGroupCall.getActivity(screen), R.anim.push_down_in);
        }
        // Counts participants whose status is 1, the value that onSyncWaitingAttendee and
        // setMeetingState assign. For example, three entries with status 1 among ten gives a
        // notice built from 3.
        int waitingCount = 0;
        for (MCUMeetingParticipant participant : ScreenGroupCall.getParticipantList(screen).getData()) {
            if (participant.getStatus() == 1) {
                waitingCount++;
            }
        }
        // The waiting notice's text, its slide-in animation and its visibility are set in this
        // order. The view therefore animates in with the new count already in place.
        ScreenGroupCall.getWaitingNoticeBinding(screen).tvNotice.setText(screen.getString(R.string.notif_attendee_waiting, waitingCount));
        ScreenGroupCall.getWaitingNoticeBinding(screen).getRoot().startAnimation(waitingAnimation);
        ScreenGroupCall.getWaitingNoticeBinding(screen).getRoot().setVisibility(View.VISIBLE);
        // The hide task runs on the screen's handler after the delay. A second call within 5
        // seconds posts the same runnable again without removing the earlier post.
        screen.mHandler.postDelayed(hideNoticeRunnable, 5000L);
    }

    /**
     * Dispatches a stream-state event by kind: screen share, audio/video, or anything else. Every
     * path either queues a layout task, whose completion is left to the layout handler, or reaches
     * processPendingCommands itself. The needToNotify flag records which of the two happened.
     */
    @Override
    public void updateParticipant(final ParticipantStreamInfo streamInfo) {
        AppLog.verbose("    SGC onReceivedStreamStateEvent: " + streamInfo.participantId + ", "
                + streamInfo.streamId + ", " + streamInfo.streamType + ", "
                + streamInfo.state + ", " + streamInfo.parentId);
        // Stays true only when a layout task is queued below. Each branch that handles the event
        // without one clears it, so the final block resumes pending commands.
        boolean needToNotify = true;

        // A screen-share event that has a state starts sharing, but only in normal state or in
        // remote-guidance state with the test feature on. In any other state it is dropped. A
        // stateless event ends sharing only if sharing was actually started.
        if (streamInfo.isScreenShare()) { // Handle Screen Sharing
            if (!streamInfo.hasNoState()) {
                if (screen.isNormalState() || (ConferenceConfiguration.feature_Test && screen.isRemoteGuidanceState())) {
                    // The share stream is recorded on the meeting manager before the ScreenShare
                    // layout task is queued, so the task can find the stream when it runs.
                    ScreenGroupCall.getMeetingManager(screen).setScreenShareStream(streamInfo.participantId, streamInfo.streamId);
                    ScreenGroupCall.getLayoutHandler(screen).addStateTask(MeetingLayoutHandler.TaskMode.ChangeLayoutImmediate, ScreenGroupCall.MeetingState.ScreenShare);
                } else needToNotify = false;
            } else if (ScreenGroupCall.getMeetingManager(screen).isScreenShareStarted()) {
                ScreenGroupCall.getMeetingManager(screen).clearScreenShare();
                ScreenGroupCall.getLayoutHandler(screen).addTask(MeetingLayoutHandler.TaskMode.ChangeLayoutMediate);
            } else {
                needToNotify = false;
            }
        } else if (streamInfo.isAudioVideo()) {
            /** 1. Handle Adding/Changing Video Stream **/
            if (ScreenGroupCall.getMeeting(screen).isEducationMeeting()
                    && (ScreenGroupCall.getMeetingManager(screen).getLayoutMode() == 1
                    || ScreenGroupCall.getMeetingManager(screen).getLayoutMode() == 2
                    || !ScreenGroupCall.getMeetingManager(screen).isUsingGallery())) {
                // Education meetings using layout mode 1 or 2, or not using gallery, keep a fixed
                // layout. Only the pinned view's state is updated here, then the queue moves on.
                AppLog.verbose("    SGC onReceivedStreamStateEvent: IGNORE PARTICIPANT EVENTS");
                // With pin enabled, a stream without video has its id applied as the remote
                // stream. A stream with video hides the member view. This is the same pin handling
                // as the camera-off branch further down.
                if (ScreenGroupCall.isPinEnabled(screen)) {
                    if (!streamInfo.hasVideo())
                        ScreenGroupCall.applyRemoteStreamId(screen, streamInfo.streamId);
                    else
                        ScreenGroupCall.hideMemberView(screen, streamInfo.streamId);
                }
                // still handle pending events
                ScreenGroupCall.getMcuSession(screen).processPendingCommands();
                // The return skips the status request and the final block, which is why
                // processPendingCommands is called just above.
                return; // Ignore participant events on education layouts
            }
            else if ((ScreenGroupCall.getMeetingManager(screen).isUsingNormalVideoStream() && streamInfo.isSmall())
                    || (ScreenGroupCall.getMeetingManager(screen).isUsingSmallVideoStream()
                        && streamInfo.isOwnVideo() && streamInfo.hasParentId()
                        && ScreenGroupCall.isParticipantSelected(screen, streamInfo.parentId) )) { // ignore duplicated events
                // A small stream while normal streams are in use is skipped. So is the own-video
                // copy of an already selected participant while small streams are in use. In both
                // cases another stream id already covers the same participant, and handling both
                // would duplicate views.
                AppLog.verbose("    SGC onReceivedStreamStateEvent: IGNORE RELATED STREAM relativeStreamId = " + streamInfo.parentId);
                // still handle pending events
                ScreenGroupCall.getMcuSession(screen).processPendingCommands();
                return;
            }
            else if (ScreenGroupCall.getMeetingManager(screen).isUsingSmallVideoStream() && streamInfo.isSmall()
                    && ScreenGroupCall.isParticipantSelected(screen, streamInfo.parentId)) {
                // A small stream replaces its parent in the stream list at the same index, which
                // keeps the layout order. If the parent is absent, indexOf gives -1 and the list
                // is left unchanged.
                final int inSmallIndex = ScreenGroupCall.getStreamList(screen).indexOf(streamInfo.parentId);
                if (inSmallIndex != -1) ScreenGroupCall.getStreamList(screen).set(inSmallIndex, streamInfo.streamId);
                // The renderer is only switched in normal state and when the parent participant
                // passes checkParticipant. The new stream id is appended to the participant
                // streams only if the parent was listed there, and is then bound to the same
                // renderer.
                if (screen.isNormalState() && ScreenGroupCall.checkParticipant(screen, streamInfo.parentId)) {
                    final VideoViewRenderer renderer = ScreenGroupCall.getStreamRenderer(screen, streamInfo.parentId);
                    ScreenGroupCall.updateRendererStream(screen, streamInfo.streamId, renderer);
                    if (ScreenGroupCall.getParticipantStreams(screen).contains(streamInfo.parentId)) {
                        ScreenGroupCall.getParticipantStreams(screen).add(streamInfo.streamId);
                        ScreenGroupCall.updateStreamList(screen, ScreenGroupCall.getParticipantStreams(screen));
                        ScreenGroupCall.bindVideoRenderer(screen, streamInfo.streamId, renderer);
                    }
                }
                // still handle pending events
                ScreenGroupCall.getMcuSession(screen).processPendingCommands();
                return;
            }


            // check permission to show video stream
            final boolean canShowVideoView = ScreenGroupCall.canUnmuteParticipant(screen, streamInfo);
            final boolean canHideVideoView = ScreenGroupCall.canOpenCamera(screen, streamInfo);
            AppLog.verbose(
                    "    SGC onReceivedStreamStateEvent: canShowVideoView = " + canShowVideoView
                            + ", canHideVideoView = " + canHideVideoView
                            + ", mIsVideoCall = " + ScreenGroupCall.isVideoCall(screen)
                            + ", isVideoView = " + ScreenGroupCall.isSharingEnabled(screen)
            );

            // With sharing enabled, a stream that can be shown queues a show task carrying its
            // status detail. A stream that can be hidden first checks spotlight and pin.
            if (ScreenGroupCall.isSharingEnabled(screen)) {
                if (canShowVideoView) {
                    AppLog.verbose("    SGC onReceivedStreamStateEvent: 1");
                    ScreenGroupCall.getLayoutHandler(screen).addParticipantTask(true, streamInfo.streamId, streamInfo.statusDetail);
                } else if (canHideVideoView) {
                    // The spotlight ends when the stream that closed belongs to the spotlight
                    // starter or to the spotlight victim. The UI is then updated and the hide task
                    // below is still queued.
                    if (ScreenGroupCall.getMeetingManager(screen).isSpotlightStarted()
                            && ((ScreenGroupCall.getMeetingManager(screen).isSpotlightStarter(streamInfo.participantId) && streamInfo.isClosed())
                            || (ScreenGroupCall.getMeetingManager(screen).isSpotlightVictim(streamInfo.participantId) && streamInfo.isClosed()))) {
                        ScreenGroupCall.getMeetingManager(screen).stopSpotlight();
                        ScreenGroupCall.updateSpotlightUi(screen, true, false, streamInfo.streamId);
                    } else if (ScreenGroupCall.isPinEnabled(screen) && !streamInfo.isClosed()
                            && streamInfo.streamId.equals(ScreenGroupCall.getPinnedStreamId(screen))) {
                        AppLog.verbose("    SGC onReceivedStreamStateEvent: ignore spotlight/pin user");
                        screen.runOnUiThread(new CameraOffTask(this, streamInfo));
                        return;
                    }
                    AppLog.verbose("    SGC onReceivedStreamStateEvent: 2");
                    ScreenGroupCall.getLayoutHandler(screen).addParticipantTask(false, streamInfo.streamId, streamInfo.statusDetail);
                } else {
                    // No layout task is queued here, so the flag is cleared and pending commands
                    // resume at the end of the method.
                    needToNotify = false;
                    // update renderer
                    final VideoViewRenderer renderer = ScreenGroupCall.getStreamRenderer(screen, streamInfo.streamId);
                    // During remote guidance, only the stream that created the screen share is
                    // rebound to the remote renderer. The camera-state view is toggled only when
                    // the camera icon is hidden and the camera can't be toggled.
                    if (ScreenGroupCall.isRemoteGuidanceActive(screen)) {
                        if (ScreenGroupCall.getMeetingManager(screen).isUserCreateScreenShare(streamInfo.streamId)) {
                            final boolean hasStream = streamInfo.hasVideo();
                            ScreenGroupCall.addRemoteRenderer(screen, streamInfo.streamId, ScreenGroupCall.getRemoteRenderer(screen));
                            // video off for the remote
                            if (ScreenGroupCall.getCameraIcon(screen).getVisibility() != View.VISIBLE && !ScreenGroupCall.canToggleCamera(screen))
                                screen.runOnUiThread(new VisibilityTask(this, hasStream));
                        } else if (ScreenGroupCall.checkRemoteGuidanceActive(screen)) { // local guidance camera OFF handling
                            screen.runOnUiThread(new LocalCameraOffTask(this, streamInfo));
                        }
                    } else if (renderer != null) {
                        screen.runOnUiThread(new RendererCameraOffTask(this, renderer, streamInfo));
                    }
                    if (ScreenGroupCall.isPinEnabled(screen)) {
                        if (!streamInfo.hasVideo())
                            ScreenGroupCall.applyRemoteStreamId(screen, streamInfo.streamId);
                        else
                            ScreenGroupCall.hideMemberView(screen, streamInfo.streamId);
                    }
                }
            } else if (canShowVideoView) {
                ScreenGroupCall.hideMemberView(screen, streamInfo.streamId);
                needToNotify = false;
            } else if (canHideVideoView) {
                // A hideable stream queues a hide task outside normal state. In normal state it
                // only applies the stream id as the remote stream.
                if (!screen.isNormalState()) {
                    AppLog.verbose("    SGC onReceivedStreamStateEvent: 3");
                    ScreenGroupCall.getLayoutHandler(screen).addParticipantTask(false, streamInfo.streamId, streamInfo.statusDetail);
                } else {
                    ScreenGroupCall.applyRemoteStreamId(screen, streamInfo.streamId);
                    needToNotify = false;
                }
            } else {
                needToNotify = false;
            }

            // H.323 participants take status 2 when their stream closes and 0 otherwise, the same
            // values setUserState uses for offline and online. Any pending kick flag is cleared
            // either way.
            if (streamInfo.isH323()) {
                final MCUMeetingParticipant meetingParticipant = ScreenGroupCall.getParticipant(screen, streamInfo.streamId);
                meetingParticipant.setStatus(streamInfo.isClosed() ? 2 : 0);
                meetingParticipant.setSendingKickRequest(false);

                // get latest H323 participants
                ScreenGroupCall.getFragmentController(screen).refreshParticipantCount();
            }
        } else {
            needToNotify = false;
        }

        // 2. Handle status detail by request the video stream
        // so we can get its status action.
        if (screen.isNormalState() && streamInfo.hasVideo())
            ScreenGroupCall.getMcuSession(screen).requestStreamStatus(streamInfo.participantId, streamInfo.streamId);

        // continue with pending commands when no layout task was added
        if (!needToNotify) {
            ScreenGroupCall.getMcuSession(screen).processPendingCommands();
        }
    }

    /**
     * Ignores a start unless both names are given, the target is not already the victim, the
     * sender is the starter of any running spotlight, and the sender is in the chairman group.
     * Ignores a stop unless a spotlight is running and the sender started it. For example, a
     * second chairman starting a spotlight over someone else's running one is dropped.
     */
    @Override
    public void setSpotlight(boolean isSpotlight, String name, String targetName) {
        if ((isSpotlight
                && (TextUtils.isEmpty(name) || TextUtils.isEmpty(targetName)
                || ScreenGroupCall.getMeetingManager(screen).isSpotlightVictim(targetName)
                || (ScreenGroupCall.getMeetingManager(screen).isSpotlightStarted() && !ScreenGroupCall.getMeetingManager(screen).isSpotlightStarter(name))
                || !ScreenGroupCall.getMeetingManager(screen).isInChairmanGroup(name)))
                || (!isSpotlight
                && (!ScreenGroupCall.getMeetingManager(screen).isSpotlightStarted() || !ScreenGroupCall.getMeetingManager(screen).isSpotlightStarter(name)))) {
            return;
        }

        if (isSpotlight)
            ScreenGroupCall.getMeetingManager(screen).startSpotlight(name, targetName);
        else
            ScreenGroupCall.getMeetingManager(screen).stopSpotlight();

        // The toast names the current chairman from the meeting manager, not the sender, and uses
        // the started or stopped message to match the event.
        final MCUMeetingParticipant participant = ScreenGroupCall.getParticipant(screen, ScreenGroupCall.getMeetingManager(screen).getCurrentChairmanId());
        final int throughResId = isSpotlight ? R.string.notify_x_started_spotlight : R.string.notify_x_stopped_spotlight;
        screen.showToast(screen.getString(throughResId, participant.getContact().getDisplayName()), Toast.LENGTH_SHORT);
        ScreenGroupCall.updateSpotlightUi(screen, true, isSpotlight, targetName);
    }

    @Override
    public void changeRole(String streamId, String role, String from) {

    }

    /**
     * Applies a presence change. Guests are resolved through findGuestParticipant and may not be
     * found. Other users are looked up by id. Status becomes 0 online and 2 offline, and observers
     * are notified before the contact and permission details are filled in.
     */
    @Override
    public void setUserState(final String userId, final String userRole, final boolean isOnline, final String deviceName, final String statusInfo) {
        AppLog.verbose("    SGC onReceivedUserStateEvent: " + isOnline + ", " + userId + ", " + userRole);
        MCUMeetingParticipant participant = null;

        if ("guest".equals(userRole)) { // guest
            participant = ScreenGroupCall.findGuestParticipant(screen, userId, isOnline);
            if (participant != null) {
                participant.setAsGuest(true);
                if (isOnline) {
                    participant.setStatus(0);
                } else {
                    participant.setStatus(2);
                }
            }
        } else {
            participant = ScreenGroupCall.getParticipant(screen, userId);
            participant.setAsGuest(false);
            if (isOnline) {
                participant.setStatus(0);
            } else {
                // When the local user goes offline, their raised hand is cleared both on the
                // participant and on the meeting manager, so a rejoin starts with the hand down.
                participant.setStatus(2);
                // ensure raise hand state reset
                if (ScreenGroupCall.isLocalUser(screen, userId)) {// current user
                    ScreenGroupCall.getCurrentParticipant(screen).setRaiseHandState(false);
                    ScreenGroupCall.getMeetingManager(screen).onHandUpdatedSuccessfully(false);
                }
            }
        }

        CallObservable.getInstance().notifyParticipantStateChanged(participant);

        if (isOnline) {
            // The device name is parsed into a user bundle. When that gives a bundle, a contact
            // with its name and avatar is created once per user id. A user already in the guest
            // contacts keeps the contact they have, and only the logged-in device is refreshed.
            final BaseBundle args = JsonMessage.toUserBundle(deviceName);
            if (args != null) {
                if (!ScreenGroupCall.getGuestContacts(screen).hasContact(userId)) {
                    final NgnContact contact = new NgnContact(userId, args.getString("user_name"));
                    final String avatarUrl = args.getString("user_avatar");
                    contact.setAvatarRemoteUrl(avatarUrl);
                    // A guest that was not found has no participant to update.
                    if (participant != null)
                        participant.setContact(contact); // update participant contact before get models
                    ScreenGroupCall.getGuestContacts(screen).addContact(contact);
                    screen.cameraSettingsMap.put(contact.getUserId(), contact);
                }
                String deviceLogged = args.getString("user_device");
                if (participant != null)
                    participant.setPlatformLogged(deviceLogged);
            }

            // A missing "recording" or "screensharing" key defaults to 1, meaning allowed. For
            // example, {"recording":0} turns off recording and leaves screen sharing allowed.
            // Unparsable JSON only prints the stack trace, and both flags keep their previous
            // values.
            if (participant != null && !TextUtils.isEmpty(statusInfo)) {
                JSONObject object = null;
                try {
                    object = new JSONObject(statusInfo);
                    int enableRecord = object.optInt("recording", 1);
                    participant.setAllowRecord(enableRecord == 1);
                    int enableScreenShare = object.optInt("screensharing", 1);
                    participant.setAllowScreenShare(enableScreenShare == 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // notify change to fragment
        screen.notifyParticipantChange(userId, isOnline);

        // get latest room participants
        ScreenGroupCall.getFragmentController(screen).refreshParticipantCount();

        // Only runs while screen sharing. The tap count selects whether the local camera preview
        // is resized.
        if (ScreenGroupCall.isScreenSharing(screen)) {
            final int efficientTapCount = ScreenGroupCall.getTapCount(screen);
            switch (efficientTapCount) {
                // Only these counts trigger a resize: each square from 4 to 36 and the number one
                // above it. Any other count falls to default and leaves the preview unchanged.
                case 4:
                case 5:
                case 9:
                case 10:
                case 16:
                case 17:
                case 25:
                case 26:
                case 36:
                case 37:
                    // The preview is adjusted only when the MCU call is not active and the local
                    // camera is on. Otherwise the preview size is reset for the same count and the
                    // reason is logged.
                    if (!ScreenGroupCall.isMcuCallActive(screen)
                            && ScreenGroupCall.getCurrentParticipant(screen).isCameraOn()) {
                        // IP cameras are resized through their controller. Other external cameras,
                        // except UVC, get a stream switch posted to the UI thread. UVC cameras are
                        // not resized here. The built-in camera only has its preview size adjusted
                        // on the SIP session.
                        if (ScreenGroupCall.getMediaStatus(screen).isExternalCamera()) {
                            if (ScreenGroupCall.getMediaStatus(screen).isIpCamera()) {
                                screen.ipCameraController.applyIpCameraSize(efficientTapCount, ScreenGroupCall.getSipSession(screen).getSessionId(), false);
                            } else if (!ScreenGroupCall.getMediaStatus(screen).isUvcCamera()) {
                                screen.runOnUiThread(new StreamSwitchTask(this, efficientTapCount));
                            }
                        } else {
                            ScreenGroupCall.getSipSession(screen).adjustPreviewSizeOnly(efficientTapCount, false);
                        }
                    } else {
                        ScreenGroupCall.getSipSession(screen).resetPreviewSize(efficientTapCount);
                        AppLog.info("adjustCameraPreviewSize ignored because " + ScreenGroupCall.isMcuCallActive(screen) + ", " + ScreenGroupCall.getCurrentParticipant(screen).isCameraOn());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void endMeeting() {
        // The ended-meeting handling is posted to the activity's UI thread, because this callback
        // can arrive off that thread.
        ScreenGroupCall.getActivity(screen).runOnUiThread(new RequestFailedTask(this));
    }

    @Override
    public void onReceivedNotice(String sender, String value) {

    }

    @Override
    public void onReceivedCode(int code) {

    }

    @Override
    public void onReceivedMediaEvent(String sender, String receiver, String type, int value, String extra, String data, boolean flag) {
        ScreenGroupCall.handleMediaEvent(screen, sender, receiver, type, value, extra, data, flag);
        // Pending commands are resumed right after the media event is handled, since this handler
        // queues no layout task.
        ScreenGroupCall.getMcuSession(screen).processPendingCommands();
    }

    /**
     * Turns a comma-separated id list into invited participants. An empty list is logged and
     * ignored. The ids are resolved to contacts through the contact service, so only ids with a
     * known contact are added.
     */
    @Override
    public void notifyNewMembers(String memberIds) {
        if (TextUtils.isEmpty(memberIds)) {
            DebugLog.log(ScreenGroupCall.getSipSession(screen).getLogger(), "onReceivedNewMemberNotification but empty memberIds: " + memberIds);
            return;
        }
        final String[] ids = memberIds.trim().split(",");
        final List<NgnContact> contacts = screen.getEngine().getContactService().getContactsByIds(ids);
        final MCUMeetingParticipantList participants = ScreenGroupCall.getMeeting(screen).getParticipants();
        // Each invited member goes into both the meeting's participant list and the screen's
        // participant list, and its contact is recorded as invited, so the two lists stay in step.
        for (NgnContact contact : contacts) {
            final MCUMeetingParticipant participant = MCUMeetingParticipant.newInvitedMember(contact);
            participants.addParticipant(participant);
            ScreenGroupCall.getParticipantList(screen).addParticipant(participant);
            ScreenGroupCall.addInvitedContact(screen, contact);
        }
        ScreenGroupCall.getFragmentController(screen).refreshParticipantCount();
    }

    @Override
    public void openCamera() {
        // With a raised hand and the camera off, a notice is shown. The hand is then lowered when
        // sharing is disabled, or the mute states are applied when sharing is enabled.
        if (ScreenGroupCall.isHandRaised(screen)) {
            if (!ScreenGroupCall.getCurrentParticipant(screen).isCameraOn()) {
                screen.showToast(screen.getString(R.string.meeting_control_camera_on_notice), Toast.LENGTH_SHORT);
                if (!ScreenGroupCall.isSharingEnabled(screen)) {
                    ScreenGroupCall.setHandRaised(screen, false);
                } else ScreenGroupCall.applyMuteStates(screen, false, true);
            }
        } else {
            // The marker set acts as a queue of pending prompts. The dialog is only requested when
            // the set was empty, and later requests just add their marker so they can be handled
            // after the open dialog.
            if (ScreenGroupCall.getStreamIdSet(screen).isEmpty()) {
                ScreenGroupCall.getStreamIdSet(screen).add("open_camera");
                ScreenGroupCall.requestCameraDialog(screen, false);
            } else ScreenGroupCall.getStreamIdSet(screen).add("open_camera");
        }
    }

    /**
     * An empty request id is dropped. Otherwise the change is applied on the UI thread with the
     * mode and request id.
     */
    @Override
    public void setWaitingRoom(String requestId, String mode) {
        if (TextUtils.isEmpty(requestId)) return;
        screen.runOnUiThread(new AdminChangeTask(this, mode, requestId));
    }

    /**
     * Applies a chairman-state snapshot. "raise_hand" is a comma list of participant ids, each set
     * to raised after trimming. "waiting_room" is passed to onSyncWaitingAttendee. optString
     * yields an empty string for missing keys, so absent lists change nothing.
     */
    @Override
    public void onSyncChairman(String sender, JSONObject staffInfo) {
        if (staffInfo == null) {
            ScreenGroupCall.debugLog("onReceivedSyncChairmanEvent but null json!");
            return;
        }

        try {
            String handStr = staffInfo.optString("raise_hand");
            String[] allows = handStr.split(",");
            for (String permission : allows) {
                permission = permission.trim();
                if (!TextUtils.isEmpty(permission))
                    ScreenGroupCall.getParticipant(screen, permission).setRaiseHandState(true);
            }
            String allowStr = staffInfo.optString("waiting_room");
            onSyncWaitingAttendee(allowStr);
            ScreenGroupCall.getFragmentController(screen).refreshParticipantCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setWaitingRoomMode(String waitingMode) {
        // Only the exact string "1" locks. Null, empty or any other value unlocks.
        final boolean isDoorLocked = "1".equals(waitingMode);
        ScreenGroupCall.getSipSession(screen).setLocked(isDoorLocked);
        if (ScreenGroupCall.getSipSession(screen).getCurrentRoomInfo() != null) {
            final JSONObject extras = ScreenGroupCall.getSipSession(screen).getCurrentRoomInfo().roomExtra;
            if (extras != null && extras.has("permission_chat")) {
                try {
                    // only the chairman role takes the room's chat permission
                    final int permissionType = ScreenGroupCall.getSipSession(screen).isChairmanRole() ? extras.getInt("permission_chat") : 3;
                    if (ScreenGroupCall.getGroupChat(screen) != null)
                        ScreenGroupCall.getGroupChat(screen).setRoomPermission(permissionType, false);
                } catch (JSONException e) {
                    // A malformed "permission_chat" value is rethrown unchecked, so the save and
                    // role notification below do not run in that case.
                    throw new RuntimeException(e);
                }
            }
        }
        // The meeting is saved, and then the role is broadcast as "chairman" or "normal" from the
        // SIP session's current role.
        if (ScreenGroupCall.getGroupChat(screen) != null)
            screen.getEngine().getMeetingService().saveMeeting(ScreenGroupCall.getGroupChat(screen));
        CallObservable.getInstance().notifyRoleChanged(ScreenGroupCall.getSipSession(screen).isChairmanRole() ? "chairman" : "normal");
    }

    /**
     * Moves a participant to the role named by "chairman", "co_chairman" or "normal". Old chairman
     * and co-chairman membership is cleared first, so only one role is held at a time. An unknown
     * role string clears those memberships and changes no flags.
     */
    @Override
    public void changeRoleWithExtras(String requestId, String participantId, String role, JSONObject staffInfo) {
        ScreenGroupCall.debugLog("onReceivedChangeRoleEvent " + requestId + ", " + participantId + ", " + role + ", " + staffInfo);
        final MCUMeetingParticipant participant = ScreenGroupCall.getParticipant(screen, participantId);
        // The role code is taken before any change, so the end of the method can tell whether the
        // participant's role actually moved and refresh the participant count only then.
        final int args = participant.getVirtualRoleCode();
        // Both prior memberships are read before they are cleared. The "normal" branch uses them
        // to pick the revoked-chairman or revoked-co-chairman toast.
        final boolean isCoChairman = ScreenGroupCall.getMeetingManager(screen).isCoChairman(participantId);
        final boolean isCurrentChairman = ScreenGroupCall.getMeetingManager(screen).isCurrentChairman(participantId);
        // clear the previous role of the participant
        if (isCoChairman) {
            ScreenGroupCall.getMeetingManager(screen).removeCoChairman(participantId);
        }
        if (isCurrentChairman) {
            // An empty chairman id marks the seat as vacant until the "chairman" branch sets the
            // new holder.
            ScreenGroupCall.getMeetingManager(screen).setCurrentChairmanId("");
        }
        // reset flags of participant
        if ("chairman".equals(role)) {
            // A chairman is also marked expert and added to the expert set. The group chat admin
            // follows the new chairman when a group chat exists.
            participant.setCurrentChairman(true);
            participant.setCoChairman(false);
            participant.setExpert(true);

            ScreenGroupCall.getMeetingManager(screen).addExpert(participantId);
            ScreenGroupCall.getMeetingManager(screen).setCurrentChairmanId(participantId);
            ScreenGroupCall.applyChairmanState(screen, participant);
            if (ScreenGroupCall.getGroupChat(screen) != null)
                ScreenGroupCall.getGroupChat(screen).setCurrentAdmin(participantId);
        } else if ("co_chairman".equals(role)) {
            participant.setCurrentChairman(false);
            participant.setCoChairman(true);
            participant.setExpert(true);

            ScreenGroupCall.getMeetingManager(screen).addExpert(participantId);
            ScreenGroupCall.getMeetingManager(screen).addCoChairman(participantId);
        } else if ("normal".equals(role)) {
            participant.setCurrentChairman(false);
            participant.setCoChairman(false);
            participant.setExpert(false);
            ScreenGroupCall.getMeetingManager(screen).removeExpert(participantId);
        }

        // Only when the local user is the one changed are toasts shown and role observers
        // notified. The steps for the other roles apply to anyone.
        if (ScreenGroupCall.getLocalStreamId(screen).equals(participantId)) { // me being changed
            if ("chairman".equals(role)) {
                screen.showResourceToast(R.string.notify_x_set_you_as_chairman, Toast.LENGTH_LONG);
                // Apply conditions on mute me
                ScreenGroupCall.debugLog("onReceivedChangeRoleEvent me to chairman > " + ScreenGroupCall.getCurrentParticipant(screen).isMicrophoneOffByChairman() + ", " + ScreenGroupCall.getCurrentParticipant(screen).isCameraOffByChairman());
                // Promotion to chairman or co-chairman lifts a microphone or camera that was
                // turned off by the chairman. The participant's state is set to on with code 0 and
                // then applied to the media with the same code.
                if (ScreenGroupCall.getCurrentParticipant(screen).isMicrophoneOffByChairman()) {
                    ScreenGroupCall.getCurrentParticipant(screen).setMicrophoneStateOn(0, true);
                    ScreenGroupCall.applyMicrophoneState(screen, 0);
                }
                // Apply conditions on turn on camera
                if (ScreenGroupCall.getCurrentParticipant(screen).isCameraOffByChairman()) {
                    ScreenGroupCall.getCurrentParticipant(screen).setCameraStateOn(0, true);
                    ScreenGroupCall.applyCameraState(screen, 0);
                }
            } else if ("co_chairman".equals(role)) {
                screen.showResourceToast(R.string.notify_x_set_you_as_co_chairman, Toast.LENGTH_LONG);
                // Apply conditions on mute me
                ScreenGroupCall.debugLog("onReceivedChangeRoleEvent me to co-chairman > " + ScreenGroupCall.getCurrentParticipant(screen).isMicrophoneOffByChairman() + ", " + ScreenGroupCall.getCurrentParticipant(screen).isCameraOffByChairman());
                if (ScreenGroupCall.getCurrentParticipant(screen).isMicrophoneOffByChairman()) {
                    ScreenGroupCall.getCurrentParticipant(screen).setMicrophoneStateOn(0, true);
                    ScreenGroupCall.applyMicrophoneState(screen, 0);
                }
                // Apply conditions on turn on camera
                if (ScreenGroupCall.getCurrentParticipant(screen).isCameraOffByChairman()) {
                    ScreenGroupCall.getCurrentParticipant(screen).setCameraStateOn(0, true);
                    ScreenGroupCall.applyCameraState(screen, 0);
                }
            } else if ("normal".equals(role)) {
                if (isCurrentChairman) {
                    screen.showResourceToast(R.string.notify_x_revoke_chairman, Toast.LENGTH_LONG);
                } else if (isCoChairman) {
                    screen.showResourceToast(R.string.notify_x_revoke_co_chairman, Toast.LENGTH_LONG);
                }
            }
            CallObservable.getInstance().notifyRoleChanged(role);

            // if we are chairman right now
            if (ScreenGroupCall.getMeetingManager(screen).isSupportChairmanControl() && ScreenGroupCall.getMeetingManager(screen).isInChairmanGroup()) {
                if (!ScreenGroupCall.getCurrentParticipant(screen).isAllowScreenShare())
                    ScreenGroupCall.getMcuSession(screen).sendPermissionRequest(ScreenGroupCall.getLocalStreamId(screen), true);
                if (!ScreenGroupCall.getCurrentParticipant(screen).isAllowRecord())
                    ScreenGroupCall.getMcuSession(screen).sendPermissionRequestTimed(ScreenGroupCall.getLocalStreamId(screen), true);
            }
        }
        if (ScreenGroupCall.getMeetingManager(screen).isSupportChairmanControl()) // handle chairman state
            ScreenGroupCall.updateParticipantRenderer(screen, participant);

        // When the request came from the local user and the target was raised to chairman or
        // co-chairman, the local state JSON is sent to that participant.
        if (requestId.equals(ScreenGroupCall.getLocalStreamId(screen))
                && ("co_chairman".equals(role) || "chairman".equals(role))) { // my state publish?
            String message = ScreenGroupCall.getStateJson(screen);
            ScreenGroupCall.getMcuSession(screen).sendExtraCommand(participantId, message);
        }
        // A newly raised chairman or co-chairman receives this device's camera capability while
        // remote guidance and the MCU call are both active.
        if (("co_chairman".equals(role) || "chairman".equals(role)) && ScreenGroupCall.checkRemoteGuidanceActive(screen) && ScreenGroupCall.isMcuCallActive(screen)) {
            ScreenGroupCall.getMcuSession(screen).sendCameraCapability(participantId,
                    ScreenAV.getCameraCapabilityBundle(
                            screen, ScreenGroupCall.getSipSession(screen), ScreenGroupCall.getMediaStatus(screen),
                            ScreenGroupCall.getUvcCameraHelper(screen), screen.ipCameraController
                    )
            );
        }

        ScreenGroupCall.debugLog("Finally " + args + ", " + participant.getVirtualRoleCode());
        // The staff info is synced last, so the role flags set above are already in place. A null
        // staffInfo is logged and skipped there.
        onSyncChairman(requestId, staffInfo);

        if (args != participant.getVirtualRoleCode())
            ScreenGroupCall.getFragmentController(screen).refreshParticipantCount();
    }

    @Override
    public void stopPolling() {
    }

    /**
     * Only stream types "0" and "1" are handled: "0" queues a hide task and "1" a show task, both
     * with an empty status detail.
     */
    @Override
    public void notifyVideoStream(String streamId, String streamType) {
        if (!"0".equals(streamType) && !"1".equals(streamType)) return;
        DebugLog.log(ScreenGroupCall.getSipSession(screen).getLogger(), "SGC @onReceivedVideoStreamChangedNotification sender = " + streamId + " value = " + streamType);
        final ParticipantStreamInfo streamInfo = ScreenGroupCall.getMcuSession(screen).getParticipantById(streamId);
        // Events for a stream whose parent is already selected, small streams while normal streams
        // are in use, and own-video child streams while small streams are in use are dropped, as
        // in updateParticipant.
        if ((streamInfo.hasParentId() && ScreenGroupCall.isParticipantSelected(screen, streamInfo.parentId))
                || (ScreenGroupCall.getMeetingManager(screen).isUsingNormalVideoStream() && streamInfo.isSmall())
                || (ScreenGroupCall.getMeetingManager(screen).isUsingSmallVideoStream()
                    && streamInfo.isOwnVideo() && streamInfo.hasParentId())) { // ignore duplicated events
            AppLog.verbose("    SGC onReceivedVideoStreamChangedNotification: IGNORE RELATED STREAM relativeStreamId = " + streamInfo.parentId);
            return;
        }

        if ("0".equals(streamType))
            ScreenGroupCall.getLayoutHandler(screen).addParticipantTask(false, streamId, "");
        else
            ScreenGroupCall.getLayoutHandler(screen).addParticipantTask(true, streamId, "");
    }

    @Override
    public void setPermissionWaiting(int mode) {
        // The permission is stored on the group chat and saved only when a group chat exists.
        // Observers are notified in either case.
        if (ScreenGroupCall.getGroupChat(screen) != null) {
            ScreenGroupCall.getGroupChat(screen).setRoomPermission(mode, false);
            NotificationEngine.getInstance().getMeetingService().saveMeeting(ScreenGroupCall.getGroupChat(screen));
        }
        CallObservable.getInstance().notifyPermissionChat(mode);
    }

    /**
     * A size that doesn't parse, or one equal to the size in use, resumes pending commands at
     * once. A new size is queued as a pending resume on the layout handler, with a listener built
     * around this instance.
     */
    @Override
    public void updateActiveStreamSize(String syncSize) {
        int size;
        try {
            size = Integer.parseInt(syncSize);
        } catch (Exception e) {
            ScreenGroupCall.getMcuSession(screen).processPendingCommands();
            return;
        }

        if (ScreenGroupCall.getMeetingManager(screen).isSameUsingVideoStreamSize(size)) {
            DebugLog.log(ScreenGroupCall.getSipSession(screen).getLogger(), "SGC @onUpdateActiveStreamSize IGNORE SAME VIDEO STREAM SIZE");
            ScreenGroupCall.getMcuSession(screen).processPendingCommands();
            return;
        }

        final MeetingLayoutHandler.PendingResume pendingResume = new MeetingLayoutHandler.PendingResume(size);
        pendingResume.setListener(new ActiveStreamSizeListener(this));
        ScreenGroupCall.getLayoutHandler(screen).queuePendingResume(pendingResume);
    }

    @Override
    public void setChairman(final String participantId) {
        // Only acts in normal state and when the participant's stream is on screen. The unchanged
        // stream list is passed back in so the views can be redrawn for the new chairman.
        if (!screen.isNormalState() || !ScreenGroupCall.getParticipantStreams(screen).contains(participantId))
            return;

        ScreenGroupCall.updateStreamList(screen, ScreenGroupCall.getParticipantStreams(screen));
    }

    @Override
    public void verifyIdentityResult(String receiver, String sender) {
        // The idle timeout is changed before the verification screen opens. The sender id is
        // passed both as senderId and as threadId.
        ScreenGroupCall.getSipSession(screen).setIdleTimeout(700);
        final Intent verificationIntent = new Intent(screen, ScreenVerifyUser.class);
        verificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        verificationIntent.putExtra("requestId", receiver);
        verificationIntent.putExtra("senderId", sender);
        verificationIntent.putExtra("threadId", sender);
        // Called right before the activity launch, as this screen is about to go to the
        // background.
        screen.ignoreHandleEventLeaveHint();
        screen.startActivityForResult(verificationIntent, 102);
    }

    @Override
    public void queryCameraCapability(String receiver, String sender) {
        // Replies to the capability query with a bundle built from the SIP session, media status,
        // UVC helper and IP camera controller.
        ScreenGroupCall.getMcuSession(screen).sendCameraCapabilityTo(receiver, sender,
                ScreenAV.getCameraCapabilityBundle(
                        screen, ScreenGroupCall.getSipSession(screen), ScreenGroupCall.getMediaStatus(screen),
                        ScreenGroupCall.getUvcCameraHelper(screen), screen.ipCameraController));

    }

    @Override
    public void cancelVerifyIdentity(String receiver, String sender) {
        // Observers are told that the verification was cancelled before the long toast is shown.
        CallObservable.getInstance().notifyCancelVerification();
        UiHelper.showToast(R.string.sender_cancelled_verification_request, Toast.LENGTH_LONG);
    }

    @Override
    public void setDuration(String duration) {

    }

    /**
     * Without co-chairman support only the original chairman is marked. With it, the leader
     * becomes the current chairman and every non-empty id in the comma-separated expert list
     * becomes co-chairman. For example "a,,b" marks a and b.
     */
    @Override
    public void onSyncChairmans(final String chairmanId, final String leaderId, final String expertIds) {
        ScreenGroupCall.debugLog("onSyncChairmans > " + chairmanId + ", " + leaderId + ", " + expertIds);
        if (!ScreenGroupCall.getMeetingManager(screen).supportCoChairman) {
            if (!TextUtils.isEmpty(chairmanId)) {
                ScreenGroupCall.getParticipant(screen, chairmanId).setOriginalChairman(true);
            }
            return;
        }

        if (!TextUtils.isEmpty(chairmanId)) {
            ScreenGroupCall.getParticipant(screen, chairmanId).setOriginalChairman(true);
        }
        if (!TextUtils.isEmpty(leaderId)) {
            ScreenGroupCall.getParticipant(screen, leaderId).setCurrentChairman(true);
        }
        // expertIds is split without a null check, so callers pass at least an empty string.
        final String[] experts = expertIds.split(",");
        for (String expertId : experts) {
            if (!TextUtils.isEmpty(expertId)) {
                expertId = expertId.trim();
                ScreenGroupCall.getParticipant(screen, expertId).setCoChairman(true);
            }
        }
        ScreenGroupCall.getFragmentController(screen).refreshParticipantCount();
    }

    /**
     * Adds the id to, or removes it from, the expert set, and sets the flag on the local or the
     * remote participant to match. The layout reaction depends on who the target is and on the
     * guidance state.
     */
    @Override
    public void onGrantExpert(final String requestId, final String id, final boolean isExpert) {
        ScreenGroupCall.debugLog("onGrantExpert > " + requestId + ", " + id + ", " + isExpert);
        final String startedUserId = ScreenGroupCall.getStartedUserId(screen);
        if (isExpert) {
            ScreenGroupCall.getMeetingManager(screen).addExpert(id);
        } else {
            ScreenGroupCall.getMeetingManager(screen).removeExpert(id);
        }
        if (id.equals(ScreenGroupCall.getLocalStreamId(screen)))
            ScreenGroupCall.getCurrentParticipant(screen).setExpert(isExpert);
        else {
            ScreenGroupCall.getParticipant(screen, id).setExpert(isExpert);
        }

        // The participant count is only refreshed when the local user made the request.
        if (ScreenGroupCall.isLocalUser(screen, requestId))
            ScreenGroupCall.getFragmentController(screen).refreshParticipantCount();

        // A local guest in screen-share state, or in photo-editor state unless the local user
        // started remote guidance, only gets a layout refresh.
        if (id.equals(ScreenGroupCall.getLocalStreamId(screen)) && ScreenGroupCall.getCurrentParticipant(screen).isGuest()
                && (screen.isScreenShareState()
                || (screen.isPhotoEditorState() && !ScreenGroupCall.checkRemoteGuidanceActive(screen))
                || (screen.isPhotoEditorState() && ScreenGroupCall.checkRemoteGuidanceActive(screen) && !startedUserId.equals(ScreenGroupCall.getLocalStreamId(screen))))) {
            ScreenGroupCall.getLayoutHandler(screen).addTask(MeetingLayoutHandler.TaskMode.RefreshLayout);
        } else if (startedUserId.equals(id) && !isExpert) {
            if (id.equals(ScreenGroupCall.getLocalStreamId(screen))) {
                if (ScreenGroupCall.getGuidanceInfo(screen).isARStarted())
                    ScreenGroupCall.getMcuSession(screen).sendMeetingSetting(false);
                if (ScreenGroupCall.getPhotoEditor(screen).isStarted() && !TextUtils.isEmpty(ScreenGroupCall.getPhotoEditor(screen).getFreezeId()))
                    ScreenGroupCall.getMcuSession(screen).sendRoomStatus(ScreenGroupCall.getPhotoEditor(screen).getFreezeId());
                ScreenGroupCall.getMcuSession(screen).sendControlCommand(ScreenGroupCall.getMeetingId(screen), ScreenGroupCall.getDisplayName(screen), false, false);
                // terminate remote guidance
                ScreenGroupCall.getGuidanceInfo(screen).stopRemoteGuidance();

                if (screen.isPhotoEditorState())
                    ScreenGroupCall.getPhotoEditor(screen).setFreezeActive(true);
                else {
                    ScreenGroupCall.getLayoutHandler(screen).addTask(MeetingLayoutHandler.TaskMode.ChangeLayoutMediate);
                }
            }
        } else if (id.equals(ScreenGroupCall.getLocalStreamId(screen))) {
            final Bundle args = new Bundle();
            ScreenGroupCall.getLayoutHandler(screen).addTaskWithBundle(MeetingLayoutHandler.TaskMode.UpdateUserRole, args);
        }

        // A new expert gets this device's camera capability while guidance and the MCU call are
        // active.
        if (isExpert
                && ScreenGroupCall.checkRemoteGuidanceActive(screen) && ScreenGroupCall.isMcuCallActive(screen))
            ScreenGroupCall.getMcuSession(screen).sendCameraCapability(id,
                    ScreenAV.getCameraCapabilityBundle(screen, ScreenGroupCall.getSipSession(screen), ScreenGroupCall.getMediaStatus(screen),
                            ScreenGroupCall.getUvcCameraHelper(screen), screen.ipCameraController));
    }

    /**
     * Marks the sender with status 1, the value counted as waiting. If the camera is open and the
     * local user is the current chairman, a reload is posted to the UI thread.
     */
    @Override
    public void setMeetingState(String sender, String receiver) {
        final MCUMeetingParticipant participant = ScreenGroupCall.getParticipant(screen, sender);
        participant.setStatus(1);
        ScreenGroupCall.getFragmentController(screen).refreshParticipantCount();
        CallObservable.getInstance().notifyParticipantStateChanged(participant);
        if (!ScreenGroupCall.isCameraClosed(screen) && ScreenGroupCall.getMeetingManager(screen).isCurrentChairman())
            screen.runOnUiThread(new ReloadTask(this));
    }

    @Override
    public void setCameraZoom(int layoutMode, final String zoom, final String pinnedStreamId, int frozen) {

        // Layout mode 3 with frozen set to 1 syncs only the pinned stream. Every other combination
        // also passes the zoom string. A layout refresh is queued in both cases.
        if (layoutMode == 3 && frozen == 1)
            ScreenGroupCall.getMeetingManager(screen).syncLayout(layoutMode, pinnedStreamId);
        else
            ScreenGroupCall.getMeetingManager(screen).syncLayout(layoutMode, zoom, pinnedStreamId);
        ScreenGroupCall.getLayoutHandler(screen).addTask(MeetingLayoutHandler.TaskMode.RefreshLayout);
    }

    /**
     * A receiver that isn't a number is logged and dropped.
     */
    @Override
    public void onReceiverLimitation(String receiver) {
        int limit;
        try {
            limit = Integer.parseInt(receiver);
        } catch (Exception e) {
            DebugLog.log(ScreenGroupCall.getSipSession(screen).getLogger(), "SGC @onReceivedReceiverLimitation WRONG FORMAT " + receiver);
            return;
        }
        // The limit is ignored when it matches the current view count, counted as view count plus
        // one when there is an extra slot, or when it is -1. For example, 4 views with an extra
        // slot skip a limit of 5 and apply a limit of 6.
        if ((ScreenGroupCall.hasExtraViewSlot(screen) && limit == ScreenGroupCall.getViewCount(screen) + 1)
                || (ScreenGroupCall.isExactViewCount(screen) && limit == ScreenGroupCall.getViewCount(screen))
                || limit == -1) {
            DebugLog.log(ScreenGroupCall.getSipSession(screen).getLogger(), "SGC @onReceivedReceiverLimitation IGNORE SAME VIEW COUNT " + limit);
            return;
        }

        ScreenGroupCall.applyFrameState(screen, limit, true);
        // Recorded only after the frame state was applied, so it holds the last limit that
        // actually changed the layout.
        lastReceiverLimit = limit;
    }

    @Override
    public void setPolicyLevel(int groupchatPolicy) {
        // Any policy other than 0 or 1 is ignored.
        if ((groupchatPolicy != 0 && groupchatPolicy != 1)) {
            return;
        }
        ScreenGroupCall.getMeeting(screen).setPolicy(groupchatPolicy);
    }

    @Override
    public void setGroupChatLocked(boolean isLock) {
        // A progress dialog left open by the lock request is closed, whatever the result.
        if (screen.mProgressDialog != null) screen.mProgressDialog.dismiss();
        if (isLock) {
            // A lock flips the policy between 1 and 0. An unlock leaves it as it is.
            int status = ScreenGroupCall.getMeeting(screen).getPolicy() == 1 ? 0 : 1;
            ScreenGroupCall.getMeeting(screen).setPolicy(status);
        }
    }

    /**
     * Reads "videosize" as WIDTHxHEIGHT from the dataset JSON, caps it, and applies it with the
     * frame rate and bitrate. Any exception, whether bad JSON, a missing key or a non-numeric
     * size, is swallowed, and the video configuration stays as it was.
     */
    @Override
    public void setCameraPreset(String video_settings, String dataset) {
        try {
            final JSONObject basicSettings = new JSONObject(dataset);
            final String[] videosize = basicSettings.getString("videosize").split("x");
            int width = Integer.parseInt(videosize[0]);
            int height = Integer.parseInt(videosize[1]);
            if (width <= 0 || height <= 0) return;
            // The cap starts from the account's maximum video size key. A width or height of 0 in
            // the result means no cap.
            final int[] graphicSizes = CameraUtils.getVideoSizeForKey(UserAccount.getInstance().getMaxVideoSize());

            // With the vp9 or sfdvpro codec the cap becomes Full HD. A request wider than 1920 is
            // recorded on the local renderer as a frame override and sent at 1280x720. For
            // example, 2560x1440 is recorded as the override and sent as 1280x720. Narrower
            // requests clear the override.
            if (!TextUtils.isEmpty(ScreenGroupCall.getSipSession(screen).getCodecName())
                    && ("vp9".equals(ScreenGroupCall.getSipSession(screen).getCodecName().toLowerCase())
                        || "sfdvpro".equals(ScreenGroupCall.getSipSession(screen).getCodecName().toLowerCase()))) {
                graphicSizes[0] = CameraUtils.VideoGraphicSize.FULLHD.width;
                graphicSizes[1] = CameraUtils.VideoGraphicSize.FULLHD.height;
                final VideoViewRenderer localRenderer = ScreenGroupCall.findRendererByStream(screen, ScreenGroupCall.getLocalStreamId(screen), false);
                if (localRenderer != null) {
                    if (width > 1920) {
                        localRenderer.frameOverrideWidth = width;
                        localRenderer.frameOverrideHeight = height;
                        width = 1280;
                        height = 720;
                    } else {
                        localRenderer.frameOverrideWidth = 0;
                        localRenderer.frameOverrideHeight = 0;
                    }
                }
            }

            // A size over the cap in either dimension takes both cap dimensions. For example,
            // 1920x1200 under a 1920x1080 cap becomes 1920x1080.
            if (graphicSizes[0] != 0 && graphicSizes[1] != 0) {
                if (width > graphicSizes[0] || height > graphicSizes[1]) {
                    width = graphicSizes[0];
                    height = graphicSizes[1];
                }
            }

            // A missing frame rate is passed as 0 and a missing bitrate as 1.
            final int targetFps = basicSettings.optInt("framerate", 0);
            final float targetBitrate = (float) basicSettings.optDouble("bitrate", 1);
            ScreenGroupCall.getSipSession(screen).setVideoConfig(width, height, targetFps, true);
            ScreenGroupCall.getSipSession(screen).setBitrate(targetBitrate);
        } catch (Exception e) {

        }
    }

    @Override
    public void setHoldConference(String receiver, boolean isForSpeakerMode) {
        // An empty receiver is ignored. Otherwise the hold state is applied for that receiver and
        // mode.
        if (TextUtils.isEmpty(receiver))
            return;

        ScreenGroupCall.applyHoldState(screen, receiver, isForSpeakerMode);
    }

    @Override
    public void startCountdown(String sender, String receiver, boolean hasStarted, long countdown) {
        // The countdown is stored on the meeting manager before the UI task is posted with the
        // same sender, receiver and start flag.
        ScreenGroupCall.getMeetingManager(screen).setCountDownTalking(sender, hasStarted, receiver, countdown);
        ScreenGroupCall.getActivity(screen).runOnUiThread(new CallStateTask(this, hasStarted, sender, receiver));
    }

    @Override
    public void stopCountdown() {
        // E-learning meetings don't get the extend-meeting dialog when the countdown stops.
        if (!ScreenGroupCall.getMeeting(screen).isElearningMeeting())
            screen.showExtendMeetingDialog(false);
    }

    @Override
    public void setCameraExposure(int minutes, int state) {

    }

    @Override
    public void setCodec(String bitrate, String sessionId, String userId) {

    }

    @Override
    public void onBandwidthDetection(final boolean isDecrease) {
        // Only these project types react, and only in normal state. Annotation is paused before
        // the zoom target changes.
        if (!(NgnProject.isNorlevanOrFacePro() || NgnProject.isVmeeting()) || !screen.isNormalState()) {
            DebugLog.log(ScreenGroupCall.getSipSession(screen).getLogger(), "SGC @onReceivedBandwidthDetection IGNORE ");
            return;
        }

        ScreenGroupCall.setAnnotationPaused(screen, true);

        // A decrease halves the number of displayed videos, and an increase restores -1, meaning
        // no limit. For example, from -1 with 7 streams and 4 views the target becomes 2, then 1,
        // then 0, and at 0 further decreases stop early. With 3 streams and 4 views the first
        // target is 1.
        if (isDecrease) {
            if (ScreenGroupCall.getCurrentZoom(screen) == 0) return;

            screen.showResourceToast(R.string.notif_bandwidth_low, Toast.LENGTH_SHORT);
            if (ScreenGroupCall.getCurrentZoom(screen) == -1) {
                if (ScreenGroupCall.getStreamList(screen).size() > ScreenGroupCall.getViewCount(screen)) {
                    ScreenGroupCall.setZoomTarget(screen, ScreenGroupCall.getViewCount(screen)/2);
                } else {
                    ScreenGroupCall.setZoomTarget(screen, ScreenGroupCall.getStreamList(screen).size()/2);
                }
            } else {
                ScreenGroupCall.setZoomTarget(screen, (ScreenGroupCall.getCurrentZoom(screen) / 2));
            }
        } else {
            // An increase when no limit is set is ignored, so no refresh is queued.
            if (ScreenGroupCall.getCurrentZoom(screen) == -1) return;
            ScreenGroupCall.setZoomTarget(screen, -1);
        }
        ScreenGroupCall.getLayoutHandler(screen).addTask(MeetingLayoutHandler.TaskMode.RefreshLayout);
        DebugLog.log(ScreenGroupCall.getSipSession(screen).getLogger(), "SGC @onReceivedBandwidthDetection isDecrease ? " + isDecrease + " numvideodisplay = " + ScreenGroupCall.getCurrentZoom(screen));
    }

    /**
     * syncState "1" means raise, and anything else means lower. An empty sender falls back to the
     * request id.
     */
    @Override
    public void onRaiseHand(String requestId, String syncState, String senderId) {
        final boolean isSyncRequest = "1".equals(syncState);
        if (TextUtils.isEmpty(senderId))
            senderId = requestId;
        if (ScreenGroupCall.isPendingRotation(screen)) {
            // "all" lowers every raised hand, re-allows lower-all, and refreshes the count only
            // when some hand actually changed.
            if ("all".equals(senderId)) {
                ScreenGroupCall.getMeetingManager(screen).onLowerAllHandsAllow(true);

                boolean isUpdated = false;
                for (final MCUMeetingParticipant participant : ScreenGroupCall.getParticipantList(screen).getData()) {
                    if (participant.isRaiseHand()) {
                        participant.setRaiseHandState(false);
                        isUpdated = true;
                    }
                }

                if (isUpdated)
                    ScreenGroupCall.getFragmentController(screen).refreshParticipantCount();
            } else {
                final MCUMeetingParticipant participant = ScreenGroupCall.getParticipant(screen, senderId);
                participant.setRaiseHandState(isSyncRequest);
                if (isSyncRequest)
                    screen.showToast(screen.getString(R.string.user_x_raised_hand, participant.getContact().getDisplayName()), Toast.LENGTH_SHORT);

                // Remaining raised hands are only counted on a lower. Lower-all stays allowed only
                // when no hand is left raised. For example, a lower with 2 hands still up passes
                // false, and a lower of the last hand passes true.
                int numberOfRaised = 0;

                if (!isSyncRequest) for (final MCUMeetingParticipant p : ScreenGroupCall.getParticipantList(screen).getData()) {
                    if (p.isRaiseHand()) numberOfRaised++;
                }

                ScreenGroupCall.getMeetingManager(screen).onLowerAllHandsAllow(isSyncRequest || numberOfRaised != 0 ? false : true);
                ScreenGroupCall.getFragmentController(screen).refreshParticipantCount();
            }
        } else {
            // On the other path, only the local hand is tracked. A lower clears it and shows a
            // toast naming the contact behind the request id. The hand update and the refresh
            // below run unless a raise arrived while the local hand was already up.
            if (ScreenGroupCall.getCurrentParticipant(screen).isRaiseHand()) {
                ScreenGroupCall.getCurrentParticipant(screen).setRaiseHandState(isSyncRequest);
                // A raise sync while the local hand is raised keeps it raised and changes nothing.
                if (isSyncRequest)
                    return;
                // --- Handle when we received sync lower all hands
                final NgnContact contact = ScreenGroupCall.findContact(screen, requestId);
                screen.showToast(screen.getString(R.string.user_x_lower_your_hand, contact.getDisplayName()), Toast.LENGTH_SHORT);
            }

            ScreenGroupCall.getMeetingManager(screen).onHandUpdatedSuccessfully(false);
            ScreenGroupCall.getFragmentController(screen).refreshParticipantCount();
        }
    }

    /**
     * Each non-empty id in the comma list is added to the expert set and flagged as expert. The
     * local id is skipped when a rotation is pending and the local user is not host.
     */
    @Override
    public void onSyncExperts(String participantIds) {
        ScreenGroupCall.debugLog("onSyncExperts > " + participantIds);

        if (TextUtils.isEmpty(participantIds))
            return;

        final String[] participantList = participantIds.split(",");
        for (String id : participantList) {
            if (!TextUtils.isEmpty(id)) {
                if (id.equals(ScreenGroupCall.getLocalStreamId(screen)) && ScreenGroupCall.isPendingRotation(screen) && !ScreenGroupCall.isHost(screen))
                    continue;
                ScreenGroupCall.getMeetingManager(screen).addExpert(id);
                ScreenGroupCall.getParticipant(screen, id).setExpert(true);
            }
        }
        ScreenGroupCall.getFragmentController(screen).refreshParticipantCount();
    }

    /**
     * isCameraPending is set first. If the camera is not open, the UVC helper is suspended when
     * audio is allowed, and the RTSP streamer and its surface listener stop when video is on.
     */
    @Override
    public void clearCodecs() {
        screen.isCameraPending = true;
        if (!ScreenGroupCall.isCameraOpen(screen)) {
            if (ScreenGroupCall.getUvcCameraHelper(screen) != null && screen.audioAllowed)
                ScreenGroupCall.getUvcCameraHelper(screen).setSuspended(true);
            if (ScreenGroupCall.getRtspStreamer(screen) != null && screen.flagVideoOn) {
                if (screen.surfaceTextureHelper != null) screen.surfaceTextureHelper.stopListening();
                ScreenGroupCall.getRtspStreamer(screen).stop();
            }
        }
    }

    @Override
    public void onUnmuteMicrophoneRequest() {
        // In speaker mode the unmute applies at once, and only if the microphone is off. Otherwise
        // the request joins the same prompt marker set openCamera uses, and a dialog opens only
        // when no other prompt is waiting.
        if (ScreenGroupCall.getSpeakerMode(screen)) { // for speaker mode
            if (!ScreenGroupCall.getCurrentParticipant(screen).isMicrophoneOn())
                ScreenGroupCall.applyVideoStates(screen, false, true);
        } else {
            if (ScreenGroupCall.getStreamIdSet(screen).isEmpty()) {
                ScreenGroupCall.getStreamIdSet(screen).add("unmute_microphone");
                ScreenGroupCall.requestUnmuteDialog(screen, true);
            } else ScreenGroupCall.getStreamIdSet(screen).add("unmute_microphone");
        }
    }

    @Override
    public void onAck(String receiver, final String sender, final String streamRole) {
        // The reset runs on the activity's UI thread with the sender, receiver and stream role.
        ScreenGroupCall.getActivity(screen).runOnUiThread(new PermissionResetTask(this, sender, receiver, streamRole));
    }

    @Override
    public void onSyncRequest(String receiver) {
        // Syncs a member who asked for state. The guidance state goes first when remote guidance
        // has started, then the spotlight permission and the chairman state.
        if (ScreenGroupCall.getMcuSession(screen) == null) return;

        if (ScreenGroupCall.getGuidanceInfo(screen).isStartRemoteGuidance()) { // sync when remote guidance started
            if (ScreenGroupCall.isRemoteGuidanceMode(screen)) {
                // The mode is "freeze" in photo editor, "ar_annotate" or "ar_core" while AR
                // annotating, or empty with an empty JSON object in any other state.
                String mode = "";
                JSONObject dataJSon = new JSONObject();
                // check state: freeze, ar anno, ar core
                if (screen.isPhotoEditorState()) {
                    mode = "freeze";
                    dataJSon = ScreenGroupCall.getPhotoEditor(screen).getFreezeObject();
                } else if (screen.isArAnnotating()) {
                    if (!ScreenGroupCall.getGuidanceInfo(screen).isARCoreStarted()) {
                        mode = "ar_annotate";
                        dataJSon = ScreenGroupCall.getScreenShareRenderer(screen).getDrawJson(ScreenGroupCall.getStartedUserId(screen));
                    } else {
                        mode = "ar_core";
                        final String arCoreState = ScreenGroupCall.getGuidanceInfo(screen).isARCoreReady2Draw() ? "ready" : "searching";
                        dataJSon = DataChannelControlManager.buildParams("issuer", ScreenGroupCall.getStartedUserId(screen),
                                "state", arCoreState);
                    }
                }
                String experts = "";
                // The counter keeps a comma out of the first position. For example, experts a and
                // b give "a,b".
                int counter = 0;
                for (final String expertId : ScreenGroupCall.getMeetingManager(screen).getExperts()) {
                    if (counter != 0) experts += ",";
                    experts += expertId;
                    counter++;
                }

                // The flashlight, zoom and focus values come from the screen while the MCU call is
                // active, and from the session otherwise.
                boolean flashlightToggled = false;
                if (ScreenGroupCall.isMcuCallActive(screen)) {
                    flashlightToggled = ScreenGroupCall.isVideoMuted(screen);
                } else {
                    flashlightToggled = ScreenGroupCall.getMcuSession(screen).isFlashlightOn();
                }

                int zoomTarget = 0;
                if (ScreenGroupCall.isMcuCallActive(screen)) {
                    zoomTarget = ScreenGroupCall.getViewCount(screen);
                } else {
                    zoomTarget = ScreenGroupCall.getMcuSession(screen).getZoomLevel();
                }

                boolean focusMode = true;
                if (ScreenGroupCall.isMcuCallActive(screen)) {
                    focusMode = ScreenGroupCall.isFocusModeEnabled(screen);
                } else {
                    focusMode = ScreenGroupCall.getMcuSession(screen).isFocusModeOn();
                }
                // sync status to the participant
                ScreenGroupCall.getMcuSession(screen).sendRemoteGuidanceSync(receiver, experts, focusMode, flashlightToggled, zoomTarget, mode, dataJSon);
            }

            // The capability is sent only when the requesting member is shown and the MCU call is
            // active.
            if (ScreenGroupCall.isMemberShowing(screen, receiver) && ScreenGroupCall.isMcuCallActive(screen))
                ScreenGroupCall.getMcuSession(screen).sendCameraCapability(receiver,
                        ScreenAV.getCameraCapabilityBundle(
                                screen, ScreenGroupCall.getSipSession(screen), ScreenGroupCall.getMediaStatus(screen),
                                ScreenGroupCall.getUvcCameraHelper(screen), screen.ipCameraController));
        }

        // A chairman-group member re-sends the running spotlight's victim to the requester, so a
        // late joiner sees the current spotlight.
        if (ScreenGroupCall.getMeetingManager(screen).isInChairmanGroup() && ScreenGroupCall.getMeetingManager(screen).isSpotlightStarted()) {
            ScreenGroupCall.getMcuSession(screen).sendPermissionUpdate(true, ScreenGroupCall.getMeetingManager(screen).getSpotlightVictim(), receiver);
        }

        if (ScreenGroupCall.getMeetingManager(screen).isUserInGlobalChairmanGroup(receiver))
            ScreenGroupCall.getMcuSession(screen).sendExtraCommand(receiver, ScreenGroupCall.getStateJson(screen));

    }

    /**
     * Sets status 1 on each non-empty id in the comma list, the value the waiting notice counts.
     * An empty list returns before the refresh.
     */
    @Override
    public void onSyncWaitingAttendee(final String ids) {
        ScreenGroupCall.debugLog("onSyncWaitingAttendee > " + ids);
        if (TextUtils.isEmpty(ids)) return;

        final String[] participants = ids.split(",");
        for (final String id : participants) {
            if (TextUtils.isEmpty(id)) continue;
            ScreenGroupCall.getParticipant(screen, id).setStatus(1);
        }
        ScreenGroupCall.getFragmentController(screen).refreshParticipantCount();
    }

    @Override
    public void setTimeRange(long timestamp, long duration) {
        // duration is multiplied by 1000 before being passed to Date, which takes milliseconds
        // since the epoch, so it is read as seconds. For example, 1000 becomes one million
        // milliseconds.
        ScreenGroupCall.getMeeting(screen).setDate(new Date(duration*1000L));
        ScreenGroupCall.getMeeting(screen).setServerTimestamp(timestamp);
    }
}

/*
 * Turns participant-list callbacks into meeting actions on a group call screen: a confirm dialog
 * for removing a waiting attendee, microphone and camera toggles or requests, kicks, speaker
 * permission, a per-contact menu, re-invites, lowering hands and disconnects. Each callback reads
 * the participant's contact and states, then sends a command through the screen's MCU session or
 * opens a dialog through the screen. A boolean result is true when a control was sent or a dialog
 * opened, and false when the action was only requested, blocked or had nothing to show. The only
 * state kept here is the screen reference and the reused dialog binding.
 */
package com.pelnerio.norlevan.screen;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Toast;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MCUParticipantChecks;

import app.binding.RemoveWaitingAttendeeBinding;
import app.util.AsyncTaskHelper;
import app.util.UiHelper;
import debug.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.ParticipantStreamInfo;

/**
 * Each interface callback runs a side effect on the screen rather than answering a question, so
 * the result must be read as described on each method.
 */
class ScreenGroupCallParticipantActions implements MCUParticipantChecks {
    final ScreenGroupCall screen;

    ScreenGroupCallParticipantActions(ScreenGroupCall screen) {
        this.screen = screen;
    }

    // reused between dialogs; detached from its old parent before being shown again
    RemoveWaitingAttendeeBinding binding;

    @Override
    public boolean isMuted(MCUMeetingParticipant participant) {
        // Always returns false after opening the dialog, so the caller never treats this as a
        // handled state change.
        showRemoveWaitingDialog(participant);
        return false;
    }

    private void showRemoveWaitingDialog(MCUMeetingParticipant participant) {
        // Inflated once on first use; later calls reuse it, and Android will not add a view that
        // still has a parent, so the root is detached first.
        if (binding == null) {
            binding = RemoveWaitingAttendeeBinding.inflate(screen.getLayoutInflater());
        }
        else {
            View v = binding.getRoot();
            ViewParent parent = v.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(v);
            }
        }
        binding.contentText.setText(screen.getString(R.string.warning_remove_participant_from_waiting_room,
                participant.getContact().getDisplayName()));
        DebugLog.log(screen.getSipSession().getLogger(), "SGC @showDialogRemoveWaitingMember ");
        // Confirming runs ParticipantActionClickListener for this participant; cancelling has no
        // listener and only closes the dialog.
        screen.openDialog(R.string.remove_waiting_attendee, binding.getRoot(), R.string.str_remove,
                new ParticipantActionClickListener(this, participant), R.string.string_cancel, null);

    }

    @Override
    public boolean isHost(MCUMeetingParticipant participant) {
        ScreenGroupCall.logDebug(":: onClickMicrophone > " + participant.getContact().getUserId() + ", cam = " + participant.getCameraState() + ", mic = " + participant.getMicrophoneState());
        // For the local user the microphone is toggled locally by passing the inverse of the
        // current microphone state, with no MCU message.
        if (participant.getContact().getUserId().equals(screen.getLocalStreamId())) {
            screen.applyVideoStates(false, !screen.getMediaStatus().isMicrophoneOn());
        }
        else if (participant.getMicrophoneState() != 1) {
            screen.getMcuSession().requestMicrophone(participant.getContact().getUserId());
            return false;
        }
        else {
            // The pending flag is set before sending; the control carries the inverse of
            // isMicrophoneOn, so a participant whose mic is on receives false.
            participant.setSendingMicrophoneRequest(true);
            screen.getMcuSession().sendMicrophoneControl(participant.getContact().getUserId(), !participant.isMicrophoneOn());
        }

        return true;
    }

    @Override
    public boolean isSpeaking(MCUMeetingParticipant participant) {

        // While AR is running, a participant whose stream is muted cannot be controlled; a toast
        // explains it and nothing is sent.
        if (screen.getGuidanceInfo().isARStarted()
                && screen.isStreamMuted(participant.getContact().getUserId())) { // target is muted
            UiHelper.showToast(screen.getActivity(), screen.getString(R.string.warning_can_not_control_camera_in_ar_annotate), Toast.LENGTH_SHORT);
            return false;
        }

        if (participant.getContact().getUserId().equals(screen.getLocalStreamId())) {
            // The local camera can be toggled only when sharing is enabled; otherwise the call
            // returns false with no change.
            if (!screen.isSharingEnabled()) {
                return false;
            }
            screen.applyMuteStates(false, !screen.getMediaStatus().isCameraOn());
        }
        else if (participant.getCameraState() != 1) {
            // request to shared camera
            screen.getMcuSession().requestCamera(participant.getContact().getUserId());
            return false;
        }
        else {
            participant.setSendingCameraRequest(true);
            screen.getMcuSession().sendCameraControl(participant.getContact().getUserId(), !participant.isCameraOn());
        }
        return true;
    }

    @Override
    public boolean canMute(MCUMeetingParticipant participant) {
        // kick
        participant.setSendingKickRequest(true);
        // The flag sent is the inverse of isBanned: a participant not yet banned gets true, and a
        // banned one gets false.
        screen.getMcuSession().sendKickRequest(participant.getContact().getUserId(), !participant.isBanned());
        return true;
    }

    @Override
    public boolean canRemove(MCUMeetingParticipant participant) {
        // send command during session
        screen.getMcuSession().sendParticipantCommand(participant.getContact().getUserId(), "0");
        return false;
    }

    @Override
    public boolean isVideoOn(MCUMeetingParticipant participant) {
        NgnContact target = participant.getContact();
        boolean isH323 = target.getType() == NgnContact.Type.H323;

        // H323 contacts are skipped, and the toggle needs both chairman-group membership and
        // speaker-management rights; the method still returns true when nothing was sent.
        if (!isH323 && this.screen.getMeetingManager().isInChairmanGroup()) {
            if (this.screen.getSipSession().canManageSpeakers()) {
                if (!participant.isAllowSpeaker()) {
                    this.screen.getMcuSession().setAllowSpeaker(participant.getContact().getUserId(), true);
                } else {
                    this.screen.getMcuSession().setAllowSpeaker(participant.getContact().getUserId(), false);
                }
            }
        }
        return true;
    }

    @Override
    public boolean isAudioOn(MCUMeetingParticipant participant) {
        NgnContact target = participant.getContact();
        // H323 participants are addressed by their main stream id, all others by their contact
        // key.
        String targetNgnId = (target.getType() == NgnContact.Type.H323) ? participant.getMainStreamId() : target.getKey();
        CharSequence[] menuItems = screen.getMenuItemsForContact(target);
        // With no menu items for this contact, no dialog opens and false is returned.
        if (menuItems.length == 0) {
            return false;
        }
        else {
            // The holder is created on first use; in both branches it records the contact, and
            // then keeps the opened dialog so the screen can reach both later.
            if (screen.getContactDialogHolder() == null) {
                screen.setContactHolder(new ScreenGroupCall.ContactDialogHolder());
                screen.getContactDialogHolder().setContact(target);
            }
            else {
                screen.getContactDialogHolder().setContact(target);
            }
            // The title is the display name shortened by UiHelper.ellipsize with a limit of 48.
            screen.getContactDialogHolder().setDialog(screen.openDialog(UiHelper.ellipsize(target.getDisplayName(), 48),
                    menuItems, new ParticipantMenuClickListener(this, menuItems, targetNgnId, participant, target),
                    ""));
            return true;
        }
    }

    @Override
    public void removeParticipant(MCUMeetingParticipant participant) {
        // A re-invite attempted too soon after the last one only shows a toast.
        if(participant.isReinviteVeryQuick()) {
            screen.showResourceToast(R.string.notify_already_reinvite, Toast.LENGTH_SHORT);
        }else {
            // reInvite is called before the contact type is checked, so it runs for H323 and SIP
            // participants alike.
            participant.reInvite();
            if (participant.getContact().getType() == NgnContact.Type.H323) {
                // An H323 contact without combined SIP and H323 details is invited directly as a
                // one-element list; otherwise the user picks "Sip" or "H323" first.
                if(participant.getContact().isIncludeSipAndH323Information() == false){
                    screen.getMcuSession().inviteContacts(Arrays.asList(new NgnContact[]{participant.getContact()}), false, false);
                }else{
                    String[] contactTypeList = new String[]{"Sip", "H323"};
                    screen.openDialog(R.string.str_connection_type, contactTypeList, new ContactInviteClickListener(this, participant), "");
                }
            } else {
                ArrayList<String> participantIds = new ArrayList<>();
                participantIds.add(participant.getContact().getUserId());
                // Other contacts are invited by user id through InviteParticipantsTask, run in
                // parallel with no extra arguments.
                AsyncTaskHelper.executeParallel(screen.new InviteParticipantsTask(participantIds, null, true), new String[0]);
            }
        }
    }

    @Override
    public boolean isPinned(MCUMeetingParticipant participant) {
        // Returns false at once when no rotation is pending.
        if (!screen.isPendingRotation()) {
            return false;
        }

        String target = participant.getContact().getUserId();
        // With co-chairman support the target grows into a comma list, e.g. user "u1" with online
        // admins "a,b" becomes "u1,a,b".
        if (screen.getMeetingManager().supportCoChairman) {
            // update target for multi cochairman support
            String cochairmans = screen.getMeetingManager().getOnlineAdminGroupMemberIdsWithoutMe();
            if (!TextUtils.isEmpty(cochairmans)) {
                target += "," + cochairmans;
            }
        }
        // Reached with an empty target only when the user id is empty and no admin ids were
        // appended.
        if (TextUtils.isEmpty(target)) {
            DebugLog.log(screen.getSipSession().getLogger(), "SGC onClickLowerUserHand but target = empty!");
            return false;
        }
        // The first argument may hold several comma-separated ids; the second is always the
        // participant's own user id.
        screen.getMcuSession().sendLowerHand(target, participant.getContact().getUserId());
        return true;
    }


    /**
     * Non-H323 participants are kicked the same way as in canMute; H323 participants are marked
     * with status 2, the count is refreshed, and their main stream is disconnected.
     */
    public boolean onClickDisconnect(MCUMeetingParticipant s) {
        if (s.getContact().getType() != NgnContact.Type.H323) {
            s.setSendingKickRequest(true);
            this.screen.getMcuSession().sendKickRequest(s.getContact().getUserId(), !s.isBanned());
        } else {
            s.setStatus(2);
            this.screen.getFragmentController().refreshParticipantCount();
            ParticipantStreamInfo stream = this.screen.getMcuSession().getStreamInfo(s.getMainStreamId());
            // Uses the stream's participantId when stream info exists for the main stream id,
            // otherwise the fixed literal.
            this.screen.getMcuSession().sendDisconnect(s.getMainStreamId(), stream != null ? stream.participantId : "334");
        }
        return true;
    }
}

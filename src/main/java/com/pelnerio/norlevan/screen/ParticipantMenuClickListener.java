/*
 * Runs the participant menu item the user picked. The label is taken from sequences by index and
 * compared in order with the screen's localized strings, so the array must hold those same
 * strings; the first match wins and an unmatched label does nothing. Most items send participantId
 * to the MCU session. Pin, control, expert, video-page and countdown items go through
 * ScreenGroupCall helpers, and disconnect goes through the actions object.
 */
package com.pelnerio.norlevan.screen;

import android.content.DialogInterface;
import android.util.Log;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;

import org.norlevan.ngn.model.NgnContact;

class ParticipantMenuClickListener implements DialogInterface.OnClickListener
	{
	final  ScreenGroupCallParticipantActions actions;
	final CharSequence[] sequences;
	final String participantId;
	/**
	 * contact is used by the control, expert and countdown items, while participant supplies its
	 * own contact for the waiting-room move.
	 */
	final MCUMeetingParticipant participant;
	final NgnContact contact;

	ParticipantMenuClickListener( ScreenGroupCallParticipantActions actions, CharSequence[] sequences, String participantId,
								  MCUMeetingParticipant participant, NgnContact contact )
		{
		this.actions = actions;
		this.sequences = sequences;
		this.participantId = participantId;
		this.participant = participant;
		this.contact = contact;
		}

	@Override
	public void onClick( DialogInterface dialog, int n )
		{
		// n is the tapped item index and must lie within sequences.
		CharSequence option = this.sequences[n];
		if (option.equals( actions.screen.getString( R.string.menu_spotlight_participant ) ))
			{
			// true sets and false clears the spotlight for this participant; the pin items below
			// follow the same pattern through setPinned.
			ScreenGroupCall.getMcuSession( actions.screen ).setSpotlight( true, this.participantId );
			}
		else if (option.equals( actions.screen.getString( R.string.menu_cancel_spotlight_participant ) ))
			{
			ScreenGroupCall.getMcuSession( actions.screen ).setSpotlight( false, this.participantId );
			}
		else if (option.equals( actions.screen.getString( R.string.menu_pin_participant ) ))
			{
			ScreenGroupCall.setPinned( actions.screen, true, this.participantId );
			}
		else if (option.equals( actions.screen.getString( R.string.menu_cancel_pin_participant ) ))
			{
			ScreenGroupCall.setPinned( actions.screen, false, this.participantId );
			}
		else if (option.equals( actions.screen.getString( R.string.menu_set_as_chairman ) ))
			{
			boolean ok = !this.participant.isCurrentChairman();
			Log.e( "myconference", "Menu " + option + ", ok ? " + ok );
			// Setting chairman or co-chairman sends the current state JSON along with the
			// participant id; removing a co-chairman sends only the id.
			ScreenGroupCall.getMcuSession( actions.screen ).setChairman( this.participantId, ScreenGroupCall.getStateJson( actions.screen ) );
			}
		else if (option.equals( actions.screen.getString( R.string.menu_set_as_co_chairman ) ))
			{
			boolean ok = !this.participant.isCurrentChairman() && !this.participant.isCoChairman();
			Log.e( "myconference", "Menu " + option + ", ok ? " + ok );
			ScreenGroupCall.getMcuSession( actions.screen ).setCoChairman( this.participantId, ScreenGroupCall.getStateJson( actions.screen ) );
			}
		else if (option.equals( actions.screen.getString( R.string.menu_remove_co_chairman ) ))
			{
			boolean ok = !this.participant.isCurrentChairman() && this.participant.isCoChairman();
			Log.e( "myconference", "Menu " + option + ", ok ? " + ok );
			ScreenGroupCall.getMcuSession( actions.screen ).removeCoChairman( this.participantId );
			}
		else if (option.equals( actions.screen.getString( R.string.menu_kick ) ))
			{
			boolean ok = (ScreenGroupCall.checkRemoteGuidanceActive( actions.screen ) || !this.participant.isCameraOn());
			if (ok && !this.actions.screen.isArAnnotating() && !this.actions.screen.isPhotoEditorState() && ScreenGroupCall.isRemoteGuidanceMode( actions.screen ))
				{
				ok = false;
				}
			Log.e( "myconference", "Menu " + option + ", ok ? " + ok );
			// Disconnecting uses the same onClickDisconnect as ParticipantActionClickListener.
			actions.onClickDisconnect( participant );
			}
		else if (option.equals( this.actions.screen.getString( R.string.move_to_waiting_room ) ))
			{
			// The user id comes from the participant's contact, not from participantId, and is
			// sent with "1".
			ScreenGroupCall.getMcuSession( this.actions.screen ).moveToWaitingRoom( participant.getContact().getUserId(), "1" );
			}
		else if (option.equals( actions.screen.getString( R.string.menu_start_control ) ))
			{
			boolean ok = participant.isCameraOn() && (!ScreenGroupCall.checkRemoteGuidanceActive( actions.screen ) || (ScreenGroupCall.isRemoteGuidanceMode( actions.screen ) && !ScreenGroupCall.isStreamMuted( actions.screen, participantId )));
			Log.e( "myconference", "Menu " + option + ", ok ? " + ok );
			// A control session that is already running is ended before control is handed to this
			// contact.
			if (ScreenGroupCall.isRemoteControlActive( actions.screen ))
				{
				ScreenGroupCall.endActiveControl( actions.screen );
				}
			ScreenGroupCall.handleContact( actions.screen, contact );
			}
		else if (option.equals( actions.screen.getString( R.string.menu_stop_control ) ))
			{
			boolean ok = !ScreenGroupCall.isPendingRotation( actions.screen ) || ScreenGroupCall.isStreamMuted( actions.screen, participantId );
			Log.e( "myconference", "Menu " + option + ", ok ? " + ok );
			// Stopping control passes only the screen, not the participant.
			ScreenGroupCall.stopControl( actions.screen );
			}
		else if (option.equals( actions.screen.getString( R.string.menu_grant_expert ) ))
			{
			boolean ok = ScreenGroupCall.isPendingRotation( actions.screen ) && (this.actions.screen.isArAnnotating() || this.actions.screen.isPhotoEditorState() || !ScreenGroupCall.isRemoteGuidanceMode( actions.screen )) && !ScreenGroupCall.getMeetingManager( actions.screen ).isExpert( participantId );
			Log.e( "myconference", "Menu " + option + ", ok ? " + ok );
			// setExpert takes the contact and a flag: true grants and false revokes.
			ScreenGroupCall.setExpert( actions.screen, contact, true );
			}
		else if (option.equals( actions.screen.getString( R.string.menu_revoke_expert ) ))
			{
			boolean ok = ScreenGroupCall.isPendingRotation( actions.screen ) && (this.actions.screen.isArAnnotating()  || this.actions.screen.isPhotoEditorState() || !ScreenGroupCall.isRemoteGuidanceMode( actions.screen )) && ScreenGroupCall.getMeetingManager( actions.screen ).isExpert( participantId );
			Log.e( "myconference", "Menu " + option + ", ok ? " + ok );
			ScreenGroupCall.setExpert( actions.screen, contact, false );
			}
		else if (option.equals( actions.screen.getString( R.string.menu_disallow_recording ) ))
			{
			// Each permission item sends the participant id and the new allowed flag.
			ScreenGroupCall.getMcuSession( actions.screen ).setRecordingAllowed( participantId, false );
			}
		else if (option.equals( actions.screen.getString( R.string.menu_allow_recording ) ))
			{
			ScreenGroupCall.getMcuSession( actions.screen ).setRecordingAllowed( participantId, true );
			}
		else if (option.equals( actions.screen.getString( R.string.menu_disallow_sharing_screen ) ))
			{
			ScreenGroupCall.getMcuSession( actions.screen ).setScreenShareAllowed( participantId, false );
			}
		else if (option.equals( actions.screen.getString( R.string.menu_allow_sharing_screen ) ))
			{
			ScreenGroupCall.getMcuSession( actions.screen ).setScreenShareAllowed( participantId, true );
			}
		else if (option.equals( actions.screen.getString( R.string.str_adjust_video ) ))
			{
			// Adjust-video opens the user page for this id with false as the last argument; the
			// countdown-timer item calls showContact with the contact.
			ScreenGroupCall.updateUserPage( actions.screen, participantId, false );
			}
		else if (option.equals( actions.screen.getString( R.string.str_countdown_timer ) ))
			{
			ScreenGroupCall.showContact( actions.screen, contact );
			}
		else if (option.equals( actions.screen.getString( R.string.str_mute_speaker ) ))
			{
			// Speaker mute is set per participant id through the MCU session.
			ScreenGroupCall.getMcuSession( actions.screen ).setSpeakerMuted( participantId, true );
			}
		else if (option.equals( actions.screen.getString( R.string.str_unmute_speaker ) ))
			{
			ScreenGroupCall.getMcuSession( actions.screen ).setSpeakerMuted( participantId, false );
			}
		}
	}

/*
 * Maps the meeting control callbacks onto operations of a ScreenGroupCall through its MCU session,
 * SIP session, meeting manager and layout helpers. hangUp opens the extend-meeting dialog,
 * toggleCamera lowers hands, and hideParticipants toggles the waiting room. showChat and
 * endMeeting open the recording and screen-share option dialogs. Their click listeners write the
 * chosen entry back into selectedOption.
 */
package com.pelnerio.norlevan.screen;

import android.text.TextUtils;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.mcu.MCUMeetingActions;

import app.conference.CallObservable;
import debug.DebugLog;

class MeetingControlListener implements MCUMeetingActions
	{
	int selectedOption;
	final ScreenGroupCall screen;

	MeetingControlListener( ScreenGroupCall screen )
		{
		this.screen = screen;
		}

	@Override
	public void hangUp()
		{
		screen.showExtendMeetingDialog( true );
		}

	@Override
	public void setMicMuted( boolean mute )
		{
		ScreenGroupCall.getMcuSession( screen ).setMicMuted( mute, false );
		// Only muting rebinds slot 2 to the local stream and refreshes the participant count and
		// video layout; unmuting just sends the state.
		if (mute)
			{
			ScreenGroupCall.bindRemoteId( screen, 2, ScreenGroupCall.getLocalStreamId( screen ) );
			ScreenGroupCall.getFragmentController( screen ).refreshParticipantCount();
			ScreenGroupCall.refreshVideoLayout( screen );
			}
		}

	@Override
	public void toggleCamera()
		{
		ScreenGroupCall.lowerHands( screen );
		}

	@Override
	public void setAudioVideo( boolean audioOnly, boolean placeToAdmin )
		{
		// audioOnly lowers the hand. Otherwise a hand is raised toward the current chairman, or,
		// when co-chairmen are supported, toward the online admin group without this user.
		if (audioOnly)
			{
			ScreenGroupCall.getMcuSession( screen ).lowerHand();
			}
		else
			{
			String targetIds = ScreenGroupCall.getMeetingManager( screen ).getCurrentChairmanId();
			if (ScreenGroupCall.getMeetingManager( screen ).supportCoChairman)
				{
				targetIds = ScreenGroupCall.getMeetingManager( screen ).getOnlineAdminGroupMemberIdsWithoutMe();
				}

			// With no target id nothing is sent; only a log line is written.
			if (TextUtils.isEmpty( targetIds ))
				{
				DebugLog.log( ScreenGroupCall.getSipSession( screen ).getLogger(), "SGC onClickRaiseLowerHand but empty target!" );
				return;
				}

			// placeToAdmin raises the hand alone; otherwise the local stream id is sent with it.
			if (placeToAdmin)
				{
				ScreenGroupCall.getMcuSession( screen ).raiseHand( targetIds );
				}
			else
				{
				ScreenGroupCall.getMcuSession( screen ).raiseHandWithStream( targetIds, ScreenGroupCall.getLocalStreamId( screen ) );
				}
			}
		}

	@Override
	public void showParticipants()
		{
		screen.applyMeetingPolicy();
		}


	@Override
	public void hideParticipants()
		{
		// toggle the waiting room
		boolean newPsender = !ScreenGroupCall.getSipSession( screen ).isWaitingRoomEnabled();

		// The flipped value goes to the MCU session first, as 1 or 0. It then goes to the local
		// SIP flag, the meeting manager and CallObservable observers, so all of them hold the same
		// state.
		ScreenGroupCall.getMcuSession( screen ).setWaitingRoomMode( newPsender ? 1 : 0 );
		ScreenGroupCall.getSipSession( screen ).setWaitingRoomEnabled( newPsender );
		ScreenGroupCall.getMeetingManager( screen ).notifyWaitingRoomMode( newPsender ? 1 : 0 );
		CallObservable.getInstance().notifyWaitingRoomStateChanged( newPsender );
		}

	@Override
	public void setSpeakerOn( boolean speakerOn )
		{
		ScreenGroupCall.getMcuSession( screen ).setSpeakerOn( speakerOn, false );
		// Turning the speaker on also clears exclusive mode and pins the local stream into slot 2;
		// turning it off only sends the state.
		if (speakerOn)
			{
			ScreenGroupCall.getMcuSession( screen ).setExclusiveMode( false );
			ScreenGroupCall.bindPinnedMember( screen, 2, ScreenGroupCall.getLocalStreamId( screen ) );
			ScreenGroupCall.getFragmentController( screen ).refreshParticipantCount();
			ScreenGroupCall.updateLayoutAfterChange( screen );
			}
		}

	@Override
	public void switchLayout()
		{
		ScreenGroupCall.getMcuSession( screen ).switchLayout( ScreenGroupCall.getStateJson( screen ) );
		}

	@Override
	public void showChat()
		{
		// The dialog opens with the participant list's current recording option checked;
		// RecordingOptionClickListener applies the choice.
		selectedOption = ScreenGroupCall.getParticipantList( screen ).getCurrentRecordOption();
		String[] list = screen.getResources().getStringArray( R.array.record_text_display_entries );
		screen.openDialog( R.string.recording, list, selectedOption, 0, null, 0, null, new RecordingOptionClickListener( this ) );
		}

	@Override
	public void setLayout( int id )
		{
		// id is compared with the switch and close buttons of the AR and AR-node controllers.
		// Switch buttons swap which bottom sheet is expanded, close buttons hide one sheet, and
		// any other id does nothing.
		if (id == ScreenGroupCall.getArController( screen ).switchButton.getId())
			{
			ScreenGroupCall.getParticipantSheetBehavior( screen ).setState( BottomSheetBehavior.STATE_HIDDEN );
			ScreenGroupCall.getInfoSheetBehavior( screen ).setState( BottomSheetBehavior.STATE_EXPANDED );
			}
		else if (id == ScreenGroupCall.getArNodeController( screen ).switchButton.getId())
			{
			ScreenGroupCall.getInfoSheetBehavior( screen ).setState( BottomSheetBehavior.STATE_HIDDEN );
			ScreenGroupCall.getParticipantSheetBehavior( screen ).setState( BottomSheetBehavior.STATE_EXPANDED );
			}
		else if (id == ScreenGroupCall.getArController( screen ).closeButton.getId())
			{
			ScreenGroupCall.getParticipantSheetBehavior( screen ).setState( BottomSheetBehavior.STATE_HIDDEN );
			}
		else if (id == ScreenGroupCall.getArNodeController( screen ).closeButton.getId())
			{
			ScreenGroupCall.getInfoSheetBehavior( screen ).setState( BottomSheetBehavior.STATE_HIDDEN );
			}
		}

	@Override
	public void endMeeting()
		{
		// Same flow as the recording dialog, but for the screen-share option, handled by
		// ScreenshareOptionClickListener.
		selectedOption = ScreenGroupCall.getParticipantList( screen ).getCurrentScreenshareOption();
		String[] list = screen.getResources().getStringArray( R.array.screenshare_text_display_entries );
		screen.openDialog( R.string.screenshare, list, selectedOption, 0, null, 0, null, new ScreenshareOptionClickListener( this ) );
		}
	}

/*
 * Invites one meeting participant's contact again through the MCU session, wrapped as a
 * one-element list.
 */
package com.pelnerio.norlevan.screen;

import android.content.DialogInterface;

import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;

import java.util.Arrays;

class ContactInviteClickListener implements DialogInterface.OnClickListener
	{
	final ScreenGroupCallParticipantActions actions;
	final MCUMeetingParticipant participant;
	ContactInviteClickListener( ScreenGroupCallParticipantActions actions,
								MCUMeetingParticipant participant )
		{
		this.actions = actions;
		this.participant = participant;
		}

	@Override
	public void onClick( DialogInterface dialog, int which )
		{
		// The third argument is true only when the first dialog item (index 0) was chosen; the
		// second argument is always true.
		ScreenGroupCall.getMcuSession( actions.screen ).inviteContacts( Arrays.asList( participant.getContact() ), true, which == 0 );
		}

	}

/*
 * When the dialog's checkbox is checked, disconnects the participant through the actions object;
 * otherwise the MCU session puts the participant's user id on hold with the argument "1".
 */
package com.pelnerio.norlevan.screen;

import android.content.DialogInterface;

import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;

class ParticipantActionClickListener implements DialogInterface.OnClickListener
	{
	final ScreenGroupCallParticipantActions actions;
	final MCUMeetingParticipant participant;
	ParticipantActionClickListener(  ScreenGroupCallParticipantActions actions, MCUMeetingParticipant participant )
		{
		this.actions= actions;
		this.participant =participant;
		}

	@Override
	public void onClick( DialogInterface dialog, int which )
		{
		if (actions.binding.checkBox.isChecked()){
			actions.onClickDisconnect( participant);
		}
		else{
			ScreenGroupCall.getMcuSession( actions.screen  ).holdParticipant( participant.getContact().getUserId(), "1" );
		}
		}
	}

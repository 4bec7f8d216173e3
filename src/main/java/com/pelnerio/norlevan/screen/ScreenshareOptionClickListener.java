/*
 * Applies the screen-share option picked in the dialog that MeetingControlListener.endMeeting
 * opens. Entry 0 limits sharing to all chairmen, 1 allows everyone, and 2 selects single-member
 * mode and shows a notice toast.
 */
package com.pelnerio.norlevan.screen;

import android.content.DialogInterface;

import com.pelnerio.facepro.R;

class ScreenshareOptionClickListener implements DialogInterface.OnClickListener
	{
	final MeetingControlListener listener;

	ScreenshareOptionClickListener( MeetingControlListener listener )
		{
		this.listener = listener;
		}

	@Override
	public void onClick( DialogInterface dialog, int entry )
		{
		// As with recording, the entry is stored first, entries above 2 change nothing else, and
		// the dialog is always dismissed.
		listener.selectedOption = entry;
		if (entry == 0)
			{
			String memberIds = ScreenGroupCall.getMeetingManager( listener.screen ).getAllChairmanAsString();
			ScreenGroupCall.getMcuSession( listener.screen ).setScreenshareOptionChairmen( true, memberIds );
			}
		else if (entry == 1)
			{
			ScreenGroupCall.getMcuSession( listener.screen ).setScreenshareOptionAll( true );
			}
		else if (entry == 2)
			{
			ScreenGroupCall.getMcuSession( listener.screen ).setScreenshareOptionSingle();
			listener.screen.showResourceToast( R.string.notify_chairman_operation_single_member, 0 );
			}
		dialog.dismiss();
		}
	}

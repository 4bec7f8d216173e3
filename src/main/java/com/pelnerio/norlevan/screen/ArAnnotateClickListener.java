/*
 * When the guidance info reports AR as started, queues an immediate layout change into the
 * ArAnnotate meeting state.
 */
package com.pelnerio.norlevan.screen;

import android.content.DialogInterface;

import com.pelnerio.norlevan.mcu.MeetingLayoutHandler;

class ArAnnotateClickListener implements DialogInterface.OnClickListener
	{
	final RemoteCommandHandler handler;
	ArAnnotateClickListener( RemoteCommandHandler handler )
		{
		this.handler=handler;
		}
	@Override
	public void onClick(DialogInterface dialog, int which)
		{
		// Clicks while AR is not started do nothing, whichever dialog button was pressed.
		if (ScreenGroupCall.getGuidanceInfo( handler.screen ).isARStarted())
			{
			ScreenGroupCall.getLayoutHandler( handler.screen ).addStateTask( MeetingLayoutHandler.TaskMode.ChangeLayoutImmediate,
																			 ScreenGroupCall.MeetingState.ArAnnotate );
			}
		}
	}

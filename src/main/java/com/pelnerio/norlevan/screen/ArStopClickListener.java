/*
 * Only while AR is started, calls setActiveSpeaker on the screen with an empty string; the pressed
 * button is ignored.
 */
package com.pelnerio.norlevan.screen;

import android.content.DialogInterface;

class ArStopClickListener implements DialogInterface.OnClickListener
	{
	final RemoteCommandHandler handler;
	ArStopClickListener( RemoteCommandHandler handler )
		{
		this.handler=handler;
		}
	@Override
	public void onClick(DialogInterface dialog, int which)
		{
		if (ScreenGroupCall.getGuidanceInfo( handler.screen ).isARStarted())
			{
			ScreenGroupCall.setActiveSpeaker( handler.screen, "" );
			}
		}
	}

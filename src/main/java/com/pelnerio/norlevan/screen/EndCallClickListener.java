/*
 * Ends the call through the screen's MCU session, whichever dialog button was pressed.
 */
package com.pelnerio.norlevan.screen;

import android.content.DialogInterface;

class EndCallClickListener implements DialogInterface.OnClickListener
	{
	final RemoteCommandHandler handler;
	EndCallClickListener( RemoteCommandHandler handler )
		{
		this.handler=handler;
		}

	@Override
	public void onClick(DialogInterface dialog, int which)
		{
		ScreenGroupCall.getMcuSession( handler.screen ).endCall();

		}
	}

/*
 * Confirms a pending action by cancelling any capture timer, sending the stored JSON message
 * through the MCU session, and then running either a location check or a remote-guidance refresh,
 * as chosen by the flag given at construction.
 */
package com.pelnerio.norlevan.screen;

import android.content.DialogInterface;

import com.pelnerio.norlevan.mcu.JsonMessage;

class ConfirmActionClickListener implements DialogInterface.OnClickListener
	{
	final JsonMessage message;
	final boolean locationMode;
	final RemoteCommandHandler handler;

	ConfirmActionClickListener( RemoteCommandHandler handler, JsonMessage message, boolean locationMode )
		{
		this.handler=handler;
		this.message=message;
		this.locationMode=locationMode;
		}

	@Override
	public void onClick(DialogInterface dialog, int which)
		{
		// The timer may be absent, so it is cancelled only when one exists, and always before the
		// message is sent.
		if (RemoteCommandHandler.getCaptureTimer( handler) != null)
			{
			RemoteCommandHandler.getCaptureTimer( handler).cancel();
			}
		ScreenGroupCall.getMcuSession( handler.screen ).sendMessage( message);
		if (locationMode)
			{
			ScreenGroupCall.invokeLocationCheck( handler.screen );
			}
		else
			{
			ScreenGroupCall.refreshRemoteGuidance( handler.screen );
			}
		}
	}

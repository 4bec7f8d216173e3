/*
 * Decline handler for an HD request dialog that stops the owner's capture countdown if one exists,
 * then declines the request.
 */
package com.pelnerio.norlevan.screen;

import android.content.DialogInterface;

class HdCancelListener implements DialogInterface.OnClickListener
{
	final ScreenAvMcuListener owner;

	HdCancelListener(ScreenAvMcuListener owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton)
	{
		// A null timer skips only the cancel, and the decline below still runs.
		if (ScreenAvMcuListener.getCaptureTimer(owner) != null)
		{
			ScreenAvMcuListener.getCaptureTimer(owner).cancel();
		}
		owner.screen.conferenceController.declineHdRequest();
	}
}

/*
 * Dialog button handler that clears the conference controller's pending request, whichever button
 * was pressed, and leaves the screen unchanged.
 */
package com.pelnerio.norlevan.screen;

import android.content.DialogInterface;

class FreezeCancelListener implements DialogInterface.OnClickListener
{
	final ScreenAvMcuListener owner;

	FreezeCancelListener(ScreenAvMcuListener owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton)
	{
		owner.screen.conferenceController.clearPendingRequest();
	}
}

/*
 * Dialog button handler that clears the conference controller's pending request, whichever button
 * was pressed, without touching the screen's AR state.
 */
package com.pelnerio.norlevan.screen;

import android.content.DialogInterface;

class ArCancelListener implements DialogInterface.OnClickListener
{
	final ScreenAvMcuListener owner;

	ArCancelListener(ScreenAvMcuListener owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton)
	{
		owner.screen.conferenceController.clearPendingRequest();
	}
}

/*
 * Dialog button handler that clears AR content on the owner's screen only when AR has started on
 * the active stream, then always clears the pending request.
 */
package com.pelnerio.norlevan.screen;

import android.content.DialogInterface;

class ArConfirmListener implements DialogInterface.OnClickListener
{
	final ScreenAvMcuListener owner;

	ArConfirmListener(ScreenAvMcuListener owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton)
	{
		if (owner.screen.getActiveStream().isARStarted())
		{
			owner.screen.updateArContent("");
		}
		owner.screen.conferenceController.clearPendingRequest();
	}
}

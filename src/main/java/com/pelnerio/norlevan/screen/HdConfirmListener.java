/*
 * Accept handler for an HD request dialog. It stops the capture countdown, accepts the stored
 * message, and opens the HQ photo capturer for the remote contact's user id. It then hides or
 * shows the renderers according to the flag given at construction.
 */
package com.pelnerio.norlevan.screen;

import android.content.DialogInterface;

import com.pelnerio.norlevan.mcu.JsonMessage;

class HdConfirmListener implements DialogInterface.OnClickListener
{
	final ScreenAvMcuListener owner;
	final JsonMessage message;
	final boolean hideRenderers;

	HdConfirmListener(ScreenAvMcuListener owner, JsonMessage message, boolean hideRenderers)
	{
		this.owner = owner;
		this.message = message;
		this.hideRenderers = hideRenderers;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton)
	{
		// Cancelling first keeps the countdown's onFinish from declining the request after it has
		// been accepted.
		if (ScreenAvMcuListener.getCaptureTimer(owner) != null)
		{
			ScreenAvMcuListener.getCaptureTimer(owner).cancel();
		}

		owner.screen.conferenceController.acceptHdRequest(message);
		// the HQ photo camera; its saved picture goes back to the peer (ScreenAV.onActivityResult)
		owner.screen.startHqPhotoCapturer(ScreenAV.getRemoteContact(owner.screen).getUserId(), owner.screen.ACTION_CODE_HQ_PHOTO, false);

		if (hideRenderers)
		{
			owner.screen.hideRenderers();
		}
		else
		{
			owner.screen.showRenderers();
		}
	}
}

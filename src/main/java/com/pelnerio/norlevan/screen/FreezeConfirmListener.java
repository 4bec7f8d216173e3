/*
 * Dialog confirm handler holding five strings and a display type. It applies them as a photo edit
 * on the owner's screen only while the photo editor runs on the active stream, then clears the
 * pending request.
 */
package com.pelnerio.norlevan.screen;

import android.content.DialogInterface;

import com.pelnerio.norlevan.customview.PhotoEditorView;

class FreezeConfirmListener implements DialogInterface.OnClickListener
{
	final ScreenAvMcuListener owner;
	/**
	 * The five strings reach applyPhotoEdit in the same order the constructor received them.
	 */
	final String first;
	final String second;
	final String third;
	final String fourth;
	final String fifth;
	final PhotoEditorView.TypeDisplay display;

	FreezeConfirmListener(ScreenAvMcuListener owner, String first, String second, String third, String fourth, String fifth, PhotoEditorView.TypeDisplay display)
	{
		this.owner = owner;
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
		this.fifth = fifth;
		this.display = display;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton)
	{

		if (owner.screen.getActiveStream().isPhotoEditorStarted())
		{
			owner.screen.applyPhotoEdit(first, second, third, fourth, fifth, display);
		}
		// Runs whether or not the edit was applied, so the pending request is cleared either way.
		owner.screen.conferenceController.clearPendingRequest();
	}
}

/*
 * Dialog button handler holding one transfer task. Any press asks the conference controller to
 * retry that task.
 */
package com.pelnerio.norlevan.screen;

import android.content.DialogInterface;

import com.pelnerio.norlevan.mcu.TransferQueue;

class RetryUploadListener implements DialogInterface.OnClickListener
{
	final ScreenAvMcuListener owner;
	final TransferQueue.TransferTask task;

	RetryUploadListener(ScreenAvMcuListener owner, TransferQueue.TransferTask task)
	{
		this.owner = owner;
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		owner.screen.conferenceController.retryTransfer(task);
	}
}

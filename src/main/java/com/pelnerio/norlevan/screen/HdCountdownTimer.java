/*
 * Countdown for an HD request dialog. Each tick rewrites the dialog's negative button label with
 * the seconds left, and finishing declines the request and dismisses the dialog.
 */
package com.pelnerio.norlevan.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;

import com.pelnerio.facepro.R;

class HdCountdownTimer extends CountDownTimer
{
	final ScreenAvMcuListener owner;

	HdCountdownTimer(ScreenAvMcuListener owner, long max, long interval)
	{
		super(max, interval);
		this.owner = owner;
	}

	@Override
	public void onFinish()
	{
		owner.screen.conferenceController.declineHdRequest();
		owner.screen.mScreenDialog.dismiss();
	}

	@Override
	public void onTick(long millisUntilFinished)
	{
		// Integer division truncates, so 4999 ms left shows as "(4)".
		long seconds = millisUntilFinished / 1000;
		String strOption = owner.screen.getString(R.string.string_no_dialog);
		strOption += "(" + seconds + ")";
		((AlertDialog) owner.screen.mScreenDialog).getButton(DialogInterface.BUTTON_NEGATIVE).setText(strOption);
	}
}

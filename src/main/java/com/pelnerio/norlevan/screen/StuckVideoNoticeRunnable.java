/*
 * Shows the stuck-video notice toast on the screen of the focus callback that created it.
 */
package com.pelnerio.norlevan.screen;

import com.pelnerio.facepro.R;

class StuckVideoNoticeRunnable implements Runnable
{
	final FocusTouchCallback owner;

	StuckVideoNoticeRunnable(FocusTouchCallback owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		owner.screen.showToastForCode(R.string.string_notice_stuck_video, 0, true);
	}
}

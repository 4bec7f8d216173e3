/*
 * Shows the stuck-video toast; TouchFocusFrameListener.onCaptureTimeOut runs it on the UI thread
 * through the host activity.
 */
package com.pelnerio.norlevan.screen;

import com.pelnerio.facepro.R;

class StuckVideoRunnable implements Runnable{
	final TouchFocusFrameListener listener;
	StuckVideoRunnable(TouchFocusFrameListener listener) {
		this.listener = listener;
	}
	@Override
	public void run(){
		listener.screen.showResourceToastWithGravity( R.string.string_notice_stuck_video, 0,true );
	}
}

/*
 * Frame listener tied to one touch event on one video display. A capture timeout posts the
 * stuck-video notice to the UI thread. A delivered frame updates the display size, then posts
 * focus handling for the touch coordinates to the main looper.
 */
package com.pelnerio.norlevan.screen;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import org.webrtc.EglRenderer;

class FocusTouchCallback implements EglRenderer.FrameListener
{
	final ScreenAV screen;
	final EglRenderer.SizeVideoDisplay display;
	final MotionEvent event;

	FocusTouchCallback(ScreenAV screen, EglRenderer.SizeVideoDisplay display, MotionEvent event)
	{
		this.screen = screen;
		this.display = display;
		this.event = event;
	}

	@Override
	public void onCaptureTimeOut()
	{
		screen.getHostActivity().runOnUiThread(new StuckVideoNoticeRunnable(this));
	}

	@Override
	public void onFrame(Bitmap bitmap, boolean remove)
	{
		screen.updateDisplaySize(display);
		final float x = event.getX();
		final float y = event.getY();
		new Handler(Looper.getMainLooper()).post(new TouchFocusRunnable(this, x, y));
	}
}

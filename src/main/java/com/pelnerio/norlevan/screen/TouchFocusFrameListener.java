/*
 * Reacts to renderer frames for a tapped video view. On a frame it shows the control panel and
 * posts a FocusRunnable with the tap coordinates to the main looper. On a capture time-out it
 * shows the stuck-video toast on the UI thread.
 */
package com.pelnerio.norlevan.screen;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import org.webrtc.EglRenderer;

class TouchFocusFrameListener implements EglRenderer.FrameListener
	{
	final ScreenGroupCall screen;
	final MotionEvent event;
	final EglRenderer.SizeVideoDisplay display;

	TouchFocusFrameListener( ScreenGroupCall screen, MotionEvent event, EglRenderer.SizeVideoDisplay display )
		{
		this.screen = screen;
		this.event = event;
		this. display = display;
		}

	@Override
	public void onFrame( Bitmap bmp,boolean onePeer )
		{
		ScreenGroupCall.showControlPanel( screen );
		// The coordinates come from the MotionEvent stored at construction and are read when the
		// frame arrives.
		final float x = event.getX();
		final float y = event.getY();
		Handler mainHandler = new Handler( Looper.getMainLooper() );

		mainHandler.post( new FocusRunnable(this, x ,y) );
		}


	// stuck frame
	@Override
	public void onCaptureTimeOut()
		{
		ScreenGroupCall.getHostActivity( screen ).runOnUiThread(new StuckVideoRunnable( this ));
		}
	}

/*
 * Turns a tap on a video view into a focus request; TouchFocusFrameListener posts it to the main
 * thread with the tap coordinates. During remote rendering it shows a pointer, maps the tap into
 * the rotated remote frame and sends a 200-by-200 box, kept inside the frame, to the MCU session.
 * Otherwise it focuses an external IP or UVC camera, showing a toast when that fails, or else the
 * SIP session's camera.
 */
package com.pelnerio.norlevan.screen;

import android.graphics.PointF;

import com.pelnerio.facepro.R;

import org.webrtc.SurfaceViewRenderer;

class FocusRunnable implements Runnable
	{
	final float x;
	final float y;
	final TouchFocusFrameListener listener;

	FocusRunnable( TouchFocusFrameListener listener, float x, float y )
		{
		this.listener = listener;
		this.x = x;
		this.y = y;
		}

	@Override
	public void run()
		{
		if (ScreenGroupCall.isRemoteRendering( listener.screen ))
			{
			PointF point = new PointF( this.x, this.y );
			ScreenGroupCall.getScreenShareRenderer( listener.screen ).showPointerAt( point );
			// Rotation comes from the renderer's static remoteRotation; any value other than 90,
			// 180 or 270 keeps the plain offset from the display's top-left corner computed below.
			int rotationDegree = SurfaceViewRenderer.remoteRotation;

			float x = this.x - listener.display.getmPositionX();
			float y = this.y - listener.display.getmPositionY();
			int w = listener.display.getRotatedmWidth( rotationDegree );
			int h = listener.display.getRotatedmHeight( rotationDegree );
			// For 90 degrees the axes swap: with position (0,0), height 400 and a tap at (30,100),
			// x becomes 0 + 400 - 100 = 300 and y becomes 30.
			if (rotationDegree == 90)
				{
				x = listener.display.getmPositionY() + listener.display.getmHeight() - this.y;
				y = this.x - listener.display.getmPositionX();
				}
			else if (rotationDegree == 180)
				{
				x = listener.display.getmWidth() - (this.x - listener.display.getmPositionX());
				y = listener.display.getmHeight() - (this.y - listener.display.getmPositionY());
				}
			else if (rotationDegree == 270)
				{
				x = this.y - listener.display.getmPositionY();
				y = listener.display.getmWidth() - this.x + listener.display.getmPositionX();
				}

			// The box spans 100 pixels each way from the rounded point, and an edge outside 0..w
			// or 0..h shifts the box back rather than shrinking it: x = 40 gives left -60 and
			// right 140, then left 0 and right 200.
			int left = Math.round( x ) - 100;
			int top = Math.round( y ) - 100;
			int right = Math.round( x ) + 100;
			int bottom = Math.round( y ) + 100;
			if (left < 0)
				{
				int d = left;
				left = 0;
				right -= d;
				}

			if (right > w)
				{
				int d = right - w;
				right = w;
				left -= d;
				}

			if (top < 0)
				{
				int d = top;
				top = 0;
				bottom -= d;
				}

			if (bottom > h)
				{
				int d = bottom - h;
				bottom = h;
				top -= d;
				}

			// The frame height goes before the width in this call.
			ScreenGroupCall.getMcuSession( listener.screen ).sendRemoteFocus( left, top, right, bottom, h, w );
			}
		else
			{
			if (ScreenGroupCall.getMediaStatus( listener.screen ).isExternalCamera())
				{
				float x = this.x - listener.display.getmPositionX();
				float y = this.y - listener.display.getmPositionY();
				PointF point = new PointF( x, y );
				// A result of -1 leads to the not-supported toast below; the unsupported-source
				// branch leaves it at -1.
				int result = -1;
				if (ScreenGroupCall.getMediaStatus( listener.screen ).isIpCamera())
					{
					result = listener.screen.ipCameraController.focusAt( point, listener.display.getmWidth(), listener.display.getmHeight(), ScreenGroupCall.getCameraCallback( listener.screen ),false );
					}
				else if (ScreenGroupCall.getMediaStatus( listener.screen ).isFocusUnsupported())
					{
					// no focus control for this source, result stays -1
					}
				else
					{
					ScreenGroupCall.getCameraCallback( listener.screen ).dispatchOnFocusStart( point ,false);
					result = ScreenGroupCall.getUvcCameraHelper( listener.screen ).focus( point, listener.display.getmWidth(), listener.display.getmHeight(),false);
					ScreenGroupCall.getCameraCallback( listener.screen ).dispatchOnFocusEnd( true, point );
					}

				if (result == -1)
					{
					listener.screen.showResourceToastWithGravity( R.string.notify_camera_not_support_focus_capability, 0,true );
					}
				}
			else
				{
				float x = this.x - listener.display.getmPositionX();
				float y = this.y - listener.display.getmPositionY();
				PointF point = new PointF( x, y );
				ScreenGroupCall.getSipSession( listener.screen ).touchFocus( point, listener.display.getmWidth(), listener.display.getmHeight(), ScreenGroupCall.getCameraCallback( listener.screen ) );
				}
			}
		}
	}

/*
 * Turns a touch on a video display into a focus action. In remote focus mode with focus unlocked,
 * the point is mapped into the rotated remote frame. A 200 pixel square around it is kept inside
 * that frame and sent as a focus area. Otherwise a local camera is focused at the display-relative
 * point, with a toast when the result is -1. A remote camera gets a touch focus request.
 */
package com.pelnerio.norlevan.screen;

import android.graphics.PointF;

import com.pelnerio.facepro.R;

import org.webrtc.SurfaceViewRenderer;

class TouchFocusRunnable implements Runnable
{
	final FocusTouchCallback owner;
	final float x;
	final float y;

	TouchFocusRunnable(FocusTouchCallback owner, float x, float y)
	{
		this.owner = owner;
		this.x = x;
		this.y = y;
	}

	@Override
	public void run()
	{
		if (owner.screen.isRemoteFocusMode() && !owner.screen.isRemoteFocusLocked())
		{
			final int remoteRotation = SurfaceViewRenderer.remoteRotation;

			// Default mapping, used at rotation 0 or any unlisted value, is the touch offset from
			// the display's top-left corner.
			float newX = x - owner.display.getmPositionX();
			float newY = y - owner.display.getmPositionY();

			final int rotatedWidth = owner.display.getRotatedmWidth(remoteRotation);
			final int rotatedHeight = owner.display.getRotatedmHeight(remoteRotation);

			// map the touch point into the rotated remote frame
			if (remoteRotation == 90)
			{
				// At 90 degrees, x counts up from the display's bottom edge and y from its left
				// edge. Example: display at (0,0) with height 1000 maps touch (300,200) to
				// (800,300).
				newX = owner.display.getmPositionY() + owner.display.getmHeight() - y;
				newY = x - owner.display.getmPositionX();
			}
			else if (remoteRotation == 180)
			{
				newX = owner.display.getmWidth() - (x - owner.display.getmPositionX());
				newY = owner.display.getmHeight() - (y - owner.display.getmPositionY());
			}
			else if (remoteRotation == 270)
			{
				newX = y - owner.display.getmPositionY();
				newY = owner.display.getmWidth() - x + owner.display.getmPositionX();
			}

			// The pointer is drawn at the raw touch coordinates, not the mapped ones.
			final PointF touchPoint = new PointF(x, y);

			owner.screen.getFocusOverlay().showPointerAt(touchPoint);
			// 200px focus area around the point, shifted to stay inside the frame
			int rectX = Math.round(newX) - 100;
			int rectY = Math.round(newY) - 100;
			int rectX2 = Math.round(newX) + 100;
			int rectY2 = Math.round(newY) + 100;
			// An overflow shifts the whole square back inside rather than shrinking it. Example:
			// newX 40 gives -60..140, which shifts to 0..200.
			if (rectX < 0)
			{
				rectX2 = rectX2 - rectX;
				rectX = 0;
			}
			// Example: rotatedWidth 640 and newX 600 give 500..700, which shifts to 440..640.
			if (rectX2 > rotatedWidth)
			{
				rectX = rectX - (rectX2 - rotatedWidth);
				rectX2 = rotatedWidth;
			}
			if (rectY < 0)
			{
				rectY2 = rectY2 - rectY;
				rectY = 0;
			}
			if (rectY2 > rotatedHeight)
			{
				rectY = rectY - (rectY2 - rotatedHeight);
				rectY2 = rotatedHeight;
			}

			// The rotated height is passed before the rotated width, matching the frame the
			// rectangle was clamped to.
			owner.screen.conferenceController.sendFocusArea(rectX, rectY, rectX2, rectY2, rotatedHeight, rotatedWidth);
		}

		else if (owner.screen.getCameraSource().isLocal())
		{
			// -1 means no focus was done. The focus-unsupported branch sets it directly, so that
			// case also reaches the toast below.
			int result = -1;

			float localX = x - owner.display.getmPositionX();
			float localY = y - owner.display.getmPositionY();
			PointF point = new PointF(localX, localY);

			if (owner.screen.getCameraSource().isIpCamera())
			{
				result = owner.screen.ipCameraController.focusAt(point, owner.display.getmWidth(), owner.display.getmHeight(), owner.screen.getFocusDispatcher(), false);
			}
			else if (owner.screen.getCameraSource().isFocusUnsupported())
			{
				result = -1;
			}
			else
			{
				// Start and end dispatches wrap the camera call, and end is reported as true
				// whatever the result.
				owner.screen.getFocusDispatcher().dispatchOnFocusStart(point, false);
				result = owner.screen.getCameraController().focusAtPointInternal(point, owner.display.getmWidth(), owner.display.getmHeight(), owner.screen.getFocusDispatcher(), false);
				owner.screen.getFocusDispatcher().dispatchOnFocusEnd(true, point);
			}

			if (result == -1)
			{
				owner.screen.showToastForCode(R.string.notify_camera_not_support_focus_capability, 0, true);
			}
		}
		else
		{
			// A remote camera outside remote focus mode, or with focus locked, gets a touch focus
			// request with the display-relative point and the display size.
			float localX = x - owner.display.getmPositionX();
			float localY = y - owner.display.getmPositionY();
			PointF point = new PointF(localX, localY);
			owner.screen.getRemoteCameraController().requestTouchFocus(point, owner.display.getmWidth(), owner.display.getmHeight(), owner.screen.getFocusDispatcher());
		}
	}
}

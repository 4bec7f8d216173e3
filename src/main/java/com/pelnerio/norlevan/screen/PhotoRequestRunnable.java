/*
 * Focuses at a given point within a given width and height, choosing the path by camera source. A
 * local IP camera uses its own controller. Another local camera uses the camera controller,
 * wrapped in focus start and end dispatches. A remote camera gets a focus request. A local camera
 * flagged focus-unsupported gets no call.
 */
package com.pelnerio.norlevan.screen;

import android.graphics.PointF;

class PhotoRequestRunnable implements Runnable
{
	final ScreenAvMcuListener owner;
	final int x;
	final int y;
	final int width;
	final int height;

	PhotoRequestRunnable(ScreenAvMcuListener owner, int x, int y, int width, int height)
	{
		this.owner = owner;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	@Override
	public void run()
	{
		PointF point = new PointF(x, y);
		if (owner.screen.getCameraSource().isLocal())
		{
			if (owner.screen.getCameraSource().isIpCamera())
			{
				owner.screen.ipCameraController.focusAt(point, width, height, owner.screen.getFocusDispatcher(), true);
			}
			else if (!owner.screen.getCameraSource().isFocusUnsupported())
			{
				owner.screen.getFocusDispatcher().dispatchOnFocusStart(point, true);
				owner.screen.getCameraController().focusAtPointInternal(point, width, height, owner.screen.getFocusDispatcher(), true);
				owner.screen.getFocusDispatcher().dispatchOnFocusEnd(true, point);
			}
		}
		else
		{
			owner.screen.getRemoteCameraController().requestFocus(point, width, height, owner.screen.getFocusDispatcher(), true);
		}
	}
}

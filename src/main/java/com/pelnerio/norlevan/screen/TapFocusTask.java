/*
 * Focuses a camera at a tapped point within a width-by-height frame. Which camera and path are
 * used depends on the local media status.
 */
package com.pelnerio.norlevan.screen;

import android.graphics.PointF;

class TapFocusTask implements Runnable{
    final RemoteCommandHandler owner;
    final int x;
    final int y;
    final int width;
    final int height;

    TapFocusTask(RemoteCommandHandler owner, int x, int y, int width, int height) {
        this.owner=owner;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        PointF point = new PointF(x, y);
        // For a local source, an IP camera uses its controller. Otherwise, unless the screen is
        // being shared, the device camera goes through the SIP session.
        if (ScreenGroupCall.getMediaStatus(owner.screen).isLocalSource()) {
            if (ScreenGroupCall.getMediaStatus(owner.screen).isIpCamera()) {
                owner.screen.ipCameraController.focusAt(point, width, height, ScreenGroupCall.getCameraCallback(owner.screen), true);
            } else if (!ScreenGroupCall.getMediaStatus(owner.screen).isScreenSharing()) {
                // Focus start and end are dispatched around the SIP session call, so the callback
                // sees a start then an end event.
                ScreenGroupCall.getCameraCallback(owner.screen).dispatchOnFocusStart(point, true);
                ScreenGroupCall.getSipSession(owner.screen).focusAtPointInternal(point, width, height, ScreenGroupCall.getCameraCallback(owner.screen), true);
                ScreenGroupCall.getCameraCallback(owner.screen).dispatchOnFocusEnd(true, point);
            }
        } else {
            // When the source is not local, the call session handles focus, and no start or end
            // events are dispatched here.
            ScreenGroupCall.getCallSession(owner.screen).focusAtPointInternal(point, width, height, ScreenGroupCall.getCameraCallback(owner.screen), true);
        }
    }
}

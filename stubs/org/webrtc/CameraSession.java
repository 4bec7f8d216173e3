// Stand-in for org.webrtc.CameraSession of the app's WebRTC build (native media engine, not served): the callback
// a tap-to-focus reports to.
package org.webrtc;

import android.graphics.PointF;

public interface CameraSession {
    interface CameraCallback {
        void dispatchOnFocusStart(PointF pos, boolean isDrag);

        void dispatchOnFocusEnd(boolean focused, PointF pos);
    }
}

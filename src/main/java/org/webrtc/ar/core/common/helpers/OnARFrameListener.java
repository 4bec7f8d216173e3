/*
 * Declares two no-argument callbacks: one for surface searching, one for plane tracking.
 */
package org.webrtc.ar.core.common.helpers;

public interface OnARFrameListener {
    void onSurfaceSearching();

    void onTrackingPlane();
}

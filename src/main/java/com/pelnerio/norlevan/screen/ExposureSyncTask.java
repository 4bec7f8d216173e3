/*
 * Syncs remote camera state for one user. A pending remote-control request aimed at this user is
 * started first. Then, if remote control is active, the camera bundle of the focused stream is
 * pushed into whichever camera panel is visible.
 */
package com.pelnerio.norlevan.screen;

import android.text.TextUtils;

import org.norlevan.ngn.model.CameraBundle;

class ExposureSyncTask implements Runnable{
    final RemoteCommandHandler owner;
    final String userId;

    ExposureSyncTask(RemoteCommandHandler owner, String userId) {
        this.owner=owner;
        this.userId = userId;
    }

    @Override
    public void run() {
        // Starts remote control only if a request is pending, a target id is set, and that target
        // matches this user. The pending flag is cleared first, so the request starts once.
        if (ScreenGroupCall.isControlRequestPending(owner.screen) && !TextUtils.isEmpty(ScreenGroupCall.getControlTargetId(owner.screen))
                && ScreenGroupCall.getControlTargetId(owner.screen).equals(userId)) {
            ScreenGroupCall.setControlRequestPending(owner.screen,false);
            ScreenGroupCall.startRemoteControl(owner.screen,ScreenGroupCall.getControlTargetId(owner.screen), true);
        }

        if (ScreenGroupCall.isRemoteControlActive(owner.screen)) {
            // The bundle is looked up by the focused stream, not by userId, and nothing is updated
            // when that stream has no bundle.
            CameraBundle cameraBundle = ScreenGroupCall.getCameraBundles(owner.screen).get(ScreenGroupCall.getFocusedStreamId(owner.screen));
            if (cameraBundle != null) {
                // The local camera panel takes precedence; the IP camera panel is used only when
                // the local one is hidden or missing.
                if (ScreenGroupCall.isCameraPanelVisible(owner.screen) && ScreenGroupCall.getCameraPanel(owner.screen) != null) {
                    // Auto exposure is shown as the inverse of the exposure lock, so a locked
                    // exposure displays as manual.
                    ScreenGroupCall.getCameraPanel(owner.screen).setExposureAuto(!cameraBundle.autoExposureLockValue);
                    // Position support counts if either set or go-to is supported, and movement
                    // support counts if either pan or tilt is supported.
                    ScreenGroupCall.getCameraPanel(owner.screen).setPtzFlags(cameraBundle.supportZoom, cameraBundle.supportExposure,
                            cameraBundle.supportAntibanding, cameraBundle.supportSetPosition || cameraBundle.supportGoToPosition,
                            cameraBundle.supportPan || cameraBundle.supportTilt);
                    ScreenGroupCall.getCameraPanel(owner.screen).setSelectedAntibanding(cameraBundle.currentAntibanding);
                    // Only this panel exposes the options menu, and its visibility follows laser
                    // support.
                    ScreenGroupCall.getCameraPanel(owner.screen).setOptionsMenuVisible(cameraBundle.isLaserSupport);
                } else if (ScreenGroupCall.isIpCameraPanelVisible(owner.screen) && ScreenGroupCall.getIpCameraPanel(owner.screen) != null) {
                    ScreenGroupCall.getIpCameraPanel(owner.screen).setExposureAuto(!cameraBundle.autoExposureLockValue);
                    ScreenGroupCall.getIpCameraPanel(owner.screen).setPtzFlags(cameraBundle.supportZoom, cameraBundle.supportExposure,
                            cameraBundle.supportAntibanding, cameraBundle.supportSetPosition || cameraBundle.supportGoToPosition,
                            cameraBundle.supportPan || cameraBundle.supportTilt);
                    ScreenGroupCall.getIpCameraPanel(owner.screen).setSelectedAntibanding(cameraBundle.currentAntibanding);
                }
            }
        }
    }
}

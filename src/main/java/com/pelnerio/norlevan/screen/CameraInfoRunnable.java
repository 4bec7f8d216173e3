/*
 * Copies the active stream's camera capabilities into whichever camera menu is in use. It does
 * nothing unless control has started and a bundle exists for the active stream id.
 */
package com.pelnerio.norlevan.screen;

import org.norlevan.ngn.model.CameraBundle;

class CameraInfoRunnable implements Runnable
{
	final ScreenAvMcuListener owner;

	CameraInfoRunnable(ScreenAvMcuListener owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		if (owner.screen.isControlStarted())
		{
			// Bundles are keyed by stream id, and a missing entry leaves both menus unchanged.
			CameraBundle candidate = owner.screen.getCameraBundles().get(owner.screen.getActiveStream().getmStreamId());
			if (candidate != null)
			{
				// The guidance menu gets the flags while it is shown or guidance mode is active,
				// and otherwise the regular camera menu does. Auto exposure is the inverse of the
				// lock flag. Position support counts set or go-to, and movement counts pan or
				// tilt.
				if (owner.screen.isGuidanceMenuShown() || owner.screen.isGuidanceModeActive())
				{
					owner.screen.remoteGuidanceMenu.setExposureAuto(!candidate.autoExposureLockValue);
					owner.screen.remoteGuidanceMenu.setPtzFlags(candidate.supportZoom, candidate.supportExposure, candidate.supportAntibanding, (candidate.supportSetPosition || candidate.supportGoToPosition), (candidate.supportPan || candidate.supportTilt));
					owner.screen.remoteGuidanceMenu.setSelectedAntibanding(candidate.currentAntibanding);
					owner.screen.remoteGuidanceMenu.setOptionsMenuVisible(candidate.isLaserSupport);
				}
				else
				{
					// Same values as the guidance branch except laser option visibility, which
					// only the guidance menu receives.
					owner.screen.getCameraMenu().setExposureAuto(!candidate.autoExposureLockValue);
					owner.screen.getCameraMenu().setFeatureSupport(candidate.supportZoom, candidate.supportExposure, candidate.supportAntibanding, (candidate.supportSetPosition || candidate.supportGoToPosition), (candidate.supportPan || candidate.supportTilt));
					owner.screen.getCameraMenu().setSelectedAntibanding(candidate.currentAntibanding);
				}
			}
		}
	}
}

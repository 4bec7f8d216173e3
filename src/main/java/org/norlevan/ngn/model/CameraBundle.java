/*
 * Holds one camera's capabilities and current settings as plain public fields: stream size, frame
 * rate and bitrate, zoom and exposure ranges with their current values, a set of support flags,
 * and the sizes the preview and pictures take on screen. Callers read and write the fields
 * directly, while setZoomRange and setExposureRange fill a whole range in one call. The type
 * string is fixed at construction and is read only by isIpType and toString.
 */
package org.norlevan.ngn.model;

import java.util.List;

public class CameraBundle
{
    /**
     * Stays -1 until a real camera id is assigned; the size and rate fields below start at 0.
     */
    public int id = -1;
    public int width = 0;
    public int height = 0;
    public int framerate = 0;
    public float bitrate = 0;
    public int zoomMin;
    public int zoomMax;
    public int zoomStep;
    /**
     * Defaults to 10, while zoomStep starts at 0.
     */
    public int smallZoomStep = 10;
    /**
     * Raw List with no element type, filled only through setZoomRange here.
     */
    public List zoomRatios;
    /**
     * setZoomRange sets this to zoomMin, so the unzoomed value is the bottom of the zoom range.
     */
    public int nonZoomValue;
    public int zoomLevels;
    public int zoomCurrent;
    public int exposureMin;
    public int exposureMax;
    /**
     * The exposure increment as passed to setExposureRange, kept apart from the integer
     * exposureStep.
     */
    public float exposureTechStep;
    public int exposureStep;
    public int exposureLevels;
    public int exposureCurrent;
    public boolean supportZoom;
    public boolean supportSetPosition;
    public boolean supportGoToPosition;
    public boolean supportCapture;
    public boolean supportRecord;
    public boolean supportExposure;
    public boolean supportPan;
    public boolean supportTilt;
    public boolean supportFocus;
    public boolean supportFlash;
    public boolean supportAntibanding;
    /**
     * Held as a string rather than a number, with "3" as its starting value.
     */
    public String currentAntibanding = "3";
    public boolean autoExposureLockValue;
    public boolean supportExposureAuto;
    public String exposureMode;
    public String zoomType;
    public String focusType;
    public boolean facingFront;
    public boolean supportFaceDetect = false;
    public boolean supportAutoFocus;
    /**
     * Private and set only by the constructors, so it cannot change after construction.
     */
    private String type;
    public boolean isLaserSupport = false;
    public boolean laserOn;
    public boolean supportTorch;
    /** Whether ARCore can run on this camera; the call screen works it out when the user asks. */
    public boolean supportArCore;
    /** Set only when a remote side reports it; until then no exposure mode is synced back. */
    public boolean autoExposureVision;
    /** With exposure not on auto: true sends "lock", false "unlock". */
    public boolean autoExposureMode;
    public int previewRotation;
    /** The preview and picture sizes as the call screen lays them out. */
    public int uiWidth;
    public int uiHeight;
    public int pictureWidth;
    public int pictureHeight;
    public int pictureUiWidth;
    public int pictureUiHeight;

    /**
     * Matches "ip" ignoring case, so "IP" and "Ip" count too; a bundle built with the default
     * "main" type is not an IP camera.
     */
    public boolean isIpType()
    {
        return type.equalsIgnoreCase("ip");
    }

    /**
     * A camera that zooms in and out stepwise ("zoominout") has no levels to stop at.
     */
    public boolean ignoresZoomLimits()
    {
        return "zoominout".equals(zoomType);
    }

    /**
     * Only stores these three values; exposureStep, exposureLevels and exposureCurrent keep
     * whatever they held before.
     */
    public void setExposureRange(int min, int max, float step)
    {
        exposureMin = min;
        exposureMax = max;
        exposureTechStep = step;
    }

    /**
     * Stores the bounds and the ratio list as given and resets nonZoomValue to min, so min 100 and
     * max 400 give nonZoomValue 100. zoomStep, zoomLevels and zoomCurrent are not touched.
     */
    public void setZoomRange(int min, int max, List ratios)
    {
        zoomMin = min;
        zoomMax = max;
        nonZoomValue = min;
        zoomRatios = ratios;
    }


    /**
     * Delegates with type "main".
     */
    public CameraBundle()
    {
        this("main");
    }

    public CameraBundle(String type)
    {
        this.type = type;
    }

    /**
     * Lists most fields for logging but leaves out, among others, the torch, ARCore, face-detect
     * and auto-focus flags, laserOn, previewRotation and the UI and picture sizes.
     */
    @Override
    public String toString() {
        return "CameraBundle{" +
                "type='" + type + '\'' +
                ", id=" + id +
                ", width=" + width +
                ", height=" + height +
                ", framerate=" + framerate +
                ", bitrate=" + bitrate +
                ", zoomMin=" + zoomMin +
                ", zoomMax=" + zoomMax +
                ", zoomRatios=" + zoomRatios +
                ", zoomStep=" + zoomStep +
                ", smallZoomStep=" + smallZoomStep +
                ", nonZoomValue=" + nonZoomValue +
                ", zoomLevels=" + zoomLevels +
                ", zoomCurrent=" + zoomCurrent +
                ", exposureMin=" + exposureMin +
                ", exposureMax=" + exposureMax +
                ", exposureTechStep=" + exposureTechStep +
                ", exposureStep=" + exposureStep +
                ", exposureLevels=" + exposureLevels +
                ", exposureCurrent=" + exposureCurrent +
                ", supportZoom=" + supportZoom +
                ", supportFocus=" + supportFocus +
                ", supportFlash=" + supportFlash +
                ", supportExposure=" + supportExposure +
                ", autoExposureLockValue=" + autoExposureLockValue +
                ", supportExposureAuto=" + supportExposureAuto +
                ", exposureMode='" + exposureMode + '\'' +
                ", supportCapture=" + supportCapture +
                ", supportRecord=" + supportRecord +
                ", supportPan=" + supportPan +
                ", supportTilt=" + supportTilt +
                ", supportSetPosition=" + supportSetPosition +
                ", supportGoToPosition=" + supportGoToPosition +
                ", zoomType='" + zoomType + '\'' +
                ", focusType='" + focusType + '\'' +
                ", facingFront=" + facingFront +
                ", isLaserSupport ? " + isLaserSupport +
                ", supportAntibanding ? " + supportAntibanding +
                ", currentAntibanding = " + currentAntibanding +
                '}';
    }
}

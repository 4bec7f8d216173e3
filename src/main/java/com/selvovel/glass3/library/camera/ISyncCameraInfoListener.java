/*
 * Listener receiving antibanding, exposure, exposure-compensation and region values from the
 * IUVCCameraService methods that take it.
 */
package com.selvovel.glass3.library.camera;

public interface ISyncCameraInfoListener {
    void getAntibanding(int antFlag);

    void getAe(int isExp);

    void getEc(int evValue);

    void getRoi(int roiX, int roiY, int roiMetering, int fdReport);
}

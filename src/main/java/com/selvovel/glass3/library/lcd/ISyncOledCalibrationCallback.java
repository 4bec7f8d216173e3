/*
 * Receives four OLED calibration values, which LCD.syncDeviceParaOledCalibration wraps in an
 * OledInfo.
 */
package com.selvovel.glass3.library.lcd;

public interface ISyncOledCalibrationCallback {
    void onOledCalibrationCallback(int leftHorzinal, int leftVertical, int rightHorzinal, int rightVertical);
}

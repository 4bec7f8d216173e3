package com.selvovel.glass3.core.lcd.client;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selvovel.glass3.library.IDeviceAbility;
import com.selvovel.glass3.library.lcd.LCDInfo;
import com.selvovel.glass3.library.lcd.OledInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The LCD module interface to control the LCD's properties.
 */
public interface IGlassDisplay extends IDeviceAbility {
    /**
     * Backlight levels for setLuminance; only 0 to 4 are accepted by the annotation.
     */
    int LUM_LEVEL_0 = 0x0000;
    int LUM_LEVEL_1 = 0x0001;
    int LUM_LEVEL_2 = 0x0002;
    int LUM_LEVEL_3 = 0x0003;
    int LUM_LEVEL_MAX = 0x0004;

    /**
     * Port values for setDisplayPortNumber; note that left is 1 and right is 0.
     */
    int LEFT_EYE_PORT = 0x0001;
    int RIGHT_EYE_PORT = 0x0000;
    int DOUBLE_EYE_PORT = 0x0002;

    /**
     * Use the specified view to cast on LCD screen with the default size.
     *
     * @param context
     * @param view
     */
    void createCaptureScreen(Context context, View view);

    /**
     * Capture the full screen display.
     *
     * @param context
     */
    void createCaptureScreen(Context context);

    /**
     * Use the specified view to cast on LCD screen with the given size.
     *
     * @param context
     * @param view
     */
    void createCaptureScreen(Context context, View view, int width, int height) throws IllegalArgumentException;

    /**
     * Same as the sized overload, with an optional drawable passed to the presentation; null is
     * allowed.
     */
    void createCaptureScreen(Context context, View view, int width, int height, @Nullable Drawable drawable) throws IllegalArgumentException;

    /**
     * Casts the given fragment onto the LCD screen.
     *
     * @param context
     * @param fragment
     * @param fragmentManager
     */

    void createCaptureScreen(Context context, Fragment fragment, FragmentManager fragmentManager);

    /**
     * Obtain current display mode.
     *
     * @return value of capture mode, -1 on failure.
     */
    int getCurrentDisplayMode();

    /**
     * Get the OLED eye calibration parameter.Return null if device
     * not support or failure.
     *
     * @return OledInfo object.
     */
    OledInfo getDeviceParaOledCalibration();

    /**
     * Get the current LCD module information. Return null if
     * can not get a valid result.
     *
     * @return LCDInfo object.
     */
    LCDInfo getLCDInfo();

    /**
     * Register any frame callback to receive the lcd display data.
     *
     * @param callback
     */
    void registerCaptureDisplayFrameCallback(ICaptureDisplayFrameCallback callback);

    /**
     * Set the back light auto or not.
     * @param enable
     * @return
     */
    boolean setBackLightAuto(boolean enable);

    /**
     * Set whether the camera preview is shown on the LCD screen.
     *
     * @param cameraPreviewOnLcdScreen
     */
    void setCameraPreviewOnLcdScreen(boolean cameraPreviewOnLcdScreen);

    /**
     * Set OLED eye calibration parameter.
     *
     * @param left_pitch
     * @param left_yaw
     * @param right_pitch
     * @param right_yaw
     * @return
     */
    int setDeviceParaOledCalibration(int left_pitch,
                                     int left_yaw,
                                     int right_pitch,
                                     int right_yaw);

    /**
     * Set the display ports number.
     *
     * @param left_port
     * @param right_port
     * @return
     */
    int setDisplayPortNumber(int left_port, int right_port);

    /**
     * Set backlight's level, 0~4 valid.
     *
     * @param level
     * @return
     */
    boolean setLuminance(@LumValueDef int level);

    /**
     * Set OLED eye calibration parameter.
     *
     * @param left_eye_x
     * @param left_eye_y
     * @param right_eye_x
     * @param right_eye_y
     * @return
     */
    int setOledCalibration(int left_eye_x, int left_eye_y, int right_eye_x, int right_eye_y);

    /**
     * Set the LCD switch status.
     *
     * @param enable
     * @return
     */
    boolean setSwitch(boolean enable);

    /**
     * Stop the capture action if necessary.
     */
    void stopCaptureScreen();

    /**
     * Unregister the callback that {@link #registerCaptureDisplayFrameCallback} has registered.
     */
    void unRegisterCaptureDisplayFrameCallback();

    /**
     * Source-only annotation that lets lint reject luminance values outside LUM_LEVEL_0 to
     * LUM_LEVEL_MAX.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({LUM_LEVEL_0, LUM_LEVEL_1, LUM_LEVEL_2, LUM_LEVEL_3, LUM_LEVEL_MAX})
    @interface LumValueDef {
    }


}

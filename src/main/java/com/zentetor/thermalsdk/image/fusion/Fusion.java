/*
 * Wraps a thermal image and passes fusion settings between Java and native code. Photo pixels and
 * photo size are read by handing the wrapped image to private native helpers. The public native
 * getters and setters for blending, MSX, picture-in-picture, thermal fusion, visual-only and
 * fusion mode go straight to native code and return this package's small immutable value classes.
 * Both constructors are private, so no other Java class can create an instance directly.
 */
package com.zentetor.thermalsdk.image.fusion;

import com.zentetor.thermalsdk.image.ColorMode;
import com.zentetor.thermalsdk.image.JavaImageBuffer;
import com.zentetor.thermalsdk.image.Rectangle;
import com.zentetor.thermalsdk.image.ThermalImage;
import com.zentetor.thermalsdk.image.ThermalImageFile;
import com.zentetor.thermalsdk.image.ThermalValue;

public class Fusion {
    /**
     * Image passed to every photo helper call; it is assigned only in the constructor and never
     * reassigned in this class.
     */
    private ThermalImage mThermalImage;

    private Fusion(ThermalImage thermalImage) {
        mThermalImage = thermalImage;
    }

    /**
     * The cast makes overload resolution pick the ThermalImage constructor rather than this one.
     */
    private Fusion(ThermalImageFile thermalImage) {
        this((ThermalImage) thermalImage);
    }

    public JavaImageBuffer getPhoto() {
        return nativeGetPhoto(mThermalImage);
    }

    public int getPhotoHeight() {
        return nativeGetPhotoHeight(mThermalImage);
    }

    public int getPhotoWidth() {
        return nativeGetPhotoWidth(mThermalImage);
    }

    /**
     * Packs the four coordinates into a Rectangle and delegates to the native overload, so (10,
     * 20, 80, 60) becomes an 80 by 60 area at 10,20 with the given colour mode and blending.
     */
    public void setPictureInPicture(int x, int y, int width, int height, ColorMode colorMode, double blending) throws IllegalArgumentException {
        setPictureInPicture(new Rectangle(x, y, width, height), colorMode, blending);
    }

    /**
     * A Blending result can only come from native code, because Blending's only constructor is
     * private. The same holds for the Msx, PictureInPicture, ThermalFusion and VisualOnly getters.
     */
    public native Blending getBlending();

    public native FusionMode getCurrentFusionMode();

    public native Msx getMsx();

    int getPanX() {
        return 0;
    }

    int getPanY() {
        return 0;
    }

    void getPanning(int x, int y) {

    }

    public native PictureInPicture getPictureInPicture();

    float getRotation() {
        return 0;
    }

    float getScale() {
        return 0;
    }

    public native ThermalFusion getThermalFusion();

    public native VisualOnly getVisualOnly();

    /**
     * Like the other public natives, this receives no image argument, unlike the photo helpers
     * below, which are handed mThermalImage explicitly.
     */
    public native void setBlending(double level, ColorMode colorMode);

    public native void setFusionMode(FusionMode fusionMode);

    /**
     * Any check on alpha happens in native code; the throws clause names an unchecked exception,
     * so callers are not forced to catch it.
     */
    public native void setMsx(double alpha) throws IllegalArgumentException;

    void setPanX(int panX) {

    }

    void setPanY(int panY) {

    }

    void setPanning(int x, int y) {

    }

    public native void setPictureInPicture(Rectangle area, ColorMode colorMode, double blending);

    void setRotation(float degree) {

    }

    void setScale(float scaling) {

    }

    /**
     * Any check on min against max happens in native code; Java passes both values through
     * unchanged.
     */
    public native void setThermalFusion(ThermalValue min, ThermalValue max) throws IllegalArgumentException;

    public native void setThermalFusionAbove(ThermalValue threshold);

    public native void setThermalFusionBelow(ThermalValue threshold);

    public native void setVisualOnly(ColorMode colorMode);

    /**
     * The private helpers take the image as a parameter; getPhoto, getPhotoHeight and
     * getPhotoWidth always pass mThermalImage.
     */
    private native JavaImageBuffer nativeGetPhoto(ThermalImage mThermalImage);

    private native int nativeGetPhotoHeight(ThermalImage mThermalImage);

    private native int nativeGetPhotoWidth(ThermalImage mThermalImage);
}

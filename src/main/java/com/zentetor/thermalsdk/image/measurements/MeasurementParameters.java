/*
 * Object parameters for a measurement (a custom-parameter flag, distance, emissivity and reflected
 * temperature), held as Java fields and pushed to native code when attached. Each setter first
 * stores the value locally, then calls the matching native setter only if mParentGuid is non-null.
 * Getters return the local copy without asking native code, so they show the last value set
 * through this object.
 */
package com.zentetor.thermalsdk.image.measurements;

public class MeasurementParameters {
    private int jniParentId;
    /**
     * Native parent handle; non-null means attached. No code in this class assigns it, so it stays
     * null unless set from outside the Java code shown here.
     */
    private Guid mParentGuid;


    private boolean mUseCustomObjectParameters;


    private double mDistance;


    private double mEmissivity;


    private double mReflectedTemperature;

    /**
     * The package-private constructor leaves every field at its default: detached, the flag false
     * and every double 0.0.
     */
    @SuppressWarnings("unused")
    MeasurementParameters() {
    }

    private boolean isAttached() { // checks whether the parameters are attached to a native parent
        return mParentGuid != null;
    }

    public boolean areCustomObjectParametersEnabled() {
        return mUseCustomObjectParameters;
    }

    public void enableCustomObjectParameters(boolean value) {
        // The local field is updated before the attached check, so the getter reflects the value
        // even when no native call is made.
        mUseCustomObjectParameters = value;
        if (isAttached()) {
            setUseCustomObjectParametersNative(mParentGuid, value);
        }
    }

    public double getDistance() {
        return mDistance;
    }

    public double getEmissivity() {
        return mEmissivity;
    }

    public double getReflectedTemperature() {
        return mReflectedTemperature;
    }

    /**
     * On a detached instance, setDistance(2.5) only changes mDistance. Once attached, the same
     * call also reaches setDistanceNative(mParentGuid, 2.5). There is no range check in either
     * case.
     */
    public void setDistance(double value) {
        mDistance = value;
        if (isAttached()) {
            setDistanceNative(mParentGuid, value);
        }
    }

    public void setEmissivity(double value) {
        mEmissivity = value;
        if (isAttached()) {
            setEmissivityNative(mParentGuid, value);
        }
    }

    public void setReflectedTemperature(double value) {
        mReflectedTemperature = value;
        if (isAttached()) {
            setReflectedTemperatureNative(mParentGuid, value);
        }
    }

    private native void setDistanceNative(Guid guid, double distance);

    private native void setEmissivityNative(Guid guid, double emissivity);

    private native void setReflectedTemperatureNative(Guid guid, double reflectedTemperature);

    private native void setUseCustomObjectParametersNative(Guid mPresetsGuid, boolean useCustomObjectParameters);

}

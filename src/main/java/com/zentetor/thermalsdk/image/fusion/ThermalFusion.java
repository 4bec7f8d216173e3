package com.zentetor.thermalsdk.image.fusion;

import com.zentetor.thermalsdk.image.ThermalValue;

/**
 * Immutable min and max thermal fusion bounds, created only from native code.
 */
public final class ThermalFusion {

    public final ThermalValue min;
    public final ThermalValue max;

    // this is to be used only from JNI code
    @SuppressWarnings("unused")
    private ThermalFusion(ThermalValue min, ThermalValue max) {
        this.min = min;
        this.max = max;
    }
}

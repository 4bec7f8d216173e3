package com.zentetor.thermalsdk.image.fusion;

/**
 * Immutable MSX setting, created only from native code.
 */
public final class Msx {
    public final double alpha;

    // this is to be used only from JNI code
    @SuppressWarnings("unused")
    private Msx(double alpha) {
        this.alpha = alpha;
    }
}

package com.zentetor.thermalsdk.live.discovery;

/**
 * Only static members; abstract so it is not instantiated.
 */
public abstract class ScannerHelper {
    /**
     * Release hook for a scanner that is no longer needed; does nothing.
     *
     * @param scanner the scanner that is no longer needed.
     */
    public static void release(CameraScanner scanner) {

    }
}

package com.zentetor.thermalsdk.live.importing;

/**
 * Collision options for importing files.
 */
public enum CollisionOption {
    /**
     * Override local files in destination.
     */
    OVERRIDE,

    /**
     * Skip files in destination.
     */
    SKIP
}

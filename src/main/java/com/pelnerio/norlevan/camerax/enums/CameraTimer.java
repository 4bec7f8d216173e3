/*
 * Enumerates four camera timer settings, OFF, S3, S10 and CUSTOM, and caches them once as a Kotlin
 * EnumEntries list.
 */
package com.pelnerio.norlevan.camerax.enums;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum CameraTimer {
    OFF,
    S3,
    S10,
    CUSTOM;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}

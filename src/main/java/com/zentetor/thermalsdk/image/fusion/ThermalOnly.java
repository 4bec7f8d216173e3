/*
 * Public final class with no members, so it cannot be subclassed.
 */
package com.zentetor.thermalsdk.image.fusion;

public final class ThermalOnly {
}

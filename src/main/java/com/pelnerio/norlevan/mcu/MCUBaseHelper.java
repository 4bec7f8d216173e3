/*
 * Abstract base type with no members, so subclasses inherit nothing from it.
 */
package com.pelnerio.norlevan.mcu;

public abstract class MCUBaseHelper {
}

/*
 * Abstract class with no members, so subclasses inherit only its type.
 */
package com.pelnerio.norlevan.screen.fragment.camerax;

public abstract class CameraXState {
}

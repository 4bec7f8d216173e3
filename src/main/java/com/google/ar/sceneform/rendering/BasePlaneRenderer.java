/*
 * Interface for a plane renderer whose visibility can be read, set or flipped.
 */
package com.google.ar.sceneform.rendering;

public interface BasePlaneRenderer {
  boolean isEnabled();

  void setEnabled(boolean enabled);

  void toggle();
}

/*
 * Inherits from FeatureFlags and answers isEnabled with a constant false.
 */
package app.notification;

import core.FeatureFlags;

public abstract class ConnectivityUtil extends FeatureFlags {

  public static boolean isEnabled() {
    return false;
  }

}

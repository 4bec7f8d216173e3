package app.discovery;

public abstract class DiscoveryDefaults
{
  /**
   * Shared mutable static; callers that change it affect every user.
   */
  public static com.ixvatro.onvif.onvifcamera.b_2 DEFAULT_CONFIG = new com.ixvatro.onvif.onvifcamera.b_2("", "", "", false, 8, null);
}

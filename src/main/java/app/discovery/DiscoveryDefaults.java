/*
 * Shared OnvifCamera built from three empty strings.
 */
package app.discovery;

public abstract class DiscoveryDefaults
{
  public static com.ixvatro.onvif.onvifcamera.OnvifCamera DEFAULT_CONFIG = new com.ixvatro.onvif.onvifcamera.OnvifCamera("", "", "");
}

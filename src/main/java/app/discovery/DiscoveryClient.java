package app.discovery;

import callback.ListReceiver;

import com.ixvatro.onvif.onvifcamera.DiscoveryMode;

import java.net.InetSocketAddress;

/**
 * Thin front for a single Discoverer; each call reuses it, so mode, listener and timeout set here
 * carry over to later runs.
 */
public class DiscoveryClient
{
  private Discoverer discoverer = new Discoverer();
  
  public void startDiscovery(DiscoveryMode type, ListReceiver listener)
  {
    this.discoverer.start2(type, listener);
  }
  
  public void discoverOnvif(ListReceiver receiver)
  {
    startDiscovery(DiscoveryMode.ONVIF, receiver);
  }
  
  public void setDiscoveryTimeout(int timeout)
  {
    this.discoverer.setTimeout(timeout);
  }
  
  /** Probes this address (a camera on this machine, say) instead of the multicast group. */
  public void setProbeTarget(InetSocketAddress target)
  {
    this.discoverer.setProbeTarget(target);
  }
}

/*
 * Builds the bytes of a discovery probe for one host: either an ONVIF message from templates or an
 * SSDP search.
 */
package onvif.model;

import com.ixvatro.onvif.onvifcamera.DiscoveryMode;

import app.discovery.ProbeTemplates;

import java.util.Locale;

public class DiscoveryProbe extends ProbeRequest {
    private final String host;
    private final DiscoveryMode mode;

    public DiscoveryProbe(String host, DiscoveryMode mode) {
        this.host = host;
        this.mode = mode;
    }

    @Override
    public byte[] buildPayload() {
        String payload = "";
        // Any other mode leaves the payload empty, giving a zero-length array.
        if (this.mode.equals(DiscoveryMode.ONVIF)) {
            ProbeTemplates templates = ProbeTemplates.INSTANCE;
            // The host is the template's only format argument; suffix and footer are appended
            // unchanged.
            payload = String.format(Locale.getDefault(), templates.template(), new Object[]{this.host}) + templates.suffix() + templates.footer();
        } else if (this.mode.equals(DiscoveryMode.UPNP)) {
            payload = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: ssdp:all\r\n\r\n";
        }
        // Encoded with the platform default charset.
        return payload.getBytes();
    }
}
